package app.obnotor;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Plain holder with nullable fields; the tracking list starts empty but can become null after
 * fromBundle.
 */
public class TetBannerInfo {
	public String imageUrl = null;
	public String imageLinkUrl = null;
	public String tetCreateviewUrl = null;
	public String tetClickUrl = null;
	public ArrayList imageTrackingUrls = new ArrayList();

	public static TetBannerInfo fromBundle(final Bundle b) {
		if (b == null) {
			return null;
		}
		final TetBannerInfo info = new TetBannerInfo();
		
		info.imageUrl = b.getString("image_url", info.imageUrl);
		info.imageLinkUrl = b.getString("image_link_url", info.imageLinkUrl);
		info.tetCreateviewUrl = b.getString("tet_createview_url", info.tetCreateviewUrl);
		info.tetClickUrl = b.getString("tet_click_url", info.tetClickUrl);
		// A missing key replaces the empty default list with null.
		info.imageTrackingUrls = b.getStringArrayList("image_tracking_urls");
		return info;
	}
	
	public Bundle toBundle() {
		final Bundle b = new Bundle();

		b.putString("image_url", imageUrl);
		b.putString("image_link_url", imageLinkUrl);
		b.putString("tet_createview_url", tetCreateviewUrl);
		b.putString("tet_click_url", tetClickUrl);
		b.putStringArrayList("image_tracking_urls", imageTrackingUrls);

		return b;
	}
}
