package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Intent
import android.location.Location
import android.os.HandlerThread

/**
 * Records locations: those delivered by intent and those obtained at check-in.
 */
interface PP3CLocationLogGeneratorIF {
    fun saveLocation(source: String, location: Location)
    fun updateLocation(intent: Intent)
    fun updateState(sdkThread: HandlerThread)
}
