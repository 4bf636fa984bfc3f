/*
 * Updates the location row with the given id through LocationDataDao2.update, on a writable
 * database that is opened and closed within each run under LocationDbAccessor.LOCK.
 * LocationDbAccessor.updateLocation turns the result into a long and uses -1L whenever it is not a
 * Long, which covers both a missing helper and a retry that gave up.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity;
import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDataDao2;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateLocationTask extends RetryableDbTask {
    public final LocationDbAccessor accessor;
    /**
     * Row id, forwarded unchanged to update; nothing here checks that the row exists.
     */
    public final long id;
    public final PP3CLocationDBEntity location;

    public UpdateLocationTask(LocationDbAccessor accessor, long id, PP3CLocationDBEntity location) {
        super();
        this.accessor = accessor;
        this.id = id;
        this.location = location;
    }

    @Override
    public final Object execute() {
        LocationDbAccessor receiver = this.accessor;
        long id = this.id;
        PP3CLocationDBEntity location = this.location;
        synchronized (LocationDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LocationDbHelper.FACTORY.openLocationDb(receiver.context);
                    if (helper == null) {
                        // Boxed as an Integer, so the accessor's Long check fails and it returns
                        // -1L, the same as a real -1 would give.
                        return -1;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    Intrinsics.checkNotNull(db);
                    // If update throws with a lock-type message, runWithRetry repeats the whole
                    // sequence once and reopens the helper; the finally block has already closed
                    // the first helper by then.
                    return new LocationDataDao2(db).update(id, location);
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
