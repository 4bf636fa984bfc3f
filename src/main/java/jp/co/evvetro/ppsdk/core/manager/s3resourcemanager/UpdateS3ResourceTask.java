/*
 * Queue task that refreshes the resource bundle only while S3ResourceManager is enabled and the
 * throttle interval since the last update has passed. It returns 0 only when the update call
 * returns "0", and 1 otherwise.
 */
package jp.co.evvetro.ppsdk.core.manager.s3resourcemanager;

import android.content.Context;

import java.util.Date;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;

public final class UpdateS3ResourceTask extends PP3CBaseTask {
    public final PP3CSDKContextIF sdkContext;

    public UpdateS3ResourceTask(PP3CSDKContextIF sdkContext) {
        super("PP3CS3ResourceManager_UpdateS3ResourceTask");
        this.sdkContext = sdkContext;
    }

    @Override
    public final int doTask(Context context) {
        if (!S3ResourceManager.enabled) {
            return 1;
        }
        long time = new Date().getTime();
        long lastAuthTime = this.sdkContext.getSharePreferenceAccessor().getLong("app_auth_last_time", 0L);
        // Skip while the last update is still within the configured interval (in seconds)
        if (lastAuthTime != 0L && time > lastAuthTime) {
            Integer interval = this.sdkContext.getRemoteConfigAccessor().getValue("app_auth_api_update_interval", int.class, 10800);
            if (interval != null && interval.intValue() * 1000L + lastAuthTime > time) {
                return 1;
            }
        }
        if ("0".equals(CheckInContinuation.updateResource(this.sdkContext, time))) {
            return 0;
        }
        return 1;
    }
}
