/*
 * Feeds Play services fused location fixes into the solvolor session. start() installs
 * locationSource on the session and launches a main-thread coroutine. That coroutine reads the
 * last known fix, then registers for updates that overwrite lastLocation until the job is
 * cancelled or registration fails. lastLocation is the shared state: the coroutine and
 * LocationUpdateCallback write it, and the session reads it through locationSource. stop() cancels
 * the job and clears the session callback; release() drops the client and silences status
 * messages, after which start() returns early.
 */
package app.location

import android.location.Location
import android.os.Looper
import jp.solvolor.LibUtil.Logger
import jp.solvolor.LibUtil.LoginCallback
import app.feed.SolvolorManager
import app.meta.LocationFinder
import app.meta.SolvolorMeta
import app.meta.GeoPosition
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Provides Play services location fixes to the solvolor session while started; status messages go to
 * callback until release().
 */
class GoogleLocationHelper(env: LoginCallback, private var callback: StatusCallback) {
    private val env: LoginCallback

    private var fusedClient: FusedLocationProviderClient?
    private var lastLocation: Location? = null
    /**
     * Reads lastLocation at each call, so the session sees the newest fix; before any fix arrives
     * it gets null.
     */
    private val locationSource: LocationFinder.LocationSource = object : LocationFinder.LocationSource {
        override fun getLocation(): GeoPosition? {
            val l = lastLocation
            return if (l != null) {
                GeoPosition(l, "gps")
            } else {
                null
            }
        }
    }
    /**
     * Set by start() and cancelled by stop(); while it is active, a second start() returns early.
     */
    private var locationJob: kotlinx.coroutines.Job? = null

    init {
        this.env = env
        fusedClient = LocationServices.getFusedLocationProviderClient(env.getContext())
    }

    /**
     * Does not cancel locationJob, which keeps its own reference to the client until stop() is
     * called.
     */
    fun release() {
        fusedClient = null
        callback = noOpCallback
    }

    fun stop(solvolor: SolvolorManager) {
        locationJob?.cancel()
        (solvolor.getTimeFormatter() as? SolvolorMeta)?.session?.setCallback(null)
    }

    /**
     * Becomes true only after release(); stop() leaves the client in place, so start() can run
     * again.
     */
    fun isStopped(): Boolean {
        return fusedClient == null
    }

    fun isActive(): Boolean {
        return locationJob?.isActive ?: false
    }

    fun start(solvolor: SolvolorManager) {
        val client = fusedClient
        if (client == null) {
            log.debug("mFusedLocationProviderClient is null.")
            return
        } else if ((locationJob?.isActive ?: false)) {
            // already started.
            return
        } else {
            (solvolor.getTimeFormatter() as? SolvolorMeta)?.session
                ?.setCallback(locationSource)

            val context: CoroutineContext = Dispatchers.Main
            // Uses the main dispatcher, the same thread as the main Looper that delivers update
            // callbacks.
            locationJob = GlobalScope.launch(context) { requestLocation(client) }
            return
        }
    }

    suspend fun requestLocation(client: FusedLocationProviderClient) {
        try {
            this.lastLocation = client.lastLocation?.await()
            this.lastLocation?.let {
                log.debugFormat(
                    "getLastLocation %s",
                    timeFormat.format(it.time)
                )
            }
        } catch (ignored: SecurityException) {
            // Without permission the method returns before any update request is made.
            log.warn("can't get lastLocation. SecurityException")
            callback.onStatus("位置情報の権限がありません")
            return
        } catch (ignored: Throwable) {
            // Other failures only lose the cached fix, and the method still goes on to request
            // updates.
            log.error(ignored, "can't get lastLocation.")
        }
        val localCallback = LocationUpdateCallback()
        try {
            val request = LocationRequest()
            // Intervals are in milliseconds: a requested interval of one hour, with updates
            // accepted as often as every second.
            request.setInterval(3600000).setFastestInterval(1000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            val task = try {
                client.requestLocationUpdates(request, localCallback, Looper.getMainLooper())
                    ?: throw RuntimeException("requestLocationUpdates returns null")
            } catch (t: Throwable) {
                log.error(t, "requestLocationUpdates failed.")
                callback.onStatus("Playサービスの位置情報を利用できません。エラー " + t.javaClass.simpleName + " " + t.message)
                return
            }
            // keep receiving updates until registration fails or the job is cancelled
            while (!(task.isCanceled || (task.isComplete && !task.isSuccessful))) {
                delay(1000)
            }
        } finally {
            try {
                // Runs on every exit once the callback exists, including cancellation, so updates
                // stop reaching this callback.
                client.removeLocationUpdates(localCallback)
            } catch (t: Throwable) {
                log.error(t, "removeLocationUpdates failed")
            }
        }
    }

    private inner class LocationUpdateCallback : LocationCallback() {
        override fun onLocationAvailability(availability: LocationAvailability) {
            log.debug("onLocationAvailability " + availability.isLocationAvailable())
        }

        override fun onLocationResult(result: LocationResult) {
            log.debug("onLocationResult locations=" + result.locations.size)
            // Keeps only the first location of a batch; an empty batch leaves the previous fix in
            // place.
            val l = result.locations?.firstOrNull()
            if (l != null) {
                lastLocation = l
            }
        }
    }

    fun interface StatusCallback {
        fun onStatus(msg: String)
    }

    companion object {
        private val log: Logger = Logger("GoogleLocationHelper")
        /**
         * Formats Location.time (epoch milliseconds) as hours, minutes, seconds and milliseconds
         * for debug logs.
         */
        private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.JAPAN)
        /**
         * release() swaps this in, so later status messages are dropped.
         */
        private val noOpCallback: StatusCallback = StatusCallback { }
    }
}
