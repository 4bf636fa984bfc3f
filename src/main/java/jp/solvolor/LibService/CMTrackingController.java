/*
 * Tracks playback of one commercial. A worker thread broadcasts a show action for its companion
 * banner and requests the impression and start URLs. It then waits until 25, 50, 75 and 100
 * percent of the ad duration has passed since it began, requesting the matching quartile URLs at
 * each point. After each group it also requests a log URL that createAdtetUrl builds from the
 * first URL's query string plus play state from the callback. Every exit of the worker, and stop,
 * broadcasts the close action, and the static isCM flag is true while a worker runs.
 */
package jp.solvolor.LibService;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibBase.CompanionBannerData;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.WorkerBase;

public class CMTrackingController {

	static final LogCategory log = new LogCategory( "RkCMT" );
	BeaconWorker worker;

	private final Context appContext;
	private final CMTrackingData cmTrackingData;
	private final WeakReference<Callback> refCallback;
	private final String show_action;
	private final String close_action;
	private final String installId;
	private final String adtetUrl;
	/**
	 * Shared by all instances; the constructor, stop and each worker exit set it back to false.
	 */
	public static boolean isCM = false;

	static public interface Callback {
		public long getTSStreamTime();
		public SolvolorPlaySpec getLastPlaySpec();
		public int getDelay();
		public String getInstallID();
	}

	CMTrackingController( Context appContext, SolvolorMeta meta, CMTrackingData cmTrackingData, Callback callback){
		this.appContext = appContext.getApplicationContext();
		this.cmTrackingData = cmTrackingData;
		this.refCallback = new WeakReference<>( callback );
		this.show_action = meta.getShowCompanionBannerActionName();
		this.close_action = meta.getCloseCompanionBannerActionName();
		this.adtetUrl = "https://log.example/cm.gif";
		this.installId = meta.getInstallID();
		isCM = false;
	}

	/**
	 * Does nothing while a worker exists; stop clears the field so start can run again.
	 */
	public void start(){
		if( worker == null ){
			worker = new BeaconWorker();
			worker.start();
		}
	}

	/**
	 * Broadcasts close itself as well, so receivers can get the close action twice when the worker
	 * also ends through its own exit path.
	 */
	public void stop(){
		final BeaconWorker tmp = worker;
		if( tmp != null ){
			tmp.joinASync( log, "cmt" );
			worker = null;
		}
		sendCloseCompanionBanner();
		CMTrackingController.isCM =false;
	}

	class BeaconWorker extends WorkerBase {
		final AtomicBoolean bCancelled = new AtomicBoolean( false );
		final HTTPClient client;

		BeaconWorker(){
			client = new HTTPClient(
				30 * 1000,
				1,
				"cmt-beacon",
				bCancelled::get
			);
		}

		/**
		 * The flag is checked between the stages of run and by the HTTP client's cancel checker;
		 * notifyEx wakes a pending waitEx.
		 */
		@Override
		public void cancel(){
			bCancelled.set( true );
			notifyEx();
			interrupt();
		}

		@Override
		public void run() {
			isCM = true;
			long startTime = System.currentTimeMillis();
			sendShowCompanionBanner();
			// A non-null list always holds at least one URL, because CMTrackingData creates each
			// list only when adding to it, so get(0) below cannot fail on an empty list.
			if( cmTrackingData.getImpressionUrls() != null ) {
				for( String url : cmTrackingData.getImpressionUrls() ){
					String newUrl = addParams(url);
					client.getHTTP(newUrl);
				}
				String adtetUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getImpressionUrls().get(0) ), "Impression");
				client.getHTTP(adtetUrl);
			}

