/*
 * Builds a JSON "user" log from user identifiers, device details and app/permission state, and
 * stores it through the log DB accessor. On construction it queues a generation task that runs
 * after two named pre-tasks, and it registers a hook so that a log is built before each log send.
 * generateUserLog runs the static callbacks, builds the three sections, drops a repeat that has
 * the same content within one second, then registers the log and records when it was created.
 * updateState tracks the SDK state in wasLoading.
 */
package jp.co.evvetro.ppsdk.core.userlog

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.HandlerThread
import android.os.UserManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserLogGeneratorIF
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch

/**
 * User log generator.
 *
 * Collects user/device/app info and writes it to the log DB.
 */
class UserLogGenerator constructor(@JvmField internal val sdkContext: PP3CSDKContextIF) : PP3CUserLogGeneratorIF {

    /**
     * Guards generateUserLog so that lastGenerateTime and lastLog are read and written by one
     * thread at a time.
     */
    private val lock = Any()
    private var lastGenerateTime: Long = 0
    private var lastLog: JSONObject? = null
    /**
     * true after the SDK state is seen as WORK. It stays as it is during LOADING and resets on any
     * other state.
     */
    @JvmField internal var wasLoading = false

    companion object {
        /**
         * Lives in the companion object, so one map is shared by every instance. Adding under an
         * existing id replaces the earlier callback.
         */
        private val callbacks = HashMap<String, () -> Boolean>()
    }

    init {
        val userLogGenerateTask = UserLogGenerateTask(this)
        // The generation task waits for these task ids. It is ready at once if neither id is
        // registered in the task manager when the queue starts.
        userLogGenerateTask.mPreTasks.add("PP3AAdidManager_GetAdidTask")
        userLogGenerateTask.mPreTasks.add("PP3NNoticeController_UpdateDeviceTokenTask")
        sdkContext.taskManager.addTask(userLogGenerateTask, false)

        // Before each log send a fresh user log is generated, and the callback reports true
        // whether or not that log was dropped as a duplicate.
        sdkContext.logSenderManager.addBeforeLogSendCallback("GenerateUserLogCallback") {
            generateUserLog()
            true
        }
    }

    /**
     * Collects the link id and segments, plus the advertising-id fields and the old UUID when they
     * exist.
     */
    private fun buildUserInfo(): JSONObject {
        val userInfo = JSONObject()
        userInfo.put("log_link_id", sdkContext.userDataAccessor.logLinkId)

        val dataSegmentStr = JSONArray()
        val getDataSegment = sdkContext.userDataAccessor.userSegmentAll
        // Each segment becomes {"key": k, "values": [v]}. The "segments" key is left out entirely
        // when there are none.
        if (getDataSegment.isNotEmpty()) {
            for ((key, value) in getDataSegment) {
                val oneSegment = JSONObject()
                val oneSegmentVal = JSONArray()
                oneSegmentVal.put(value)
                oneSegment.put("key", key)
                oneSegment.put("values", oneSegmentVal)
                dataSegmentStr.put(oneSegment)
            }
            userInfo.put("segments", dataSegmentStr)
        }

        // The ad id, tracking limit and AD_ID flag are reported only when an adid version is set
        // in app settings.
        if (sdkContext.appSettingAccessor.adidVer != null) {
            userInfo.put("adid", sdkContext.userDataAccessor.adid)
            userInfo.put("ad_tracking_limit", sdkContext.userDataAccessor.adTrackingLimit)
            // The stored boolean is added only when the key exists, so a missing key does not turn
            // into false.
            val adidAdIdCheck = sdkContext.sharePreferenceAccessor.getKeyFlag("adid_AD_ID")
            if (adidAdIdCheck) {
                userInfo.put("adid_AD_ID", sdkContext.sharePreferenceAccessor.getBoolean("adid_AD_ID", false))
            }
        }

        val oldUuid = sdkContext.userDataAccessor.olduuid
        if (oldUuid != null && oldUuid.isNotEmpty()) {
            userInfo.put("o_uuid", oldUuid)
        }

        return userInfo
    }

