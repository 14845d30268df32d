package app.health.coroutine;

import helpers.FileSaver;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuationM extends ContinuationImpl {
  public final FileSaver this$0;
  public int label;
  public Object result;

  public SuspendContinuationM(final FileSaver this$0, final ContinuationImpl continuation) {
    super(continuation);
    this.this$0 = this$0;
  }

  @Override
  public final Object invokeSuspend(final Object result) {
    this.result = result;
    // Sets the top bit of label, then re-enters awaitResult with this same frame and the new
    // result.
    this.label |= Integer.MIN_VALUE;
    return this.this$0.awaitResult(null, this);
  }
}
