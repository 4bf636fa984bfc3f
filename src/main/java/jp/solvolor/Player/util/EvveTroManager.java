/*
 * Starts the PPSDKManager service once per Activity instance. A weak reference to the last
 * Activity passed in lets repeat calls with that same Activity return early. The SDK is told not
 * to request location, background location or Bluetooth permissions itself, and its start callback
 * logs the result and then turns on the geofence flag. Any Throwable is caught and logged, so a
 * failure never reaches the caller.
 */
package jp.solvolor.Player.util;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.PPSDKManager;

public class EvveTroManager {
	private static final String TAG = "EvveTroManager";
	private static final boolean TRACE =false;
	/**
	 * Held weakly so the remembered Activity can still be collected; a cleared reference reads as
	 * null.
	 */
	private static WeakReference<Activity> lastActivityRef;
	public static void start(final Activity activity){
		try {
			Activity prevActivity = lastActivityRef == null ? null : lastActivityRef.get();
			// Compared by identity, so a new Activity instance starts the service again.
			if(activity==prevActivity)return;
			lastActivityRef = new WeakReference<Activity>( activity );
			PPSDKManager.init(activity.getApplication());
			// 各種機能のパーミッション要求はSDKに行わせない
			final HashMap<String, String> initParameter = new HashMap<String, String>();
			initParameter.put("isRequestLocationPermit", "false"); // 位置情報取得機能利用に必要なパーミッション
			initParameter.put("isRequestBackgroundLocationPermit", "false"); // バックグラウンド位置情報取得機能利用に必要なパーミッション
			initParameter.put("isRequestBluetoothPermit", "false"); // iBeacon検知機能利用に必要なパーミッション
			PPSDKManager.sharedManager(activity.getApplicationContext()).serviceStart(activity, initParameter, (code, message) -> {
				Log.d("PPSDK機能", "PPSDKサービス起動結果 code: " + code + ", message: " + message);
				// ジオフェンス機能を有効にする
				PPSDKManager.sharedManager(activity.getApplicationContext()).setGeoServiceFlag(true);
				// The callback has to return a value; null is returned because no result is
				// needed.
				return null;
			});

		}catch(Throwable t){
			Log.e(TAG,"start failed. ",t);
		}
	}
}
