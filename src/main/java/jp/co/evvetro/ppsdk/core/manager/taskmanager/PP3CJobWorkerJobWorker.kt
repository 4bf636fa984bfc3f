package jp.co.evvetro.ppsdk.core.manager.taskmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.coroutineScope

/**
 * The periodic job of [PeriodicJobScheduler]: job 1000 (network connected) runs the foreground
 * tasks of the SDK's [TaskManager], job 1001 (no network needed) its background tasks.
 */
class PP3CJobWorkerJobWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val jobId = inputData.getInt(JOB_ID, -1)
        // No task manager yet (the process was started by WorkManager alone) or a stopped one:
        // nothing to run until the SDK is set up again.
        val taskManager = TaskManager.instance
        if (taskManager == null || !taskManager.started) {
            return Result.success()
        }
        val taskQueue = when (jobId) {
            JOB_ID_FOREGROUND -> taskManager.foregroundQueue
            JOB_ID_BACKGROUND -> taskManager.backgroundQueue
            else -> return Result.success()
        }
        coroutineScope {
            TaskManagerStartCoroutine(taskQueue, jobId, this, applicationContext)
        }
        return Result.success()
    }

    companion object {
        const val JOB_ID = "JOB_ID"
        const val JOB_ID_FOREGROUND = 1000
        const val JOB_ID_BACKGROUND = 1001
    }
}
