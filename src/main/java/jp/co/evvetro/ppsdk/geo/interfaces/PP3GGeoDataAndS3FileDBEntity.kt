/*
 * Mutable row pairing a geoID with a geoS3FilePathID; id defaults to -1.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal class PP3GGeoDataAndS3FileDBEntity {

    var id: Long = -1
    var geoID: Int = 0
    var geoS3FilePathID: Long = 0
    var created: String? = null

}
