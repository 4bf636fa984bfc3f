/*
 * Serves as the base for table readers: it holds the database and table name a subclass passes in,
 * builds the SELECT * FROM table prefix that subclass queries extend, and runs raw SQL with no
 * bind arguments, returning the open cursor for the caller to close.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

public abstract class TableDao {
    public final SQLiteDatabase database;
    public final String tableName;

    public final Cursor runRawQuery(String query) {
        Intrinsics.checkNotNullParameter(query, "query");
        Cursor cursorRawQuery = this.database.rawQuery(query, null);
        Intrinsics.checkNotNullExpressionValue(cursorRawQuery, "rawQuery(...)");
        return cursorRawQuery;
    }

    public TableDao(SQLiteDatabase db, String dbTableName) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(dbTableName, "dbTableName");
        this.database = db;
        this.tableName = dbTableName;
    }

    public final String selectAllSql() {
        return "SELECT * FROM " + this.tableName;
    }
}
