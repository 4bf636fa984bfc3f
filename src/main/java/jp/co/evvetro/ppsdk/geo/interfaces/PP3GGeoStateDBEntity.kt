/*
 * Mutable state row for one geoID: a nullable state string and five nullable time strings, all
 * null until set.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal class PP3GGeoStateDBEntity {

    var geoID: Int = 0
    var geoState: String? = null
    var geoRegistTime: String? = null
    var geoInsideTime: String? = null
    var geoLeftTime: String? = null
    var geoAtTime: String? = null
    var geoRemoveTime: String? = null
    var created: String? = null

}
