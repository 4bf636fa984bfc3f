/*
 * Generates a user log and returns a Long. It keeps Boolean callbacks keyed by a string id and
 * takes a HandlerThread for state updates.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CUserLogGeneratorIF {
    fun generateUserLog(): Long
    fun addUserLogGeneratorCallback(callBackId: String, userLogGeneratorCallback: () -> Boolean)
    fun delUserLogGeneratorCallback(callBackId: String)

    fun updateState(sdkThread: HandlerThread)
}
