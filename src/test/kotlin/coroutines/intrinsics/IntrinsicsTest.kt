/*
 * Checks two coroutine helpers against hand-made continuations. createCoroutineUnintercepted must
 * start both a compiled suspend lambda and a class implementing a suspend function type, passing
 * the receiver as its first argument. intercepted must ask the context's interceptor once and
 * reuse that answer. Completion keeps whatever result reaches it, and Length suspends once and
 * keeps the continuation for the test to resume.
 */
package coroutines.intrinsics

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class IntrinsicsTest {
    /** A suspend function type that is not a compiled lambda: it suspends once, keeping its continuation. */
    private class Length : suspend (String) -> Int {
        var suspended: Continuation<Unit>? = null

        /**
         * Returning COROUTINE_SUSPENDED stops the first run here, so the return below is reached
         * only when [suspended] is resumed.
         */
        override suspend fun invoke(receiver: String): Int {
            suspendCoroutineUninterceptedOrReturn<Unit> { suspended = it; COROUTINE_SUSPENDED }
            return receiver.length
        }
    }

    private class Completion(override val context: CoroutineContext) : Continuation<Int> {
        var result: Result<Int>? = null

        override fun resumeWith(result: Result<Int>) {
            this.result = result
        }
    }

    private class CountingInterceptor : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        var intercepted = 0

        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            intercepted++
            return continuation
        }
    }

    @Test
    fun startsLambdasAndOtherSuspendFunctionTypes() {
        val lambda: suspend String.() -> Int = { length * 2 }
        val lambdaCompletion = Completion(EmptyCoroutineContext)
        // Runs to its end at once: "abc".length * 2 = 6.
        lambda.createCoroutineUnintercepted("abc", lambdaCompletion).resume(Unit)
        assertEquals(6, lambdaCompletion.result!!.getOrThrow())

        val length = Length()
        val completion = Completion(EmptyCoroutineContext)
        // A suspend function type that takes a String can stand where a String receiver type is
        // expected.
        val block: suspend String.() -> Int = length
        val coroutine = block.createCoroutineUnintercepted("abcd", completion)
        // The empty context has no interceptor, so the coroutine itself comes back.
        assertSame(coroutine, coroutine.intercepted())
        coroutine.resume(Unit)
        // Still null, because Length stopped before returning.
        assertEquals(null, completion.result)
        length.suspended!!.resume(Unit)
        assertEquals(4, completion.result!!.getOrThrow())
    }

    @Test
    fun interceptedDispatchesThroughTheContextsInterceptor() {
        val interceptor = CountingInterceptor()
        val completion = Completion(interceptor)
        val block: suspend String.() -> Int = Length()
        val coroutine = block.createCoroutineUnintercepted("ab", completion)
        coroutine.intercepted().resume(Unit)
        assertEquals(1, interceptor.intercepted)
        // A second call must not ask the interceptor again.
        coroutine.intercepted()
        assertEquals(1, interceptor.intercepted)
    }
}
