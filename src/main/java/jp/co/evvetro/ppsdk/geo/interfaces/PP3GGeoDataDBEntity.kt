/*
 * Mutable row holding a geo ID, its geo data text and an optional creation string.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal class PP3GGeoDataDBEntity {

    var geoID: Int = 0
    var geoData: String = ""
    var created: String? = null

}
