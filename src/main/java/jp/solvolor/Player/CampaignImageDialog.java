/*
 * Builds a once-a-day campaign image dialog for a placement, taking the next active banner entry
 * in rotation from the data store's campaign config. createCampaignDialog resolves a station id,
 * calls pickCampaign, which also records the day and rotation index in the cache, then loads the
 * entry's image from app file storage, scales it to the screen, and wires this object as click and
 * show listener. On show it may start an auto-dismiss timer and reports a show event; tapping the
 * image opens the campaign link and reports a click, both through sendTrackingRequest.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.obnotor.BannerConfig;
import app.obnotor.BannerConfig.BannerItem;
import app.obnotor.Prefecture;
import app.obnotor.Station;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CampaignImageDialog implements View.OnClickListener, DialogInterface.OnShowListener {

	ActCustomSchema schema;
	Dialog dialog;
	BannerItem campaign;
	String stationId;

	/**
	 * Returns null when no campaign is due or its image can't be loaded; otherwise the dialog is
	 * built but not shown.
	 */
	public static Dialog createCampaignDialog(ActCustomSchema schema, String stationId, String placement) {
		CampaignImageDialog d = new CampaignImageDialog();
		d.schema = schema;
		// An explicit station id wins; otherwise the last station remembered for the placement,
		// then the first station of the current area.
		if (stationId != null) {
			d.stationId = stationId;
		} else {
			if ("image_before_simul_play".equals(placement)) {
				// recent station on simul tab
				d.stationId = schema.solvolorManager.getCache().getString("timetable_last_station_id", null);
			} else if ("image_when_timefree_tab_tap".equals(placement)) {
				// recent station on timefree tab
				d.stationId = schema.solvolorManager.getCache().getString("timefree_last_station_id", null);
			}
			if (d.stationId == null) {
				// just pick some first
				Prefecture pref = schema.solvolorManager.getCurrentArea();
				if (pref != null) {
					List<Station> stations = schema.solvolorManager.getAreaData(pref.id);
					if (stations != null) d.stationId = stations.get(0).stationId;
				}
			}
		}
		d.campaign = pickCampaign(schema, placement);
		// pickCampaign has already stored today's date and the index, so the day counts as used
		// even if the image then fails to load.
		if (d.campaign == null) return null;

		final Bitmap bmp = loadBitmap(schema, schema.getSessionState().campaignPath(placement, d.campaign.evid));
		if (bmp == null) return null;

		float displayRatio = 1f;
		try {
			// displaySize is a percentage string: "80%" gives 0.8; an unparsable value keeps the
			// full ratio of 1.
			displayRatio = Float.parseFloat(d.campaign.displaySize.replace("%", "")) / 100f;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Screen width minus a 15 dp margin on each side, times the ratio. Example: 1080 px wide,
		// 45 px margin, ratio 0.8 gives (1080 - 90) * 0.8 = 792.
		int outWidth = (int) ((schema.getResources().getDisplayMetrics().widthPixels - schema.host.dp2px_int(15) * 2) * displayRatio);
		// Height uses the same factor to keep the aspect ratio: a 600x400 image scaled to 792 wide
		// gives rs 1.32 and height 528.
		float rs = (float) outWidth / bmp.getWidth();
		final Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, outWidth, (int) (bmp.getHeight() * rs), true);
		// The original is recycled right after scaling unless scaling returned it, so bmp must not
		// be used below this line.
		if (scaledBmp != bmp) bmp.recycle();

		d.dialog = new Dialog(schema, DialogStyles.plainDialog);
		Dialog dialog = d.dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(d);

		View view = schema.getLayoutInflater().inflate(LayoutIds.dialogCampaignImage, null, false);
		dialog.addContentView(view, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));
		ImageButton closeButton = (ImageButton) view.findViewById(ViewIds.buttonClose);
		closeButton.setOnClickListener(d);
		// Close button artwork depends on the placement; every placement other than the simul one
		// gets the timefree artwork.
		if ("image_before_simul_play".equals(placement)) {
			closeButton.setBackgroundResource(ResIds.closeSimul);
		} else {
			closeButton.setBackgroundResource(ResIds.closeTimefree);
		}
		ImageView imageView = (ImageView) view.findViewById(ViewIds.imageCampaign);
		imageView.setOnClickListener(d);
		imageView.setImageBitmap(scaledBmp);
		return dialog;
	}

	/**
	 * The path is relative to the app's private files directory; any exception or an undecodable
	 * file yields null.
	 */
	private static Bitmap loadBitmap(ActCustomSchema schema, String path) {
		try {
			Bitmap bmp;
			BitmapFactory.Options options = new BitmapFactory.Options();
			File base = schema.getFileStreamPath("");
			File f = new File(base, path);

			try (FileInputStream fis = new FileInputStream(f)) {
				bmp = BitmapFactory.decodeStream(fis, null, options);
				if (bmp != null) return bmp;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for an unknown placement, missing config, a campaign already shown today, a
	 * date parse failure or no entry active now.
	 */
	private static BannerItem pickCampaign(ActCustomSchema schema, String which) {
		Map<String, BannerConfig> ad = schema.solvolorManager.getDataStore().getCampaign();
		if (ad == null) return null;
		BannerConfig config = ad.get(which);
		if (config == null) return null;

		Calendar cal = Calendar.getInstance(Locale.JAPAN);
		String today = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(cal.getTime());
		if (today.equals(
			schema.solvolorManager.getCache().getString("campaign_image_displayed_date", "")
		)) {
			/* restrict one display per day. */
			return null;
		}

		int currentIndex;
		if ("image_before_simul_play".equals(which)) {
			currentIndex = schema.solvolorManager.getCache().getInt("campaign_image_last_index_simul", -1);
		} else if ("image_when_timefree_tab_tap".equals(which)) {
			currentIndex = schema.solvolorManager.getCache().getInt("campaign_image_last_index_timefree", -1);
		} else {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
		BannerItem campaign = null;
		try {
			for (int idx = 0; idx < config.entries.size(); idx++) {

				// Advances the index cyclically before each check, starting from the stored one:
				// with 3 entries and stored -1 it tries 0, 1, 2; with stored 1 it tries 2, 0, 1. A
				// stored index at or past the last entry wraps to 0, and at most one pass is made.
				if ((config.entries.size() - 1) <= currentIndex) {
					currentIndex = 0;
				} else {
					currentIndex++;
				}
				Calendar s = Calendar.getInstance();
				Calendar e = Calendar.getInstance();
				s.setTime(sdf.parse(config.entries.get(currentIndex).fromTime));
				e.setTime(sdf.parse(config.entries.get(currentIndex).toTime));

				// An entry is active only strictly between its fromTime and toTime, both parsed as
				// yyyyMMddHHmmss.
				if (cal.after(s) && cal.before(e)) {
					campaign = config.entries.get(currentIndex);
					break;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		// Date and index are written only when an entry was chosen, so the next call resumes the
		// rotation after it.
		if (campaign != null) {
			schema.solvolorManager.getCache()
				.edit()
				.putString("campaign_image_displayed_date", today)
				.commit();

			if ("image_before_simul_play".equals(which)) {
				schema.solvolorManager.getCache()
					.edit()
					.putInt("campaign_image_last_index_simul", currentIndex)
					.commit();
			} else if ("image_when_timefree_tab_tap".equals(which)) {
				schema.solvolorManager.getCache()
					.edit()
					.putInt("campaign_image_last_index_timefree", currentIndex)
					.commit();
			}
		}
		return campaign;
	}

	/**
	 * Builds the endpoint with the campaign id, URL-encoded link, station, area, app and device
	 * fields as query parameters and hands it to removePreference. A null station or area appends
	 * the text null, and the device value falls back to getAppType when getTetType is null or
	 * empty.
	 */
	private void sendTrackingRequest(String endPoint) {
		StringBuilder builder = new StringBuilder();
		builder.append(endPoint).append("?ad_id=").append(campaign.evid);
		builder.append("&uri=");
		try {
			builder.append(URLEncoder.encode(campaign.href, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		builder.append("&station_id=").append(stationId);
		Prefecture city = schema.solvolorManager.getCurrentArea();
		builder.append("&area_id=").append(city != null ? city.id : null);
		builder.append("&app_id=").append(schema.getSessionState().getAppId());
		builder.append("&uid=").append(schema.getSessionState().getOsVersion());

		String userId = schema.solvolorManager.getDataStore().getTetType();
		if (userId == null || userId.length() == 0) {
			userId = schema.solvolorManager.getDataStore().getAppType();
		}
		builder.append("&device=").append(userId);
		builder.append("&device_name=").append(schema.getSessionState().getDeviceModel());

		schema.solvolorManager.removePreference(
			builder.toString()
		);
	}

	@Override public void onClick(View view) {
		int id = view.getId();
		if (id == ViewIds.buttonClose) {
			dialog.dismiss();
		} else if (id == ViewIds.imageCampaign) {
			schema.openUrl(campaign.href);
			sendTrackingRequest(schema.getSessionState().getUrl(116));
		}
	}

	@Override public void onShow(DialogInterface dialogInterface) {
		try {
			// displayDuration is in seconds; -1 disables auto-dismiss, and an unparsable value
			// skips the timer but still reports the show.
			final long durationSeconds = Long.parseLong(campaign.displayDuration);
			if (durationSeconds != -1) {

				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override public void run() {
						// Checks the dialog is still open so one the user already closed is not
						// dismissed again.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}, durationSeconds * 1000);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		sendTrackingRequest(schema.getSessionState().getUrl(115));
	}
}
