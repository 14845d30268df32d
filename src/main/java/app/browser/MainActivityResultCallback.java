package app.browser;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.ixnomex.dipitous.MainActivity;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.sync.c0_2;

import p8.a1_2;

import t7.EmptyList;

/** Delivers activity results to MainActivity's file chooser callback and pending requests. */
public final class MainActivityResultCallback implements e.ActivityResultCallback {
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
        e.ActivityResult activityResult = (e.ActivityResult) obj;
        int i = activityResult.resultCode;
        ValueCallback valueCallback = this.activity.filePathCallback;
        // The callback is cleared before it is invoked, so each chooser request is answered at
        // most once.
        if (valueCallback != null) {
          this.activity.filePathCallback = null;
          Uri[] parseResult =
              WebChromeClient.FileChooserParams.parseResult(i, activityResult.data);
          // Fall back to the camera capture when the picker returned nothing.
          if (parseResult == null && i == -1) {
            Uri uri = this.activity.cameraImageUri;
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
          this.activity.cameraImageUri = null;
          valueCallback.onReceiveValue(parseResult);
        }
        return;
      }
      case 1: {
        Map map = (Map) obj;
        // Results are delivered only while a request is pending; otherwise they are dropped.
        a1_2 pending = this.activity.pendingPermissionResults;
        if (pending != null) {
          pending.M(map);
        }
        return;
      }
      case 2: {
        Uri uri = (Uri) obj;
        a1_2 pending = this.activity.pendingContentUris;
        if (pending != null) {
          // A non-null URI is passed through c0_2.H. A null URI yields an empty list.
          pending.M(uri != null ? c0_2.H(uri) : EmptyList.INSTANCE);
        }
        return;
      }
      case 3: {
        List list = (List) obj;
        a1_2 pending = this.activity.pendingContentUris;
        if (pending != null) {
          pending.M(list);
        }
        return;
      }
      default: {
        Set set = (Set) obj;
        a1_2 pending = this.activity.pendingGrantedPermissions;
        if (pending != null) {
          pending.M(set);
        }
        return;
      }
    }
  }
}
