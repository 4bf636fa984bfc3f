/*
 * Mutable row of a file path, its last update time, a mesh string and an update flag.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal class PP3GGeoS3FilePathDBEntity {

    var id: Long = -1
    var geoS3FilePath: String = ""
    var lastUpdateTime: String = ""
    var geoMesh: String = ""
    var updateFlag: Boolean = false
    var created: String? = null

}
