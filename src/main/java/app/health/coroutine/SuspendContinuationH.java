package app.health.coroutine;

import androidx.health.connect.client.impl.HealthConnectClientUpsideDownImpl;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuationH extends ContinuationImpl {
  public final HealthConnectClientUpsideDownImpl this$0;
  public int label;
  public Object result;

  public SuspendContinuationH(
      final HealthConnectClientUpsideDownImpl this$0, final ContinuationImpl continuation) {
    super(continuation);
    this.this$0 = this$0;
  }

  @Override
  public final Object invokeSuspend(final Object result) {
    this.result = result;
    // Sets the top bit of label, then re-enters getGrantedPermissions with this same frame and
    // the new result.
    this.label |= Integer.MIN_VALUE;
    return this.this$0.getGrantedPermissions(this);
  }
}
