package jp.co.evvetro.ppsdk.adid.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask

/**
 * The task PP3AAdidManager registers with the task manager: while the SDK works, it reads the
 * advertising id through the manager.
 */
internal class BaseDao(private val adidManager: PP3AAdidManager) : PP3CBaseTask("PP3AAdidManager_GetAdidTask") {

    /**
     * Returns 1 whether or not the id was read, so a stopped SDK looks the same to the caller.
     */
    override fun doTask(context: Context): Int {
        if (!PP3AAdidManager.work) {
            return 1
        }
        adidManager.getGoogleAdInfo(context)
        return 1
    }
}
