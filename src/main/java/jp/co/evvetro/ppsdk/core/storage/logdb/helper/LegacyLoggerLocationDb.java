package jp.co.evvetro.ppsdk.core.storage.logdb.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class LegacyLoggerLocationDb
  extends BaseDbHelper
{
  public LegacyLoggerLocationDb(Context context)
  {
    // Version 4 is declared while the callbacks are empty, so opening never changes the tables in
    // this file.
    super(context, "/db/profilepassportlogger/pplogger_location.ppdb", 4);
  }
  
  // The schema of this legacy database is neither created nor migrated.
  public final void onCreate(SQLiteDatabase database) {}
  
  public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
}
