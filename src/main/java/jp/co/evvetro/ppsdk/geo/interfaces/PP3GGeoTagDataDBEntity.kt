/*
 * Mutable row of a geo tag ID and its name, with optional creation text.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal class PP3GGeoTagDataDBEntity {

    var geoTagID: Int = 0
    var geoTagName: String = ""
    var created: String? = null

}
