/*
 * Tracks device location through the Play services fused location provider in a coroutine and
 * exposes the latest fix to the Solvolor location checker. startGoogleLocation registers an extra
 * location callback with the checker and launches track on the main dispatcher. track seeds
 * mCurrentLocation from the last known location, requests high-accuracy updates, then polls the
 * request task once per second, and removes the updates in finally. endGoogleLocation cancels the
 * job, which interrupts delay and triggers that cleanup, and unregisters the callback. dispose
 * drops the client so later starts return early, and swaps in a no-op error callback.
 */
package jp.solvolor.Player.helper

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Locale
import jp.solvolor.LibClient.SolvolorManager
import jp.solvolor.LibUtil.HelperEnvUI
import jp.solvolor.LibUtil.LogCategory
import jp.solvolor.Player.common.LocationChecker
import jp.solvolor.Player.common.LocationLike
import jp.solvolor.Player.common.SolvolorMeta1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FusedLocationHelper(
	val env: HelperEnvUI,
	var callback: Callback
) {

	interface Callback {
		fun sayError(msg: String)
	}

	companion object {
		val log = LogCategory("GoogleLocationHelper")
		private val dateFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.JAPAN)
		private val emptyCallback = object :
			Callback {
			override fun sayError(msg: String) {}
		}
	}

	var mCurrentLocation: Location? = null

	private var trackingJob: Job? =
		null
	/**
	 * True only while the launched job is active; a null job gives false.
	 */
	val isRunning: Boolean get() = trackingJob?.isActive == true

	/**
	 * Hands the checker the most recent fix wrapped as a "gps" LocationLike, or null before any
	 * fix has arrived.
	 */
	private val solvolorExtraLocationCallback = object : LocationChecker.ExtraLocationCallback {
		override fun getLocation(): LocationLike? {
			return mCurrentLocation?.let { LocationLike(it, "gps")
		}
	} }

	val isDisposed:Boolean
		get() = (mFusedLocationProviderClient == null)

	fun dispose(){
		mFusedLocationProviderClient = null
		callback = emptyCallback
	}

	/**
	 * Created when the helper is constructed, from the activity; it is null after dispose, which
	 * isDisposed reports.
	 */
	private var mFusedLocationProviderClient: FusedLocationProviderClient? =
		LocationServices.getFusedLocationProviderClient(env.act())

	suspend fun track(client: FusedLocationProviderClient) {
		try {
			// 最後に得られた地点を取得する
			mCurrentLocation = client.lastLocation?.await().apply {
				this?.let {
					log.v("getLastLocation %s", dateFmt.format(it.time))
				}
			}
		} catch (err: SecurityException) {
			// 権限が取れないか失効したケース
			log.e("can't get lastLocation. SecurityException")
			// A SecurityException ends tracking before updates are requested, while any other
			// failure of lastLocation is only logged and tracking continues.
			callback.sayError("位置情報の権限がありません")
			return
		} catch (err: Throwable) {
			log.e(err, "can't get lastLocation.")
		}

		val locationCallback = object : LocationCallback() {

			override fun onLocationResult(locationResult: LocationResult?) {
				val locs = locationResult?.locations
				log.d("onLocationResult locations=${locs?.size}")
				// Only the newest location of a batch is kept; a null or empty result leaves
				// mCurrentLocation unchanged.
				locationResult?.locations?.lastOrNull()?.let {
					mCurrentLocation = it
				}
			}

			override fun onLocationAvailability(availability: LocationAvailability?) {
				log.d("onLocationAvailability ${availability?.isLocationAvailable}")
			}
		}

		try {
			val locRequest = LocationRequest().also {
				// 60_000 ms × 60 = 3,600,000 ms, one hour; the fastest interval of 1000 ms lets
				// fixes arrive up to once per second.
				it.setInterval(60_000L * 60)// get location at least once per hour.
				it.setFastestInterval(1000)
				it.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
			}

			val waitTask = try {
				val task = client.requestLocationUpdates(locRequest, locationCallback, Looper.getMainLooper())
				if( task == null ) throw RuntimeException("requestLocationUpdates returns null")
				task
			} catch (err: Throwable) {
				log.e(err, "requestLocationUpdates failed.")
				callback.sayError("Playサービスの位置情報を利用できません。エラー ${err.javaClass.simpleName} ${err.message}")
				return
			}

			// ジョブがキャンセルされるか、タスクが失敗またはキャンセルされるまで待機する
			while(true){
				if(waitTask.isCanceled) break
				// A successfully completed task does not end the loop, so tracking goes on until
				// the coroutine is cancelled and delay throws.
				if(waitTask.isComplete && !waitTask.isSuccessful) break
				delay(1000)
			}
		}finally {
			try {
				client.removeLocationUpdates(locationCallback)
			} catch (err: Throwable) {
				log.e(err, "removeLocationUpdates failed")
			}
		}
	}

	fun startGoogleLocation(solvolor: SolvolorManager) {
		// The local copy is captured by the launched coroutine, so track keeps its client even if
		// dispose clears the field later.
		val mFusedLocationProviderClient = mFusedLocationProviderClient

		if(mFusedLocationProviderClient==null){
			log.d("mFusedLocationProviderClient is null.")
			return
		}

		// Prevents a second tracking loop while one is still running.
		if(trackingJob?.isActive == true) return

		(solvolor.meta as? SolvolorMeta1)?.location_checker?.setExtraLocationCallback(solvolorExtraLocationCallback)

		trackingJob = GlobalScope.launch(Dispatchers.Main) {
			track(mFusedLocationProviderClient)
		}
	}

	fun endGoogleLocation(solvolor: SolvolorManager) {
		trackingJob?.cancel()
		(solvolor.meta as? SolvolorMeta1)?.location_checker?.setExtraLocationCallback(null)
	}
}
