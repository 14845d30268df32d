package app.browser;

import android.webkit.WebChromeClient;

import com.ixnomex.dipitous.MainActivity;

import java.util.ArrayList;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MainActivityCoroutine extends ContinuationImpl {
  public WebChromeClient.FileChooserParams fileChooserParams;
  public final MainActivity this$0;
  public int label;
  public boolean isCaptureAttempted,isMultiple;
  public ArrayList pendingFiles;
  public Object result;
  public ArrayList pendingUris;

  public MainActivityCoroutine(MainActivity mainActivity, ContinuationImpl continuation) {
    super(continuation);
    this.this$0 = mainActivity;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.result = obj;
    // Sets the top bit of label, then re-enters handleFileChooser with this frame. The fields keep
    // the chooser state between resumptions.
    this.label |= Integer.MIN_VALUE;
    return MainActivity.handleFileChooser(this.this$0, null, this);
  }
}
