/*
 * Gathers one device position plus a summary of active network connections, and returns the result
 * as header-name/value pairs in results. start() must run first: it creates the position queue and
 * gets the location and connectivity services; stop() unregisters everything and drops those
 * services. fetchLocation() runs on the calling thread. It posts provider registrations to
 * env.handler, and those registrations feed fixes through locationListener into locationQueue. The
 * calling thread polls that queue in a loop, sleeping between polls, until it has a good fix, a
 * deadline passes or the caller cancels. Volatile flags written by the handler-side callbacks
 * drive the status text shown while waiting.
 */
package app.meta

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.obnotor.ObnoTorError
import app.obnotor.ObnoTorListener
import jp.solvolor.LibUtil.AppContainer
import jp.solvolor.LibUtil.Logger
import jp.solvolor.LibUtil.TextUtil
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

class LocationFinder(
    private val env: AppContainer, private val callback: Callback
) {

    /**
     * Highest carrier-to-noise density, in dB-Hz, among satellites at or above 12 dB-Hz in the
     * latest GNSS status; it is shown in the waiting status text.
     */
    @Volatile
    private var maxCn0 = 0f

    @Volatile
    private var gnssRegistered = false

    @Volatile
    private var gpsListening = false

    @Volatile
    private var satelliteCount = 0

    @JvmField
    var results: ArrayList<String>? = null

    @Volatile
    private var running = false

    /**
     * Runs on env.handler once startGps registers it. For example, satellites at 8, 15 and 30
     * dB-Hz give a count of 2 and a maximum of 30.
     */
    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            val count = status.satelliteCount
            var guse = 0
            var maxCn0 = 0f
            for (i in 0 until count) {
                val cn0 = status.getCn0DbHz(i)
                // Signals below 12 dB-Hz are skipped, so they add nothing to the count or the
                // maximum.
                if (cn0 < 12f) continue
                guse++
                if (cn0 > maxCn0) {
                    maxCn0 = cn0
                }
            }

            setSatelliteCount(guse)
            setMaxCn0(maxCn0)
        }
    }

    // extra location provider.
    private var callbackRef: WeakReference<LocationSource>? = null

    /**
     * Created fresh by each start(); null before the first start(), so fixes arriving then are
     * dropped by the listener's null-safe put.
     */
    private var locationQueue: LinkedBlockingQueue<GeoPosition>? = null
    private var locationManager: LocationManager? = null
    private var connectivityManager: ConnectivityManager? = null

    @Volatile
    private var networkEnabled = false

    @Volatile
    private var networkListening = false

    @Volatile
    private var passiveEnabled = false

    @Volatile
    private var passiveListening = false

    @Volatile
    private var gpsEnabled = false
    private val sleeper: AtomicReference<Any?> = AtomicReference()
    /**
     * Persisted only through readSelectedLocation and toJson; fetchLocation uses a local variable
     * of the same name and never writes this field.
     */
    private val selectedLocation: AtomicReference<String?> = AtomicReference()

    fun setSatelliteCount(value: Int) {
        satelliteCount = value
    }

    fun setMaxCn0(value: Float) {
        maxCn0 = value
    }

    /**
     * A missing key or a null value leaves the previous value in place rather than clearing it.
     */
    fun readSelectedLocation(jsonObject: JSONObject?) {
        if (jsonObject == null) {
            return
        }
        val value = TextUtil.optString(jsonObject, "selected_location", null)
        if (value != null) {
            selectedLocation.set(value)
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val o = JSONObject()
        // With org.json, putting a null value removes the key, so a cleared selection produces an
        // empty object.
        o.put("selected_location", selectedLocation.get())
        return o
    }

    /**
     * Returns null either when no source was set or when the weakly held source has already been
     * garbage collected.
     */
    fun getCallback(): LocationSource? {
        if (callbackRef != null) {
            return callbackRef!!.get()
        }
        return null
    }

    fun getLocationQueue(): LinkedBlockingQueue<GeoPosition>? {
        return locationQueue
    }

    /**
     * Each step is wrapped on its own, so a failed GNSS unregister still lets location updates be
     * removed. Afterwards fetchLocation returns MissingLocationProvider until start() runs again.
     */
    fun stop() {
        try {
            if (locationManager != null) {
                locationManager!!.unregisterGnssStatusCallback(gnssCallback)
            }
        } catch (e: Throwable) {
        }
        try {
            removeLocationListener()
        } catch (e: Throwable) {
        }
        locationManager = null
        connectivityManager = null
    }

    /**
     * Posted to env.handler by fetchLocation. The running check means a post that runs after the
     * wait loop has ended registers nothing.
     */
    private fun startNetwork(result: LocationFinder?) {
        if (result!!.running) {
            var listening = false
            try {
                listening = result.registerLocationListener("network")
            } catch (e: Throwable) {
                logger.error("" + e.message)
            }
            result.networkListening = listening
        }
    }

    private fun startPassive(result: LocationFinder?) {
        if (result!!.running) {
            var listening = false
            try {
                listening = result.registerLocationListener("passive")
            } catch (e: Throwable) {
                logger.error("" + e.message)
            }
            result.passiveListening = listening
        }
    }

    /**
     * GNSS status is requested only when GPS updates were accepted, so gnssRegistered implies
     * gpsListening.
     */
    private fun startGps(result: LocationFinder?, lm: LocationManager?) {
        if (result!!.running) {
            try {
                result.gpsListening = result.registerLocationListener("gps")
            } catch (e: Throwable) {
                logger.error("" + e.message)
                result.gpsListening = false
            }
            if (result.gpsListening) {
                try {
                    // Resets the counters so the status text cannot show values from an earlier
                    // run before the first new GNSS report arrives.
                    result.satelliteCount = 0
                    result.maxCn0 = 0f
                    result.gnssRegistered = lm!!.registerGnssStatusCallback(
                        result.gnssCallback, result.env.handler
                    )
                } catch (e: Throwable) {
                    logger.error("" + e.message)
                    result.gnssRegistered = false
                }
            }
        }
    }

    /**
     * A new queue replaces the old one, so fixes still queued from a previous run are discarded.
     */
    fun start(clearSelectedLocation: Boolean): ObnoTorError {
        if (clearSelectedLocation) {
            clearSelectedLocation()
        }
        try {
            locationQueue = LinkedBlockingQueue()
        } catch (e: Throwable) {
            e.printStackTrace()
            return ObnoTorError.MemoryError
        }
        try {
            connectivityManager =
                env.context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            locationManager = env.context().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return ObnoTorError.NoError
        } catch (e: Throwable) {
            e.printStackTrace()
            return ObnoTorError.Resource
        }
    }

    /**
     * Removes the single shared listener, which covers every provider registered through
     * registerLocationListener.
     */
    private fun removeLocationListener() {
        try {
            locationManager!!.removeUpdates(locationListener)
        } catch (e: Throwable) {
            logger.error("removeLocationListener:" + e.message)
        }
    }

    private fun clearSelectedLocation() {
        selectedLocation.set(null)
    }

    /**
     * Returns NoError and sets results only on full success; every early return and any thrown
     * exception (mapped to BadInfo) leaves results unchanged.
     */
    @SuppressLint("MissingPermission")
    fun fetchLocation(authEnv: ObnoTorListener): ObnoTorError {
        try {
            val latestResults = ArrayList<String>()
            val extraLocationCallback = getCallback()
            val lm = locationManager
            val cm = connectivityManager
            // Both services are null until start() succeeds or after stop().
            if (lm == null || cm == null) {
                // 必須。
                return ObnoTorError.MissingLocationProvider
            }
            run {
                // A granted location permission sets the flag and then removes both location
                // entries, so either one of them is enough. For example, fine denied and coarse
                // granted leaves the list empty. A denied INTERNET or ACCESS_NETWORK_STATE stays
                // in the list and gives MissingPermission.
                val deniedPermission: MutableList<String?> = ArrayList()
                var hasLocationPermission = false
                for (perm in requiredPermissions) {
                    val stat = ContextCompat.checkSelfPermission(env.context(), perm)
                    if (stat == PackageManager.PERMISSION_GRANTED) {
                        if (perm != Manifest.permission.ACCESS_FINE_LOCATION && perm != Manifest.permission.ACCESS_COARSE_LOCATION) {
                            continue
                        }
                        hasLocationPermission = true
                    }
                    logger.debug("checkSelfPermission: %s", perm)
                    deniedPermission.add(perm)
                    if (hasLocationPermission) {
                        logger.debug("checkAppPermission: granted location")
                        deniedPermission.remove(Manifest.permission.ACCESS_FINE_LOCATION)
                        deniedPermission.remove(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                }
                if (deniedPermission.isNotEmpty()) {
                    return ObnoTorError.MissingPermission
                }
            }
            val result: HashSet<String?>
            run {
                authEnv.setSessionId("ネットワーク接続を確認中…")
                result = HashSet<String?>()
                val networks = cm.getAllNetworks()
                val l = ArrayList<NetworkCapabilities>()
                for (nn in networks) {
                    val cc = cm.getNetworkCapabilities(nn)
                    if (cc != null) {
                        l.add(cc)
                    }
                }
                val capabilities = ArrayList<NetworkCapabilities>()
                for (caps in l) {
                    // Only networks that both offer internet and have been validated are counted.
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ) {
                        capabilities.add(caps)
                    }
                }
                for (caps in capabilities) {
                    logger.debug("network capabilities: " + caps)
                    // Cellular is tested before Wi-Fi, so a network that reports both transports
                    // counts as mobile.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // mobile
                        result.add("mobile")
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // wifi
                        result.add("wifi")
                    } else {
                        result.add("other")
                    }
                }
                // The order is fixed as wifi, mobile, other, whatever the set's iteration order;
                // for example, mobile plus Wi-Fi gives "wifi,mobile".
                val sb = StringBuilder()
                if (result.contains("wifi")) {
                    if (sb.length > 0) sb.append(',')
                    sb.append("wifi")
                }
                if (result.contains("mobile")) {
                    if (sb.length > 0) sb.append(',')
                    sb.append("mobile")
                }
                if (result.contains("other")) {
                    if (sb.length > 0) sb.append(',')
                    sb.append("other")
                }
                latestResults.add("X-Solvolor-Connection")
                latestResults.add(sb.toString())
                // Reached when no validated internet network exists; the connection header pair
                // has already been added to the local list but is discarded.
                if (!result.contains("other") && !result.contains("wifi") && !result.contains("mobile")) {
                    logger.error("!!missing network connection!!")
                    return ObnoTorError.MissingConnection
                }
            }
            val hasMobile = result.contains("mobile")
            val cancelRequested = authEnv.cancelled
            sleeper.set(authEnv.obnoTor)
            gpsEnabled = isProviderEnabled(lm, LocationManager.GPS_PROVIDER)
            networkEnabled = isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER)
            passiveEnabled = isProviderEnabled(lm, LocationManager.PASSIVE_PROVIDER)
            gnssRegistered = false
            gpsListening = false
            networkListening = false
            passiveListening = false
            // Passive alone does not count as a source; an extra LocationSource can stand in for
            // GPS and network.
            val hasWireless = networkEnabled or gpsEnabled
            if (extraLocationCallback == null && !hasWireless) {
                logger.debug("missing location source. gps,network,docomo.")
                return ObnoTorError.MissingLocationProvider
            } else {
                logger.debug(
                    "hasLocationProvider GPS=%s,Network=%s,Passive=%s",
                    gpsEnabled, networkEnabled, passiveEnabled
                )
            }
            if (!cancelRequested.get()) {
                authEnv.setSessionId("位置情報を取得します…")
            }
            val t0 = System.currentTimeMillis()
            // A cellular connection allows up to 120 s of waiting, otherwise 6 s. For example,
            // with t0 = 0 and no mobile network, polling stops at 6000 ms if nothing valid
            // arrived.
            val limitMilli = t0 + if (hasMobile) 120_000L else 6000L
            val candidates = ArrayList<GeoPosition>()
            var receivedBadLocation = false
            // Set before the posts so the start* methods see it when they run on the handler
            // thread; cleared right after the loop so later posts do nothing.
            running = true
            if (gpsEnabled) {
                env.handler.post {
                    startGps(this@LocationFinder, lm)
                }
            }

            if (networkEnabled) {
                env.handler.post {
                    startNetwork(this@LocationFinder)
                }
            }

            if (passiveEnabled) {
                env.handler.post {
                    startPassive(this@LocationFinder)
                }
            }


            logger.trace("(waiting location update.")
            // Each pass polls the queue without blocking. Valid real fixes are collected and the
            // queue is drained; an invalid fix is skipped at once. When the queue is empty the
            // loop sleeps up to 1 s until limitMilli.
            while (!cancelRequested.get()) {
                if (gnssRegistered) {
                    authEnv.setSessionId(String.format(
                        "GPS衛星数%s(強度%s)", satelliteCount, maxCn0
                    ))
                } else if (gpsListening) {
                    authEnv.setSessionId("GPS衛星数(不明)")
                } else {
                    authEnv.setSessionId("ネットワーク位置情報の確認中…")
                }
                val now = System.currentTimeMillis()
                // Once at least one candidate exists, collection stops 3 s after t0, even if the
                // deadline is much later.
                if (candidates.isNotEmpty() && now - t0 >= 3000L) break
                var position: GeoPosition?
                try {
                    // poll() returns null on an empty queue and does not wait.
                    position = locationQueue?.poll()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    return ObnoTorError.MemoryError
                }
                // The extra source is consulted only when the queue is empty. A valid position
                // from it ends the wait immediately, as the only new candidate of this pass.
                if (position == null && extraLocationCallback != null) {
                    position = extraLocationCallback.getLocation()
                    if (position != null && isValidLocation(position, now, authEnv.startTime)) {
                        logger.debug("get location from extra_location_callback")
                        candidates.add(position)
                        break
                    }
                    position = null
                }
                if (position != null) {
                    // Rejected fixes are dropped without sleeping, so a backlog of stale fixes is
                    // consumed quickly.
                    if (!isValidLocation(position, now, authEnv.startTime)) {
                        continue
                    }
                    if (!position.isFromMockProvider()) {
                        candidates.add(position)
                        continue
                    }
                    // A mock fix does not become a candidate and falls through to the break,
                    // ending the wait.
                    logger.error("isFromMockProvider detected.")
                    receivedBadLocation = true
                } else if (!cancelRequested.get()) {
                    // For example, with 2500 ms left the loop sleeps 1000 ms; with 300 ms left it
                    // sleeps 300 ms.
                    val remain = limitMilli - System.currentTimeMillis()
                    if (remain > 0) {
                        logger.verbose("waiting location. remain=" + remain + "ms")
                        authEnv.obnoTor.sleepMillis(min(1_000L, remain))
                        continue
                    }
                }
                // Reached after a mock fix, when the deadline has passed, or when cancellation
                // happened during this pass.
                break
            }
            logger.trace(")waiting location update")
            running = false
            // A mock fix only fails the request when no genuine candidate was collected alongside
            // it.
            if (receivedBadLocation && candidates.isEmpty()) {
                return ObnoTorError.MockLocation
            }
            var selectedLocation: GeoPosition? = null
            if (candidates.isNotEmpty()) {
                // Sorted ascending by accuracy value, so the smallest radius comes first. Every
                // candidate passed isValidLocation, which requires accuracy, so the MAX_VALUE
                // fallback does not change the order.
                candidates.sortWith { obj1: GeoPosition, obj2: GeoPosition ->
                    java.lang.Float.compare(
                        if (obj1.hasAccuracy()) obj1.accuracy() else Float.MAX_VALUE,
                        if (obj2.hasAccuracy()) obj2.accuracy() else Float.MAX_VALUE
                    )
                }

                // accuracy is low-first.
                selectedLocation = candidates[0]
                logger.info(
                    "[acc=%.2f old=%.2fh %s] selected.",
                    selectedLocation.accuracy(),
                    (System.currentTimeMillis() - selectedLocation.fixTime()) / (60f * 60f * 1000),
                    selectedLocation.provider()
                )
                latestResults.add("X-Solvolor-Location")
                // The Japanese locale keeps '.' as the decimal separator, giving text such as
                // "35.681236,139.767125,gps" with six decimals.
                val locationText = String.format(
                    Locale.JAPAN,
                    "%f,%f,%s",
                    selectedLocation.latitude(),
                    selectedLocation.longitude(),
                    selectedLocation.provider()
                )
                latestResults.add(locationText)
            }
            // Without a Wi-Fi or other network a request without a selected location must fail,
            // never succeed without one. With one it may succeed with only the connection header.
            if (!result.contains("wifi") && !result.contains("other") && selectedLocation == null) {
                // IP位置を使ってはならない。
                logger.error("cannot use IP-location, missing wireless network.")
                return ObnoTorError.MissingWirelessNetwork
            }
            // Holds alternating names and values: the connection pair first, then the location
            // pair when a position was chosen.
            results = latestResults
            return ObnoTorError.NoError
        } catch (ex: Throwable) {
            ex.printStackTrace()
            return ObnoTorError.BadInfo
        }
    }

    /**
     * ロケーションリスナーを設定する。
     */
    fun registerLocationListener(provider: String): Boolean {
        logger.debug("registerLocationListener %s", provider)
        try {
            // Any last known fix is pushed into the queue first. isValidLocation rejects it unless
            // its fix time is at least 1 s after the caller's startTime.
            val lastKnown = locationManager!!.getLastKnownLocation(provider)
            if (lastKnown != null) {
                logger.debug("last known location in provider $provider")
                locationListener.onLocationChanged(lastKnown)
            }
        } catch (e: Throwable) {
            logger.error("getLastKnownLocation failed. " + e.message)
        }
        var result = false
        try {
            // Asks for updates every 1000 ms with no minimum distance; true only if this call did
            // not throw. When called from a handler post, the updates arrive on that handler's
            // looper thread.
            locationManager!!.requestLocationUpdates(
                provider, 1_000L, 0f, locationListener
            )
            result = true
        } catch (e: Throwable) {
            logger.error("requestLocationUpdates failed." + e.message)
        }
        return result
    }

    /**
     * One listener object is shared by all providers, so a single removeUpdates in
     * removeLocationListener covers them all.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            try {
                getLocationQueue()?.put(GeoPosition(location))
            } catch (e: Throwable) {
                logger.error("onLocationChanged:" + e.message)
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    /**
     * Held weakly, so the source stops being used once nothing else references it; passing null
     * clears it.
     */
    fun setCallback(source: LocationSource?) {
        callbackRef = if (source != null) WeakReference(source) else null
    }

    interface Callback

    interface LocationSource {
        fun getLocation(): GeoPosition?
    }

    companion object {
        val logger: Logger
        private val requiredPermissions: Array<String>

        init {
            logger = Logger("RkLoc")
            // fetchLocation needs every entry here granted, except that one of the two location
            // permissions is enough.
            requiredPermissions = arrayOf(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }

        /**
         * A null provider name or a thrown exception counts as disabled.
         */
        fun isProviderEnabled(m: LocationManager, provider: String?): Boolean {
            try {
                return provider != null && m.isProviderEnabled(provider)
            } catch (e: Throwable) {
                e.printStackTrace()
                return false
            }
        }

        /**
         * All four checks must pass. For example, with start_evt = 10,000 a fix at 10,500 is
         * rejected, because it must be at or after 11,000.
         */
        fun isValidLocation(location: GeoPosition, now_evt: Long, start_evt: Long): Boolean {
            val fixTime = max(0L, location.fixTime())
            val old = max(0L, now_evt - fixTime) // 経過時間がマイナスになるやつ
            val acc = location.accuracy()
            val hasAccuracy = location.hasAccuracy()
            val provider = location.provider()
            logger.debug(
                "isValidLocation: location acc=%.2f old=%.2fh %s",
                if (hasAccuracy) acc else -1,
                old / (1000f * 60 * 60),
                provider
            )
            // The limit is 24 h, 86,400,000 ms; a negative age from a fix time in the future is
            // clamped to 0 and passes this check.
            if (old > 24 * 60 * 60 * 1000L) {
                logger.error("\"isValidLocation: too old fixTime: %.2fh", old / (1000f * 60 * 60))
                return false
            }
            // The one-second margin also rejects fixes that arrive just after the operation
            // started.
            if (fixTime < start_evt + 1000) {
                // 今回の認証操作より前の位置情報。
                logger.error("\"isValidLocation: fixTime is older than last success time. %.2fh", old / (1000f * 60 * 60))
                return false
            }
            if (!hasAccuracy) {
                // accuracyがないのは使えない
                logger.error("\"isValidLocation: accuracy not provided.")
                return false
            }
            // Accuracy values up to and including 3500 are accepted.
            if (acc > 3500) {
                // 大きいのは使えない
                logger.error("\"isValidLocation: too low accuracy:$acc")
                return false
            }
            return true
        }

        /**
         * Passive is ignored; either GPS or network enabled gives true, and any failure gives
         * false.
         */
        @JvmStatic
        fun isLocationEnabled(context: Context): Boolean {
            try {
                val lm =
                    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gps = isProviderEnabled(lm, LocationManager.GPS_PROVIDER)
                val network = isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER)
                return network or gps
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Falls back to the security settings screen when the location settings screen cannot be
         * started; a second failure is only printed.
         */
        @JvmStatic
        fun openLocationSettings(context: Context) {
            try {
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (e: Throwable) {
                e.printStackTrace()
                try {
                    context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
            }
        }
    }
}
