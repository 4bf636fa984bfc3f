package jp.co.evvetro.ppsdk.core.manager.taskmanager

import android.content.Context
import kotlinx.coroutines.delay

/** Wait before looking again for a ready task while others still run (milliseconds). */
private const val READY_TASK_WAIT_MILLIS = 100L

/**
 * One worker coroutine of [TaskManagerStartCoroutine]: takes the ready tasks of the queue one by
 * one and runs them, releasing the tasks that wait for each finished one, until the queue is done
 * or paused.
 */
suspend fun GeoPosition(taskManager: TaskQueue, context: Context) {
    while (!TaskQueue.isDone(taskManager)) {
        val task = TaskQueue.takeNextTask(taskManager, null)
        if (task == null) {
            // Every ready task is taken; the waiting ones are released as the others finish.
            delay(READY_TASK_WAIT_MILLIS)
            continue
        }
        try {
            task.doTask(context)
        } catch (e: Exception) {
            // A failing task still counts as finished, so the tasks waiting for it run.
            e.message
        }
        TaskQueue.takeNextTask(taskManager, task.mTaskId)
    }
}