    /**
     * Describes the OS, hardware, carrier, time zone and locale. Carrier fields are omitted when
     * the telephony values are empty.
     */
    private fun buildDeviceInfo(): JSONObject {
        val deviceInfo = JSONObject()
        val telephonyManager = sdkContext.applicationContext.getSystemService(
            Context.TELEPHONY_SERVICE) as TelephonyManager

        // UTC offset such as "+0900"
        val timeZoneStr: String? = try {
            // Pattern "Z" gives the sign and hours and minutes of the offset, e.g. "+0900" for
            // nine hours ahead of UTC. If formatting throws, the value becomes null.
            SimpleDateFormat("Z", Locale.US).format(Date())
        } catch (e: Exception) {
            val message = e.message
            null
        }

        deviceInfo.put("os_ver", Build.VERSION.RELEASE)
        deviceInfo.put("brand", Build.BRAND)
        deviceInfo.put("model", Build.MODEL)

        val networkOperator = telephonyManager.simOperator
        if (networkOperator.isNotEmpty()) {
            deviceInfo.put("network_operator_code", networkOperator)
        }

        val networkOperatorName = telephonyManager.networkOperatorName
        if (networkOperatorName.isNotEmpty()) {
            deviceInfo.put("network_operator_name", networkOperatorName)
        }

        // With org.json, putting a null value removes the key, so time_zone is absent when
        // formatting failed.
        deviceInfo.put("time_zone", timeZoneStr)
        deviceInfo.put("language", Locale.getDefault().language)
        deviceInfo.put("region", Locale.getDefault().country)

        return deviceInfo
    }

