/*
 * Wraps an untyped suspend block as a continuation that carries a context. The first resumption
 * starts the block with the receiver and this object as its continuation, and the second returns
 * the block's outcome.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.intrinsics

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ContextCoroutine(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: Any?,
    private val receiver: Any?
) : ContinuationImpl(completion, context) {
    private var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // The label moves before the call, so when the block later resumes this object, the
            // call reaches step 1.
            0 -> {
                label = 1
                result.getOrThrow() // Rethrow exception if trying to start with exception
                (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow() // Rethrow exception if that is the result
            }
            else -> error("This coroutine had already completed")
        }
}
