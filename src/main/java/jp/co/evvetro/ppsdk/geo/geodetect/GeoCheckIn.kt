/*
 * Performs a one-shot geo check-in. It gathers several fresh high-accuracy fixes from the fused
 * location provider, keeps the most accurate one, and reports which stored circle and polygon
 * areas contain it. checkIn drives the flow: it collects the fix, passes it to every registered
 * callback, pages through geo rows for the fix's mesh code, and converts the matches into
 * PPCheckInGeo values. isCheckInAvailable is a separate gate that returns the first failing
 * precondition code. fusedLocationClient is shared state: cancelCheckIn clears it, and the
 * collecting loop then returns null on its next attempt.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import jp.co.evvetro.ppsdk.core.PPCheckInGeo
import jp.co.evvetro.ppsdk.core.PPCheckInGeoKind
import jp.co.evvetro.ppsdk.core.PPCheckInGeoLocation
import jp.co.evvetro.ppsdk.core.PPCheckInGeoState
import jp.co.evvetro.ppsdk.core.PPCheckInGeoTag
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInAvailableResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode.MeshCode
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Only the values of geoLocationUpdateCallbackList are used, and each is cast to (Location) ->
 * Any? when invoked; the keys are ignored.
 */
internal class GeoCheckIn(private val sdkContext: PP3CSDKContextIF, private val geoContext: PP3GGeoContextIF, private val geoLocationUpdateCallbackList: HashMap<*, *>) :
    PP3CCheckInIF {

    /**
     * Assigned at the start of every collection and cleared by cancelCheckIn. If it is null when
     * an attempt starts, collectRecentLocations gives up and returns null.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    override fun cancelCheckIn() {
        fusedLocationClient = null
    }

    override suspend fun checkIn(params: HashMap<String, String>?): Pair<PP3CCheckInAvailableResult, PPCheckInResult> {
        val now = Date()
        // Values from 1 to 100 are kept; anything else falls back to 3. For example, "100" gives
        // 100, while "0" or "101" give 3. A non-numeric string such as "abc" makes toInt throw,
        // which the catch also maps to 3.
        val requiredLocationCount: Int? = if (params != null) {
            try {
                val count: Int? = params?.get("requiredLocationCount")?.toInt()
                if (count != null && (1 <= count && 101 > count)) count else 3
            } catch (e: Exception) {
                3
            }
        } else 3
        val checkInLocation: Location? = collectRecentLocations(requiredLocationCount!!)
        // A null fix means cancellation, an unexpected exception, or no accepted fixes.
        if (null == checkInLocation) {
            return PP3CCheckInAvailableResult("1043", "有効位置情報の取得ができない") to PPCheckInResult(null, ArrayList())
        }
        // A null result from any callback aborts with 1042 before detection runs; any non-null
        // result lets the loop continue. Callbacks run in HashMap iteration order.
        for ((_, callback) in geoLocationUpdateCallbackList) {
            when ((callback as (Location) -> Any?)(checkInLocation)) {
                null -> return PP3CCheckInAvailableResult("1042", "ジオリストの取得ができない") to PPCheckInResult(null, ArrayList())
            }
        }
        delay(1) // ウェイト挟む
        val detection = fetchGeoCheckIns(now, checkInLocation!!)
        // The geo-detect update is posted to the geo thread's looper. The detection result is
        // returned without waiting for it, and any failure in the update is swallowed.
        Handler(geoContext.geoThread.looper).post {
            try {
                geoContext.geoDetectManager.updateGeo(checkInLocation)
            } catch (e: Exception) {
                // 更新失敗は無視する
            }
        }
        return detection
    }

    /**
     * Checks run in a fixed order and the first failure is returned. Because coarse permission is
     * tested before LocationPermissions.hasLocationPermission, a missing coarse grant reports 1033
     * rather than 1034. "0" means every check passed.
     */
    override fun isCheckInAvailable(): PP3CCheckInAvailableResult {
        if (!sdkContext.appSettingAccessor.geoStart) return PP3CCheckInAvailableResult("1031", "ジオライブラリが起動していない")
        // If the key is absent, the default false leaves the library enabled.
        val isGeoStop: Boolean? = sdkContext.remoteConfigAccessor.getValue("geoarea.geoarea_stop", Boolean::class.java, false)
        if (null != isGeoStop && true == isGeoStop) return PP3CCheckInAvailableResult("1032", "ジオライブラリがリモート停止している")
        if (!LocationPermissions.isLocationEnabled(sdkContext.applicationContext)) return PP3CCheckInAvailableResult("1035", "端末位置情報がオフになっている")
        if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(sdkContext.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return PP3CCheckInAvailableResult("1033", "位置情報権限がない")
        }
        if (!LocationPermissions.hasLocationPermission(sdkContext.applicationContext)) return PP3CCheckInAvailableResult("1034", "正確な位置情報権限がない")
        if (ConnectionResult.SUCCESS != GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(sdkContext.applicationContext)) {
            // Google Play services が使えない場合はエラーとする
            return PP3CCheckInAvailableResult("1036", "GooglePlayServiceにアクセスできない")
        }
        return PP3CCheckInAvailableResult("0", "認証に成功しました。ロードしたライブラリ:")
    }

    /**
     * The loop advances only on accepted fixes, so it repeats until requiredLocations recent fixes
     * are gathered. Timeouts, unsuccessful tasks and stale fixes do not count. Other exceptions
     * leave through the finally delay into the outer catch, which returns null.
     */
    private suspend fun collectRecentLocations(requiredLocations: Int): Location? {
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(sdkContext.applicationContext)
            val collected = ArrayList<Location>()
            var retryCount = 0
            while (retryCount < requiredLocations) {
                try {
                    // A null client here means cancelCheckIn ran while collection was in progress.
                    val locTask: Task<Location>? = fusedLocationClient?.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    if (null == locTask) {
                        return null
                    }
                    // This blocks the calling thread for up to 5 seconds per attempt. When the
                    // wait expires it throws TimeoutException, which the inner catch absorbs.
                    Tasks.await(locTask, 5000, TimeUnit.MILLISECONDS)
                    if (locTask.isSuccessful) {
                        val location = locTask.result
                        val now = System.currentTimeMillis()
                        val allowedPastMs = -3_000L
                        val allowedFutureMs = +1_000L
                        // 現在時刻からのずれ(過去3秒〜未来1秒を許容)
                        val age = location.time - now
                        val isRecent = age in allowedPastMs..allowedFutureMs
                        if (isRecent) {
                            collected.add(location)
                            retryCount++
                        }
                    }
                } catch (e: TimeoutException) {
                    // タイムアウト時は継続
                } finally {
                    // それ以外の例外もウェイト後に上位catchへ
                    delay(100) // ウェイト挟む
                }
            }
            return selectBestLocation(collected)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The smallest accuracy value wins, and ties go to the later time. For example, accuracies 12,
     * 8, 8 at times 100, 200, 300 select the third entry. An empty list returns null.
     */
    private fun selectBestLocation(locations: List<Location>): Location? {
        var best: Location? = null
        for (loc in locations) {
            if (best == null) {
                best = loc
                continue
            }
            val isBetterAccuracy = loc.accuracy < best.accuracy
            val isSameAccuracyNewerTime = loc.accuracy == best.accuracy && loc.time > best.time
            if (isBetterAccuracy || isSameAccuracyNewerTime) {
                best = loc
            }
        }
        return best
    }

    /**
     * Entries whose geoType is neither "circle" nor "polygon" are dropped from both lists.
     */
    private fun splitByGeoType(geoList: List<GeoDetectDataEntity>): Pair<ArrayList<GeoDetectDataEntity>, ArrayList<GeoDetectDataEntity>> {
        val circleGeoList = ArrayList<GeoDetectDataEntity>()
        val polygonGeoList = ArrayList<GeoDetectDataEntity>()
        for (geo in geoList) {
            val geoType = geo.geoType
            if ("circle" == geoType) {
                circleGeoList.add(geo)
                continue
            }
            if ("polygon" == geoType) {
                polygonGeoList.add(geo)
            }
        }
        return circleGeoList to polygonGeoList
    }

    /**
     * Rows are fetched for the single mesh code containing the fix, at the level given by
     * geoResourceMesh. Paging uses the last row's geoID as the next start. A null page at any
     * point aborts with 1900 and discards matches found so far.
     */
    private suspend fun fetchGeoCheckIns(now: Date, checkInLocation: Location): Pair<PP3CCheckInAvailableResult, PPCheckInResult> {
        val targetMeshCode = sdkContext.appSettingAccessor.geoResourceMesh
        val locationMesh = MeshCode(checkInLocation.latitude, checkInLocation.longitude).toCode(targetMeshCode)
        val meshCodeList = arrayListOf(locationMesh)
        var startGeoId = 0
        val allGeos = ArrayList<GeoDetectDataEntity>()
        delay(1) // ウェイト挟む
        var geoList = geoContext.geoDBAccessor.getGeoDataListByMeshList(meshCodeList, startGeoId, GEO_LIST_BATCH_SIZE)
            ?: return PP3CCheckInAvailableResult("1900", "予期せぬエラー") to PPCheckInResult(null, ArrayList())
        delay(1) // ウェイト挟む
        // The loop condition tests the parsed areas, not the raw rows. A page that parses to
        // nothing therefore ends paging, even if the raw page was full.
        var geoAreas = GeoUtils.parseGeoAreas(geoList)
        while (0 != geoAreas.size) {
            // 円指定と多角形指定のジオデータをそれぞれ抽出
            val (circleGeoList, polygonGeoList) = splitByGeoType(geoAreas)
            // 円指定のジオデータの滞在判定
            val inCircles: List<GeoDetectDataEntity> = circleGeoList.filter { geoDetectResult ->
                val geometry = geoDetectResult.circleGeometry ?: return@filter false
                // Only InclusionResult.IN counts as a match; every other classification excludes
                // the area. An entry without circle geometry is also excluded.
                val result = GeoUtils.classifyCircle(geometry, checkInLocation)
                InclusionResult.IN == result
            }
            allGeos.addAll(inCircles)
            // 多角形指定のジオデータの滞在判定
            val inPolygons: List<GeoDetectDataEntity> = polygonGeoList.filter { geoDetectResult ->
                val poly = geoDetectResult.polygonGeometry ?: return@filter false
                // Polygon entries follow the same rule: missing geometry or any result other than
                // IN excludes the area.
                val result = GeoUtils.classifyPolygon(checkInLocation, poly)
                InclusionResult.IN == result
            }
            allGeos.addAll(inPolygons)
            // A full page of GEO_LIST_BATCH_SIZE raw rows means more may follow. For example, 100
            // rows trigger another fetch, while 37 rows end the loop.
            if (GEO_LIST_BATCH_SIZE == geoList.size) {
                startGeoId = geoList[geoList.size - 1].geoID
                delay(1) // ウェイト挟む
                geoList = geoContext.geoDBAccessor.getGeoDataListByMeshList(meshCodeList, startGeoId, GEO_LIST_BATCH_SIZE)
                    ?: return PP3CCheckInAvailableResult("1900", "予期せぬエラー") to PPCheckInResult(null, ArrayList())
                delay(1) // ウェイト挟む
                geoAreas = GeoUtils.parseGeoAreas(geoList)
                continue
            }
            break
        }
        val geos = toCheckInGeos(now, allGeos)
        return PP3CCheckInAvailableResult("0", null) to PPCheckInResult(checkInLocation, geos)
    }

    /**
     * Every result is marked IN and stamped with the same check-in time, taken when checkIn
     * started.
     */
    private suspend fun toCheckInGeos(now: Date, geoDetectDataEntities: ArrayList<GeoDetectDataEntity>): ArrayList<PPCheckInGeo> {
        val checkInGeos = ArrayList<PPCheckInGeo>()
        for (data in geoDetectDataEntities) {
            delay(1) // ウェイト挟む
            // ジオに対応するジオタグを検索
            val geoId = data.geoId
            val geoName = data.geoName
            val geoTags = data.geoTags ?: JSONArray()
            val checkInGeoTags = ArrayList<PPCheckInGeoTag>()
            for (i in 0 until geoTags.length()) {
                // Each tag element is cast to Int, so a non-integer entry throws
                // ClassCastException out of checkIn. A tag id with no stored row gets an empty
                // name.
                val geoTagId = geoTags.get(i) as Int
                val geoTagData = geoContext.geoDBAccessor.getGeoTagDataListByGeoTagId(geoTagId)
                checkInGeoTags.add(PPCheckInGeoTag(geoTagId, geoTagData?.geoTagName ?: "", PPCheckInGeoState.IN, now))
            }
            // Any geoType other than "circle" is labelled POLYGON.
            val geoKind = if ("circle" == data.geoType) PPCheckInGeoKind.CIRCLE else PPCheckInGeoKind.POLYGON
            // Circle entries get a center and radius and no vertices; polygon entries get vertices
            // and a null center and radius.
            val geoLocation = data.circleGeometry?.let { circleGeo ->
                PPCheckInGeoLocation(circleGeo.lat, circleGeo.lon)
            }
            val geoRadius = data.circleGeometry?.radius?.toDouble()
            val geoPolygon = data.polygonGeometry?.let { polyGeo ->
                val geoPolygon = ArrayList<PPCheckInGeoLocation>()
                for (geo in polyGeo) {
                    geoPolygon.add(PPCheckInGeoLocation(geo.lat, geo.lon))
                }
                geoPolygon
            }
            checkInGeos.add(
                PPCheckInGeo(
                    geoId = geoId,
                    geoName = geoName,
                    geoState = PPCheckInGeoState.IN,
                    geoCheckInTime = now,
                    geoKind = geoKind,
                    centerCoordinate = geoLocation,
                    geoRadius = geoRadius,
                    apexCoordinates = geoPolygon,
                    geoTags = checkInGeoTags
                )
            )
        }
        return checkInGeos
    }

    companion object {
        /**
         * Used both as the page size requested from the database and as the full-page threshold
         * that triggers another fetch.
         */
        private const val GEO_LIST_BATCH_SIZE = 100
    }
}
