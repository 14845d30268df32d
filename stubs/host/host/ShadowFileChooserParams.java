/*
 * Stand-in for the device's WebView provider, which Robolectric does not have: the one static of the
 * provider the app uses, turning a file chooser's activity result into the URIs handed to the page
 * (the picked URI on RESULT_OK, nothing otherwise).
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  public static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      return null;
    }
    return new Uri[] {data.getData()};
  }
}
