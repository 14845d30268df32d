package app.health.coroutine;

import l3.i;

import y7.ContinuationImpl;

public final class SuspendContinuationI extends ContinuationImpl {
  public final i this$0;
  public int label;
  public Object result;

  public SuspendContinuationI(final i this$0, final ContinuationImpl continuation) {
    super(continuation);
    this.this$0 = this$0;
  }

  @Override
  public final Object invokeSuspend(final Object result) {
    this.result = result;
    // Sets the top bit of label, then re-enters i with this same frame and the new result.
    this.label |= Integer.MIN_VALUE;
    return this.this$0.i(null, this);
  }
}
