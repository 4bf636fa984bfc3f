package jp.co.evvetro.ppsdk.geo.geodetect

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.PPGEOEvent
import jp.co.evvetro.ppsdk.geo.PPGEOKind
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.l2.GeoControllerProvider
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoEventReceiver
import jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode.NeighborMeshCodes
import jp.co.evvetro.ppsdk.geo.util.UtcDateParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Holds the detection state for one SDK context and geo context pair. Nearly every entry point
 * checks geoEnabled first and loads detectList from preferences if it is still null, so calls can
 * arrive in any order after setup.
 */
internal class GeoDetectManager(private val sdkContext: PP3CSDKContextIF, private val geoContext: PP3GGeoContextIF) :
    PP3GGeoDetectManagerIF {

    /**
     * Stores the saved mesh code list and update location that loadGeoDetectState reads back, and
     * the registered circle list, location, resource update time and registration time that
     * updateGeo uses to decide whether circles must be registered again.
     */
    private val geoPreference: SharedPreferences
    /**
     * Added to the SDK task manager in setup; it is built with this manager and the same
     * preferences.
     */
    private val geoTask: ResetGeoDetectTask
    /**
     * Set together with fusedClient in restartLocationUpdates and cleared with it after a
     * successful removal; requestLocationUpdates does nothing while either one is null.
     */
    private var locationRequest: LocationRequest? = null
    private var fusedClient: FusedLocationProviderClient? = null
    /**
     * 0 means no periodic request is active, so restartLocationUpdates requests again. It is set
     * to 300000 ms (5 × 60 × 1000) when a request is sent and reset to 0 only when removal
     * succeeds.
     */
    private var updateIntervalMs: Long = 0L
    /**
     * Set when the update request task fails or throws, so the next restartLocationUpdates sends
     * the request again even though updateIntervalMs is non-zero; cleared at the start of each
     * request.
     */
    private var locationUpdateFailed: Boolean = false
    /**
     * first holds the target circles and second the target polygons. It is null until loaded or
     * computed, and it becomes an empty pair after resetGeofences, which stops later calls from
     * reloading it from preferences.
     */
    private var detectList: Pair<ArrayList<GeoDetectDataEntity>, ArrayList<GeoDetectDataEntity>>? = null
    /**
     * Keyed by callback id, so registering an id again replaces the earlier callback. The same map
     * is handed to GeoCheckIn in setup, and updateGeo calls every entry with each non-null
     * location it receives.
     */
    private val locationUpdateCallbacks: HashMap<String, (Location) -> Unit>

    companion object {
        // Static, so one value serves every instance: init, setup and updateState each overwrite
        // it with the stored geo state, and every detection path returns early while it is false.
        @JvmField
        var geoEnabled = false

        // Request location updates when none are registered, or stop them when detection is not possible.
        private fun restartLocationUpdates(
            context: Context, manager: GeoDetectManager,
            shouldStopFlag: BooleanArray,
        ) {
            // Runs on the geo thread, posted from updateState after any reset posted in the same
            // call, since both go to the same looper.
            try {
                if (!geoEnabled || !LocationPermissions.hasLocationPermission(context) ||
                    !LocationPermissions.isLocationEnabled(context)
                ) {
                    // Detection is stopped when geo is disabled, location permission is missing or
                    // location services are off.
                    shouldStopFlag[0] = true
                } else if (0L == manager.updateIntervalMs || manager.locationUpdateFailed) {
                    // Only requests when nothing is active (interval 0) or the last request
                    // failed, so repeated state updates do not send duplicate requests. The
                    // request uses balanced power accuracy with a 5 minute interval and the same 5
                    // minute minimum.
                    manager.fusedClient = LocationServices.getFusedLocationProviderClient(context)
                    manager.locationRequest = LocationRequest.Builder(
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY, 5 * 60 * 1000L
                    ).setMinUpdateIntervalMillis(5 * 60 * 1000L).build()
                    manager.requestLocationUpdates()
                }

                if (shouldStopFlag[0]) {
                    // stopLocationUpdates returns at once without a client, so one is created
                    // here; removal works by matching the PendingIntent, so a new client can still
                    // remove a request made earlier.
                    if (manager.fusedClient == null) {
                        manager.fusedClient = LocationServices.getFusedLocationProviderClient(context)
                    }
                    manager.stopLocationUpdates()
                }
            } catch (e: Exception) {
                // Any failure here is swallowed; the flags stay as they were, and the next
                // updateState tries again.
                e.message
            }
        }
        // Completion listener of the update request; a failed task marks locationUpdateFailed so
        // the next restart retries instead of assuming updates are running.
        private fun onLocationUpdateRequested(manager: GeoDetectManager, task: Task<*>) {
            try {
                if (!task.isSuccessful) {
                    task.exception?.localizedMessage
                    manager.locationUpdateFailed = true
                }
            } catch (e: Exception) {
                e.localizedMessage
                manager.locationUpdateFailed = true
            }
        }
        // Completion listener of the removal; only a successful removal resets the interval,
        // client and request, which lets the next restart request updates again.
        private fun onLocationUpdatesRemoved(manager: GeoDetectManager, task: Task<*>) {
            try {
                if (task.isSuccessful) {
                    manager.updateIntervalMs = 0L
                    manager.fusedClient = null
                    manager.locationRequest = null
                } else {
                    task.exception?.localizedMessage
                }
            } catch (e: Exception) {
                e.localizedMessage
            }
        }
        // Handles geo events relayed by the detect notice manager from setup. It runs
        // handleInsidePush with the relayed inside push id only while geo is enabled and the
        // relayed data carries a detect entity.
        private fun onDetectNoticeEvent(
            manager: GeoDetectManager,
            data: PP3CLibraryRelayDataEntity,
        ) {
            try {
                manager.sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "インサイド検知処理 開始 [insidePushID:${data.detectDataEntity?.insidePushId}]", null)
                if (!geoEnabled) {
                    manager.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug",
                        "インサイド検知処理 中断(ステータス)", null)
                } else if (null == data.detectDataEntity) {
                    manager.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug",
                        "インサイド検知処理 中断(引き渡し情報Null)", null)
                } else {
                    manager.handleInsidePush(data.detectDataEntity!!.insidePushId)
                    manager.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug",
                        "インサイド検知処理 終了", null)
                }
            } catch (e: Exception) {
                e.message
            }
        }
        // Runs when geo resources finish loading; updateGeo(null) falls back to the last known GPS
        // or network location, so targets are rebuilt against the new resources without a fresh
        // fix.
        private fun onGeoResourceComplete(manager: GeoDetectManager) {
            try {
                manager.updateGeo(null)
            } catch (e: Exception) {
                e.message
            }
        }
        // Remove all registered geofences.
        private fun resetFromCallback(manager: GeoDetectManager) {
            try {
                manager.resetGeofences()
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /**
     * Builds the preferences, the reset task and the callback map before anything reads them, then
     * reads the stored geo state into the shared flag.
     */
    init {
        val preference = sdkContext.applicationContext.getSharedPreferences(
            "jp.evvetro.ppsdk3.geofence.pp3g_sharepreference",
            Context.MODE_PRIVATE
        )
        geoPreference = preference
        geoTask = ResetGeoDetectTask(this, sdkContext, geoContext, preference)

        locationUpdateCallbacks = HashMap()

        geoEnabled = geoContext.geoStateAccessor.getGeoState()
    }

    // Request periodic location updates
    fun requestLocationUpdates() {
        Thread.currentThread().name
        // Needs both the client and the request prepared by restartLocationUpdates; if either is
        // missing nothing is sent and no flag changes.
        val client = fusedClient ?: return
        val request = locationRequest ?: return

        // Marks updates as active before the task completes; if it fails,
        // onLocationUpdateRequested sets locationUpdateFailed so a later restart retries.
        updateIntervalMs = 5 * 60 * 1000L
        locationUpdateFailed = false

        // The explicit package keeps the broadcast within this app, and the action separates
        // location updates from the geofence detect intents, which use another action and request
        // code.
        val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java).apply {
            action = "jp.pp.geofence.location.changed"
            setPackage(sdkContext.applicationContext.packageName)
        }
        // From Android 12 a PendingIntent must state its mutability; it is mutable so Play
        // Services can add the location result to the intent.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code -1555 with the same component, action and package is rebuilt in
        // stopLocationUpdates, so both calls refer to the same PendingIntent and removal stops
        // this registration.
        val pendingIntent = PendingIntent.getBroadcast(
            sdkContext.applicationContext,
            -1555, intent, flag
        )

        client.requestLocationUpdates(request, pendingIntent).addOnCompleteListener { task ->
            onLocationUpdateRequested(this, task)
        }
    }

    // Stop location updates
    fun stopLocationUpdates() {
        Thread.currentThread().name
        val client = fusedClient ?: return

        val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java).apply {
            action = "jp.pp.geofence.location.changed"
            setPackage(sdkContext.applicationContext.packageName)
        }
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getBroadcast(
            sdkContext.applicationContext,
            -1555, intent, flag
        )

        val task = client.removeLocationUpdates(pendingIntent)
        // The state fields are cleared only from the listener on success, so after a failed
        // removal restartLocationUpdates still treats updates as active.
        task?.addOnCompleteListener { removeTask ->
            onLocationUpdatesRemoved(this, removeTask)
        }
    }

    // Reset Geofence
    fun resetGeofences() {
        Thread.currentThread().name
        try {
            val client = LocationServices.getGeofencingClient(sdkContext.applicationContext)
            // Same component, action and request code -1666 as addGeofences2, so removing by this
            // PendingIntent drops every geofence that call added.
            val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java).apply {
                action = "jp.pp.geofence.detect"
            }
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pendingIntent = PendingIntent.getBroadcast(
                sdkContext.applicationContext,
                -1666, intent, flag
            )
            val task = client.removeGeofences(pendingIntent)
            // Waits with no timeout; Tasks.await throws on the main thread, so this must run on a
            // worker thread such as the geo thread.
            Tasks.await(task)
            // On failure the method returns before touching detectList or preferences, so the
            // targets and circle cache stay as they were.
            if (!task.isSuccessful) {
                task.exception?.localizedMessage
                return
            }
            Thread.currentThread().name
            // Rebuilds the targets from the saved mesh codes so the removal time can be written
            // even when the list was never loaded in this process.
            if (detectList == null) {
                loadGeoDetectState()
            }
            val timestamp = System.currentTimeMillis()
            // Each circle and polygon gets a REMOVE time stamped with the same value;
            // registerGeoState leaves the in/out state as it was.
            detectList?.let { list ->
                for (entity in list.first) {
                    registerGeoState(entity.geoId, InclusionResult.REMOVE, timestamp)
                }
                for (entity in list.second) {
                    registerGeoState(entity.geoId, InclusionResult.REMOVE, timestamp)
                }
            }
            // An empty pair rather than null, so the next updateGeo treats every target as newly
            // registered, and detectGeo and resetGeofences do not reload the old list from
            // preferences.
            detectList = Pair(ArrayList(), ArrayList())
            // Clearing the circle list, location and both times makes the next updateGeo skip its
            // three-hour cache check and register every current circle again. The saved mesh code
            // list and update location stay.
            geoPreference.edit().remove("registered_circle_info_list").apply()
            geoPreference.edit().remove("registered_circle_location_info").apply()
            geoPreference.edit().remove("registered_circle_geo_resource_update_time").apply()
            geoPreference.edit().remove("registered_circle_time").apply()
        } catch (e: Exception) {
            e.message
        }
    }

    /** Process regarding Geofence detection event  */
    override fun detectGeo(intent: Intent) {
        intent
        sdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "ジオ検知イベント処理 開始 [intent: $intent]", null
        )
        // fromIntent returns null for an intent that carries no geofencing data; the null case is
        // logged and dropped below.
        val geoEvent = GeofencingEvent.fromIntent(intent)
        val geofenceList = geoEvent?.triggeringGeofences ?: ArrayList()
        if (!geoEnabled) {
            sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ジオ検知イベント処理 中断(ステータス)", null
            )
            return
        }
        if (null == geoEvent) {
            sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ジオ検知イベント処理 中断(ジオイベントNull)", null
            )
            return
        }
        if (geoEvent.hasError()) {
            val errorCode = geoEvent.errorCode
            sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ジオ検知イベント処理 中断(ジオイベントエラー[ErrorCode:$errorCode])", null
            )
            return
        }
        if (geofenceList.isEmpty()) {
            sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ジオ検知イベント処理 中断(検知トリガーGeofenceが存在しない)", null
            )
            return
        }
        // Polygon probe ids contain PolyGeoArea and are skipped here; the remaining request ids
        // are the circle geo ids written as text in updateGeo and are read back as integers.
        val geoIdList = ArrayList<Int>()
        for (geofence in geofenceList) {
            val requestId = geofence.requestId
            if (!TextUtils.isEmpty(requestId) &&
                !requestId.contains("PolyGeoArea")
            ) {
                geoIdList.add(requestId.toInt())
            }
        }

        // Check the target Geo IDs from DB to register/update the states.
        val geoStateList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(geoIdList)

        // One timestamp is shared by all transitions from this event, so geos triggered together
        // get the same stored time.
        val actionTimestampMs = System.currentTimeMillis()

        // Only a null list triggers a reload; a failed reload still leaves an empty pair, and the
        // event is dropped because there is no saved mesh list and location to rebuild targets
        // from.
        if (null == detectList) {
            if (!loadGeoDetectState()) {
                sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "ジオ検知イベント処理 中断(検知対象ジオ取得の復元情報が存在しない)", null)
                return
            }
        }
        val circleList = detectList!!.first
        val polygonList = detectList!!.second
        var inclusionResult = InclusionResult.UNKNOWN
        // Any other transition, such as dwell, stays UNKNOWN, which applyGeoTransition never turns
        // into an event.
        if (Geofence.GEOFENCE_TRANSITION_ENTER == geoEvent.geofenceTransition) {
            inclusionResult = InclusionResult.IN
        } else if (Geofence.GEOFENCE_TRANSITION_EXIT == geoEvent.geofenceTransition) {
            inclusionResult = InclusionResult.OUT
        }
        // Only triggering ids that are still in the current circle targets are applied; a geofence
        // left over for a geo that dropped out of detectList produces nothing.
        for (geoId in geoIdList) {
            inclusionResult
            for (circle in circleList) {
                if (geoId == circle.geoId) {
                    // Shared circle state transition handler
                    applyGeoTransition(circle, inclusionResult, geoStateList, actionTimestampMs)
                }
            }
        }

        // Re-evaluating from the triggering location catches circles the transition missed and
        // updates polygons, whose state comes only from these probes. Geos already set by the loop
        // above do not fire again, because applyGeoTransition needs a change from the stored
        // state.
        val triggeringLocation = geoEvent.triggeringLocation
        if (triggeringLocation != null) {
            // Update target circle states from the trigger position.
            updateCircleStates(triggeringLocation, circleList)
            // Apply polygon transitions from the trigger position
            updateGeoStatesFromLocation(triggeringLocation, polygonList)
        }
        sdkContext.debugLogGenerator
            .generateDebugLog("debug", "ジオ検知イベント処理 終了", null)
    }

    /**
     * Must run before detection is useful: it schedules the reset task, routes geo relay events to
     * onDetectNoticeEvent, rebuilds targets whenever geo resources finish, and registers a
     * check-in callback that shares locationUpdateCallbacks.
     */
    override fun setup() {
        sdkContext.taskManager.addTask(geoTask, true)
        sdkContext.detectNoticeManager.setEvent(
            PP3CLibraryRelayDataEntity.EventType.geo
        ) { data: PP3CLibraryRelayDataEntity ->
            onDetectNoticeEvent(this, data)
        }
        geoContext.geoResourceManager.addGeoResourceCompleteCallback(
            "PP3GGeoDetectManager_GeoResetCallback"
        ) { onGeoResourceComplete(this) }
        val checkInKey = "geo"
        val geoCheckIn = GeoCheckIn(
            sdkContext, geoContext, locationUpdateCallbacks)
        sdkContext.checkInController.addCheckInCallback(checkInKey, geoCheckIn)
        geoEnabled = geoContext.geoStateAccessor.getGeoState()
    }

    @Throws(JSONException::class)
    override fun updateGeo(location: Location?) {
        location
        val monitorThread = Thread.currentThread()
        monitorThread
        sdkContext.debugLogGenerator.generateDebugLog(
            "debug", "ジオ更新処理 開始 [location: $location]", null)
        if (!geoEnabled) {
            sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ジオ更新処理 中断(ステータス)", null)
            return
        }

        // Listeners get only locations passed in by the caller, not the last-known fallback below.
        if (location != null) {
            for (entry in locationUpdateCallbacks.entries) {
                entry.value(location)
            }
        }

        var targetLocation = location
        // With no location given, the last known GPS fix is used first and the network fix second.
        // Without permission a SecurityException is caught, and with neither fix the update stops
        // here without changing anything.
        if (null == targetLocation) {
            val context = sdkContext.applicationContext
            try {
                // Get last location
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                if (locationManager != null) {
                    // 位置情報が取れなかった場合、GPSを優先に位置情報を取得します。
                    targetLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    if (null == targetLocation) {
                        targetLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    }
                    targetLocation?.toString()
                }
            } catch (e: SecurityException) {
                e.message
            }
            if (null == targetLocation) {
                return
            }
        }

        // Old targets are evaluated at the new location before they are replaced, so a geo that
        // leaves the neighbouring meshes can still report LEFT.
        if (null == detectList) {
            loadGeoDetectState()
        }

        detectList?.let {
            val previousCircles = it.first
            val previousPolygons = it.second

            // Update states using the registered target geos before detecting
            previousCircles.size
            previousCircles.toString()
            previousPolygons.size
            previousPolygons.toString()

            updateCircleStates(targetLocation, previousCircles)
            updateGeoStatesFromLocation(targetLocation, previousPolygons)
        }

        val previousDetectList = detectList

        // The mesh codes and the location are saved together; loadGeoDetectState needs both to
        // rebuild the same targets after a restart.
        val currentMesh: Int = sdkContext.appSettingAccessor.geoResourceMesh

        val neighborMeshes =
            NeighborMeshCodes.neighborCodes(targetLocation.latitude, targetLocation.longitude, currentMesh)

        val meshArray = JSONArray()
        for (mesh in neighborMeshes) {
            meshArray.put(mesh)
        }
        val meshListJson: String = meshArray.toString()
        putPreference("registered_mesh_code_list", meshListJson)

        val latJson = JSONObject().apply {
            put("lat", targetLocation.latitude)
            put("lon", targetLocation.longitude)
            put("time", targetLocation.time)
        }
        val locationJson = latJson.toString()
        putPreference("update_geo_location_info", locationJson)

        // Collect the target circles and polygons in the neighbouring meshes.
        detectList = GeoUtils.detectInMeshes(
            geoContext.geoDBAccessor, neighborMeshes,
            targetLocation.latitude, targetLocation.longitude
        )

        var currentCircles = detectList!!.first
        var currentPolygons = detectList!!.second

        currentCircles.size
        currentCircles.toString()
        currentPolygons.size
        currentPolygons.toString()

        val detectListResult = detectList!!
        val geoRegisterList = ArrayList<GeoDetectDataEntity>()
        val geoUnregisterList = ArrayList<GeoDetectDataEntity>()


        var previousCircles = ArrayList<GeoDetectDataEntity>()
        var previousPolygons = ArrayList<GeoDetectDataEntity>()

        // A null previous list counts as empty, so every current target gets a REGISTER time.
        if (null != previousDetectList) {
            previousCircles = previousDetectList.first
            previousPolygons = previousDetectList.second
        }

        currentCircles = detectListResult.first
        currentPolygons = detectListResult.second

        // Calculate the newly added and the dropped geos
        if (previousCircles.size == 0) {
            geoRegisterList.addAll(currentCircles)
        } else if (currentCircles.size == 0) {
            geoUnregisterList.addAll(previousCircles)
        } else {
            GeoUtils.collectNewEntries(previousCircles, currentCircles, geoUnregisterList)
            GeoUtils.collectAbsentEntries(previousCircles, currentCircles, geoRegisterList)
        }
        if (previousPolygons.size == 0) {
            geoRegisterList.addAll(currentPolygons)
        } else if (currentPolygons.size == 0) {
            geoUnregisterList.addAll(previousPolygons)
        } else {
            GeoUtils.collectNewEntries(previousPolygons, currentPolygons, geoUnregisterList)
            GeoUtils.collectAbsentEntries(previousPolygons, currentPolygons, geoRegisterList)
        }

        val changedDetectList = Pair(geoRegisterList, geoUnregisterList)

        val actionTimestampMs = System.currentTimeMillis()
        changedDetectList.first.size
        changedDetectList.first.toString()
        changedDetectList.second.size
        changedDetectList.second.toString()

        // REGISTER and REMOVE only stamp geoRegistTime and geoRemoveTime; the in/out state and its
        // times stay as they were.
        for (geoRegister in changedDetectList.first) {
            registerGeoState(geoRegister.geoId, InclusionResult.REGISTER, actionTimestampMs)
        }
        for (geoUnregister in changedDetectList.second) {
            registerGeoState(geoUnregister.geoId, InclusionResult.REMOVE, actionTimestampMs)
        }

        // Conditionally register Circle Geofences through GMS provider
        targetLocation

        // The cache holds when the geo resource update time matches the one saved at registration.
        val cachedMeshUpdateTime: Long = geoPreference.getLong(
            "registered_circle_geo_resource_update_time", 0L
        )

        sdkContext.appSettingAccessor.geoResourceUpdateTime
        val currentAppMeshUpdateTime: Long = sdkContext.appSettingAccessor.geoResourceUpdateTime

        run clearCache@{
            if (currentAppMeshUpdateTime == cachedMeshUpdateTime) {
                val lastGeofenceRegisterTimestamp = geoPreference.getLong(
                    "registered_circle_time", 0L
                )
                val currentTimeMs = System.currentTimeMillis()
                val elapsedSinceLastRegisterMs = System.currentTimeMillis() - lastGeofenceRegisterTimestamp

                // The elapsed time must be at most 10800000 ms (3 hours) and the clock must not be
                // earlier than the saved time. For example, a registration 2 hours ago 400 m away
                // skips re-registration, while 1200 m away or 4 hours later re-registers. A
                // missing saved location also re-registers.
                if (0L != lastGeofenceRegisterTimestamp && currentTimeMs >= lastGeofenceRegisterTimestamp &&
                    10800000L >= elapsedSinceLastRegisterMs
                ) {
                    val cachedLocationJson =
                        geoPreference.getString("registered_circle_location_info", null) ?: ""
                    if (cachedLocationJson.isNotEmpty()) {
                        val cachedLocation = JSONObject(cachedLocationJson)
                        val cachedLat = cachedLocation.getDouble("lat")
                        val cachedLon = cachedLocation.getDouble("lon")

                        val distance = FloatArray(1)
                        Location.distanceBetween(
                            targetLocation.latitude, targetLocation.longitude,
                            cachedLat, cachedLon, distance
                        )

                        // Keep the registered circles while still near the registered location.
                        if (!(1000.0f < distance[0])) {
                            return@clearCache
                        }
                    }
                }
            }

            val currentLocationJson = JSONObject().apply {
                put("lat", targetLocation.latitude)
                put("lon", targetLocation.longitude)
                put("time", targetLocation.time)
            }

            val cachedCircleListJson = geoPreference.getString(
                "registered_circle_info_list", null
            ) ?: ""
            val cachedCircleList = if (cachedCircleListJson.isNotEmpty()) {
                JSONArray(cachedCircleListJson)
            } else {
                JSONArray()
            }
            cachedCircleList.toString()

            // At most 50 circles, taken in current list order, become geofences; circles beyond
            // that are still evaluated by updateCircleStates at the end, only with no geofence of
            // their own.
            val nextCircleList = JSONArray()
            // 限界ガード。
            for (circle in currentCircles) {
                if (50 == nextCircleList.length()) {
                    break
                }
                val circleJson = JSONObject().apply {
                    put("geoId", circle.geoId)
                    // Assumes every circle target has circle geometry; one without it throws, and
                    // the exception leaves updateGeo.
                    put("lat", circle.circleGeometry!!.lat)
                    put("lon", circle.circleGeometry.lon)
                    put("radius", circle.circleGeometry.radius)
                }
                nextCircleList.put(circleJson)
            }
            nextCircleList.length()
            nextCircleList.toString()

            val registerList = ArrayList<Geofence>()
            val unregisterList = ArrayList<String>()

            // Diffs by geo id text against the last saved list. For example, saved {5, 7} and next
            // {7, 9} unregister 5 and add a geofence for 9, while 7 stays registered untouched.
            // With nothing saved, all next circles are added; with no next circles, all saved ones
            // are removed.
            val cachedJsonCount = cachedCircleList.length()
            val nextJsonCount = nextCircleList.length()
            if (cachedJsonCount == 0) {
                for (index in 0 until nextJsonCount) {
                    val circleJson = nextCircleList.getJSONObject(index)
                    val geoIdText = circleJson.optString("geoId")
                    val lat = circleJson.optDouble("lat")
                    val lon = circleJson.optDouble("lon")
                    // optInt drops any fractional part of the radius before it is passed to the
                    // geofence as a float.
                    val radius = circleJson.optInt("radius")

                    val geofence = Geofence.Builder()
                        .setRequestId(geoIdText)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setCircularRegion(lat, lon, radius.toFloat())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build()
                    registerList.add(geofence)
                }
            } else if (nextJsonCount == 0) {
                for (index in 0 until cachedJsonCount) {
                    val circleJson = cachedCircleList.getJSONObject(index)
                    val geoIdText = circleJson.optString("geoId")
                    unregisterList.add(geoIdText)
                }
            } else {
                for (index in 0 until cachedJsonCount) {
                    val circleJson = cachedCircleList.getJSONObject(index)
                    val geoIdText = circleJson.optString("geoId")

                    var hasFound = false
                    for (innerIndex in 0 until nextJsonCount) {
                        val nextJson = nextCircleList.getJSONObject(innerIndex)
                        val nextGeoId = nextJson.optString("geoId")

                        if (nextGeoId == geoIdText) {
                            hasFound = true
                            break
                        }
                    }

                    if (!hasFound) {
                        unregisterList.add(geoIdText)
                    }
                }

                for (index in 0 until nextJsonCount) {
                    val circleJson = nextCircleList.getJSONObject(index)
                    val geoIdText = circleJson.optString("geoId")

                    var hasFound = false
                    for (innerIndex in 0 until cachedJsonCount) {
                        val cachedJson = cachedCircleList.getJSONObject(innerIndex)
                        val cachedGeoId = cachedJson.optString("geoId")

                        if (geoIdText == cachedGeoId) {
                            hasFound = true
                            break
                        }
                    }

                    if (!hasFound) {
                        val lat = circleJson.optDouble("lat")
                        val lon = circleJson.optDouble("lon")
                        val radius = circleJson.optInt("radius")

                        val geofence = Geofence.Builder()
                            .setRequestId(geoIdText)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                            .setCircularRegion(lat, lon, radius.toFloat())
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build()
                        registerList.add(geofence)
                    }
                }
            }

            registerList.size
            registerList.toString()
            unregisterList.size
            unregisterList.toString()

            val (newGeofenceList, removeGeofenceList, newGeofenceJsonArray) =
                Triple(registerList, unregisterList, nextCircleList)

            // Removal runs before adding; an empty id list counts as success without calling Play
            // Services.
            val isRemoveSuccess = removeGeofences2(removeGeofenceList)

            // After a failed removal, or when there are no current circles, the method returns
            // before saving. After a failed removal the saved list, location and times stay as
            // they were. With no current circles the saved list and location are cleared.
            if (!isRemoveSuccess || currentCircles.size == 0) {
                if (isRemoveSuccess) {
                    geoPreference.edit().remove("registered_circle_info_list").apply()
                    geoPreference.edit().remove("registered_circle_location_info").apply()
                }
                return@clearCache
            }
            // On a failed add nothing is saved, so the next update diffs against the earlier saved
            // list again.
            val isAddSuccess = addGeofences2(newGeofenceList)
            if (!isAddSuccess) {
                return@clearCache
            }

            // These four values feed the cache check and the next diff: the location for the 1000
            // m test, the list for the id diff, and the two times for the resource and three-hour
            // checks.
            val registeredTimestampMs = System.currentTimeMillis()
            val currentLatLngJson = currentLocationJson.toString()
            putPreference("registered_circle_location_info", currentLatLngJson)

            val nextGeofenceJsonText = newGeofenceJsonArray.toString()
            putPreference("registered_circle_info_list", nextGeofenceJsonText)

            val currentAppMeshUpdateTime =
                sdkContext.appSettingAccessor.geoResourceUpdateTime
            putPreference(
                "registered_circle_geo_resource_update_time", currentAppMeshUpdateTime
            )
            putPreference("registered_circle_time", registeredTimestampMs)
        }

        // Update polygon geofences through GMS provider
        targetLocation
        // Unregister
        val splitGeofenceRequestIds = ArrayList<String>()
        // The seven probe ids, PolyGeoArea_0 to PolyGeoArea_5 and PolyGeoAreaLarge, are removed on
        // every update, even when there are no polygons, so an old ring never outlives the target
        // list.
        for (i in 0..5) {
            val splitRequestId = "PolyGeoArea" + "_" + i
            splitGeofenceRequestIds.add(splitRequestId)
        }
        splitGeofenceRequestIds.add("PolyGeoAreaLarge")
        if (removeGeofences2(splitGeofenceRequestIds)) {
            // Re-register all splits
            if (currentPolygons.size != 0) {
                val latitude = targetLocation.latitude
                val longitude = targetLocation.longitude
                val geofences = ArrayList<Geofence>()
                // Six points at bearings 60, 120, 180, 240, 300 and 360 degrees ((i × 60 + 60))
                // around the location, each at the fixed angular distance on a sphere, each
                // carrying a 70 m circle.
                for (i in 0..5) {
                    val requestId = "PolyGeoArea" + "_" + i
                    val baseLat = Math.toRadians(latitude)
                    val baseLon = Math.toRadians(longitude)
                    val bearing = Math.toRadians((i * 60 + 60).toDouble())

                    // Point at a fixed angular distance from the current location in the given bearing.
                    val sinLat = Math.sin(baseLat)
                    val term1 = sinLat * Math.cos(1.5695785540320357e-05)
                    val cosLat1 = Math.cos(baseLat)
                    val term2 = cosLat1 * Math.sin(1.5695785540320357e-05)
                    val cosBearing = Math.cos(bearing)
                    val latSinValue = term1 + term2 * cosBearing

                    val newLatRad = Math.asin(latSinValue)
                    val cosNewLat = Math.cos(newLatRad)
                    var newLonRad: Double
                    // At a pole the cosine is zero and the longitude term would divide by zero, so
                    // the base longitude is kept.
                    if (0.0 != cosNewLat) {
                        val sinBearing = Math.sin(bearing)
                        val lonNumerator = Math.sin(1.5695785540320357e-05) *
                            sinBearing / Math.cos(newLatRad)
                        val lonNumeratorRad = Math.asin(lonNumerator)
                        // Shifting by π, taking the remainder by 2π and shifting back wraps the
                        // longitude around ±π.
                        val rawLon = (baseLon - lonNumeratorRad + Math.PI) %
                            (2 * Math.PI) - Math.PI
                        newLonRad = rawLon
                    } else {
                        newLonRad = baseLon
                    }
                    val formatter = NumberFormat.getInstance(Locale.US)
                    formatter.isGroupingUsed = false
                    formatter.maximumFractionDigits = 6
                    var roundLat = 0.0
                    var roundLon = 0.0
                    try {
                        roundLat = formatter.format(Math.toDegrees(newLatRad)).toDouble()
                        roundLon = formatter.format(Math.toDegrees(newLonRad)).toDouble()
                    } catch (e: NumberFormatException) {
                    }

                    val location = Location(requestId)
                    location.longitude = roundLon
                    location.latitude = roundLat
                    val geofence = Geofence.Builder().setRequestId(requestId)
                        .setTransitionTypes(
                            Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
                        )
                        .setCircularRegion(
                            location.latitude, location.longitude,
                            70.0f
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE).build()
                    geofences.add(geofence)
                }
                // A 1000 m circle centred on the location completes the ring. Any enter or exit on
                // these probes reaches detectGeo, which skips their ids but re-evaluates polygons
                // from the triggering location.
                val geofence = Geofence.Builder().setRequestId("PolyGeoAreaLarge")
                    .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
                    )
                    .setCircularRegion(
                        targetLocation.latitude, targetLocation.longitude,
                        1000.0f
                    ).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
                geofences.add(geofence)
                geofences.toString()
                // The add result is ignored; the next update removes and rebuilds the whole ring
                // anyway.
                addGeofences2(geofences)
            }
        }

        // Update circle states with the new target circle list.
        updateCircleStates(targetLocation, currentCircles)
        // Apply polygon transitions from the location
        updateGeoStatesFromLocation(targetLocation, currentPolygons)
        sdkContext.debugLogGenerator
            .generateDebugLog("debug", "ジオ更新処理 終了", null)
    }

    /**
     * Update circle geo states from the location.
     */
    fun updateCircleStates(location: Location, entities: ArrayList<GeoDetectDataEntity>) {
        location

        if (entities.size == 0) {
            return
        }
        val geoIdList = ArrayList<Int>()
        for (entity in entities) {
            geoIdList.add(entity.geoId)
        }
        val stateList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(geoIdList)

        for (entity in entities) {
            var inclusionResult = InclusionResult.UNKNOWN
            if (entity.circleGeometry != null) {
                inclusionResult =
                    GeoUtils.classifyCircle(entity.circleGeometry, location)
            }

            applyGeoTransition(entity, inclusionResult, stateList, System.currentTimeMillis())
        }
    }

    /**
     * Update polygon geo states from the location.
     */
    fun updateGeoStatesFromLocation(location: Location, entities: ArrayList<GeoDetectDataEntity>) {
        location

        if (entities.size == 0) {
            return
        }
        val geoIdList = ArrayList<Int>()
        for (entity in entities) {
            geoIdList.add(entity.geoId)
        }

        // At first, Check the target Geo Ids from DB to register/update the states.
        val stateList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(geoIdList)

        // Get the present entering status of target geo entity.
        for (entity in entities) {
            // Calculate polygon inclusion result
            var inclusionResult = InclusionResult.UNKNOWN
            if (entity.polygonGeometry != null) {
                inclusionResult = GeoUtils.classifyPolygon(location, entity.polygonGeometry)
            }
            applyGeoTransition(entity, inclusionResult, stateList, System.currentTimeMillis())
        }
    }

    // Apply Geo state transitions
    fun applyGeoTransition(
        entity: GeoDetectDataEntity, result: InclusionResult,
        stateList: ArrayList<PP3GGeoStateDBEntity>?, actionTimestampMs: Long,
    ) {
        result
        entity

        // Without a stored state only an enter is reported
        var isTransition = InclusionResult.IN == result

        // stateList is a snapshot taken by the caller; a write made earlier in the same pass does
        // not show up in it.
        if (stateList != null) {
            for (state in stateList) {
                if (entity.geoId == state.geoID) {
                    state.geoState
                    when (result) {
                        InclusionResult.IN -> {
                            isTransition = result.value != state.geoState
                        }
                        InclusionResult.OUT -> {
                            isTransition = "in" == state.geoState
                        }
                        else -> {
                            // A non-IN/OUT result with a stored row returns here; without a row it
                            // is stopped by the isTransition check instead.
                            return
                        }
                    }
                    break
                }
            }
        }
        if (!isTransition) {
            return
        }
        val geoEvent: PPGEOEvent =  // generate PPGEOEvent based on InclusionResult
            when (result) {
                InclusionResult.IN -> PPGEOEvent.AT
                InclusionResult.OUT -> PPGEOEvent.LEFT
                else -> return
            }
        geoEvent
        // The state is written before the result is built, because buildGeoResult reads the at and
        // left times back from the database.
        registerGeoState(
            entity.geoId, result, actionTimestampMs)

        val eventResult = buildGeoResult(entity, geoEvent)
        eventResult
        // sendGeoEventBroadcast blocks until the ordered broadcast finishes, then its final extras
        // go to onGeoEventResult, so events are delivered one at a time.
        onGeoEventResult(sendGeoEventBroadcast(eventResult, null))
    }

    // Build PPGEOResult from Geo state
    fun buildGeoResult(entity: GeoDetectDataEntity, geoEvent: PPGEOEvent): PPGEOResult {
        // Check the target Geo Ids from DB to register/update the states.
        val geoStateList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(
            arrayListOf(entity.geoId)
        )
        var geoState: PP3GGeoStateDBEntity? = null
        if (geoStateList != null && geoStateList.size >= 1) {
            geoState = geoStateList[0]
        }

        // Tag entries are cast to Int; a non-integer entry throws out of this method.
        val tagArray = entity.geoTags ?: JSONArray()
        val tagResultList = ArrayList<PPGEOResult.PPGEOTagResult>()
        for (index in 0 until tagArray.length()) {
            val tagId = tagArray.get(index) as Int

            // Tag: Firstly need to query the record from database.
            val tagData = geoContext.geoDBAccessor.getGeoTagDataListByGeoTagId(tagId)
            val tagName = tagData?.geoTagName ?: ""

            // Get the grouped geo states
            val groupedGeoStates = geoContext.geoDBAccessor.getGeoStateListByGeoTagId(tagId)

            // If another geo of the tag is still in, report no event for this tag.
            val currentGeoId = entity.geoId
            var groupEvent = geoEvent
            if (null != groupedGeoStates &&
                (geoEvent == PPGEOEvent.AT || geoEvent == PPGEOEvent.LEFT)
            ) {
                for (groupedState in groupedGeoStates) {
                    if (currentGeoId != groupedState.geoID &&
                        "in" == groupedState.geoState
                    ) {
                        groupEvent = PPGEOEvent.NONE
                        break
                    }
                }
            }

            // Dwell starts as this geo's at time to its left time, using now when the left time is
            // 0 or earlier than the start, and stays (0, 0) without a stored state.
            var dwell: Pair<Long, Long> = Pair(0L, 0L)
            if (geoState != null) {
                val nowMs = System.currentTimeMillis()
                var start = UtcDateParser.parseUtcMillis(geoState.geoAtTime)
                var end = UtcDateParser.parseUtcMillis(geoState.geoLeftTime)
                if (0L == end || end < start) {
                    end = nowMs
                }

                if (null == groupedGeoStates) {
                    dwell = Pair(start, end)
                } else {
                    // Each grouped state gives a range; a parsed at time of 0 is skipped and an
                    // open or inverted range ends now.
                    val timeRanges = ArrayList<Pair<Long, Long>>()
                    for (groupedState in groupedGeoStates) {
                        val startMs = UtcDateParser.parseUtcMillis(groupedState.geoAtTime)
                        if (0L == startMs) {
                            continue
                        }
                        var endMs: Long = UtcDateParser.parseUtcMillis(groupedState.geoLeftTime)
                        if (0L == endMs || endMs < startMs) {
                            endMs = nowMs
                        }
                        val range = Pair(startMs, endMs)
                        timeRanges.add(range)
                    }

                    // Merge overlapping stays of the tag until nothing changes
                    var isChanged = true
                    // Repeats until a full pass changes nothing. For example, own [100, 200] with
                    // [50, 150] and [180, 300]: pass one gives left 50 and then right 300, and
                    // pass two changes nothing, so dwell is [50, 300]. A range starting after the
                    // current right end never joins.
                    while (isChanged) {
                        var left: Long = start
                        var right: Long = end
                        isChanged = false
                        for (range in timeRanges) {
                            val rangeStart = range.first
                            val rangeEnd = range.second
                            if (rangeStart == left) {
                                if (right < rangeEnd) {
                                    right = rangeEnd
                                    isChanged = true
                                }
                            } else if (rangeStart < left) {
                                if (left < rangeEnd) {
                                    if (right < rangeEnd) {
                                        right = rangeEnd
                                    }
                                    left = rangeStart
                                    isChanged = true
                                }
                            } else if (rangeStart < right) {
                                if (right < rangeEnd) {
                                    right = rangeEnd
                                    isChanged = true
                                }
                            }
                        }
                        if (isChanged) {
                            start = left
                            end = right
                        }
                    }

                    dwell = Pair(start, end)
                }
            }

            // Stay Start Time
            val startTimeMs = dwell.first
            var geoStartTime: String? = null

            // The start is written in the same UTC pattern as the stored times so UtcDateParser
            // reads it back; any failure leaves it null.
            try {
                val geoStartDate = Date(startTimeMs)
                val dateFormat = SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss.SSS", Locale.US
                )
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                geoStartTime = dateFormat.format(geoStartDate)
            } catch (e: Exception) {
                e.message
            }

            // Stay Duration
            var stayDuration: Long = 0
            var geoEndTime: String? = ""
            // AT reports duration 0 with the at time as end. LEFT and INSIDE subtract the merged
            // start from the left or inside time. NONE takes the left or at time as end, depending
            // on the original event.
            when (groupEvent) {
                PPGEOEvent.AT -> {
                    geoEndTime = geoState?.geoAtTime
                    stayDuration = 0
                }
                PPGEOEvent.LEFT -> {
                    geoEndTime = geoState?.geoLeftTime
                    val leftTimeStr = geoState?.geoLeftTime
                    val startMs = UtcDateParser.parseUtcMillis(geoStartTime)
                    val endMs = UtcDateParser.parseUtcMillis(leftTimeStr)
                    stayDuration = endMs - startMs
                }
                PPGEOEvent.INSIDE -> {
                    geoEndTime = geoState?.geoInsideTime
                    val insideTimeStr = geoState?.geoInsideTime
                    val startMs = UtcDateParser.parseUtcMillis(geoStartTime)
                    val endMs = UtcDateParser.parseUtcMillis(insideTimeStr)
                    stayDuration = endMs - startMs
                }
                PPGEOEvent.NONE -> {
                    // Calculate stay time for grouped result
                    geoEndTime = if (geoEvent == PPGEOEvent.LEFT) {
                        geoState?.geoLeftTime
                    } else {
                        geoState?.geoAtTime
                    }
                    var endTimeMs: Long = 0
                    if (null != geoEndTime) {
                        try {
                            val dateFormat = SimpleDateFormat(
                                "yyyy/MM/dd HH:mm:ss.SSS", Locale.US
                            )
                            dateFormat.timeZone = TimeZone.getTimeZone(
                                "UTC"
                            )
                            val parsedDate = dateFormat.parse(geoEndTime)
                            if (null != parsedDate) {
                                endTimeMs = parsedDate.time
                            }
                        } catch (e: Exception) {
                            e.message
                        }
                    }
                    // If no end time could be read, endTimeMs stays 0 and the duration becomes
                    // minus the merged start.
                    stayDuration = endTimeMs - dwell.first
                }
                else -> {
                }
            }


            val tagResult = PPGEOResult.PPGEOTagResult(
                tagId, tagName, groupEvent, stayDuration,
                UtcDateParser.parseUtcDate(geoStartTime), UtcDateParser.parseUtcDate(geoEndTime)
            )
            tagResultList.add(tagResult)
        }

        // Stay Duration
        var stayDuration: Long = 0
        if (geoState != null) {
            when (geoEvent) {
                PPGEOEvent.LEFT -> {
                    val leftTimeStr = geoState.geoLeftTime
                    val atTimeStr = geoState.geoAtTime
                    val leftTimeMs = UtcDateParser.parseUtcMillis(leftTimeStr)
                    val atTimeMs = UtcDateParser.parseUtcMillis(atTimeStr)
                    stayDuration = leftTimeMs - atTimeMs
                }
                PPGEOEvent.INSIDE -> {
                    val insideTimeStr = geoState.geoInsideTime
                    val atTimeStr = geoState.geoAtTime
                    val insideTimeMs = UtcDateParser.parseUtcMillis(insideTimeStr)
                    val atTimeMs = UtcDateParser.parseUtcMillis(atTimeStr)
                    stayDuration = insideTimeMs - atTimeMs
                }
                else -> {
                }
            }
        }

        // The stay time is always the at time; the baseline is the time of the reported event, and
        // stays null for NONE.
        var geoStayTime: Date? = null
        geoStayTime = UtcDateParser.parseUtcDate(geoState?.geoAtTime)
        var geoBaseline: Date? = null
        when (geoEvent) {
            PPGEOEvent.AT -> geoBaseline = UtcDateParser.parseUtcDate(geoState?.geoAtTime)
            PPGEOEvent.LEFT -> geoBaseline =
                UtcDateParser.parseUtcDate(geoState?.geoLeftTime)
            PPGEOEvent.INSIDE -> geoBaseline =
                UtcDateParser.parseUtcDate(geoState?.geoInsideTime)
            else -> {
            }
        }


        // geoType is compared with the enum values; any other type is reported as UNKNOWN rather
        // than rejected.
        var kind = PPGEOKind.CIRCLE
        if (entity.geoType == PPGEOKind.POLYGON.value) {
            kind = PPGEOKind.POLYGON
        } else if (entity.geoType != PPGEOKind.CIRCLE.value) {
            kind = PPGEOKind.UNKNOWN
        }

        // A polygon gets centre (0, 0) and radius 0, and a circle gets an empty point list.
        val circleGeometry = entity.circleGeometry
        val center = PPGEOResult.PPGEOLocation(
            circleGeometry?.lat ?: 0.0, circleGeometry?.lon ?: 0.0
        )
        val circleGeometry2 = entity.circleGeometry
        val radius = circleGeometry2?.radius?.toDouble() ?: 0.0

        val polygon = ArrayList<PPGEOResult.PPGEOLocation>()
        if (entity.polygonGeometry != null) {
            for (pt in entity.polygonGeometry) {
                polygon.add(PPGEOResult.PPGEOLocation(pt.lat, pt.lon))
            }
        }

        return PPGEOResult(
            entity.geoId, entity.geoName, geoEvent, stayDuration, geoStayTime,
            geoBaseline, kind, center, radius, polygon, tagResultList
        )
    }

    /**
     * Replaces any callback already stored under the same id.
     */
    override fun addLocationUpdateCallback(callBackId: String, locationUpdateCallback: (Location) -> Unit) {
        locationUpdateCallbacks[callBackId] = locationUpdateCallback
    }

    /**
     * Rebuilds detectList from the saved mesh codes and update location; it returns true only when
     * both are present.
     */
    fun loadGeoDetectState(): Boolean {
        // The reset happens first, so even a false return leaves an empty pair rather than null.
        detectList = Pair(ArrayList(), ArrayList())
        val key = "registered_mesh_code_list"
        val value = geoPreference.getString(key, null)
        if (value != null) {
            // Malformed saved JSON throws JSONException out of this method; a missing lat or lon
            // is read as NaN by optDouble.
            val meshJsonList = JSONArray(value)
            val meshList = ArrayList<String>()
            for (i in 0 until meshJsonList.length()) meshList.add(meshJsonList.getString(i))

            var location = JSONObject()
            val locationKey = "update_geo_location_info"
            val locationText = geoPreference.getString(locationKey, null)
            if (locationText != null) {
                location = JSONObject(locationText)
                detectList = GeoUtils.detectInMeshes(
                    geoContext.geoDBAccessor,
                    meshList,
                    location.optDouble("lat"),
                    location.optDouble("lon")
                )
                return true
            }
        }
        return false
    }

    /**
     * Re-reads the stored geo state and adjusts location updates on the geo thread.
     */
    override fun updateState(sdkThread: HandlerThread) {
        val previousState = geoEnabled
        geoEnabled = geoContext.geoStateAccessor.getGeoState()

        val threadName = Thread.currentThread().name
        threadName

        val threadHandler = Handler(geoContext.geoThread.looper)

        // Only a change from enabled to disabled removes all geofences; the reset is posted before
        // the restart below, so the same looper runs it first.
        if (previousState && !geoEnabled) {
            threadHandler.post { resetFromCallback(this) }
        }

        val context = sdkContext.applicationContext
        // A new flag array is made on each call, so only restartLocationUpdates of this call can
        // set it.
        val shouldStopObjects = BooleanArray(1)
        threadHandler.post { restartLocationUpdates(context, this, shouldStopObjects) }
    }

    // Store the geo state in DB
    fun registerGeoState(geoId: Int, geoState: InclusionResult, timestampMs: Long) {
        geoState
        val utcDateFormatter =
            SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        utcDateFormatter.timeZone =
            TimeZone.getTimeZone("UTC")
        val utcDateString = utcDateFormatter.format(Date(timestampMs))

        // If the query returns null nothing is written; an empty result creates a new row whose
        // state starts as unknown.
        val geoStateList =
            geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(arrayListOf(geoId))
                ?: return
        var entity: PP3GGeoStateDBEntity
        if (geoStateList.size != 0) {
            entity = geoStateList[0]
        } else {
            entity = PP3GGeoStateDBEntity()
            entity.geoState = "unknown"
        }
        entity.geoID = geoId

        // IN and OUT set the state and the at or left time. INSIDE always stamps the inside time
        // and, if the state is not in yet, also sets in and the at time. For example, a first
        // inside push at 12:00 sets both at and inside to 12:00, so stay durations start there.
        when (geoState) {
            InclusionResult.REGISTER -> entity.geoRegistTime = utcDateString
            InclusionResult.REMOVE -> entity.geoRemoveTime = utcDateString
            InclusionResult.IN -> {
                entity.geoState = geoState.value
                entity.geoAtTime = utcDateString
            }
            InclusionResult.OUT -> {
                entity.geoState = geoState.value
                entity.geoLeftTime = utcDateString
            }
            InclusionResult.INSIDE -> {
                if ("in" != entity.geoState) {
                    entity.geoState = "in"
                    entity.geoAtTime = utcDateString
                }
                entity.geoInsideTime = utcDateString
            }
            else -> {
            }
        }
        entity.geoID
        entity.geoState
        entity.geoAtTime
        entity.geoLeftTime
        entity.geoRegistTime
        entity.geoRemoveTime
        entity.geoInsideTime

        geoContext.geoDBAccessor.registerGeoStateData(entity)
    }

    /**
     * Only Int, String and Long are written; any other type, such as a Double, returns without
     * saving. apply writes in the background.
     */
    fun putPreference(key: String, value: Any) {
        val editor = when (value) {
            is Int -> geoPreference.edit().putInt(key, value)
            is String -> geoPreference.edit().putString(key, value)
            is Long -> geoPreference.edit().putLong(key, value)
            else -> return
        }
        editor.apply()
    }

    /** ClientへBroadcast送信を行います */
    fun sendGeoEventBroadcast(result: PPGEOResult, insidePushId: Int?): Bundle? {
        Thread.currentThread().name
        result
        val geoReceiver = GeoEventReceiver(sdkContext)
        val intent = Intent()
        intent.action = "jp.evvetro.android.geo.event"
        intent.putExtra("intent_key_geo_result", result)
        // The inside push id is added only when given, so onGeoEventResult reads its default of -1
        // for AT and LEFT events.
        if (insidePushId != null)
            intent.putExtra("intent_key_inside_push_id", insidePushId.toInt())

        intent.setPackage(sdkContext.applicationContext.packageName)

        // The final receiver runs on its own handler thread, not on the caller's looper, so the
        // caller can block on the latch without stopping delivery; the thread is stopped once the
        // wait ends.
        val thread = HandlerThread("PPSDK3G:PP3GGeoDetectManager_GeoEventCheckWait")
        thread.start()
        val waiterHandler = Handler(thread.looper)
        sdkContext.applicationContext.sendOrderedBroadcast(
            intent, null, geoReceiver, waiterHandler, Activity.RESULT_OK, null, null
        )

        // Wait until the ordered broadcast has been handled
        geoReceiver.readyLatch.await()
        thread.quit()
        return geoReceiver.lastExtras
    }

    /**
     * Reads the result from the final broadcast extras, logs it through the geo log generator,
     * and, unless a receiver set the continue flag to false, triggers a notice event for each
     * matching notice of each tag result.
     */
    fun onGeoEventResult(bundle: Bundle?) {
        Thread.currentThread().name
        if (null == bundle) return
        try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getSerializable(
                    "intent_key_geo_result",
                    PPGEOResult::class.java
                )
            } else {
                bundle.getSerializable("intent_key_geo_result") as PPGEOResult
            }
            val insidePushId = bundle.getInt("intent_key_inside_push_id", -1)
            // The flag defaults to true, so notices fire unless a receiver in the ordered chain
            // sets it to false.
            val continueFlag = bundle.getBoolean("intent_key_event_continue_flag", true)
            result

            // Notify log information
            PPSDKManager.sharedManager(sdkContext.applicationContext)
            val geoId = result!!.geoId

            // The tag lookups and the notice trigger use the SDK context held by
            // GeoControllerProvider rather than this manager's. If that context is missing the
            // cast throws, and the catch ends processing with nothing triggered.
            val targetSdkContext = GeoControllerProvider.getInstance().mSdkContext
            val targetGeoContext = targetSdkContext?.geoContext as PP3GGeoContextIF
            targetGeoContext.geoLogGenerator.generateGeoLog(result, continueFlag)

            if (continueFlag) {
                for (geoTagResult in result.geoTags) {
                    val geoTagId = geoTagResult.geoTagId
                    val geoEvent = geoTagResult.geoTagEvent.value
                    val triggerEvent = when (geoTagResult.geoTagEvent) {
                        PPGEOEvent.AT -> PP3CLibraryRelayDataEntity.TriggerEventType.at
                        PPGEOEvent.LEFT -> PP3CLibraryRelayDataEntity.TriggerEventType.left
                        // NONE and any other tag event skip the tag, so a tag with another geo
                        // still in triggers no notice.
                        PPGEOEvent.INSIDE -> PP3CLibraryRelayDataEntity.TriggerEventType.inside
                        else -> continue
                    }

                    // Sub query by Tag Data Id
                    val tagAndNoticeList =
                        targetGeoContext.geoDBAccessor.getGeoTagDataAndNoticeDataListByGeoTagId(
                            geoTagId
                        )

                    tagAndNoticeList?.size
                    if (tagAndNoticeList != null) {
                        for (entity in tagAndNoticeList) {
                            val noticeDataId = entity.noticeID
                            val triggerEventValue = entity.event

                            // A row matches when its event equals the tag event. INSIDE also needs
                            // the row's inside push id to equal the broadcast one. For example, an
                            // inside event with push id 12 fires notice 40 with push 12, not
                            // notice 41 with push 13, and not notice 42 on at.
                            if (triggerEventValue == geoTagResult.geoTagEvent.value) {
                                val triggerPossible = if (PPGEOEvent.INSIDE == geoTagResult.geoTagEvent) {
                                    entity.insidePushID != null && insidePushId == entity.insidePushID
                                } else {
                                    true
                                }

                                val noticeMatched = if (triggerPossible) {
                                    entity.insidePushID
                                    true
                                } else {
                                    false
                                }

                                if (noticeMatched) {
                                    noticeDataId
                                    // 通知IDを入れる
                                    val triggerData = PP3CLibraryRelayDataEntity()
                                    triggerData.noticeDataEntity =
                                        PP3CLibraryRelayDataEntity.NoticeDataEntity(
                                            noticeDataId,
                                            PP3CLibraryRelayDataEntity.EventType.geo,
                                            geoId,
                                            geoTagId,
                                            triggerEvent
                                        )
                                    val detectNoticeManager = targetSdkContext!!.detectNoticeManager
                                    detectNoticeManager.triggerEvent(
                                        PP3CLibraryRelayDataEntity.EventType.notice,
                                        triggerData
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including a missing result, ends processing quietly, so later tags
            // get no notice.
            e.message
        }
    }

    /**
     * Handles an inside push for the geos linked to the id. Geos stored as in get INSIDE at once;
     * the others are checked against a fresh location, and those now inside get AT first and then
     * INSIDE. For example, A stored in and B out with the device in B sends AT for B, then INSIDE
     * for A and B.
     */
    fun handleInsidePush(insidePushId: Int) {
        val targetGeoAreaList =
            geoContext.geoDBAccessor.getGeoDataListByInsidePushId(insidePushId) ?: return
        targetGeoAreaList.size
        if (targetGeoAreaList.size == 0) {
            sdkContext.debugLogGenerator.generateDebugLog(
                "debug", "インサイド検知処理中断(インサイド検知対象が0件 [insidePushID:$insidePushId])", null)
            return
        }

        // Convert the geo data to detection entities
        val circleList = GeoUtils.parseGeoAreas(targetGeoAreaList)
        circleList.size

        val geoIdList = ArrayList<Int>()
        for (entity in targetGeoAreaList) geoIdList.add(entity.geoID)
        val stateList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(geoIdList)

        // Separate the geos whose stored state is in from the others
        val insideGeoAreaList = ArrayList<GeoDetectDataEntity>()
        val outsideGeoAreaList = ArrayList<GeoDetectDataEntity>()
        var hasOutside = false
        // With no stored rows every geo counts as not yet in and needs the location check.
        if (null == stateList || stateList.size == 0) {
            outsideGeoAreaList.addAll(circleList)
            hasOutside = true
        } else {
            for (entity in circleList) {
                var hasCircle = false
                for (state in stateList) {
                    if (state.geoID != entity.geoId) {
                        continue
                    }
                    state.geoState
                    // Judge where the current state is in.
                    if ("in" == state.geoState) {
                        insideGeoAreaList.add(entity)
                        hasCircle = true
                    } else {
                        // When this geo is outside
                        outsideGeoAreaList.add(entity)
                        hasCircle = true
                        hasOutside = true
                    }
                    break
                }
                // Not in state table
                if (!hasCircle) {
                    outsideGeoAreaList.add(entity)
                    hasOutside = true
                }
            }
        }
        val actionTimestampMs = System.currentTimeMillis()
        outsideGeoAreaList.size
        if (hasOutside) {
            // Get the current location.
            var locationEntity: Location? = null
            try {
                // The current fix waits at most 5000 ms; a timeout or failure leaves the location
                // null.
                if (null == fusedClient) {
                    fusedClient = LocationServices.getFusedLocationProviderClient(sdkContext.applicationContext)
                }
                val locationTask = fusedClient!!.getCurrentLocation(
                    Priority.PRIORITY_BALANCED_POWER_ACCURACY, null
                )
                Tasks.await(locationTask, 5000, TimeUnit.MILLISECONDS)
                val isSuccessful = locationTask.isSuccessful
                isSuccessful
                if (locationTask.isSuccessful) {
                    locationEntity = locationTask.result
                }
            } catch (e: Exception) {
                e.message
            }

            locationEntity
            // Without a location the method returns before any INSIDE events, including those for
            // geos already stored as in.
            if (null == locationEntity) return
            outsideGeoAreaList.size
            // Collect the geos containing the current location.
            val includeInsideList = ArrayList<GeoDetectDataEntity>()
            for (entity in outsideGeoAreaList) {
                // Only the type strings circle and polygon are classified; any other type is never
                // entered.
                when (entity.geoType) {
                    "circle" -> {
                        if (InclusionResult.IN != GeoUtils.classifyCircle(
                                entity.circleGeometry!!, locationEntity
                            )
                        ) {
                            continue
                        }
                    }
                    "polygon" -> {
                        if (InclusionResult.IN != GeoUtils.classifyPolygon(
                                locationEntity, entity.polygonGeometry!!
                            )
                        ) {
                            continue
                        }
                    }
                    else -> {
                        continue
                    }
                }
                includeInsideList.add(entity)
            }
            includeInsideList.size
            includeInsideList.size
            // Trigger AT for the newly entered geos.
            val circleEnterList = includeInsideList
            for (entity in circleEnterList) {
                // Entries get IN and AT before INSIDE, so registerGeoState sees the state as in
                // and keeps this at time.
                registerGeoState(
                    entity.geoId, InclusionResult.IN, actionTimestampMs
                )

                val eventResult = buildGeoResult(entity, PPGEOEvent.AT)
                eventResult
                onGeoEventResult(sendGeoEventBroadcast(eventResult, null))
            }
            // Combine the geo list showing inside state from DB with the newly entered geos
            insideGeoAreaList.addAll(circleEnterList)
        }
        insideGeoAreaList.size
        for (entity in insideGeoAreaList) {
            // DB register/update
            registerGeoState(
                entity.geoId, InclusionResult.INSIDE, actionTimestampMs
            )

            val eventResult = buildGeoResult(entity, PPGEOEvent.INSIDE)
            eventResult
            onGeoEventResult(sendGeoEventBroadcast(eventResult, insidePushId))
        }
    }

    /**
     * Adds circular geofences that call PP3GGeoEventReceiver with the detect action through
     * request code -1666, the same PendingIntent that resetGeofences removes.
     */
    fun addGeofences2(geofenceList: ArrayList<Geofence>): Boolean {
        val addResult: Boolean
        // An empty list returns true without calling Play Services, so callers can pass it
        // unchecked.
        if (geofenceList.isNotEmpty()) {
            try {
                val geofenceClient = LocationServices.getGeofencingClient(sdkContext.applicationContext)
                val geofenceRequest = GeofencingRequest.Builder().apply {
                    // The enter trigger on add makes a geofence that already contains the device
                    // fire enter at once, so a new target the device is already in still reaches
                    // detectGeo.
                    setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    addGeofences(geofenceList)
                }.build()
                val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java).apply {
                    action = "jp.pp.geofence.detect"
                }
                val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    sdkContext.applicationContext,
                    -1666, intent, flag
                )
                val geofenceCreateTask = geofenceClient.addGeofences(geofenceRequest, pendingIntent)
                // The wait is at most 5000 ms; a timeout throws and the method returns false, even
                // though the add may still finish later.
                Tasks.await(geofenceCreateTask, 5000, TimeUnit.MILLISECONDS)
                addResult = geofenceCreateTask.isSuccessful
                addResult
                if (!addResult) {
                    geofenceCreateTask.exception?.localizedMessage
                }
            } catch (e: Exception) {
                e.message
                return false
            }
        } else {
            return true
        }
        return addResult
    }

    /**
     * Removes geofences by request id; an empty list returns true at once, and a failure,
     * exception or 5000 ms timeout returns false.
     */
    fun removeGeofences2(geofenceRequestIdList: ArrayList<String>): Boolean {
        val removeResult: Boolean
        if (geofenceRequestIdList.isNotEmpty()) {
            try {
                val geofenceClient = LocationServices.getGeofencingClient(sdkContext.applicationContext)
                val geofenceRemoveTask = geofenceClient.removeGeofences(geofenceRequestIdList)
                Tasks.await(geofenceRemoveTask, 5000, TimeUnit.MILLISECONDS)
                removeResult = geofenceRemoveTask.isSuccessful
                removeResult
                if (!removeResult) {
                    geofenceRemoveTask.exception?.localizedMessage
                }
            } catch (e: Exception) {
                e.message
                return false
            }
        } else {
            return true
        }
        return removeResult
    }
}
