package app.layout.behavior;

import android.view.View;

/** Remembers where a view was laid out, so offsets can be applied from that position. */
public final class ViewOffsetHelper {
  public final View view;
  public int layoutTop;
  public int layoutLeft;

  public ViewOffsetHelper(View view) {
    this.view = view;
  }
}
