package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * Runs the SDK's tasks; addTask's flag chooses the queue a task goes to.
 */
interface PP3CTaskManagerIF {
    fun addTask(task: PP3CBaseTask, z: Boolean)
    fun updateState(sdkThread: HandlerThread)
}
