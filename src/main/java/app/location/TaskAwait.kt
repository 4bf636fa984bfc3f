/*
 * Lets a coroutine suspend on a Play services Task: success resumes with the task result,
 * cancellation throws a CancellationException, and failure rethrows the task's own exception.
 */
package app.location

import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun <T> Task<T>.await(): T = awaitInternal()

private suspend fun <T> Task<T>.awaitInternal(): T = suspendCoroutine { continuation ->
    this.addOnCompleteListener {
        // failures and cancellations are handled by the listeners below
        if (it.isSuccessful) {
            continuation.resume(it.result)
        }
    }
    this.addOnCanceledListener {
        continuation.resumeWithException(CancellationException())
    }
    this.addOnFailureListener {
        continuation.resumeWithException(it)
    }
}
