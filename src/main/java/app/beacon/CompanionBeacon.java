/*
 * Reports a companion ad's progress. On start() a worker thread broadcasts the companion banner,
 * then requests the tracking URLs held in a TrackingInfo: first the impression and start URLs,
 * then the URLs for a quarter, half, three quarters and the full ad duration. At each stage every
 * listed URL is requested unchanged, followed by one extra beacon on beaconUrl. That beacon's
 * query is copied from the stage's first URL and extended with playback details read from a
 * BeaconSource. Cancelling through stop() ends the sequence early, and both a cancelled and a
 * finished thread send the stop broadcast and clear the static running flag.
 */
package app.beacon;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.obnotor.ApiEndpoints;
import app.obnotor.PlaySpec;
import app.obnotor.ProgramTime;
import app.obnotor.Station;
import app.obnotor.TetBannerInfo;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.WorkerThread;

public class CompanionBeacon {
	static final Logger LOG = new Logger("RkCMT");
	/**
	 * Shared by all instances: set when a thread enters run(), cleared by the constructor, by
	 * stop() and by every exit from run().
	 */
	public static boolean running = false;
	/**
	 * Supplies the live playback details that buildTrackingUrl appends to each own beacon.
	 */
	public interface BeaconSource {
		public PlaySpec getProgramState();
		public long getStartTime();
		public int getOffsetMillis();
		public String getUserId();
	}
	BeaconThread thread;
	/**
	 * Held weakly, so once the source is collected buildTrackingUrl returns an empty string rather
	 * than keeping the source alive.
	 */
	private final WeakReference<BeaconSource> listener;
	/**
	 * The two broadcast actions and lsid come from the ApiEndpoints getters as given; beaconUrl is
	 * the base of every own beacon.
	 */
	private final String lsid, stopAction, bannerAction, beaconUrl;
	private final TrackingInfo info;
	private final Context appContext;




	CompanionBeacon(Context context, ApiEndpoints api, TrackingInfo trackingInfo,
					BeaconSource listener) {
		super();
		this.appContext = context.getApplicationContext();
		this.info = trackingInfo;
		this.listener = new WeakReference<>(listener);
		this.bannerAction = api.getDeviceId();
		this.stopAction = api.getUserAgent();
		this.beaconUrl = "https://log2.adlog.example/cm.gif";
		this.lsid = api.getOsVersion();
		running = false;

	}

	// URLs are used as given
	private String normalizeUrl(String w) {
		return w;
	}

	private static String splitQuery(String w) {
		String[] label = w.split("\\?", 0);
		if (label != null && label.length >= 2) {
			return label[1];
		}
		return "";
	}


	/**
	 * True only when the station appears in the station list of the area the auth result reports;
	 * a missing area or list gives false, which buildTrackingUrl sends as type=c.
	 */
	private boolean isEnabledFor(PlaySpec ps, String stationId) {
		if (ps.authResult.getArea() == null) {
			return false;
		}
		Station.StationList sl = ps.authResult.getStation(ps.authResult.getArea().id);
		if (sl == null) {
			return false;
		}
		return sl.findById(stationId) != null;
	}

