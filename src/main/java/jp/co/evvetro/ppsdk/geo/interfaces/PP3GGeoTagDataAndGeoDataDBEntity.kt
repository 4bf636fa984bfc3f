/*
 * Mutable row linking a geoTagID to a geoID; id defaults to -1.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal class PP3GGeoTagDataAndGeoDataDBEntity {

    var id: Long = -1
    var geoTagID: Int = 0
    var geoID: Int = 0
    var created: String? = null

}
