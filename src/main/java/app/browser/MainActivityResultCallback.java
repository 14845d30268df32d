package app.browser;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.ixnomex.dipitous.MainActivity;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.CompletableDeferred;

/** Delivers activity results to MainActivity's file chooser callback and pending requests. */
public final class MainActivityResultCallback implements ActivityResultCallback<Object> {
  public final int type;

  public final MainActivity activity;

  public MainActivityResultCallback(MainActivity mainActivity, int i) {
    this.type = i;
    this.activity = mainActivity;
  }

  @Override
  public final void onActivityResult(Object obj) {
    switch (this.type) {
      case 0: {
        ActivityResult activityResult = (ActivityResult) obj;
        int i = activityResult.getResultCode();
        ValueCallback valueCallback = this.activity.filePathCallback;
        // The callback is cleared before it is invoked, so each chooser request is answered at
        // most once.
        if (valueCallback != null) {
          this.activity.filePathCallback = null;
          Uri[] parseResult =
              WebChromeClient.FileChooserParams.parseResult(i, activityResult.getData());
          // Fall back to the camera capture when the picker returned nothing.
          if (parseResult == null && i == Activity.RESULT_OK) {
            Uri uri = this.activity.getCameraPhotoUri();
            String lastPathSegment;
            if (uri != null
                && new File(this.activity.getCacheDir(),
                        "captures/".concat((lastPathSegment = uri.getLastPathSegment()) == null ? "" : lastPathSegment))
                    .length() > 0L) {
              parseResult = new Uri[]{uri};
            }
          }
          // The capture URI is cleared after every result, so a later chooser cannot pick up an
          // old capture.
          this.activity.setCameraPhotoUri(null);
          valueCallback.onReceiveValue(parseResult);
        }
        return;
      }
      case 1: {
        Map map = (Map) obj;
        // Results are delivered only while a request is pending; otherwise they are dropped.
        CompletableDeferred pending = this.activity.getPendingPermissions();
        if (pending != null) {
          pending.complete(map);
        }
        return;
      }
      case 2: {
        Uri uri = (Uri) obj;
        CompletableDeferred pending = this.activity.getPendingPick();
        if (pending != null) {
          // A non-null URI becomes a one-element list. A null URI yields an empty list.
          pending.complete(uri != null ? CollectionsKt.listOf(uri) : CollectionsKt.emptyList());
        }
        return;
      }
      case 3: {
        List list = (List) obj;
        CompletableDeferred pending = this.activity.getPendingPick();
        if (pending != null) {
          pending.complete(list);
        }
        return;
      }
      default: {
        Set set = (Set) obj;
        CompletableDeferred pending = this.activity.getPendingHealthPermissions();
        if (pending != null) {
          pending.complete(set);
        }
        return;
      }
    }
  }
}
