/*
 * Carries the URLs for one companion banner (an image, its link target, two tet event URLs and a
 * list of image tracking URLs) and copies them into and out of an Android Bundle under fixed
 * private keys.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;

import java.util.ArrayList;

public class CompanionBannerData {

	public static final String EXTRA_COMPANION_BANNER_DATA = "companion_banner_data";
	private static final String EXTRA_IMAGE_URL = "image_url";
	private static final String EXTRA_IMAGE_LINK_URL = "image_link_url";
	private static final String EXTRA_TET_CREATEVIEW_URL = "tet_createview_url";
	private static final String EXTRA_TET_CLICK_URL = "tet_click_url";
	private static final String EXTRA_IMAGE_TRACKING_URLS = "image_tracking_urls";


	public String imgUrl;
	public String imgLinkUrl;
	public String tetCreativeViewUrl;
	public String tetClickUrl;


	public ArrayList<String> imgTrackingUrls;

	/**
	 * The string fields start null, but the tracking list starts empty so callers can add to it
	 * straight away.
	 */
	public CompanionBannerData() {
		imgUrl = null;
		imgLinkUrl = null;
		tetCreativeViewUrl = null;
		tetClickUrl = null;
		imgTrackingUrls = new ArrayList<String>();
	}

	/**
	 * Null strings are written as null values under their keys, and the tracking list is handed to
	 * putStringArrayList directly.
	 */
	public Bundle encodeBundle(){
		Bundle r = new Bundle();
		r.putString(EXTRA_IMAGE_URL, imgUrl);
		r.putString(EXTRA_IMAGE_LINK_URL, imgLinkUrl);
		r.putString(EXTRA_TET_CREATEVIEW_URL, tetCreativeViewUrl);
		r.putString(EXTRA_TET_CLICK_URL, tetClickUrl);
		r.putStringArrayList(EXTRA_IMAGE_TRACKING_URLS, imgTrackingUrls);
		return r;
	}
	/**
	 * Missing string keys keep the constructor's null, but a missing tracking key makes
	 * imgTrackingUrls null instead of an empty list.
	 */
	public static CompanionBannerData decodeBundle(Bundle data){
		if( data==null )
			return null;
		final CompanionBannerData r = new CompanionBannerData();
		r.imgUrl = data.getString(EXTRA_IMAGE_URL, r.imgUrl);
		r.imgLinkUrl = data.getString(EXTRA_IMAGE_LINK_URL, r.imgLinkUrl);
		r.tetCreativeViewUrl = data.getString(EXTRA_TET_CREATEVIEW_URL, r.tetCreativeViewUrl);
		r.tetClickUrl = data.getString(EXTRA_TET_CLICK_URL, r.tetClickUrl);
		r.imgTrackingUrls = data.getStringArrayList(EXTRA_IMAGE_TRACKING_URLS);
		return r;
	}
}
