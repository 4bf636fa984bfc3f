/*
 * Immutable value for one check-in area: its id, name, state, check-in time, kind, nullable
 * center, radius and apex points, and tags.
 */
package jp.co.evvetro.ppsdk.core

import java.util.Date

data class PPCheckInGeo(
    val geoId: Int,
    val geoName: String,
    val geoState: PPCheckInGeoState,
    val geoCheckInTime: Date,
    val geoKind: PPCheckInGeoKind,
    val centerCoordinate: PPCheckInGeoLocation?,
    val geoRadius: Double?,
    val apexCoordinates: List<PPCheckInGeoLocation>?,
    val geoTags: List<PPCheckInGeoTag>
)
