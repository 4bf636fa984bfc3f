/*
 * Routes geofence broadcasts and periodic state updates to the managers of one shared
 * GeoController. init must run first: it builds the GeoController, sets up its detect and resource
 * managers, attaches it to the SDK context and creates a Handler on its geo thread.
 * Location-change and detection intents are posted to that handler and run on the geo thread,
 * while boot and package-replaced intents call updateGeo(null) on the caller's thread. Until init
 * has run, the nullable fields turn every call into a no-op.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import com.google.android.gms.location.LocationResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONException

/**
 * ジオロケーションコントローラークラス
 */
class PP3GGeoController private constructor() {

    // SDKコンテキスト
    var mSdkContext: PP3CSDKContextIF? = null
    // ジオロケーションコンテキスト
    private var mGeoContext: GeoController? = null
    // ジオロケーションコントローラースレッド
    private var mGeoControllerHandler: Handler? = null

    companion object {
        // インスタンスの単一化
        @JvmField
        var instance: PP3GGeoController? = null

        /**
         * Creates the instance on the first call and returns that same object afterwards, so the
         * receiver, worker and library all share one controller state.
         */
        fun getInstance(): PP3GGeoController {
            if (instance == null) {
                instance = PP3GGeoController()
            }
            return instance!!
        }
    }

    /**
     * サービス開始時の初期化処理
     * @param sdkContext SDKコンテキスト
     */
    fun init(sdkContext: PP3CSDKContextIF) {
        this.mSdkContext = sdkContext
        // ジオロケーションコンテキストの設定
        mGeoContext = GeoController(sdkContext)
        mGeoContext?.setupComponent()
        mGeoContext?.let {
            it.geoDetectManager?.setup()
            it.geoResourceManager?.setup()
        }
        // SDKコンテキストにジオコンテキストを紐付け
        this.mSdkContext?.geoContext = mGeoContext
        // ジオロケーションスレッドハンドラの設定
        mGeoContext?.geoThread?.let {
            // The handler exists only when the geo thread is non-null; without it the posts in
            // onIntentReceive are skipped and those intents are dropped.
            mGeoControllerHandler = Handler(it.looper)
        }

    }

    /**
     * 受信したインテントの判定処理
     * @param intent 受信したインテント
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun onIntentReceive(intent: Intent) {
        when (intent.action) {
            // ジオフェンス端末位置取得時
            "jp.pp.geofence.location.changed" -> {
                mGeoControllerHandler?.post(Runnable {
                    try {
                        // Only intents carrying a location result are handled, and only the most
                        // recent location of that result reaches updateGeo; exceptions are
                        // swallowed inside the runnable so they never reach the geo thread's
                        // looper.
                        if (LocationResult.hasResult(intent)) {
                            val result: LocationResult? = LocationResult.extractResult(intent)
                            result?.lastLocation?.let { location ->
                                // 座標取得処理の呼び出し
                                mGeoContext?.geoDetectManager?.updateGeo(location)
                            }
                        }
                    } catch (e: Exception) {
                        // 例外は無視する
                    }
                })
            }
            // ジオフェンス検知時
            "jp.pp.geofence.detect" -> {
                mGeoControllerHandler?.post(Runnable {
                    try {
                        // 検知処理の呼び出し
                        mGeoContext?.geoDetectManager?.detectGeo(intent)
                    } catch (e: Exception) {
                        // 例外は無視する
                    }
                })
            }
            // 端末再起動時
            Intent.ACTION_BOOT_COMPLETED,
            // SDKバージョンアップ時（端末起動状態でのバージョンアップ時）
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // 端末位置取得処理の呼び出し
                mGeoContext?.geoDetectManager?.updateGeo(null)
            }
        }
    }

    /**
     * スレッド状態監視による動作状態更新時処理
     * @param sdkThread SDKスレッド
     */
    fun updateState(sdkThread: HandlerThread) {
        // Each component receives the same SDK thread, in the order log generator, resource
        // manager, detect manager.
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオ制御 状態更新", null)
        // ジオロケーション動作ログ出力処理の呼び出し
        mGeoContext?.geoLogGenerator?.updateState(sdkThread)
        // ジオロケーションリソース設定処理の呼び出し
        mGeoContext?.geoResourceManager?.updateState(sdkThread)
        // ジオロケーション端末位置取得処理の呼び出し
        mGeoContext?.geoDetectManager?.updateState(sdkThread)
    }


}
