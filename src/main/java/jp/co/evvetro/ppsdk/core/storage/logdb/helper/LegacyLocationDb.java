package jp.co.evvetro.ppsdk.core.storage.logdb.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class LegacyLocationDb
  extends BaseDbHelper
{
  public LegacyLocationDb(Context context)
  {
    // Version 4 is declared but the callbacks are empty, so a version mismatch only updates the
    // stored version number.
    super(context, "/ppsdk2/db/location.ppdb", 4);
  }
  
  // The schema of this legacy database is neither created nor migrated.
  public final void onCreate(SQLiteDatabase database) {}
  
  public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
}
