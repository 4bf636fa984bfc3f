/*
 * Calls LogDataDao.deleteBefore with a tag on a writable log database, under LogDBAccessor.lock.
 * The helper is opened and closed within each execute call, and the result is a boxed Boolean.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LogDataDao;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteLogTask extends RetryableDbTask {
    public final LogDBAccessor accessor;
    public final String tag;

    public DeleteLogTask(LogDBAccessor accessor, String tag) {
        super();
        this.accessor = accessor;
        this.tag = tag;
    }

    @Override
    public final Object execute() {
        LogDBAccessor receiver = this.accessor;
        String tag = this.tag;
        synchronized (LogDBAccessor.lock) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LogDbHelper.FACTORY.openLogDb(receiver.context);
                    if (helper == null) {
                        // false when the helper factory returns nothing, so callers can tell that
                        // no delete ran.
                        return false;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    Intrinsics.checkNotNull(db);
                    new LogDataDao(db).deleteBefore(tag);
                    // Reached only when deleteBefore returns without throwing; the number of rows
                    // affected is not inspected.
                    return true;
                } catch (Exception e) {
                    // Rethrown so runWithRetry can decide from the message whether to run the
                    // whole open, delete and close sequence again.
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
