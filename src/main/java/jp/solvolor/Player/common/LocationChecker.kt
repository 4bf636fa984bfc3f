/*
 * Collects a device location fix and a summary of the active network types in a stepwise check
 * driven by an ObnoTorEnv, and hands both back as header name/value pairs. onObnoTorStart must run
 * first, because it creates the report queue and the system managers. onObnoTorStep then checks
 * permissions, validated networks and enabled providers, and posts listener registration to
 * env.handler. It polls the queue on the worker thread until a deadline and keeps the most
 * accurate valid fix. onObnoTorEnd unregisters everything. Reports flow from the LocationListener
 * into a LinkedBlockingQueue, while the registration flags and satellite figures are volatile
 * fields written on the handler thread and read by the polling loop.
 */
package jp.solvolor.Player.common

import android.Manifest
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

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import jp.solvolor.LibBase.ObnoTorEnv
import jp.solvolor.LibBase.ObnoTorError
import jp.solvolor.LibUtil.HelperEnv
import jp.solvolor.LibUtil.LogCategory
import jp.solvolor.LibUtil.TextUtil
import jp.solvolor.LibUtil.WorkerBase

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min

class LocationChecker(val env: HelperEnv, val callback: Callback) {

	interface Callback {
		fun isFreeLocationMode(): Boolean
	}

	interface ExtraLocationCallback {
		fun getLocation(): LocationLike?
	}

	/**
	 * Only a WeakReference is stored, so the caller must keep its own strong reference; once the
	 * callback is collected, the getter returns null and onObnoTorStep behaves as if none was set.
	 */
	var extraLocationCallback: ExtraLocationCallback?
		get() = refExtraLocationCallback?.get()
		set(s) {
			refExtraLocationCallback = if (s==null) {
				null
			} else {
				WeakReference(s)
			}
		}
	private var refExtraLocationCallback: WeakReference<ExtraLocationCallback>? = null

	@Volatile
	var hasLocationProviderGPS = false

	@Volatile
	var hasLocationProviderNetwork = false

	@Volatile
	var hasLocationProviderPassive = false

	@Volatile
	var isRegisteredLocationListenerGPS = false

	@Volatile
	var isRegisteredLocationListenerNetwork = false

	@Volatile
	var isRegisteredLocationListenerPassive = false

	/**
	 * Set for the duration of the polling loop in onObnoTorStep; the registration tasks posted to
	 * env.handler check it so that a task running after the loop registers nothing.
	 */
	@Volatile
	var isObnoTorProgress = false

	@Volatile
	var isRegisteredGPSSatelliteStatus = false

	/**
	 * Written by gnssStatusCallback on env.handler and read by the polling loop to build the
	 * progress text; both values are reset to 0 just before the callback is registered.
	 */
	@Volatile
	var satelliteCount = 0

	@Volatile
	var satelliteSnr = 0f

	private val gnssStatusCallback = object : GnssStatus.Callback() {

		// Counts satellites whose carrier-to-noise density reaches the threshold and keeps the
		// highest such value, for example readings 10, 12 and 30 dB-Hz give satelliteCount 2 and
		// satelliteSnr 30.
		override fun onSatelliteStatusChanged(status: GnssStatus) {

			val c = status.satelliteCount
			// count only satellites with a usable signal and track the strongest one
			var count = 0
			var highsnr = 0f
			var i = 0
			while (i < c) {
				val snr = status.getCn0DbHz(i)
				// The negated comparison keeps a reading of exactly 12; a NaN reading is also
				// counted, but it can never raise highsnr.
				if (!(snr < 12f)) {
					count++
					if (snr > highsnr) {
						highsnr = snr
					}
				}
				i++
			}
			satelliteCount = count
			satelliteSnr = highsnr
		}
	}

	private val locationListener = object : LocationListener {
		// Called by the system for registered providers and directly by registerLocationListener
		// for the last known fix; if queue is still null, the safe call drops the report.
		override fun onLocationChanged(l: Location) {
			try {
				queue?.put(LocationLike(l))
			} catch (ex: Throwable) {
				log.e("onLocationChanged:" + ex.message)
			}
		}

		override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
		}

