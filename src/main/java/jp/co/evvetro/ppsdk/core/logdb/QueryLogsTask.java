/*
 * Runs LogDataDao.findLogs with a null tag and the caller's userId, startTime and limit, under
 * LogDBAccessor.lock. The helper is opened in one try block and queried in another. Both rethrow,
 * so runWithRetry can retry on transient SQLite messages, and the finally block closes the helper
 * either way.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LogDataDao;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class QueryLogsTask extends RetryableDbTask {
    /**
     * Nullable Boolean, passed straight to findLogs as its second argument.
     */
    public final Boolean userId;
    /**
     * Nullable, and passed unchanged as the third argument to findLogs.
     */
    public final Long startTime;
    public final int limit;
    public final LogDBAccessor accessor;

    /**
     * Unlike the other tasks, this constructor takes the accessor as its last argument.
     */
    public QueryLogsTask(Boolean userId, Long startTime, int limit, LogDBAccessor accessor) {
        super();
        this.userId = userId;
        this.startTime = startTime;
        this.limit = limit;
        this.accessor = accessor;
    }

    @Override
    public final Object execute() {
        Boolean userId = this.userId;
        Long startTime = this.startTime;
        int limit = this.limit;
        LogDBAccessor receiver = this.accessor;
        synchronized (LogDBAccessor.lock) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LogDbHelper.FACTORY.openLogDb(receiver.context);
                } catch (Exception e) {
                    throw e;
                }
                if (helper == null) {
                    // Returned when no helper is available; callers cannot tell this apart from a
                    // retry that gave up.
                    return null;
                }
                try {
                    SQLiteDatabase db = helper.getReadableDatabase();
                    Intrinsics.checkNotNull(db);
                    return new LogDataDao(db).findLogs(null, userId, startTime, limit);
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
