package app.coroutine;

import android.os.OutcomeReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

/**
 * Bridges a continuation to Android's outcome-reporting APIs.
 *
 * Only the first reported outcome resumes the continuation; any later callback is ignored.
 */
public final class ContinuationOutcomeReceiver extends AtomicBoolean implements OutcomeReceiver {
    public final Continuation continuation;

    public ContinuationOutcomeReceiver(Continuation continuation) {
        super(false);
        this.continuation = continuation;
    }

    public final void onResult(Object result) {
        // compareAndSet lets only the first callback through, even if onResult and onError race on
        // different threads. Any later call returns without touching the continuation.
        if (compareAndSet(false, true)) {
            continuation.resumeWith(result);
        }
    }

    public final void onError(Throwable error) {
        if (compareAndSet(false, true)) {
            // An error resumes the continuation with a failure value rather than throwing into it.
            continuation.resumeWith(
                ResultKt.createFailure(error)
            );
        }
    }

    @Override
    public final String toString() {
        return "ContinuationOutcomeReceiver(outcomeReceived = " + get() + ")";
    }
}
