/*
 * Declares geo log generation and state updates; both bodies default to empty, so an implementer
 * overrides only what it needs.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread

import jp.co.evvetro.ppsdk.geo.PPGEOResult

import org.json.JSONException

interface PP3GGeoLogGeneratorIF {

    @Throws(JSONException::class)
    fun generateGeoLog(geoDetectResult: PPGEOResult, continueFlag: Boolean) {}

    fun updateState(sdkThread: HandlerThread) {}
}
