/*
 * Runs as a periodic base task that asks UserLogGenerator for a user log once the configured
 * interval has passed since the stored last creation time. It returns 1 on every path.
 */
package jp.co.evvetro.ppsdk.core.userlog;

import android.content.Context;

import java.util.Date;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;

import org.jetbrains.annotations.NotNull;

/**
 * ユーザログ定期生成タスククラスです.
 */
public final class UserLogGenerateTask extends PP3CBaseTask {
    @NotNull
    public final UserLogGenerator generator;

    public UserLogGenerateTask(@NotNull UserLogGenerator generator) {
        super("PP3CUserLogGenerator_UserLogGenerateTask");
        this.generator = generator;
    }

    @Override
    public int doTask(@NotNull Context context) {
        // Does nothing until the generator has finished loading.
        if(!generator.wasLoading) return 1;

        long nowTime = new Date().getTime();
        long lastLogCreateTime = generator.sdkContext.getSharePreferenceAccessor().getLong("user_log_create_interval",0);
        // The interval is in seconds, with a default of 86400 (one day). The path is nested, so
        // this reads key userlog_create_interval inside object debug.
        Integer intervalSec = generator.sdkContext.getRemoteConfigAccessor().getValue("debug.userlog_create_interval",int.class,86400);
        int interval = (intervalSec == null)? 86400 : intervalSec;
        long timeFromLastLog = nowTime - lastLogCreateTime;
        // 生成間隔が経過した場合 または 予期せずlastLogTimeが未来にある場合
        if (timeFromLastLog >= interval*1000L || timeFromLastLog < 0) {
            generator.generateUserLog();
        }
        return 1;
    }
}
