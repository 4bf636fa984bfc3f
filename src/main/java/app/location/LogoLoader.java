/*
 * Decodes image files kept in the app's private files directory into Bitmaps. loadMap walks the
 * manager's area station list, skips the FM tuner entry, builds each file name from the meta
 * object's encoded parameter for the station id and logo size, and keys every bitmap that decodes
 * by station id. loadBitmap decodes one file by name. A failure for one file is printed and
 * skipped.
 */
package app.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import app.feed.SolvolorManager;
import app.meta.SolvolorMeta;
import app.obnotor.FmApi;
import app.obnotor.Station;

/**
 * Loads the station logos and program fallback images that the area authentication saved in the
 * app's files directory (the newer name of Player.helper.V6StationLogoLoader).
 */
public class LogoLoader {
	/**
	 * Load并缓存本地Logo图像文件，保存于HashMap中
	 */
	public static HashMap<String, Bitmap> loadMap(SolvolorManager mng, SolvolorMeta meta,
	                                                         Context context, int logoSize) {
		HashMap<String, Bitmap> logo_map = new HashMap<>();
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();

			final ArrayList<Station> list = mng.getAreaCache();
			if (list == null) {
				// With no area cache the result is null rather than an empty map, so callers must
				// handle both.
				return null;
			}
			for (final Station station : list) {
				if (FmApi.TUNER_NAME.equals(station.stationId)) {
					continue; // skip fm tuner
				}
				try {
					File f = new File(context.getFileStreamPath(""),
						meta.getEncodedParam(station.stationId, logoSize));
					try (FileInputStream fis = new FileInputStream(f)) {
						Bitmap b = BitmapFactory.decodeStream(fis, null, opt);
						// decodeStream gives null for data it cannot decode, so that station is
						// simply absent from the map; the try-with-resources still closes the
						// stream on continue.
						if (b == null) {
							continue;
						}
						logo_map.put(station.stationId, b);
					}
				} catch (Throwable ignored) {
					// Catching per station means one missing or unreadable file does not stop the
					// rest of the list.
					ignored.printStackTrace();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return logo_map;
	}

	/**
	 * Returns null when the file is missing or does not decode; the error is only printed.
	 */
	public static Bitmap loadBitmap(Context context, String name) {
		Bitmap b = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			File f = new File(context.getFileStreamPath(""), name);
			try (FileInputStream fis = new FileInputStream(f)) {
				b = BitmapFactory.decodeStream(fis, null, opt);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return b;
	}
}
