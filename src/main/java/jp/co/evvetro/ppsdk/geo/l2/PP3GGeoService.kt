/*
 * Handles queued work by making sure PPSDKManager is set up for the application context, then
 * passing each intent to the PP3GGeoController singleton. Debug lines are written before and after
 * the call. Exceptions go to the controller's error log, and nothing is logged when its SDK
 * context is null.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent

import androidx.core.app.JobIntentService

import jp.co.evvetro.ppsdk.core.PPSDKManager

class PP3GGeoService : JobIntentService()
{
    companion object
    {
        private val JOB_ID = 2001
    }

    // ********************************************************************************************
    // public method
    // ********************************************************************************************
    override fun onHandleWork(intent : Intent)
    {
        try {
            PPSDKManager.sharedManager(applicationContext)

            val mSdkContext = PP3GGeoController.getInstance().mSdkContext
            mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオサービス処理 開始 [intent:${intent}]", null)
            PP3GGeoController.getInstance().onIntentReceive(intent)
            // Reads mSdkContext again rather than reusing the local, so a context set during
            // onIntentReceive is used.
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオサービス処理 終了 [intent:${intent}]", null)
        }
        catch (e: Exception) {
            val mSdkContext = PP3GGeoController.getInstance().mSdkContext
            mSdkContext?.debugLogGenerator?.storeErrorLog(e)
        }
    }

}
