package app.health.coroutine;

import support.Downloads;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuationJ extends ContinuationImpl {
  public final Downloads this$0;
  public int label;
  public Object result;

  public SuspendContinuationJ(final Downloads this$0, final ContinuationImpl continuation) {
    super(continuation);
    this.this$0 = this$0;
  }

  @Override
  public final Object invokeSuspend(final Object result) {
    this.result = result;
    // Sets the top bit of label, then re-enters saveBlob with this same frame and the new
    // result.
    this.label |= Integer.MIN_VALUE;
    return this.this$0.saveBlob(null, this);
  }
}