	// 0: now-on-air screen or no task, 1: another screen of this app, 2: another app in front
	private int getForegroundState() {
		// The loop body returns on its first pass, so only the top task is ever examined.
		List<ActivityManager.RunningTaskInfo> ps;
		ps = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo s : ps) {
			ComponentName serviceName = s.topActivity;
			if (!serviceName.getPackageName().equals(appContext.getPackageName())) {
				return 2;
			} else if (serviceName.getClassName().endsWith("ActNowOnAir")) {
				return 0;
			}
			return 1;
		}
		return 0;

	}


	/**
	 * Builds one own beacon URL from beaconUrl, then param as the leading query text, then fields
	 * read from the listener and its current PlaySpec; param must be a bare query fragment with no
	 * leading '?', as splitQuery returns.
	 */
	private String buildTrackingUrl(String param, String eventType) {
		BeaconSource listener_ = listener.get();
		if (listener_ == null) {
			return "";
		}
		AtomicBoolean inBackground = new AtomicBoolean(true);
		StringBuilder sd0 = new StringBuilder(beaconUrl);
		PlaySpec ps = listener_.getProgramState();
		sd0.append("?").append(param);
		sd0.append("&uid=").append(listener_.getUserId());
		String na = ps.station.stationId;
		// A missing station id is sent as OUT, matching the area fallback below.
		if (na == null) {
			na = "OUT";
		}
		sd0.append("&station_id=").append(na);

		String areaId;
		// Any failure while reading the area, such as getArea() returning null, is reported as OUT
		// instead of aborting the beacon.
		try {
			areaId = ps.authResult.getArea().id;
		} catch (Throwable ignored) {
			areaId = "OUT";
		}
		sd0.append("&area_id=").append(areaId);


		// The tet type is preferred; a null or empty one falls back to the app type, and the
		// chosen value is URL-encoded before it is appended.
		String aw = ps.authResult.getTetType();
		if (aw == null || aw.length() == 0) {
			aw = ps.authResult.getAppType();
		}
		sd0.append("&device=").append(Uri.encode(aw));
		// Rounds the offset to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
		sd0.append("&delay=").append((listener_.getOffsetMillis() + 500) / 1000);
		sd0.append("&bg=").append(!inBackground.get() ? 3 : getForegroundState());
		long st = listener_.getStartTime();
		// A start time of zero or less is treated as unknown, so ts is left out.
		if (st > 0)
			sd0.append("&ts=").append(ProgramTime.formatCompactTimestampFull(st));
		if (ps.memberUkey != null)
			sd0.append("&user_key=").append(ps.memberUkey);
		if (ps.fromShare) {
			sd0.append("&share=1");
		}
		sd0.append("&adid=").append(info.getAdId());
		sd0.append("&lsid=").append(lsid);
		sd0.append("&tracking_type=").append(eventType);
		sd0.append("&type=").append(isEnabledFor(ps, ps.station.stationId) ? "b" : "c");
		sd0.append("&stream_type=").append(ps.isSeeking() ? 1 : 0);
		return sd0.toString();
	}

	private void sendStop() {
		Intent intent = new Intent(stopAction);
		appContext.sendBroadcast(intent);
	}

	private void sendBanner() {
		// Without companion data nothing is broadcast; otherwise the TetBannerInfo held by info is
		// updated in place with the built click and create-view URLs before it is bundled.
		if (info.getCompanionData() == null)
			return;
		Intent intent = new Intent(bannerAction);
		TetBannerInfo item = info.getCompanionData();
		item.imageLinkUrl = normalizeUrl(item.imageLinkUrl);
		if (item.imageLinkUrl != null) {
			// The click beacon reuses the query of the banner's link URL, which is the same
			// imageLinkUrl field that getBannerUrl reads.
			item.tetClickUrl =
					buildTrackingUrl(splitQuery(info.getBannerUrl()), "click");
		}
		if (item.imageTrackingUrls != null && !item.imageTrackingUrls.isEmpty()) {
			for (int i = 0; i < item.imageTrackingUrls.size(); ++i) {
				item.imageTrackingUrls.set(i,
										   normalizeUrl((String) item.imageTrackingUrls.get(i)));
			}
			// This needs at least one image tracking URL; an empty list is skipped above.
			item.tetCreateviewUrl = buildTrackingUrl(
					splitQuery((String) info.getBannerUrls().get(0)), "createView");
		}
		intent.putExtra("companion_banner_data", item.toBundle());
		appContext.sendBroadcast(intent);
	}

	/**
	 * Starts at most one thread; calling again while one exists does nothing until stop() clears
	 * it.
	 */
	public void start() {
		if (thread == null) {
			thread = new BeaconThread();
			thread.start();
		}
	}

	public void stop() {
		// The stop action is broadcast even when no thread was started, and clearing the field
		// lets a later start() create a new thread.
		if (thread != null) {
			thread.shutdown(LOG, "cmt");
			thread = null;
		}
		sendStop();
		running = false;
	}

	class BeaconThread extends WorkerThread {
		/**
		 * Set by cancel() and checked before and after every wait in run(), so a cancelled thread
		 * finishes the requests it is making but sends no later stage.
		 */
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		final HttpRequest sender;

		BeaconThread() {
			// The request helper receives the cancel flag's getter, so it reads the same flag that
			// cancel() sets.
			sender = new HttpRequest(30000, 1, "cmt-beacon", cancelled::get);
		}

		@Override
		public void cancel() {
			// The flag is set before waking and interrupting, so when a pending sleep ends early,
			// the check that follows it already sees the cancel.
			cancelled.set(true);
			wakeUp();
			interrupt();
		}

		@Override
		public void run() {
			// Waits are measured from startTime rather than from the previous stage, so request
			// time does not add up: with a 30000 ms duration and 2000 ms spent on the first
			// requests, the quarter wait is 7500 - 2000 = 5500 ms.
			running = true;
			String cm;
			long startTime = System.currentTimeMillis();
			sendBanner();

			// For each stage every listed URL is requested as is, then one own beacon is built
			// from the first URL's query; a non-null list filled through TrackingInfo's add
			// methods always has an element for get(0).
			if (info.getImpressionUrls() != null) {
				Iterator<String> i$ = info.getImpressionUrls().iterator();
				while (i$.hasNext()) {
					String b = i$.next();
					cm = resolveUrl(CompanionBeacon.this, b);
					sender.request(cm);
				}
				cm = buildBeaconUrl(CompanionBeacon.this,
									getQuery((String) info.getImpressionUrls().get(0)), "Impression");
				sender.request(cm);
			}

			if (info.getStartUrls() != null) {
				Iterator<String> i$ = info.getStartUrls().iterator();
				while (i$.hasNext()) {
					String b = i$.next();
					cm = resolveUrl(CompanionBeacon.this, b);
					sender.request(cm);
				}
				cm = buildBeaconUrl(CompanionBeacon.this,
									getQuery((String) info.getStartUrls().get(0)), "start");
				sender.request(cm);
			}

			// A cancel leaves through the same stop broadcast and running reset that a normal
			// finish uses.
			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			// wait until a quarter of the ad has elapsed
			long delay = (long) (0.25 * (double) info.getDuration()) -
					(System.currentTimeMillis() - startTime);
			// A delay of zero or less means the point has already passed, for example after slow
			// requests or with a zero duration, so the stage fires at once.
			if (delay > 0) {
				this.sleepMillis(delay);
			}
			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			if (info.getFirstQuartileUrls() != null) {
				Iterator<String> i$ = info.getFirstQuartileUrls().iterator();
				while (i$.hasNext()) {
					String b = i$.next();
					cm = resolveUrl(CompanionBeacon.this, b);
					sender.request(cm);
				}
				cm = buildBeaconUrl(CompanionBeacon.this,
									getQuery((String) info.getFirstQuartileUrls().get(0)),
									"firstQuartile");
				sender.request(cm);
			}

			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			delay = (long) (0.5 * (double) info.getDuration()) -
					(System.currentTimeMillis() - startTime);
			if (delay > 0) {
				this.sleepMillis(delay);
			}
			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			if (info.getMidpointUrls() != null) {
				Iterator<String> i$ = info.getMidpointUrls().iterator();
				while (i$.hasNext()) {
					String b = i$.next();
					cm = resolveUrl(CompanionBeacon.this, b);
					sender.request(cm);
				}
				cm = buildBeaconUrl(CompanionBeacon.this,
									getQuery((String) info.getMidpointUrls().get(0)), "midpoint");
				sender.request(cm);
			}

			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			delay = (long) (0.75 * (double) info.getDuration()) -
					(System.currentTimeMillis() - startTime);
			if (delay > 0) {
				this.sleepMillis(delay);
			}
			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			if (info.getThirdQuartileUrls() != null) {
				Iterator<String> i$ = info.getThirdQuartileUrls().iterator();
				while (i$.hasNext()) {
					String b = i$.next();
					cm = resolveUrl(CompanionBeacon.this, b);
					sender.request(cm);
				}
				cm = buildBeaconUrl(CompanionBeacon.this,
									getQuery((String) info.getThirdQuartileUrls().get(0)), "thirdQuartile");
				sender.request(cm);
			}

			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			// The last wait targets the full duration, after which the complete beacons go out.
			delay = info.getDuration() - (System.currentTimeMillis() - startTime);
			if (delay > 0) {
				this.sleepMillis(delay);
			}
			if (cancelled.get()) {
				sendStopBroadcast(CompanionBeacon.this);
				running = false;
				return;
			}

			if (info.getCompleteUrls() != null) {
				Iterator<String> i$ = info.getCompleteUrls().iterator();
				while (i$.hasNext()) {
					String b = i$.next();
					cm = resolveUrl(CompanionBeacon.this, b);
					sender.request(cm);
				}
				cm = buildBeaconUrl(CompanionBeacon.this,
									getQuery((String) info.getCompleteUrls().get(0)), "complete");
				sender.request(cm);
			}

			// After the complete stage the thread sends the stop broadcast itself, without waiting
			// for stop().
			sendStopBroadcast(CompanionBeacon.this);
			running = false;

		}

	}

	/**
	 * The static helpers below only forward to the instance methods of the given instance.
	 */
	private static String buildBeaconUrl(CompanionBeacon self, String param, String eventType) {
		return self.buildTrackingUrl(param, eventType);
	}

	private static String getQuery(String b) {
		return splitQuery(b);
	}

	private static String resolveUrl(CompanionBeacon self, String b) {
		return self.normalizeUrl(b);
	}

	private static void sendStopBroadcast(CompanionBeacon self) {
		self.sendStop();
	}
}