    /**
     * Builds the app section: version, private space, SDK module settings, then location,
     * Bluetooth, Wi-Fi, push and activity-recognition state.
     */
    private fun buildAppInfo(): JSONObject {
        val appInfo = JSONObject()
        val pi = sdkContext.applicationContext.packageManager.getPackageInfo(
            sdkContext.applicationContext.packageName, 0)
        val sdkInt = Build.VERSION.SDK_INT

        appInfo.put("ver", pi.versionName)
        // longVersionCode includes the major part of the version code, not only the lower 32 bits.
        appInfo.put("build_int", pi.longVersionCode)

        // On API 35 and above, private_space is always present. It stays false when UserManager is
        // missing or a query throws.
        if (sdkInt >= 35) {
            val userManager: UserManager? = sdkContext.applicationContext.getSystemService(
                Context.USER_SERVICE) as? UserManager
            var privateSpace = false
            if (userManager != null) {
                try {
                    val isSystemUser = userManager.isSystemUser
                    val isMangedProfile = userManager.isManagedProfile
                    val isProfile = userManager.isProfile
                    val serialNumber = userManager.getSerialNumberForUser(android.os.Process.myUserHandle())

                    // Counts as private space only for a profile user that is neither the system
                    // user nor a managed profile.
                    privateSpace = !isSystemUser && !isMangedProfile && isProfile
                } catch (e: Exception) {
                    val message = e.message
                }
            }
            appInfo.put("private_space", privateSpace)
        }

        val sdkInfo = JSONObject()
        val appSettingDBMAccessor = sdkContext.appSettingAccessor
        sdkInfo.put("ver", appSettingDBMAccessor.ppmVer)
        sdkInfo.put("start", appSettingDBMAccessor.ppsdkStart)
        sdkInfo.put("geo_ver", appSettingDBMAccessor.geoVer)
        sdkInfo.put("geo_start", appSettingDBMAccessor.geoStart)
        sdkInfo.put("notice_ver", appSettingDBMAccessor.noticeVer)
        sdkInfo.put("notice_start", appSettingDBMAccessor.noticeStart)
        sdkInfo.put("beacon_ver", appSettingDBMAccessor.beaconVer)
        sdkInfo.put("beacon_start", appSettingDBMAccessor.beaconStart)
        sdkInfo.put("adid_ver", appSettingDBMAccessor.adidVer)
        sdkInfo.put("debug_ver", appSettingDBMAccessor.debugVer)
        sdkInfo.put("locationgx_ver", appSettingDBMAccessor.locationGxVer)
        sdkInfo.put("locationgx_start", appSettingDBMAccessor.locationGxStart)
        appInfo.put("ppsdk", sdkInfo)

        val locationInfo = JSONObject()
        val locationManager = sdkContext.applicationContext.getSystemService(
            Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isLocationEnabled()) {
            locationInfo.put("enable", true)
        } else {
            locationInfo.put("enable", false)
        }
        // A result of 0 is PackageManager.PERMISSION_GRANTED. The same check is used for every
        // permission below.
        if (sdkContext.applicationContext.checkCallingOrSelfPermission(
                "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            locationInfo.put("coarse", true)
        } else {
            locationInfo.put("coarse", false)
        }
        if (sdkContext.applicationContext.checkCallingOrSelfPermission(
                "android.permission.ACCESS_FINE_LOCATION") == 0) {
            locationInfo.put("fine", true)
        } else {
            locationInfo.put("fine", false)
        }
        // The background-location flag exists only from API 29, so "bg" is omitted on older
        // devices.
        if (sdkInt >= 29) {
            if (sdkContext.applicationContext.checkCallingOrSelfPermission(
                    "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                locationInfo.put("bg", true)
            } else {
                locationInfo.put("bg", false)
            }
        }

        val builder = LocationSettingsRequest.Builder()
        val client: SettingsClient = LocationServices.getSettingsClient(sdkContext.applicationContext)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        // Blocks until the location settings check has completed
        val taskListener = CountDownLatch(1)
        // The listener fills gps/network/ble usability only when the result has a states object.
        // If getResult throws, those keys are left out.
        task.addOnCompleteListener { taskRes: Task<LocationSettingsResponse> ->
            try {
                val states = taskRes.getResult().locationSettingsStates
                if (states != null) {
                    if (states.isGpsUsable) {
                        locationInfo.put("gps_usable", true)
                    } else {
                        locationInfo.put("gps_usable", false)
                    }
                    if (states.isNetworkLocationUsable()) {
                        locationInfo.put("network_usable", true)
                    } else {
                        locationInfo.put("network_usable", false)
                    }
                    if (states.isBleUsable()) {
                        locationInfo.put("ble_usable", true)
                    } else {
                        locationInfo.put("ble_usable", false)
                    }
                }
            } catch (e: Exception) {
                val message = e.message
            }
            // countDown sits outside the try, so the waiting thread is released even when reading
            // the result fails.
            taskListener.countDown()
        }
        // Blocks the calling thread until the settings check completes, so that "loc" is added
        // with its usability keys already filled.
        taskListener.await()
        appInfo.put("loc", locationInfo)

        // The Bluetooth section exists only when a beacon version is configured, and each flag
        // appears only if its key is stored.
        if (appSettingDBMAccessor.beaconVer != null) {
            val beaconInfo = JSONObject()
            val spa = sdkContext.sharePreferenceAccessor
            if (spa.getKeyFlag("bluetooth_access")) {
                beaconInfo.put("access", spa.getBoolean("bluetooth_access", false))
            }
            if (spa.getKeyFlag("bluetooth_admin")) {
                beaconInfo.put("admin", spa.getBoolean("bluetooth_admin", false))
            }
            if (spa.getKeyFlag("bluetooth_scan")) {
                beaconInfo.put("scan", spa.getBoolean("bluetooth_scan", false))
            }
            if (spa.getKeyFlag("bluetooth_enable")) {
                beaconInfo.put("enable", spa.getBoolean("bluetooth_enable", false))
            }
            appInfo.put("bluetooth", beaconInfo)
        }

        val wifiInfo = JSONObject()
        val wifiManager = sdkContext.applicationContext.applicationContext.getSystemService(
            Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi enablement is read only when ACCESS_WIFI_STATE is granted. Otherwise only
        // access=false is reported.
        if (sdkContext.applicationContext.checkCallingOrSelfPermission(
                "android.permission.ACCESS_WIFI_STATE") == 0) {
            wifiInfo.put("access", true)
            wifiInfo.put("enable", wifiManager.isWifiEnabled)
        } else {
            wifiInfo.put("access", false)
        }
        if (sdkContext.applicationContext.checkCallingOrSelfPermission(
                "android.permission.CHANGE_WIFI_STATE") == 0) {
            wifiInfo.put("admin", true)
        } else {
            wifiInfo.put("admin", false)
        }
        appInfo.put("wifi", wifiInfo)

        val pushInfo = JSONObject()
        val notificationManagerCompat = NotificationManagerCompat.from(sdkContext.applicationContext)
        pushInfo.put("enable", notificationManagerCompat.areNotificationsEnabled())
        pushInfo.put("device_token", sdkContext.userDataAccessor.deviceToken)
        pushInfo.put("ppm_ver", "3")
        pushInfo.put("member_id", sdkContext.userDataAccessor.pushMemberId)
        appInfo.put("push", pushInfo)

        val activityInfo = JSONObject()
        // Below API 29 the Play services activity-recognition permission is checked, and from 29
        // the platform one.
        val recognationCheck = if (sdkInt < 29) {
            sdkContext.applicationContext.checkCallingOrSelfPermission(
                "com.google.android.gms.permission.ACTIVITY_RECOGNITION")
        } else {
            sdkContext.applicationContext.checkCallingOrSelfPermission(
                "android.permission.ACTIVITY_RECOGNITION")
        }
        if (recognationCheck == 0) {
            activityInfo.put("pm_rec", true)
        } else {
            activityInfo.put("pm_rec", false)
        }
        appInfo.put("activity", activityInfo)

        return appInfo
    }

    /**
     * The callbacks run at the start of every generateUserLog call. Their Boolean results are not
     * used.
     */
    override fun addUserLogGeneratorCallback(callBackId: String, userLogGeneratorCallback: () -> Boolean) {
        callbacks[callBackId] = userLogGeneratorCallback
    }

    override fun delUserLogGeneratorCallback(callBackId: String) {
        callbacks.remove(callBackId)
    }

    /**
     * Returns the id from registerLog, or -1 when the log duplicates the previous one. Concurrent
     * callers run one at a time under the lock.
     */
    override fun generateUserLog(): Long {
        synchronized(lock) {
            val threadName = Thread.currentThread().toString()

            // Callbacks run first, so the sections built below read any data they updated.
            for ((_, value) in callbacks) {
                value()
            }

            val log = JSONObject()
            val now = System.currentTimeMillis()

            val userInfo = buildUserInfo()
            val deviceInfo = buildDeviceInfo()
            val appInfo = buildAppInfo()

            // Skip when the same content was already generated within the last second
            if (now - lastGenerateTime <= 1000) {
                // The duplicate check needs a previous log. On the first call lastLog is null and
                // the log is always registered.
                val lastLogLocal = lastLog
                if (lastLogLocal != null) {
                    // Only the user, device and app sections are compared; time and log_idx are
                    // ignored. Example: last at 5000 ms, now 5800 ms, a gap of 800 ≤ 1000, with
                    // equal sections, so the call returns -1.
                    if (userInfo.toString() == lastLogLocal.get("user").toString()
                        && deviceInfo.toString() == lastLogLocal.get("device").toString()
                        && appInfo.toString() == lastLogLocal.get("app").toString()) {
                        return -1
                    }
                }
            }

            log.put("type", "user")
            log.put("time", now)
            log.put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
            log.put("user", userInfo)
            log.put("device", deviceInfo)
            log.put("app", appInfo)
            val logString = log.toString()
            val lastLogString = lastLog.toString()

            // The creation time is saved only when registration returns an id of 0 or more.
            val messageId = sdkContext.logDBAccessor.registerLog("user", log.toString(), true)
            if (messageId > -1) {
                val now2 = Date()
                sdkContext.sharePreferenceAccessor.putLong("user_log_create_interval", now2.time)
            }

            // These are updated even if registration failed, so the next duplicate check compares
            // against this attempt.
            lastGenerateTime = now
            lastLog = log

            val threadName2 = Thread.currentThread().toString()
            return messageId
        }
    }

    override fun updateState(sdkThread: HandlerThread) {
        val sdkState: PP3CPPSdkState = sdkContext.ppsdkStateAccessor.ppSdkState

        // WORK sets the flag, LOADING keeps its previous value, and any other state clears it. The
        // sdkThread argument is not read.
        when (sdkState) {
            PP3CPPSdkState.WORK -> wasLoading = true
            PP3CPPSdkState.LOADING -> wasLoading = wasLoading
            else -> wasLoading = false
        }
    }
}
