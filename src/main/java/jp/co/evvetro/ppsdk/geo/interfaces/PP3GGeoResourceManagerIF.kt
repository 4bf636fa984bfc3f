/*
 * Declares setup, registration of completion callbacks keyed by a String id, and state updates,
 * all with empty default bodies.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread

interface PP3GGeoResourceManagerIF {

    fun setup() {}

    fun addGeoResourceCompleteCallback(callBackId: String, geoResourceCompleteCallback: () -> Unit) {}

    fun updateState(sdkThread: HandlerThread) {}

    companion object {
        /**
         * Fixed String of the same type as the callBackId argument above.
         */
        const val COMPLETE_CALLBACK_GEO_RESET = "PP3GGeoDetectManager_GeoResetCallback"
    }
}
