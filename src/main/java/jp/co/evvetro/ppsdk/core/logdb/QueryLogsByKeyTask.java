/*
 * Fetches log rows for a tag through LogDataDao.findLogs with the limit fixed at 1, under
 * LogDBAccessor.lock. Opening the helper and querying sit in separate try blocks. Both rethrow to
 * runWithRetry, and the outer finally closes the helper on every path.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LogDataDao;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class QueryLogsByKeyTask extends RetryableDbTask {
    public final LogDBAccessor accessor;
    public final String tag;
    public final int limit;

    public QueryLogsByKeyTask(LogDBAccessor accessor, String tag) {
        super();
        this.accessor = accessor;
        this.tag = tag;
        // Always 1 for tasks built through this constructor, so findLogs always receives 1 as its
        // limit.
        this.limit = 1;
    }

    @Override
    public final Object execute() {
        LogDBAccessor receiver = this.accessor;
        String tag = this.tag;
        int limit = this.limit;
        synchronized (LogDBAccessor.lock) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LogDbHelper.FACTORY.openLogDb(receiver.context);
                } catch (Exception e) {
                    throw e;
                }
                if (helper == null) {
                    // Without a helper no query runs, and the caller gets null, the same as when
                    // the retry gives up.
                    return null;
                }
                try {
                    SQLiteDatabase db = helper.getReadableDatabase();
                    Intrinsics.checkNotNull(db);
                    // Passes null as the second and third arguments; only the tag and the limit
                    // are supplied.
                    return new LogDataDao(db).findLogs(tag, null, null, limit);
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
