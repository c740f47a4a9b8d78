@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Starts an unintercepted coroutine as a continuation with a given [receiver] and [completion].
 */
@Suppress("UNCHECKED_CAST")
internal fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and build their own state machine.
    // Other function types are wrapped by hand below.
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        val context = completion.context
        // label == 0 when coroutine is not started yet (we cannot have suspension points)
        if (context === EmptyCoroutineContext)
            ContextlessCoroutine(probeCompletion as Continuation<Any?>, this, receiver)
        else
            ContextCoroutine(probeCompletion as Continuation<Any?>, context, this, receiver)
    }
}

/**
 * Only ContinuationImpl carries an interceptor. Anything else is returned unchanged.
 */
internal inline fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() as Continuation<T>? ?: this