		override fun onProviderDisabled(provider: String) {
		}

		override fun onProviderEnabled(provider: String) {
		}
	}

	/**
	 * Restores only the selected location string; a null source or an absent key leaves the
	 * current value unchanged.
	 */
	fun decodeState(src: JSONObject?) {
		if (src == null) return

		TextUtil.optString(src, EXTRA_SELECTED_LOCATION, null)?.let {
			refSelectedLocation.set(it)
		}
	}

	@Throws(JSONException::class)
	fun encodeState() = JSONObject().also {
		it.put(EXTRA_SELECTED_LOCATION, refSelectedLocation.get())
	}

	private val refAuthThread = AtomicReference<WorkerBase>()
	private val refSelectedLocation = AtomicReference<String>()

	private var lm: LocationManager? = null
	private var cm: ConnectivityManager? = null
	/**
	 * Created fresh by each onObnoTorStart, so reports left from an earlier run are discarded;
	 * filled on the handler thread and drained by the poll in onObnoTorStep.
	 */
	var queue: LinkedBlockingQueue<LocationLike>? = null
	/**
	 * A flat list of alternating header names and values, for example "X-Solvolor-Connection",
	 * "wifi". It is replaced only when onObnoTorStep reaches NoError.
	 */
	@JvmField
	var extraHeaders: ArrayList<String>? = null

	private fun resetObnoTorState() {
		refSelectedLocation.set(null)
	}

	/**
	 * Requires lm to be set by onObnoTorStart, otherwise both blocks throw and are caught. It
	 * returns true only when requestLocationUpdates succeeds; a failure to read the last known fix
	 * does not affect the result.
	 */
	fun registerLocationListener(provider: String): Boolean {
		log.d("registerLocationListener %s", provider)

		try {
			// Replaying the cached fix through the listener puts a candidate in the queue at once,
			// so the polling loop can finish without waiting for a new update.
			val lastKnownLocation = lm!!.getLastKnownLocation(provider)
			if (lastKnownLocation != null) {
				log.d("last known location in provider " + provider)
				locationListener.onLocationChanged(lastKnownLocation)
			}
		} catch (ex: Throwable) {
			log.e("getLastKnownLocation failed. " + ex.message)
		}

		try {
			// Asks for updates at most every 1000 ms with no minimum distance.
			lm!!.requestLocationUpdates(provider, 1000L, 0f, locationListener)
			return true
		} catch (ex: Throwable) {
			log.e("requestLocationUpdates failed." + ex.message)
		}

		return false
	}

	private fun removeLocationListener() {
		try {
			lm!!.removeUpdates(locationListener)
		} catch (ex: Throwable) {
			log.e("removeLocationListener:" + ex.message)
		}
	}

	/**
	 * Returns MemoryError or Resource if setup throws; in that case lm and cm may stay null, and
	 * onObnoTorStep then returns MissingLocationProvider.
	 */
	fun onObnoTorStart(bClear: Boolean): ObnoTorError {
		if (bClear) {
			resetObnoTorState()
		}
		try {
			queue = LinkedBlockingQueue()
		} catch (e: Throwable) {
			e.printStackTrace()
			return ObnoTorError.MemoryError
		}

		try {
			cm = env.context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			lm = env.context().getSystemService(Context.LOCATION_SERVICE) as LocationManager
		} catch (e: Throwable) {
			e.printStackTrace()
			return ObnoTorError.Resource
		}

		return ObnoTorError.NoError
	}

	/**
	 * Each unregister step swallows its own exceptions so that the managers are always cleared;
	 * the queue is left in place until the next onObnoTorStart.
	 */
	fun onObnoTorEnd() {
		try {
			lm?.unregisterGnssStatusCallback(gnssStatusCallback)
		} catch (ex: Throwable) {
		}

		try {
			removeLocationListener()
		} catch(e: Throwable) {
		}
		lm = null
		cm = null
	}

	/**
	 * Returns NoError and sets extraHeaders only when every check passes; any unexpected exception
	 * inside the main block becomes BadInfo.
	 */
	fun onObnoTorStep(auth_env: ObnoTorEnv): ObnoTorError {
		val extra_headers = ArrayList<String>()
		val extra_location_callback = extraLocationCallback
		// Local copies are taken so that onObnoTorEnd nulling the fields during a step cannot
		// turn these references null partway through.
		val lm = lm
		val cm = cm
		if (lm == null || cm == null) {
			return ObnoTorError.MissingLocationProvider
		}

		try {
			var bGrantedLocation = false
			run {
				val lack_permission_list = ArrayList<String>()
				// A granted non-location permission is skipped, while every other permission is
				// first listed as lacking, and both location entries are removed once either has
				// been granted. For example, with FINE granted and COARSE denied, both are listed
				// and then removed, so only a denied INTERNET or ACCESS_NETWORK_STATE can cause
				// MissingPermission.
				for (permission_id in permission_list) {
					val res = ContextCompat.checkSelfPermission(env.context(), permission_id)
					if (res == PackageManager.PERMISSION_GRANTED) {
						when (permission_id) {
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION,
							-> {
								bGrantedLocation = true
							}
							else -> continue
						}
					}
					log.d("checkSelfPermission: %s", permission_id)
					lack_permission_list.add(permission_id)
					if (bGrantedLocation) {
						log.d("checkAppPermission: granted location")

						// 拒否権利を外す
						lack_permission_list.remove(Manifest.permission.ACCESS_FINE_LOCATION)
						lack_permission_list.remove(Manifest.permission.ACCESS_COARSE_LOCATION)
					}
				}

				if (lack_permission_list.isNotEmpty()) {
					return ObnoTorError.MissingPermission
				}
			}

			auth_env.setProgress("ネットワーク接続を確認中…")

			val using_network_list = HashSet<String>()
			run {
				val network_capabilities_list = ArrayList<NetworkCapabilities>()
				run {
					val network_list = cm.allNetworks
					for (network in network_list) {
						val capabilities = cm.getNetworkCapabilities(network)
						if (capabilities != null) {
							network_capabilities_list.add(capabilities)
						}
					}
				}

				run {
					val inet_capabilities_list = ArrayList<NetworkCapabilities>()
					for (capabilities in network_capabilities_list) {
						// Only networks that offer internet access and that the system has
						// validated are kept, so a connected network without working internet is
						// ignored.
						if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
						if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue
						inet_capabilities_list.add(capabilities)
					}
					network_capabilities_list.clear()
					network_capabilities_list.addAll(inet_capabilities_list)
					inet_capabilities_list.clear()
				}

				for (capabilities in network_capabilities_list) {
					log.d("network capabilities: $capabilities")
					// A network that reports both transports counts as mobile, because cellular is
					// tested first.
					val type = when {
						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
							"mobile"
						}
						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
							"wifi"
						}
						else -> {
							"other"
						}
					}
					using_network_list.add(type)
				}
			}

			val mobile_spec = StringBuilder()
			// The fixed order makes the value stable regardless of set order, for example the
			// types {mobile, wifi} give "wifi,mobile".
			for (type in listOf("wifi", "mobile", "other")) {
				if (using_network_list.contains(type)) {
					if (mobile_spec.isNotEmpty()) {
						mobile_spec.append(',')
					}
					mobile_spec.append(type)
				}
			}

			extra_headers.add("X-Solvolor-Connection")
			extra_headers.add(mobile_spec.toString())

			// The "other" transports count as wireless here, so they allow the step to finish
			// without a device fix.
			val bHasWireless: Boolean = using_network_list.contains("other") || using_network_list.contains("wifi")
			val bHasMobileNetwork: Boolean = using_network_list.contains("mobile")
			if (!bHasMobileNetwork && !bHasWireless) {
				log.e("!!missing network connection!!")
				return ObnoTorError.MissingConnection
			}

			val cancel_checker = auth_env.cancelChecker
			refAuthThread.set(auth_env.workerThread)

			hasLocationProviderGPS = checkServiceEnabled(lm, LocationManager.GPS_PROVIDER)
			hasLocationProviderNetwork = checkServiceEnabled(lm, LocationManager.NETWORK_PROVIDER)
			hasLocationProviderPassive = checkServiceEnabled(lm, LocationManager.PASSIVE_PROVIDER)
			isRegisteredLocationListenerGPS = false
			isRegisteredLocationListenerNetwork = false
			isRegisteredLocationListenerPassive = false
			isRegisteredGPSSatelliteStatus = false

			// The passive provider alone is not enough; with neither GPS nor network enabled, only
			// an extra location callback lets the step go on.
			val hasLocationProvider = hasLocationProviderGPS or hasLocationProviderNetwork
			if (extra_location_callback == null && !hasLocationProvider) {
				log.d("missing location source. gps,network,docomo.")
				return ObnoTorError.MissingLocationProvider
			}
			log.d(
				"hasLocationProvider GPS=%s,Network=%s,Passive=%s",
				hasLocationProviderGPS,
				hasLocationProviderNetwork,
				hasLocationProviderPassive
			)

			if (!cancel_checker.get()) {
				auth_env.setProgress("位置情報を取得します…")
			}

			// 全ての候補を集める
			val location_list = ArrayList<LocationLike>()

			// timeout制御
			val timeStart = System.currentTimeMillis()
			// A mobile network allows 120000 ms for a fix, otherwise only 6000 ms; for example,
			// wifi alone with no fix ends the loop after about 6 s.
			val timeTerminate = timeStart + if (bHasMobileNetwork) {
				LOCATION_TIMEOUT_3G
			} else {
				LOCATION_TIMEOUT_WIFI
			}

			// ロケプロ選択開始
			isObnoTorProgress = true

			// gps
			if (hasLocationProviderGPS) {
				// Registration is posted to the handler thread. Each task rechecks
				// isObnoTorProgress, so a task that runs after the wait loop has ended registers
				// nothing.
				env.handler.post {
					if (!isObnoTorProgress) return@post
					try {
						isRegisteredLocationListenerGPS = registerLocationListener(LocationManager.GPS_PROVIDER)
						if (isRegisteredLocationListenerGPS) {
							try {
								satelliteCount = 0
								satelliteSnr = 0f
								isRegisteredGPSSatelliteStatus = lm.registerGnssStatusCallback(
									gnssStatusCallback,
									env.handler
								)
							} catch (ex: Throwable) {
								log.e("" + ex.message)
								isRegisteredGPSSatelliteStatus = false
							}
						}
					} catch (ex: Throwable) {
						log.e("" + ex.message)
						isRegisteredLocationListenerGPS = false
					}
				}
			}
			if (hasLocationProviderNetwork) {
				env.handler.post {
					if (!isObnoTorProgress) return@post
					var res = false
					try {
						res = registerLocationListener(LocationManager.NETWORK_PROVIDER)
					} catch (ex: Throwable) {
						log.e("" + ex.message)
					}
					isRegisteredLocationListenerNetwork = res
				}
			}
			if (hasLocationProviderPassive) {
				env.handler.post {
					if (!isObnoTorProgress) return@post
					var res = false
					try {
						res = registerLocationListener(LocationManager.PASSIVE_PROVIDER)
					} catch (ex: Throwable) {
						log.e("" + ex.message)
					}
					isRegisteredLocationListenerPassive = res
				}
			}
			log.i("(waiting location update.")
			val suspectedFakeLocation = AtomicBoolean(false)
			// Each pass updates the progress text, takes at most one report, and either stores it,
			// stops, or sleeps until the next pass.
			while (true) {
				if (cancel_checker.get()) {
					break
				}

				auth_env.setProgress(
					when {
						isRegisteredGPSSatelliteStatus -> {
							String.format("GPS衛星数%s(強度%s)", satelliteCount, satelliteSnr)
						}
						isRegisteredLocationListenerGPS -> {
							"GPS衛星数(不明)"
						}
						else -> {
							"ネットワーク位置情報の確認中…"
						}
					}
				)

				val time_now = System.currentTimeMillis()
				// Once at least one valid candidate exists, the loop stops after 3000 ms from the
				// start, even if the full timeout has not passed.
				if (location_list.isNotEmpty() && time_now - timeStart >= LOCATION_TIMEOUT_MIN) {
					break
				}
				var report = try {
					queue?.poll()
				} catch (e: Throwable) {
					e.printStackTrace()
					return ObnoTorError.MemoryError
				}
				// The extra callback is consulted only when the queue is empty, and a valid result
				// from it ends the loop at once as the sole new candidate.
				if (report == null && extra_location_callback != null) {
					report = extra_location_callback.getLocation()
					if (report != null && isValidLocation(
							report,
							time_now,
							auth_env.lastSuccess
						)
					) {
						log.d("get location from extra_location_callback")
						location_list.add(report)
						break
					}
					report = null
				}
				if (report != null) {
					if (!isValidLocation(report, time_now, auth_env.lastSuccess)) {
						continue
					}
					// A valid report from a mock provider stops the search immediately; candidates
					// collected before it are still used.
					if (!report.isFromMockProvider) {
						location_list.add(report)
						continue
					}
					log.e("isFromMockProvider detected.")
					suspectedFakeLocation.compareAndSet(false, true)
					break
				} else if (!cancel_checker.get()) {
					// Timeout
					val timeout = timeTerminate - System.currentTimeMillis()
					if (timeout > 0) {
						log.v("waiting location. remain=" + timeout + "ms")
						// Sleeps at most 1000 ms per pass so that the progress text and the cancel
						// flag are rechecked about once a second.
						auth_env.workerThread.waitEx(min(1000L, timeout))
						continue
					}
				}
				break
			}
			log.i(")waiting location update")

			// ロケプロ選択終了
			isObnoTorProgress = false
			// A mock report leads to an error only when no real candidate was collected before it.
			if (suspectedFakeLocation.get() && location_list.isEmpty()) {
				return ObnoTorError.MockLocation
			}

			var selectedLocation: LocationLike? = null
			if (location_list.isNotEmpty()) {
				// 有効な候補があった
				// 精度が良いものを優先
				location_list.sortWith(Comparator { lhs: LocationLike, rhs: LocationLike ->
					val target_lhs = if (lhs.hasAccuracy()) lhs.accuracy else Float.MAX_VALUE
					val target_rhs = if (rhs.hasAccuracy()) rhs.accuracy else Float.MAX_VALUE
					target_lhs.compareTo(target_rhs)
				})

				// 先頭の項目を選択する
				selectedLocation = location_list[0]
				val acc = selectedLocation.accuracy
				// Age of the fix in hours, used only for logging.
				val old = (System.currentTimeMillis() - selectedLocation.time) / 3600000f
				log.w("[acc=%.2f old=%.2fh %s] selected.", acc, old, selectedLocation.provider)

				extra_headers.add("X-Solvolor-Location")
				// Locale.JAPAN keeps '.' as the decimal separator, and %f gives six decimals, for
				// example "12.500000,34.250000,network".
				val serialized = String.format(
					Locale.JAPAN,
					"%f,%f,%s",
					selectedLocation.latitude,
					selectedLocation.longitude,
					selectedLocation.provider
				)
				extra_headers.add(serialized)
			}

			// Without a wireless network the request cannot proceed without a device location, so a
			// missing fix is an error here, while a wireless connection continues without the header.
			if (!bHasWireless && selectedLocation == null) {
				log.e("cannot use IP-location, missing wireless network.")
				return ObnoTorError.MissingWirelessNetwork
			}
			// Reached only on success, so a failed step leaves the previous extraHeaders
			// unchanged.
			extraHeaders = extra_headers

			return ObnoTorError.NoError
		} catch (e: Throwable) {
			e.printStackTrace()
			return ObnoTorError.BadInfo
		}
	}

	/**
	 * Ignores both arguments and always returns a new empty Bundle.
	 */
	fun onReceiveMetaCommand(cmd: String, args: Bundle): Bundle {
		return Bundle()
	}

	///////////////////////////////////////////////////////

	companion object {
		val log = LogCategory("RkLoc")

		const val DEBUG = true
		const val DEBUG_LOCATION_ERROR = false

		const val LOCATION_TIMEOUT_WIFI = 6000L

		/**
		 * 120000 ms, used when a cellular network is present.
		 */
		const val LOCATION_TIMEOUT_3G = 1000L * 60L * 2L // 2分

		private const val DEBUG_IGNORE_VALID_LOCATION = false

		private const val EXTRA_SELECTED_LOCATION = "selected_location"

		val permission_list = arrayOf(
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		)

		// 位置情報選択の期限
		const val LOCATION_TIMEOUT_MIN = 3000L

		// 1日
		private const val LOCATION_EXPIRE = 86400L * 1000L

		/**
		 * Fixes whose reported accuracy is above this value are rejected by isValidLocation.
		 */
		private const val LOCATION_ACCURACY_LIMIT = 3500f

		fun isValidLocation(
			location: LocationLike,
			now: Long,
			time_last_success: Long
		): Boolean {
			// Clamping keeps a negative time or a fix time later than now from giving a negative
			// age; such a fix is treated as brand new.
			val fixTime = max(0, location.time)
			val old = max(0, now - fixTime)
			val acc = location.accuracy
			val hasAccuracy = location.hasAccuracy()
			val provider = location.provider

			log.d(
				"isValidLocation: location acc=%.2f old=%.2fh %s",
				if (hasAccuracy) {
					acc
				} else {
					-1
				},
				old / 3600000f,
				provider
			)

			// 古すぎる位置情報は拒否
			if (old > LOCATION_EXPIRE) {
				log.e("\"isValidLocation: too old fixTime: %.2fh", old / 3600000f)
				return false
			}

			// 前回成功より前の位置情報は選択しない
			if (fixTime < time_last_success + 1000) {
				log.e(
					"\"isValidLocation: fixTime is older than last success time. %.2fh",
					old / 3600000f
				)
				return false
			}

			// hasAccuracyが無い場合はgetAccuracyの値が予測できない
			if (!hasAccuracy) {
				log.e("\"isValidLocation: accuracy not provided.")
				return false
			}

			if (acc > LOCATION_ACCURACY_LIMIT) {
				log.e("\"isValidLocation: too low accuracy:" + acc)
				return false
			}

			return true
		}

		/**
		 * A null provider name or any exception from the LocationManager gives false.
		 */
		fun checkServiceEnabled(lm: LocationManager, strServiceName: String?): Boolean {
			return try {
				strServiceName?.let {
					lm.isProviderEnabled(strServiceName)
				} ?: false
			} catch (e: Throwable) {
				e.printStackTrace()
				false
			}
		}

		@JvmStatic
		fun isProviderEnabled(context: Context): Boolean {
			try {
				val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
				val enabled_gps = checkServiceEnabled(lm, LocationManager.GPS_PROVIDER)
				val enabled_network = checkServiceEnabled(lm, LocationManager.NETWORK_PROVIDER)
				// The passive provider is not considered here, matching the check in
				// onObnoTorStep.
				return enabled_gps or enabled_network
			} catch (e: Throwable) {
				e.printStackTrace()
			}
			return false
		}

		@JvmStatic
		fun openLocationSetting(context: Context) {
			try {
				context.startActivity(
					Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
				)
			} catch (e: Throwable) {
				e.printStackTrace()
				try {
					context.startActivity(
						Intent(Settings.ACTION_SECURITY_SETTINGS)
					)
				} catch (e: Throwable) {
					e.printStackTrace()
				}
			}
		}

		const val OBNOTOR_PROGRESS_SELECT = "(地域を選択してください)"

	}

}
