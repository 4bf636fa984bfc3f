/*
 * Decodes station images stored as files in the app's private files directory into bitmaps.
 * loadBitmapFile reads one file by name. loadBitmaps walks the manager's area cache and keys each
 * image by station id, building each file name with apiRetry.getEncodedParam from the station id
 * and quality.
 */
package app.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.obnotor.ApiEndpoints;
import app.obnotor.FmApi;
import app.obnotor.Station;

import app.feed.SolvolorManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ShareBitmaps {
    public static Bitmap loadBitmapFile(Context context, String name) {
        Bitmap result;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // getFileStreamPath("") gives the files directory itself, so name is resolved relative
            // to that directory.
            File file = new File(context.getFileStreamPath("") , name);
            FileInputStream fis = new FileInputStream(file);
            try {
                result = BitmapFactory.decodeStream(fis, null, options);
                if (result != null) {
                    return result;
                }
            } finally {
                fis.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Reached when the file is missing, unreadable or cannot be decoded, so callers must
        // handle null.
        return null;
    }

    public static HashMap<String, Bitmap> loadBitmaps(SolvolorManager manager, ApiEndpoints apiRetry, Context context, int quality) {
        HashMap<String, Bitmap> ret = new HashMap<>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            ArrayList<Station> localAreaCache = manager.getAreaCache();
            // A null cache returns null rather than an empty map, so callers can tell "no area
            // data" apart from "no images found".
            if (localAreaCache == null) {
                return null;
            }

            for (Station station : localAreaCache) {
                // The FmApi.tuner entry is skipped and gets no bitmap.
                if (FmApi.tuner.equals(station)) continue;

                // 局ごとの画像ファイルの読み込み
                try {
                    File file = new File(context.getFileStreamPath(""), apiRetry.getEncodedParam(station.stationId, quality));
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        Bitmap bm = BitmapFactory.decodeStream(fis, null, options);
                        // A station whose file is absent or cannot be decoded is left out of the
                        // map. The per-station catch stops one bad file from ending the loop.
                        if (bm != null) ret.put(station.stationId, bm);
                    } finally {
                        fis.close();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }
}
