package jp.co.evvetro.ppsdk.core.storage.logdb.helper;

import android.content.Context;

import java.io.File;

public final class LogDbOpener
{
  // Returns null when the database directory can't be created.
  public final synchronized LogDbHelper openLogDb(Context context)
  {
    File parentFile = new File(context.getFilesDir() + "/ppsdk3/db/log.ppdb").getParentFile();
    return !parentFile.exists() && !parentFile.mkdirs() ? null : new LogDbHelper(context);
  }
}
