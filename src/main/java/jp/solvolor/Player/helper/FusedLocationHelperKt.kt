/*
 * Bridges a Play services Task to a suspend call: success resumes with the result, cancellation
 * throws CancellationException, and failure throws the task's exception.
 */
package jp.solvolor.Player.helper

import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@Suppress("UNCHECKED_CAST")
internal suspend fun <T> Task<T>.await() = suspendCoroutine<T> { cc->
	addOnCompleteListener { if (it.isSuccessful) cc.resume(it.result as T) }
	addOnCanceledListener { cc.resumeWithException(CancellationException()) }
	addOnFailureListener { cc.resumeWithException(it) }
}