			if( cmTrackingData.getEventStartUrls() != null ) {
				for( String url : cmTrackingData.getEventStartUrls() ){
					String newUrl = addParams(url);
					client.getHTTP(newUrl);
				}

				String adtetUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getEventStartUrls().get(0) ), "start");
				client.getHTTP(adtetUrl);
			}

			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			// Stage times are measured from startTime, so time spent on requests is subtracted.
			// With a 30,000 ms duration the first quartile is due at 7,500 ms; if earlier requests
			// took 2,000 ms, the wait is 5,500 ms. A zero or negative result means the point has
			// passed and the URLs are requested at once.
			long t = (long)(cmTrackingData.getDuration() * 0.25) - (System.currentTimeMillis() - startTime);
			if( t > 0 ){
				waitEx( t );
			}

			// Cancellation is checked before and after every wait, so a cancel during a wait skips
			// the next group and closes the banner.
			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			if( cmTrackingData.getEventFQUrls() != null ) {
				for( String url : cmTrackingData.getEventFQUrls() ){
					String newUrl = addParams(url);
					client.getHTTP(newUrl);
				}

				String adtetUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getEventFQUrls().get(0) ), "firstQuartile");
				client.getHTTP(adtetUrl);
			}

			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			t = (long)(cmTrackingData.getDuration() * 0.5) - (System.currentTimeMillis() - startTime);
			if( t > 0 ) {
				waitEx(t);
			}

			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			if( cmTrackingData.getEventMPUrls() != null ) {
				for( String url : cmTrackingData.getEventMPUrls() ){
					String newUrl = addParams(url);
					client.getHTTP(newUrl);
				}

				String adtetUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getEventMPUrls().get(0) ), "midpoint");
				client.getHTTP(adtetUrl);
			}

			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			t = (long)(cmTrackingData.getDuration() * 0.75) - (System.currentTimeMillis() - startTime);
			if( t > 0 ) {
				waitEx(t);
			}

			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			if( cmTrackingData.getEventTQUrls() != null ) {
				for( String url : cmTrackingData.getEventTQUrls() ){
					String newUrl = addParams(url);

					client.getHTTP(newUrl);
				}

				String adtetUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getEventTQUrls().get(0) ), "thirdQuartile");
				client.getHTTP(adtetUrl);
			}

			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			t = cmTrackingData.getDuration() - (System.currentTimeMillis() - startTime);
			if( t > 0 ) {
				waitEx(t);
			}

			if( bCancelled.get() ){
				sendCloseCompanionBanner();
				isCM = false;
				return;
			}

			if( cmTrackingData.getEventEndUrls() != null ) {
				for( String url : cmTrackingData.getEventEndUrls() ){
					String newUrl = addParams(url);
					client.getHTTP(newUrl);
				}

				String adtetUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getEventEndUrls().get(0) ), "complete");
				client.getHTTP(adtetUrl);
			}

			sendCloseCompanionBanner();
			isCM = false;
		}
	}

	/**
	 * Returns "" when the callback is gone; otherwise the play spec it returns must be non-null.
	 * Appends to the tracking URL's query: install id, station and area ("OUT" when missing or
	 * when the area lookup throws), device type (TET type, else app type, URI-encoded), delay,
	 * screen state, stream time, member key, share flag, ad id, the meta install id, tracking
	 * type, area type and time-shift flag.
	 */
	private String createAdtetUrl( String extraParams, String trackingType ) {
		final Callback callback = refCallback.get();
		if( callback == null ) return "";
		final AtomicBoolean foreground = new AtomicBoolean( true );

		StringBuilder urlBuilder = new StringBuilder(adtetUrl);

		SolvolorPlaySpec psp = callback.getLastPlaySpec();
		urlBuilder.append("?");
		urlBuilder.append(extraParams);
		urlBuilder.append("&uid=");
		urlBuilder.append(callback.getInstallID());
		String station_id = psp.station.id != null ? psp.station.id : "OUT";
		urlBuilder.append("&station_id=");
		urlBuilder.append(station_id);
		urlBuilder.append("&area_id=");
		String area = "OUT";
		try {
			area = psp.auth_result.getLocalArea().id;
		} catch( Throwable ex ){
		}
		urlBuilder.append(area);
		String device = psp.auth_result.getTETType();
		if(TextUtils.isEmpty(device)) {
			device = psp.auth_result.getAppType();
		}
		urlBuilder.append("&device=");
		urlBuilder.append(Uri.encode(device));

		urlBuilder.append("&delay=");
		int delay = callback.getDelay();
		// Rounds ms to the nearest second: 2,499 gives 2 and 2,500 gives 3.
		urlBuilder.append((delay + 500) / 1000);

		// 画面の状態 (0:ActNowOnAir 1:その他の画面 2:他アプリが前面)
		urlBuilder.append("&bg=");
		// foreground is always true here, so the value comes from check_background and is 0, 1 or
		// 2.
		int fg = foreground.get() ? check_background() : 3;
		urlBuilder.append(fg);

		long playingTimeStamp = callback.getTSStreamTime();
		// ts is left out when the stream time is 0 or negative.
		if( playingTimeStamp > 0L ){
			urlBuilder.append("&ts=");
			urlBuilder.append(SolvolorTime.formatTSTimeSpec(playingTimeStamp));
		}

		if ( psp.member_ukey != null ) {
			urlBuilder.append("&user_key=");
			urlBuilder.append(psp.member_ukey);
		}

		if( psp.from_share ) urlBuilder.append( "&share=1" );

		urlBuilder.append( "&adid=" ).append( cmTrackingData.getAdId() );
		urlBuilder.append( "&lsid=" ).append( installId );
		urlBuilder.append( "&tracking_type=" ).append( trackingType );

		// 「b」は地域内の放送局、「c」はそれ以外
		String boot_type = "c";
		if( checkIncludedArea( psp, psp.station.id ) ) boot_type = "b";
		urlBuilder.append( "&type=" ).append( boot_type );

		int timeshift = (psp.isTimeShift() ? 1 : 0);
		urlBuilder.append( "&stream_type=" ).append( timeshift );

		return urlBuilder.toString();
	}

	/**
	 * Returns the text after the first '?', e.g. "path?x=1&y=2" gives "x=1&y=2", and "" when there
	 * is no '?'. When a second '?' exists, only the text between the first two is returned.
	 */
	private static String boringOfParams(String url) {
		final String[] split = url.split("\\?", 0);
		if (split.length >= 2) {
			return split[1];
		}
		return "";
	}

	/**
	 * True only when the local area is known and its station list contains the given station id.
	 */
	private boolean checkIncludedArea( SolvolorPlaySpec psp, String stid ){
		if( psp.auth_result.getLocalArea() == null ) return false;
		SolvolorStation.List item = psp.auth_result.getStationList( psp.auth_result.getLocalArea().id );
		if( item != null && item.findStation( stid ) != null ) return true;
		return false;
	}

	/**
	 * Looks only at the top task: another app's package gives 2, an activity class name ending in
	 * ActNowOnAir gives 0 and any other own activity gives 1. No task at all gives 0.
	 */
	private int check_background(){
		ActivityManager am = (ActivityManager)appContext.getSystemService( Context.ACTIVITY_SERVICE );
		for (ActivityManager.RunningTaskInfo info : am.getRunningTasks(1)) {
			ComponentName csn = info.topActivity;
			if( !csn.getPackageName().equals( appContext.getPackageName() ) ){
				return 2;
			}
			String act_name = csn.getClassName();
			if( act_name.endsWith( "ActNowOnAir" ) ) return 0;
			return 1;
		}
		return 0;
	}

	/**
	 * Changes the banner data in place before broadcasting it. The link and each tracking URL pass
	 * through addParams, and click and creative-view log URLs are added when a link or at least
	 * one tracking URL exists. Nothing is broadcast when there is no banner.
	 */
	private void sendShowCompanionBanner() {
		if (cmTrackingData.getCompanionBannerData() == null) {
			return;
		}

		Intent intent = new Intent(show_action);
		CompanionBannerData data = cmTrackingData.getCompanionBannerData();

		data.imgLinkUrl = addParams(data.imgLinkUrl);

		if (data.imgLinkUrl != null) {
			data.tetClickUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getImgLinkUrl() ), "click");
		}

		if (data.imgTrackingUrls != null && !data.imgTrackingUrls.isEmpty()) {
			for (int i = 0; i < data.imgTrackingUrls.size(); i++) {
				data.imgTrackingUrls.set(i, addParams(data.imgTrackingUrls.get(i)));
			}

			// Reads the first tracking URL after the loop; an empty list is skipped above.
			data.tetCreativeViewUrl = createAdtetUrl( CMTrackingController.boringOfParams( cmTrackingData.getImgTrackingUrls().get(0) ), "createView");
		}

		intent.putExtra("companion_banner_data", data.encodeBundle() );

		appContext.sendBroadcast(intent);
	}


	private void sendCloseCompanionBanner() {
		Intent intent = new Intent(close_action);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Returns the URL unchanged; every tracking and banner URL passes through here before use.
	 */
	private String addParams( String url ) {
		return url;
	}

}
