/*
 * Mutable row linking a geoTagID to a noticeID and an event, with an optional insidePushID.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal class PP3GGeoTagDataAndNoticeDataDBEntity {

    var id: Long = -1
    var geoTagID: Int = 0
    var noticeID: Int = 0
    var insidePushID: Int? = null
    var event: String = ""
    var created: String? = null

}
