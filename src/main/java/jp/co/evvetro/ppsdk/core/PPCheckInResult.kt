/*
 * Pairs an optional Android Location with a list of check-in areas.
 */
package jp.co.evvetro.ppsdk.core

import android.location.Location

data class PPCheckInResult(
    val location: Location?,
    val inGeoList: List<PPCheckInGeo>
)
