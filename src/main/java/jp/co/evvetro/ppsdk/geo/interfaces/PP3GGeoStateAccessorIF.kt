/*
 * Single-method contract that reports a geo state as a Boolean.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal interface PP3GGeoStateAccessorIF {

    fun getGeoState(): Boolean

}
