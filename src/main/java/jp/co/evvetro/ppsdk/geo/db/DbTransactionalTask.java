/*
 * Deletes an S3 file path and its related data for one key through
 * GeoDBAccessor.deleteS3FilePathAndRelatedData, inside a single SQLite transaction on a writable
 * database. It commits and returns Boolean.TRUE only when that call reports success. Otherwise it
 * returns Boolean.FALSE and the transaction is rolled back.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class DbTransactionalTask extends DbRetryOperation {
    public final GeoDBAccessor database;
    public final String key;

    @Override
    public final Object execute() {
        SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(database.context);
        if (helper == null) {
            return Boolean.FALSE;
        }
        try {
            SQLiteDatabase writableDatabase = helper.getWritableDatabase();
            // The delete helper and the commit flag below use this same transaction, so its
            // changes apply together or not at all.
            writableDatabase.beginTransaction();
            try {
                if (!GeoDBAccessor.deleteS3FilePathAndRelatedData(database, writableDatabase, key)) {
                    // Returning here skips setTransactionSuccessful, so endTransaction in the
                    // finally block rolls the changes back.
                    return Boolean.FALSE;
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                // endTransaction must run before the outer finally closes the helper, which is why
                // the transaction has its own finally.
                writableDatabase.endTransaction();
            }
            return Boolean.TRUE;
        } finally {
            helper.close();
        }
    }

    public DbTransactionalTask(GeoDBAccessor database, String key) {
        super();
        this.database = database;
        this.key = key;
    }
}
