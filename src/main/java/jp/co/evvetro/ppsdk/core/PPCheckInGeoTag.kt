/*
 * Immutable tag record with its own id, name, check-in state and time.
 */
package jp.co.evvetro.ppsdk.core

import java.util.Date

data class PPCheckInGeoTag(
    val geoTagId: Int,
    val geoTagName: String,
    val geoTagState: PPCheckInGeoState,
    val geoTagCheckInTime: Date
)
