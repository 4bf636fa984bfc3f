/*
 * Performs the deferred boot and package-replaced handling queued by the receiver: it rebuilds an
 * Intent from the stored action, makes sure the SDK is set up, and hands the intent to the shared
 * controller between two debug logs.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * ジオのイベント処理をするWorker
 **/
class PP3GGeoWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    /**
     * 非同期で処理したい内容を記載する
     **/
    override fun doWork(): Result {
        try {
            // A missing key yields a null action, which matches no branch in onIntentReceive.
            val action = inputData.getString("intent_key_action")
            val intent = Intent(action)
            PPSDKManager.sharedManager(applicationContext)
            // ジオコントローラーインスタンス取得
            val geoController = PP3GGeoController.getInstance()
            geoController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオWorker処理 開始 [intent:$intent]", null)
            // インテント受領時のジオコントローラーの状態更新
            geoController.onIntentReceive(intent)
            geoController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオWorker処理 終了 [intent:$intent]", null)
        } catch (e: Exception) {
            val geoController = PP3GGeoController.getInstance()
            geoController.mSdkContext?.debugLogGenerator?.storeErrorLog(e)
        }
        // Success is returned even after an exception, so WorkManager does not retry failed work.
        return Result.success()
    }
}
