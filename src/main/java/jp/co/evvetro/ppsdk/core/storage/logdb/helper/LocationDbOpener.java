package jp.co.evvetro.ppsdk.core.storage.logdb.helper;

import android.content.Context;

import java.io.File;

public final class LocationDbOpener
{
  // Returns null when the legacy database file doesn't exist.
  public final synchronized LegacyLocationDb openLegacyLocationDb(Context context)
  {
    // Only an existing regular file counts, so a directory at this path also yields null.
    File file = new File(context.getFilesDir() + "/ppsdk2/db/location.ppdb");
    return file.exists() && file.isFile() ? new LegacyLocationDb(context) : null;
  }
  
  // Returns null when the legacy database file doesn't exist.
  public final synchronized LegacyLoggerLocationDb openLoggerLegacyDb(Context context)
  {
    // Checking the file first keeps SQLiteOpenHelper from creating an empty legacy database at
    // this path.
    File file = new File(context.getFilesDir() + "/db/profilepassportlogger/pplogger_location.ppdb");
    return file.exists() && file.isFile() ? new LegacyLoggerLocationDb(context) : null;
  }
  
  // Returns null when the database directory can't be created.
  public final synchronized LocationDbHelper openLocationDb(Context context)
  {
    File parentFile = new File(context.getFilesDir() + "/ppsdk3/db/location.ppdb").getParentFile();
    // SQLiteOpenHelper does not create missing parent directories, so the directory is made here
    // first; an existing directory skips mkdirs.
    return !parentFile.exists() && !parentFile.mkdirs() ? null : new LocationDbHelper(context);
  }
}
