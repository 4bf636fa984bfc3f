/*
 * Deletes log rows by a list of ids through LogDataDao.deleteByIds, holding LogDBAccessor.lock
 * while the writable helper is open. Results are boxed Booleans: false when no helper is
 * available, and true once the delete call returns.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.logdb.dao.LogDataDao;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteLogsTask extends RetryableDbTask {
    public final LogDBAccessor accessor;
    public final ArrayList ids;

    public DeleteLogsTask(LogDBAccessor accessor, ArrayList ids) {
        super();
        this.accessor = accessor;
        this.ids = ids;
    }

    @Override
    public final Object execute() {
        LogDBAccessor receiver = this.accessor;
        ArrayList ids = this.ids;
        // Holding the shared lock across open, delete and close keeps other log tasks from opening
        // the same file partway through.
        synchronized (LogDBAccessor.lock) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LogDbHelper.FACTORY.openLogDb(receiver.context);
                    if (helper == null) {
                        return false;
                    }
                    // Deletion needs a writable handle. If opening it throws, the finally block
                    // still closes the helper.
                    SQLiteDatabase db = helper.getWritableDatabase();
                    Intrinsics.checkNotNull(db);
                    new LogDataDao(db).deleteByIds(ids);
                    return true;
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
