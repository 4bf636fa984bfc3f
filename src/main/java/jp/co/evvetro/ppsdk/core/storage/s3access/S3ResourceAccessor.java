/*
 * Fetches remote data over HTTP through HttpFetcher, using the application context and
 * shared-preference accessor of the SDK context given at construction. getObject and listObjects
 * append the caller's path to one base address, and getResourceInfo appends it to another.
 * getMultiObj runs getObject for each object on a pool of three threads and hands each result to a
 * callback, while listObjects parses a JSON index into a PP3CS3ObjIndex.
 */
package jp.co.evvetro.ppsdk.core.storage.s3access;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ObjIndex;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class S3ResourceAccessor
  implements PP3CS3ResourceAccessorIF
{
  public final PP3CSDKContextIF sdkContext;
  
  public S3ResourceAccessor(PP3CSDKContextIF sdkContext)
  {
    this.sdkContext = sdkContext;
  }
  
  // Fetches all objects on up to three threads and waits at most three minutes.
  public final void getMultiObj(ArrayList s3Objs, final Function2 callback) throws InterruptedException
  {
    // The callback can run on up to three threads at once, so it must tolerate concurrent calls.
    ExecutorService executor = Executors.newFixedThreadPool(3);
    Iterator iterator = s3Objs.iterator();
    while (iterator.hasNext())
    {
      Object next = iterator.next();
      final PP3CS3Obj s3Obj = (PP3CS3Obj)next;
      if (executor != null) {
        executor.execute(new Runnable()
        {
          public final void run()
          {
            try
            {
              String object = getObject(s3Obj.getUrl());
              Objects.toString(Thread.currentThread());
              callback.invoke(s3Obj, object);
            }
            catch (Exception e)
            {
              // A failed fetch is skipped; the callback is not invoked.
              e.getMessage();
              Objects.toString(Thread.currentThread());
            }
          }
        });
      }
    }
    // shutdown lets queued fetches finish; the wait then blocks the caller for up to three minutes
    // and ends either way, so after a timeout unfinished tasks may still invoke the callback once
    // this method has returned.
    executor.shutdown();
    executor.awaitTermination(3L, TimeUnit.MINUTES);
  }
  
  public final String getObject(String url) throws JSONException
  {
    return HttpFetcher.fetchResponse(sdkContext.getApplicationContext(), sdkContext.getSharePreferenceAccessor(), "https://sdkdata.vendor.example/" + url, new ArrayList());
  }
  
  public final String getResourceInfo(String filePath) throws JSONException
  {
    return HttpFetcher.fetchResponse(sdkContext.getApplicationContext(), sdkContext.getSharePreferenceAccessor(), "https://sdkdata-ut.vendor.example/" + filePath, new ArrayList());
  }
  
  // Returns null when the request fails, the status isn't 2000 or the response can't be parsed.
  public final PP3CS3ObjIndex listObjects(String listFilePath) throws JSONException
  {
    String result = HttpFetcher.fetchResponse(sdkContext.getApplicationContext(), sdkContext.getSharePreferenceAccessor(), "https://sdkdata.vendor.example/" + listFilePath, new ArrayList());
    PP3CS3ObjIndex index = null;
    if (result != null)
    {
      PP3CS3ObjIndex parsedIndex = new PP3CS3ObjIndex();
      try
      {
        JSONObject json = new JSONObject(result);
        // A missing or non-integer status_code, or a missing prefix, throws to the outer catch, so
        // the method returns null.
        if (2000 == json.getInt("status_code"))
        {
          // is_truncated is false when absent.
          parsedIndex.setTruncated(json.optBoolean("is_truncated", false));
          parsedIndex.setPrefix(json.getString("prefix"));
          parsedIndex.isTruncated();
          parsedIndex.getPrefix();
          JSONArray files = json.optJSONArray("files");
          // Without a files array the index is still returned, with no entries added.
          if (files != null)
          {
            int length = files.length();
            for (int i = 0; i < length; i++)
            {
              // This line sits outside the inner try, so a non-object element discards the whole
              // index, while an object missing rpath or last_modified is only skipped; for example
              // [{rpath:a,last_modified:t},{rpath:b}] yields one entry.
              JSONObject file = files.getJSONObject(i);
              PP3CS3IndexDataEntity entity = new PP3CS3IndexDataEntity();
              try
              {
                entity.setS3Key(file.getString("rpath"));
                entity.setFileLastModified(file.getString("last_modified"));
                entity.getS3Key();
                entity.getFileLastModified();
                parsedIndex.getFiles().add(entity);
              }
              catch (Exception e)
              {
                // An entry without the expected fields is skipped.
                e.getMessage();
              }
            }
          }
          // index is set only after the whole parse succeeds, so a partly parsed index is never
          // returned.
          index = parsedIndex;
        }
      }
      catch (Exception e)
      {
        e.getMessage();
      }
    }
    return index;
  }
}
