/*
 * Rebuilds the shared TaskQueue and then runs its tasks through worker coroutines. Under the
 * queue's lock, it resets the counters, sets the pause flag to false and stores the mode in count.
 * It then puts each registered task in the ready or waiting list according to how many of its
 * pre-tasks are registered. Any unfinished jobs from an earlier run are cancelled. Three async
 * workers then each run GeoPosition on the same queue, and the function suspends until all of them
 * finish.
 */
package jp.co.evvetro.ppsdk.core.manager.taskmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Coroutine-based task execution.
 *
 * Resets the task queues, sorts the tasks into ready and waiting lists by their
 * pre-tasks, then starts three worker coroutines and waits for all of them.
 */
suspend fun TaskManagerStartCoroutine(taskManager: TaskQueue, mode: Int, scope: CoroutineScope, context: Context) {
    synchronized(taskManager) {
        taskManager.limit = taskManager.allTasks.size
        taskManager.completedCount = 0
        taskManager.readyTasks.clear()
        taskManager.waitingTasks.clear()
        taskManager.paused = false
        taskManager.count = mode

        // Tasks with no pre-tasks go straight to the ready list with a pending count of zero.
        for (task in taskManager.allTasks) {
            if (task.mPreTasks.size == 0) {
                task.mPreTaskNum = 0
                taskManager.readyTasks.add(task)
            } else {
                // Count only the pre-tasks that are actually registered
                task.mPreTaskNum = 0
                // Each listed pre-task id counts once for every time it appears in mPreTasks, but
                // only if some task in allTasks has that id; a listed id is counted twice if it is
                // listed twice.
                for (preTaskId in task.mPreTasks) {
                    for (checkTask in taskManager.allTasks) {
                        if (checkTask.mTaskId == preTaskId) {
                            task.mPreTaskNum++
                            break
                        }
                    }
                }
                // If pre-tasks are [A, X] and only A is registered, the count is 1 and the task
                // waits. If neither is registered, the count is 0 and the task is ready at once.
                if (task.mPreTaskNum > 0) {
                    taskManager.waitingTasks.add(task)
                } else {
                    task.mPreTaskNum = 0
                    taskManager.readyTasks.add(task)
                }
            }
        }

        @Suppress("UNUSED_VARIABLE")
        val readyCnt = taskManager.readyTasks.size
        @Suppress("UNUSED_VARIABLE")
        val waitCnt = taskManager.waitingTasks.size
    }

    // Cancel previous
    val prevJobs = taskManager.tasks
    // Jobs from a previous start are cancelled before the new workers replace them in
    // taskManager.tasks.
    if (prevJobs != null) {
        for (job in prevJobs) {
            if (!job.isCompleted) {
                job.cancel()
            }
        }
    }
    taskManager.tasks = null

    // Launch worker coroutines
    val jobs = mutableListOf<Deferred<Unit>>()
    // All three workers share the one TaskQueue, so they rely on its own synchronisation to split
    // the ready tasks between them.
    for (i in 0 until 3) {
        val job = scope.async {
            GeoPosition(taskManager, context)
        }
        jobs.add(job)
    }
    taskManager.tasks = jobs

    // Wait for all
    @Suppress("UNUSED_VARIABLE")
    val startCount = taskManager.count
    // awaitAll suspends until every worker completes, and it rethrows the first failure among
    // them.
    taskManager.tasks?.awaitAll()
    @Suppress("UNUSED_VARIABLE")
    val endCount = taskManager.count
}
