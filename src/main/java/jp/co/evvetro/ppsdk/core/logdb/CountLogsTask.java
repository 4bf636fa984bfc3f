/*
 * Counts log rows through LogDataDao on the log database, following the same open, read, close
 * pattern as the location tasks but under LogDBAccessor.lock. Failures propagate to
 * RetryableDbTask.runWithRetry, which may run execute a second time.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LogDataDao;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class CountLogsTask extends RetryableDbTask {
    public final LogDBAccessor accessor;

    public CountLogsTask(LogDBAccessor accessor) {
        super();
        this.accessor = accessor;
    }

    @Override
    public final Object execute() {
        LogDBAccessor receiver = this.accessor;
        // Serializes with every other task that locks LogDBAccessor.lock, so a count never
        // interleaves with a delete running on another thread.
        synchronized (LogDBAccessor.lock) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LogDbHelper.FACTORY.openLogDb(receiver.context);
                    if (helper == null) {
                        // Returned when no helper could be opened; runWithRetry passes it through
                        // unchanged because it is not an exception.
                        return null;
                    }
                    SQLiteDatabase db = helper.getReadableDatabase();
                    Intrinsics.checkNotNull(db);
                    return new LogDataDao(db).count();
                } catch (Exception e) {
                    throw e;
                }
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }
}
