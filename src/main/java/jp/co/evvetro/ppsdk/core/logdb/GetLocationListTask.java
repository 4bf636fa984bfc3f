/*
 * Reads location rows for one category through LocationDataDao2.findLatest and returns whatever
 * that call yields to runWithRetry. LocationDbAccessor.getLocationList casts the result straight
 * to ArrayList, so a null from this task, or from a retry that gave up, reaches the caller as
 * null.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDataDao2;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class GetLocationListTask extends RetryableDbTask {
    public final LocationDbAccessor accessor;
    /**
     * Passed unchanged to findLatest; no range check is made here.
     */
    public final int category;

    public GetLocationListTask(LocationDbAccessor accessor, int category) {
        super();
        this.accessor = accessor;
        this.category = category;
    }

    @Override
    public final Object execute() {
        LocationDbAccessor receiver = this.accessor;
        int category = this.category;
        synchronized (LocationDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LocationDbHelper.FACTORY.openLocationDb(receiver.context);
                    if (helper == null) {
                        return null;
                    }
                    // A readable handle is enough because this task only queries.
                    SQLiteDatabase db = helper.getReadableDatabase();
                    Intrinsics.checkNotNull(db);
                    return new LocationDataDao2(db).findLatest(category);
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
