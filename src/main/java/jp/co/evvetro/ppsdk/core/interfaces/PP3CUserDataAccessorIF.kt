/*
 * Contract for the per-user identifiers (uuid, previous uuid, device token, push member id, log
 * link id, ad id, tracking limit) and a string-to-string segment map, where writing or clearing
 * segments may throw IOException.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import java.io.IOException
import java.util.HashMap

interface PP3CUserDataAccessorIF {
    var uuid: String
    var olduuid: String?
    var deviceToken: String?
    var pushMemberId: String?
    var logLinkId: String?
    var adid: String?
    var adTrackingLimit: Boolean?
    val userSegmentAll: HashMap<String, String>
    fun getUserSegment(key: String): String?
    @Throws(IOException::class)
    fun setUserSegment(key: String, value: String?)
    @Throws(IOException::class)
    fun clearUserSegmentAll()
}
