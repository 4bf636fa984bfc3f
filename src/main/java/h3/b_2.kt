@file:Suppress("UNCHECKED_CAST")

package h3

import A1.d_2
import I1.p_2
import e3.F0_2
import e3.u0
import e3.w_2
import g3.F_2
import g3.y_2
import kotlin.coroutines.jvm.internal.h_2
import v1.q_2

object b_2 {
    /**
     * Runs [block] on the current thread with [completion] intercepted as its continuation,
     * resuming that continuation with the result or the thrown exception.
     */
    @JvmStatic
    fun a(block: p_2<Any?, Any?, Any?>, receiver: Any?, completion: d_2<Any?>) {
        // Resumption goes through the intercepted form of completion, never completion directly.
        val completionIntercepted = h_2.a(completion)

        val value: Any?
        try {
            val context = completion.context
            // The returned value is restored in the finally block, so the context is reset even
            // when block throws.
            val oldValue = F_2.c(context, null)
            value = try {
                block.invoke(receiver, completionIntercepted)
            } finally {
                F_2.a(context, oldValue)
            }
        } catch (e: Throwable) {
            // A throw from block completes the continuation exceptionally instead of reaching the
            // caller.
            completionIntercepted.resumeWith(v1.p_2.b(q_2.a(e)))
            return
        }

        // A block that returned the suspension marker resumes the continuation itself later;
        // resuming here as well would resume it twice.
        if (value !== B1.b_2.c())
            completionIntercepted.resumeWith(v1.p_2.b(value))
    }

    /**
     * Runs [block] with [coroutine] as its continuation and returns the suspension marker
     * or the coroutine's final state; an exceptional final state is thrown.
     */
    @JvmStatic
    fun b(coroutine: y_2<Any?>, receiver: Any?, block: p_2<Any?, Any?, Any?>): Any? {
        // A thrown exception is wrapped in w_2 so f0 receives it as a final state.
        val result = try { block.invoke(receiver, coroutine) } catch (e: Throwable) { w_2(e) }
        return if (result === B1.b_2.c()) {
            B1.b_2.c()
        } else {
            val finalState = coroutine.f0(result)
            // A final state of u0.b is reported as suspension.
            if (finalState === u0.b) {
                B1.b_2.c()
            } else {
                if (finalState is w_2) throw finalState.a
                u0.h(finalState)
            }
        }
    }

    /**
     * Like [b], but a cancellation raised by [coroutine] itself is not rethrown:
     * the block's own exception is thrown instead, or its result is returned.
     */
    @JvmStatic
    fun c(coroutine: y_2<Any?>, receiver: Any?, block: p_2<Any?, Any?, Any?>): Any? {
        var result = try { block.invoke(receiver, coroutine) } catch (e: Throwable) { w_2(e) }
        if (result === B1.b_2.c()) {
            result = B1.b_2.c()
        } else {
            val finalState = coroutine.f0(result)
            if (finalState === u0.b) {
                result = B1.b_2.c()
            } else if (finalState is w_2) {
                val exception = finalState.a
                // Only an F0_2 whose a is this coroutine is swallowed; the block's own exception
                // is thrown instead, or the raw result is returned.
                if (exception is F0_2 && exception.a === coroutine) {
                    if (result is w_2) throw result.a
                } else throw exception
            } else {
                result = u0.h(finalState)
            }
        }
        return result
    }
}
