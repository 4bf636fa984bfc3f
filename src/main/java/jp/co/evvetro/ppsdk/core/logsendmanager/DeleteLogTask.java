/*
 * Periodically deletes cached logs older than a configured lifetime. When
 * LogSenderManager.sdkWorking is set, doTask computes a cutoff of the current time minus the
 * lifetime in seconds. It then passes that cutoff to the log DB accessor under the lock that log
 * sending also uses. It returns 1 whether or not it deleted anything.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF;

/**
 * This represents an internal class for deleting log data regularly.
 */
public final class DeleteLogTask extends PP3CBaseTask {

    /**
     * 60 * 60 * 24 * 30 = 2,592,000 seconds. It is both the remote-config default and the fallback
     * when the config returns null.
     */
    private static final int DEFAULT_CACHE_LOG_LIFETIME = 60 * 60 * 24 * 30; // 30 days by second

    public final PP3CLogDBAccessorIF logDBAccessor;
    public final PP3CRemoteConfigAccessorIF remoteConfigAccessor;

    public DeleteLogTask(PP3CLogDBAccessorIF logDBAccessor, PP3CRemoteConfigAccessorIF remoteConfigAccessor) {
        super("PP3CLogSenderManager_DeleteLogTask");
        this.logDBAccessor = logDBAccessor;
        this.remoteConfigAccessor = remoteConfigAccessor;
    }

    /**
     * delete local log database table regularly
     */
    @Override
    public final int doTask(Context context) {
        if (!LogSenderManager.sdkWorking) {
            return 1;
        }
        // LogSenderManager.sendLogs and SendLogTask.doTask lock the same object, so rows cannot be
        // deleted partway through a send batch.
        synchronized (LogSenderManager.lock) {
            Integer maxRetionTime = remoteConfigAccessor.getValue("debug.cache_log_lifetime", int.class, DEFAULT_CACHE_LOG_LIFETIME);
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTime(new Date());
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Example: a lifetime of 86400 moves the calendar back one day. The cutoff then goes
            // to the accessor as UTC text in the pattern set on format, not as a number.
            currentTime.add(Calendar.SECOND, (maxRetionTime != null ? maxRetionTime : DEFAULT_CACHE_LOG_LIFETIME) * -1);

            logDBAccessor.deleteLogListBeforeTime(format.format(currentTime.getTime()));
        }
        return 1;
    }
}
