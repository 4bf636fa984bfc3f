/*
 * Fetches the Google advertising id and the limit-ad-tracking flag, stores them in user data, and
 * tracks whether the SDK may work. Building the manager registers a task with the task manager.
 * getGoogleAdInfo writes into the user-data accessor, and updateState sets the work flag from the
 * SDK state. The companion-object flags are shared by every instance.
 */
package jp.co.evvetro.ppsdk.adid.l2

import android.content.Context
import android.os.HandlerThread
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF

/**
 * Manager for getting ADID.
 */
class PP3AAdidManager(internal val sharePreferenceAccessor : PP3CSharePreferenceAccessorIF,
                       private val appSettingAccessor : PP3CAppSettingAccessorIF,
                       private val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
                       internal val userDataAccessor : PP3CUserDataAccessorIF,
                       private val taskManager : PP3CTaskManagerIF,
                       internal val remoteConfig : PP3CRemoteConfigAccessorIF,
                       private val debugLogGenerator: PP3CDebugLogGeneratorIF
) {


    companion object {
        /**
         * ADID empty string
         */
        private const val NO_PERMISSION_ADID = "00000000-0000-0000-0000-000000000000"

        /**
         * AD_ID permission
         */
        private const val ADID_PERMISSION = "com.google.android.gms.permission.AD_ID"
        /**
         * key of last get adid time
         */
        private const val KEY_ADID_LAST_GET_TIME = "adid_last_get_time"
        /**
         * work state
         */
        internal var work = false
        /**
         * adid
         */
        internal var adid : String? = null
        /**
         * limit ad tracking
         */
        internal var adTrackingLimit : Boolean? = null
        /**
         * default execution interval is 24 hours (in seconds)
         */
        private const val GET_ADID_TASK_EXECUTION_INTERVAL = 24 * 60 * 60  //24hour
        /**
         * exception flag
         */
        internal var exceptionFlag = false

    }

    init {

        appSettingAccessor.adidVer = "3.10.1"

        // The same task object is registered twice, first with false and then with true as the
        // second argument; what that flag selects is up to the task manager.
        val task = BaseDao(this)
        taskManager?.addTask(task,false)
        taskManager?.addTask(task,true)

    }

    /**
     * load adid setting
     */
    fun getGoogleAdInfo(context: Context)  {
        var adid : String? = null
        var limit : Boolean? = null
        // Both values start as null, so if the lookup throws, null is written for both, replacing
        // whatever user data held before.
        try {
            // This call blocks while it reaches Google Play services and must not run on the main
            // thread.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            limit = adInfo.isLimitAdTrackingEnabled
            // The id is kept only when tracking is not limited and it differs from
            // NO_PERMISSION_ADID; for example, a limit of true stores a null id together with
            // limit true.
            if(!limit && NO_PERMISSION_ADID != adInfo.id){
                adid = adInfo.id
            }
        }catch (e:Exception){
            // This method only sets the flag and never clears it.
            exceptionFlag = true
            debugLogGenerator.generateDebugLog("error","[getGoogleAdInfo] Exception: $e", null)
        }
        userDataAccessor.adid = adid
        userDataAccessor.adTrackingLimit = limit
    }

    fun updateState(sdkThread: HandlerThread) {
        // Only STOP turns work off; every other state sets it to true.
        work = when(ppsdkStateAccessor.getPPSdkState()){
            PP3CPPSdkState.STOP -> false
            else -> true
        }
    }

}
