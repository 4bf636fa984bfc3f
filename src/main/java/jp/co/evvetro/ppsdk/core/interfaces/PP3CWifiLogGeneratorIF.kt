/*
 * Produces Wi-Fi logs: generateWifiLog returns a nullable Long, and generateInheritWiFiLog takes a
 * list of JSONArray batches. Both may throw IOException or JSONException, and updateState may
 * throw PackageManager.NameNotFoundException.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.pm.PackageManager
import android.os.HandlerThread

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

interface PP3CWifiLogGeneratorIF {
    @Throws(PackageManager.NameNotFoundException::class)
    fun updateState(sdkThread: HandlerThread)
    @Throws(IOException::class, JSONException::class)
    fun generateWifiLog(): Long?
    @Throws(IOException::class, JSONException::class)
    fun generateInheritWiFiLog(wifiDataSplitList: ArrayList<JSONArray>)
}
