/*
 * Works like the context-bearing variant but sits on a base with no context of its own. The
 * intrinsics pick it when the completion's context is the empty one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.intrinsics

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

internal class ContextlessCoroutine(
    completion: Continuation<Any?>,
    private val block: Any?,
    private val receiver: Any?
) : RestrictedContinuationImpl(completion) {
    private var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // The label is set first, so a later resume of this object returns the block's result
            // in step 1.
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
