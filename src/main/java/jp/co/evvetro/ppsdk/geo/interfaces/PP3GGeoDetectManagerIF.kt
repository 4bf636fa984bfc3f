/*
 * Contract for a geo detection manager. Only setup is abstract, and three methods default to doing
 * nothing. Location-update callbacks are registered under a string ID.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.content.Intent
import android.location.Location
import android.os.HandlerThread
import org.json.JSONException

internal interface PP3GGeoDetectManagerIF {

    fun setup()

    fun detectGeo(intent: Intent) {}

    @Throws(JSONException::class)
    fun updateGeo(location: Location?) {}

    fun updateState(sdkThread: HandlerThread) {}

    fun addLocationUpdateCallback(callBackId : String, locationUpdateCallback : (Location) -> Unit)

}
