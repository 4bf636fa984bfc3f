package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * Sends the stored logs; callbacks registered by id run before each send.
 */
interface PP3CLogSenderManagerIF {
    fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Boolean)
    fun delBeforeLogSendCallback(callBackId: String)
    fun resendLogWhenFailed()
    fun sendRTLogs()
    fun updateState(sdkThread: HandlerThread)
}
