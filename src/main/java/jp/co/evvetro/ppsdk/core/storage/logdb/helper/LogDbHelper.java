/*
 * Keeps the log_data table, indexed on immediate and on created, in a file at /ppsdk3/db/log.ppdb
 * under the app's files directory, at schema version 1; FACTORY is the LogDbOpener that makes the
 * directory first.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class LogDbHelper
  extends BaseDbHelper
{
  public static final LogDbOpener FACTORY = new LogDbOpener();
  
  public LogDbHelper(Context context)
  {
    super(context, "/ppsdk3/db/log.ppdb", 1);
  }
  
  public final void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE log_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, log_type TEXT NOT NULL, log TEXT NOT NULL, immediate TEXT NOT NULL, created TEXT NOT NULL ); ");
    db.execSQL("create index immediateindex on log_data ( immediate ); ");
    db.execSQL("create index createdindex on log_data ( created ); ");
  }
  
  public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Downgrading loses every row, and both indexes go with the table.
    db.execSQL("DROP TABLE IF EXISTS log_data");
    onCreate(db);
  }
  
  // Only one schema version exists, so there is nothing to migrate.
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
