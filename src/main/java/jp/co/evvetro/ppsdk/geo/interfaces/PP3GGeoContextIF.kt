/*
 * Bundles the geo collaborators and a HandlerThread behind one internal context that extends the
 * core library context.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryContextIF

internal interface PP3GGeoContextIF : PP3CLibraryContextIF {

    val geoDBAccessor: PP3GGeoDBAccessorIF

    val geoLogGenerator: PP3GGeoLogGeneratorIF

    val geoDetectManager: PP3GGeoDetectManagerIF

    val geoStateAccessor: PP3GGeoStateAccessorIF

    val geoResourceManager: PP3GGeoResourceManagerIF

    /**
     * Same type as the sdkThread argument that both updateState methods take.
     */
    val geoThread: HandlerThread
}
