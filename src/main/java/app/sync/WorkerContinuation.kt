/*
 * Runs a CoroutineWorker's doWork as a two-argument suspend lambda driven by a label state
 * machine. invoke creates a fresh instance and calls invokeSuspend, which starts doWork with
 * itself as the continuation and later returns the resumed result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.sync

import androidx.work.CoroutineWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class WorkerContinuation(
    private val worker: CoroutineWorker,
    completion: Continuation<Any?>?,
    // 0: foreground info request, which is not provided; 1: runs doWork()
    private val variant: Int,
) : SuspendLambda(2, completion), (CoroutineScope, Continuation<Any?>) -> Any? {
    var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> =
        WorkerContinuation(worker, completion as Continuation<Any?>, if (variant == 0) 0 else 1)
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = when (variant) {
        0 -> {
            (create(p1, p2) as WorkerContinuation).invokeSuspend(Result.success(kotlin.Unit))
            kotlin.Unit
        }

        else -> (create(p1, p2) as WorkerContinuation).invokeSuspend(Result.success(kotlin.Unit))
    }
    override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
        0 -> {
            label = 1
            // Variant 0 has no body, so any call with it fails here after the label has advanced.
            if (variant == 0) throw IllegalStateException("Not implemented")
            (worker::doWork).startCoroutineUninterceptedOrReturn(this)
        }

        // Reached on resumption after doWork suspended, and a failed result is rethrown.
        1 -> result.getOrThrow()
        else -> error("call to 'resume' before 'invoke' with coroutine")
    }
}
