package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

import callback.ResultListener

import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.json.JSONException

/**
 * Keeps the SDK's S3 resources up to date.
 */
interface PP3CS3ResourceManagerIF {
    fun addBeaconCallback(callBackId: String, beaconConfigCallback: ResultListener)
    fun addGeoCallback(callBackId: String, geoCallback: ResultListener)
    fun addNoticeCallback(callBackId: String, noticeConfigCallback: ResultListener)
    fun addRemoteConfigCallback(callBackId: String, remoteConfigCallback: ResultListener)

    fun delBeaconCallback(callBackId: String)
    fun delGeoCallback(callBackId: String)
    fun delNoticeCallback(callBackId: String)
    fun delRemoteConfigCallback(callBackId: String)

    fun doUpdateS3Resource(): String

    @get:Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    val s3ResourceUpdateInfo: String

    fun updateState(sdkThread: HandlerThread)
}
