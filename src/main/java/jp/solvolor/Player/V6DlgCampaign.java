/*
 * Builds a once-a-day campaign image dialog for the image types handled here. create chooses a
 * station id for reporting, then asks searchDisplayCampaignEntry for an entry active now; that
 * search rotates through the entries and records the choice and date in preferences. create then
 * loads that entry's image from app storage, scales it to the screen and returns an unshown
 * dialog, or null if any step fails. The instance, registered as listener, then handles clicks,
 * the auto-close timer on show, and beacon requests reporting impressions and clicks.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorCampaign;
import jp.solvolor.LibBase.SolvolorStation;

public class V6DlgCampaign implements View.OnClickListener, DialogInterface.OnShowListener {

	ActCustomSchema act;
	Dialog dialog;
	/**
	 * The chosen campaign entry; click, show and beacon code read it, and it is set before the
	 * dialog exists.
	 */
	SolvolorCampaign.Entry entry;
	/**
	 * Station reported in beacons; it may stay null when no fallback applies.
	 */
	String station_id;

	/**
	 * Returns null when there is no displayable entry or its image cannot be decoded; the dialog
	 * is not shown here. The search records today's date before the image is loaded, so a failed
	 * load still uses up the day's display.
	 */
	public static Dialog create(ActCustomSchema act, String station_id, String image_type) {
		V6DlgCampaign instance = new V6DlgCampaign();
		instance.act = act;

		// 放送局
		if ( station_id != null ) {
			instance.station_id = station_id;
		} else {
			// Without an explicit station, use the last station remembered for this image type,
			// then the first station of the local area.
			if ( "image_before_simul_play".equals(image_type) ) {
				instance.station_id = act.solvolor.pref().getString("timetable_last_station_id", null);
			} else if ( "image_when_timefree_tab_tap".equals(image_type) ) {
				instance.station_id = act.solvolor.pref().getString("timefree_last_station_id", null);
			}
			if ( instance.station_id==null) {
				SolvolorArea ra = act.solvolor.getLocalArea();
				if ( ra!=null ) {
					SolvolorStation.List lst = act.solvolor.getStationList(ra.id);
					if ( lst!=null ) {
						instance.station_id = lst.get(0).id;
					}
				}
			}
		}

		// 表示可能なキャンペーンを探す
		instance.entry = searchDisplayCampaignEntry(act, image_type);
		if ( instance.entry == null )
			return null;

		Bitmap bmp = loadCampaignImage(act, act.getMeta().getCampaignImageFilename(image_type, instance.entry.evid));
		if ( bmp == null )
			return null;

		float fdisplay_size = 1.0f;
		try {
			// 正常系では "90%" の様な文字列が入る
			fdisplay_size = Float.parseFloat(instance.entry.display_size.replace("%", "")) / 100;
		} catch(NumberFormatException e) {
			e.printStackTrace();
		}

		// Screen width minus 15dp of margin on each side, times the factor: 1080px at density 3
		// minus 90 is 990, times 0.9 gives 891. Height keeps the aspect ratio: a 600x400 image
		// gives a ratio of 1.485 and a height of 594.
		int width = (int)((act.getResources().getDisplayMetrics().widthPixels - (act.env.dp2px_int(15) * 2)) * fdisplay_size);
		float ratio = (float)width / bmp.getWidth();
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, (int)(ratio * bmp.getHeight()), true);
		// 同じサイズなら元の Bitmap がそのまま返るので、その場合は解放しない
		if ( scaled != bmp )
			bmp.recycle();

		Dialog dialog = new Dialog(act, R.style.AreafreeAlertDialogTheme);
		instance.dialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key cancels, but a touch outside does not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(instance);

		View vgContent = act.getLayoutInflater().inflate(R.layout.v6_dlg_campaign, null, false);
		dialog.addContentView(vgContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
		 ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageButton btnClose = (ImageButton) vgContent.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(instance);
		if ( "image_before_simul_play".equals(image_type) )
			btnClose.setBackgroundResource(R.drawable.state_button_bg_circle_blue);
		else
			btnClose.setBackgroundResource(R.drawable.state_button_bg_circle_pink);

		ImageView imgCampaign = (ImageView) vgContent.findViewById(R.id.imgCampaign);
		imgCampaign.setOnClickListener(instance);
		imgCampaign.setImageBitmap(scaled);

		return dialog;
	}

	/**
	 * Returns null if the campaign map or the type is missing, if an image was already shown
	 * today, for other image types, if no entry is active now, or if a date fails to parse.
	 */
	private static SolvolorCampaign.Entry searchDisplayCampaignEntry(ActCustomSchema act, String image_type) {
		SolvolorCampaign.Map campaigns = act.solvolor.getObnoTorResult().getCampaign();
		if ( campaigns == null )
			return null;

		SolvolorCampaign campaign = campaigns.get(image_type);
		if ( campaign == null )
			return null;

		Calendar cal = Calendar.getInstance(Locale.JAPAN);
		SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
		// Today is formatted as yyyyMMdd in the device's default time zone.
		String today = df1.format(cal.getTime());
		// Both image types share this key, so showing one type's image blocks the other for the
		// rest of the day.
		String date = act.solvolor.pref().getString("campaign_image_displayed_date", "");
		// 1日1回のみ表示
		if (today.equals(date))
			return null;

		int last_index;
		if ( "image_before_simul_play".equals(image_type) ) {
			last_index = act.solvolor.pref().getInt("campaign_image_last_index_simul", -1);
		} else if ( "image_when_timefree_tab_tap".equals(image_type) ) {
			last_index = act.solvolor.pref().getInt("campaign_image_last_index_timefree", -1);
                } else {
                    return null;
                }

		SolvolorCampaign.Entry entry = null;
		// Round-robin that starts just after the last shown index and wraps. With 3 entries and
		// last_index 1 it tries 2, 0, 1; the default -1 starts at 0. Each entry is tried at most
		// once.
		int index = last_index;
		try {
			SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
			for ( int i = 0; i < campaign.list_entry.size(); i++ ) {
			    Calendar from = Calendar.getInstance();
			    Calendar to = Calendar.getInstance();
			    if ( (campaign.list_entry.size() - 1) <= index ) {
			        index = 0;
			    } else {
			        index++;
			    }
			    // Entry times ft and to use yyyyMMddHHmmss; the current time must lie strictly
			    // between them.
			    from.setTime(df2.parse(campaign.list_entry.get(index).ft));
			    to.setTime(df2.parse(campaign.list_entry.get(index).to));
			    if (cal.after(from) && cal.before(to)) {
				entry = campaign.list_entry.get(index);
			        break;
			    }
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

		// Date and index are saved only when an entry is found, so the next search starts after
		// it.
		if ( entry != null ) {
			act.solvolor.pref().edit().putString("campaign_image_displayed_date", today).commit();
			if ( "image_before_simul_play".equals(image_type) ) {
				act.solvolor.pref().edit().putInt("campaign_image_last_index_simul", index).commit();
			} else if ( "image_when_timefree_tab_tap".equals(image_type) ) {
				act.solvolor.pref().edit().putInt("campaign_image_last_index_timefree", index).commit();
			}
		}
		return entry;
	}

	private static Bitmap loadCampaignImage(ActCustomSchema act, String filename) {
		try {
			Bitmap bitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads from the app's private files directory; any error, including a missing file,
			// yields null.
			try (FileInputStream is = new FileInputStream(
					new File(act.getFileStreamPath(""), filename))) {
				if ((bitmap = BitmapFactory.decodeStream(is, null, options)) != null) {
					return bitmap;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ( id == R.id.btnClose ) {
			dialog.dismiss();
		} else if ( id == R.id.imgCampaign ) {
			// An image tap opens the entry's link and sends a click beacon; the dialog stays open.
			act.open_browser(entry.href);
			sendBeacon(act.getMeta().getURL(116));
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		try {
			// display_duration is in seconds: "5" schedules dismissal after 5000 ms, and -1 keeps
			// the dialog open. An unparsable value skips the timer but still sends the beacon.
			long display_duration = Long.parseLong(entry.display_duration);
			// -1 : 自動クローズしない
			// それ以外 : 指定秒数後に自動クローズ
			if ( display_duration != -1 ) {
				Timer timer = new Timer();
				TimerTask timer_task = new TimerTask(){
					@Override
					public void run() {
						// The TimerTask runs on the timer's own thread; the isShowing check avoids
						// dismissing a dialog that is already closed.
						if ( V6DlgCampaign.this.dialog != null && V6DlgCampaign.this.dialog.isShowing() )
							V6DlgCampaign.this.dialog.dismiss();
					}
				};
				timer.schedule(timer_task, display_duration * 1000L);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// The impression beacon is sent on each show.
		sendBeacon(act.getMeta().getURL(115));
	}

	/**
	 * ビーコンを飛ばす
	 */
	private void sendBeacon(String baseUrl) {

		// Query order: ad_id, uri, station_id, area_id, app_id, uid, device, device_name. Only
		// href is URL-encoded (UTF-8), and null values are appended as the text "null".
		StringBuilder uriBuilder = new StringBuilder();
		uriBuilder
			.append(baseUrl).append("?ad_id=")
			.append(entry.evid).append("&uri=");
		try {
			uriBuilder.append(URLEncoder.encode(entry.href, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		SolvolorArea localArea = act.solvolor.getLocalArea();
		uriBuilder
			.append("&station_id=").append(station_id)
			.append("&area_id=").append((localArea != null) ? localArea.id : null)
			.append("&app_id=").append(act.getMeta().getAppID())
			.append("&uid=").append(act.getMeta().getInstallID())
			.append("&device=");

		// device falls back to the app type when the type is null or empty.
		String tet_type = act.solvolor.getObnoTorResult().getTETType();
		if (tet_type == null || tet_type.length() == 0) {
			tet_type = act.solvolor.getObnoTorResult().getAppType();
		}

		uriBuilder
			.append(tet_type)
			.append("&device_name=").append(act.getMeta().getDeviceName());

		act.solvolor.sendBeaconURL(uriBuilder.toString());
	}
}
