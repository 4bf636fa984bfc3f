package jp.solvolor.Player.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibClient.SolvolorManager;

public class V6StationLogoLoader {
	/**
	 * Load并缓存本地Logo图像文件，保存于HashMap中
	 */
	public static HashMap<String, Bitmap> loadStationLogoMap(SolvolorManager mng, SolvolorMeta meta,
	                                                         Context context, int logoSize) {
		HashMap<String, Bitmap> logo_map = new HashMap<>();
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();

			final ArrayList<SolvolorStation> list = mng.getAllStationList();
			if (list == null) {
				return null;
			}
			for (final SolvolorStation station : list) {
				// The FM tuner pseudo-station has no logo file.
				if (SolvolorFmApi.TUNER_STATION.equals(station)) {
					continue; // skip fm tuner
				}
				try {
					// Logos are read from the app's private files directory under the file name
					// the meta gives for this size.
					File f = new File(context.getFileStreamPath(""),
						meta.getStationLogoFileName(station.id, logoSize));
					try (FileInputStream fis = new FileInputStream(f)) {
						Bitmap b = BitmapFactory.decodeStream(fis, null, opt);
						if (b == null) {
							continue;
						}
						logo_map.put(station.id, b);
					}
				} catch (Throwable ignored) {
					ignored.printStackTrace();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return logo_map;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap loadProgramFallback(Context context, String name) {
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
