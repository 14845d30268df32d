package host;

/** Hands the activity that owns a WebView to the clients that the WebView calls. */
public final class ActivityHost {
  public final Object owner;

  public ActivityHost(Object owner) {
    this.owner = owner;
  }
}
