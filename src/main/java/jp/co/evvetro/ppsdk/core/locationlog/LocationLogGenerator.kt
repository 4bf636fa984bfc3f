package jp.co.evvetro.ppsdk.core.locationlog

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.HandlerThread

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationResult

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

import org.json.JSONObject

/**
 * Records locations: each is stored in the location DB and registered as a "location" log.
 */
class LocationLogGenerator(private val sdkContext: PP3CSDKContextIF) : PP3CLocationLogGeneratorIF {

    /** Locations are recorded only while the SDK works. */
    @Volatile
    var enabled = false

    /**
     * 位置情報を保存する
     *
     * @param source 位置情報の取得元 ("location" for a check-in or a location update)
     * @param location 位置情報
     */
    override fun saveLocation(source: String, location: Location) {
        if (!enabled) {
            return
        }
        val context = sdkContext.applicationContext
        val entity = PP3CLocationDBEntity().apply {
            setCreated(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            setSource(source)
            setLat(location.latitude)
            setLon(location.longitude)
            setHorAc(location.accuracy)
            setCourse(location.bearing)
            setAlt(location.altitude)
            setSpd(location.speed)
            setLocationTime(location.time)
            setCoarse(PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            setFine(PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            @Suppress("DEPRECATION")
            setMock(location.isFromMockProvider)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasBearingAccuracy()) setCourseAc(location.bearingAccuracyDegrees)
                if (location.hasVerticalAccuracy()) setAltAc(location.verticalAccuracyMeters)
                if (location.hasSpeedAccuracy()) setSpdAc(location.speedAccuracyMetersPerSecond)
            }
        }
        sdkContext.locationDBAccessor.registerLocation(entity)

        val locationJson = JSONObject()
        locationJson.put("source", source)
        locationJson.put("lat", entity.lat)
        locationJson.put("lon", entity.lon)
        locationJson.put("hor_ac", entity.horAc.toDouble())
        locationJson.put("alt", entity.alt)
        locationJson.put("spd", entity.spd.toDouble())
        locationJson.put("course", entity.course.toDouble())
        locationJson.put("time", entity.locationTime)
        locationJson.put("coarse", entity.coarse)
        locationJson.put("fine", entity.fine)
        locationJson.put("mock", entity.mock)
        val log = JSONObject()
        log.put("type", "location")
        log.put("time", System.currentTimeMillis())
        log.put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
        log.put("location", locationJson)
        sdkContext.logDBAccessor.registerLog("location", log.toString(), false)
    }

    /**
     * 位置情報更新インテントの位置情報を保存する
     *
     * @param intent a fused location result, or a LocationManager update
     */
    override fun updateLocation(intent: Intent) {
        val result = LocationResult.extractResult(intent)
        if (result != null) {
            for (location in result.locations) {
                saveLocation("location", location)
            }
            return
        }
        @Suppress("DEPRECATION")
        val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)
        if (location != null) {
            saveLocation("location", location)
        }
    }

    override fun updateState(sdkThread: HandlerThread) {
        enabled = PP3CPPSdkState.WORK == sdkContext.ppsdkStateAccessor.ppSdkState
    }
}
