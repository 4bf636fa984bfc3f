/*
 * Holds the token, member id, link id and segment-map part of the user-data contract. It adds
 * updateState, which takes the HandlerThread that a state refresh runs on.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

import java.io.IOException
import java.util.HashMap

interface PP3CUserDataManagerIF {
    var deviceToken: String?
    var pushMemberId: String?
    var logLinkId: String?
    val userSegmentAll: HashMap<String, String>

    fun getUserSegment(key: String): String?
    @Throws(IOException::class)
    fun setUserSegment(key: String, value: String?)
    @Throws(IOException::class)
    fun clearUserSegmentAll()

    fun updateState(sdkThread: HandlerThread)
}
