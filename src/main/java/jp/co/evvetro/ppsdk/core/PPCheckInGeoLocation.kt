/*
 * Immutable latitude and longitude pair, both held as Double values.
 */
package jp.co.evvetro.ppsdk.core

data class PPCheckInGeoLocation(
    val latitude: Double,
    val longitude: Double
)
