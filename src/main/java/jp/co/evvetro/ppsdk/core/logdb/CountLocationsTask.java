/*
 * Counts rows in the location database through LocationDataDao2 and hands the count back to
 * RetryableDbTask.runWithRetry. Each run opens a fresh helper under the LocationDbAccessor lock,
 * reads, and closes the helper before the lock is released.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDataDao2;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class CountLocationsTask extends RetryableDbTask {
    public final LocationDbAccessor accessor;

    public CountLocationsTask(LocationDbAccessor accessor) {
        super();
        this.accessor = accessor;
    }

    @Override
    public final Object execute() {
        LocationDbAccessor receiver = this.accessor;
        // The lock is static and shared with every other location task, so within the process only
        // one of them touches the database file at a time.
        synchronized (LocationDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LocationDbHelper.FACTORY.openLocationDb(receiver.context);
                    if (helper == null) {
                        // A null here reaches countLocationData, which reports it as null rather
                        // than as a count of zero.
                        return null;
                    }
                    SQLiteDatabase db = helper.getReadableDatabase();
                    Intrinsics.checkNotNull(db);
                    return new LocationDataDao2(db).count();
                } catch (Exception e) {
                    // Rethrown so runWithRetry can inspect the message; the finally block still
                    // closes the helper first.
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
