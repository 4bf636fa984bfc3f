/*
 * Gives the UI one entry point onto a shared SolvolorUIBackground, whose handler, play-status
 * receiver, area authentication result, login state, downloaders, beacon sender and flags all live
 * on that background object. Playback requests are built here from the play-status snapshot or
 * from PlayStartOptions, enriched with area-free, share, FM and time-free limits, and then sent to
 * the play-status receiver. Station and area lookups read the area authentication result. Event
 * listeners are notified on the UI thread through the background's handler. The class also parses
 * reservation URIs into program items. dispose() clears the shared references, so calls that reach
 * the background must not be made after it.
 */
package jp.solvolor.LibClient;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibBase.ObnoTorError;
import jp.solvolor.LibBase.ObnoTorResult;
import jp.solvolor.LibBase.LoginAPIResponse;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorRegion;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibUtil.ConfigurationFileSP;
import jp.solvolor.LibUtil.HelperEnvUI;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.UIUtil;

public class SolvolorManager {
	
	/**
	 * Consulted only by play_start, and only when program_start is positive, to decide the
	 * from-share flag sent with the play request.
	 */
	public static interface Callback {
		boolean isProgramFromShare(SolvolorStation station, long t, long toTime);
	}
	/**
	 * Thrown by decodeRegistUrl; the constructor is package-private, so only this package creates
	 * it.
	 */
	public static class InvalidParameterException extends Exception {
		InvalidParameterException(String msg) {
			super(msg);
		}
	}
	/**
	 * Result of strictAreaOrRegion: area or region is set, never both, and both are null when the
	 * station was found only by ID.
	 */
	public static class AreaOrRegion {
		public SolvolorArea					area;	//指定エリア
		public SolvolorRegion					region;	//リージョン
		public SolvolorStation				station;//放送局
		public SolvolorStation.List			station_list;//放送局リスト

		/**
		 * Area wins over region; returns null in the ID-only fallback case where neither is set.
		 */
		public String getAreaOrRegionId() {
			return area != null ? area.id : region != null ? region.id : null;
		}
	}
	
	static final boolean debug = false;
	static final LogCategory log = new LogCategory("SolvolorManager");

	public static final int SUPPLY_LIVE = 0;
	public static final int SUPPLY_TIMESHIFT = 1;

	/**
	 * find() is used, so surrounding text is allowed, and any run of non-digits separates the
	 * three numbers, so slash or hyphen separators both match.
	 */
	private static final Pattern reDate  = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)");// yyyy/MM/dd
	/**
	 * Matches two digit runs with any separator, so "25:30" and "25h30" both yield hour 25 and
	 * minute 30.
	 */
	private static final Pattern reTime  = Pattern.compile("(\\d+)\\D+(\\d+)");// HH:mm
	
	public Activity activity;
	public  Handler	handler;
	/**
	 * Guarded by its own monitor; it is only read through a snapshot, so listeners never run while
	 * the lock is held.
	 */
	private final LinkedList<SolvolorEventListener> listener_list = new LinkedList<SolvolorEventListener>();
	/**
	 * Long.MIN_VALUE means not yet loaded; once loaded it is 0 or positive and is never refreshed
	 * for this manager's lifetime.
	 */
	private long available_time_cache = Long.MIN_VALUE;
	
	private SolvolorUIBackground background;
	private final Callback callback;
	
	/**
	 * The handler is copied from background here, so background must be non-null at construction.
	 */
	public SolvolorManager(Activity activity, SolvolorUIBackground background, Callback callback) {
		this.activity = activity;
		this.background = background;
		this.handler = background.handler;
		this.callback = callback;
	}
	
	/**
	 * After this, handler and background are null and most methods would throw
	 * NullPointerException. A fireEventListener runnable that was already posted still runs later,
	 * but it finds the list empty and notifies no one.
	 */
	public void dispose() {
		activity = null;
		handler = null;
		background = null;
		synchronized (listener_list) {
			listener_list.clear();
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////

	public SolvolorUIBackground getBackground() {
		return background;
	}
	/**
	 * Adding the same listener twice makes it receive each event twice; removeEventListener
	 * removes only one occurrence per call.
	 */
	public void addEventListener(SolvolorEventListener event_listener) {
		synchronized (listener_list) {
			if (event_listener != null)
				listener_list.add(event_listener);// 重複登録に意味はないが例外にもならない
		}
	}
	public void removeEventListener(SolvolorEventListener event_listener) {
		synchronized (listener_list) {
			if (event_listener != null)
				listener_list.remove(event_listener);
		}
	}

	/**
	 * Off the UI thread the call re-posts itself through the handler and returns, so listeners
	 * always run on the UI thread and never twice for one call.
	 */
	void fireEventListener(final int code) {
		if (!UIUtil.isUIThread()) {
			handler.post(new Runnable() {
				public void run() {
					fireEventListener(code);
				}
			});
			return;
		}
		
		// The snapshot lets listeners add or remove listeners inside onEvent without disturbing
		// this loop.
		List<SolvolorEventListener> copy = new ArrayList<SolvolorEventListener>();
		try {
			synchronized (listener_list) {
				copy.addAll(listener_list);
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}

		for (SolvolorEventListener l : copy) {
			// Each listener is isolated: a throw from one is printed and the remaining listeners
			// are still notified.
			try {
				l.onEvent(code);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onActivityResume() {
		background.onActivityResume(this);
	}

	public void onActivityPause() {
		background.onActivityPause(this);
	}

	/**
	 * Same as the two-argument form with a limiter end time of 0.
	 */
	public void play_stop(PlayStopReason reason) {
		background.playstatus_receiver.sendPlayStop(reason, 0);

	}

	public void play_stop(PlayStopReason reason, long limiterEndTime) {
		background.playstatus_receiver.sendPlayStop(reason, limiterEndTime);
	}

	public void setStopper(long time) {
		background.playstatus_receiver.sendStopper(time);
	}

	/**
	 * Area, station and times are read under the receiver's lock so they form one consistent
	 * snapshot. For live playback all three times are 0, which play_start treats as live because
	 * it only checks for program_start > 0; otherwise playback resumes at the fallback stream
	 * time. Any failure is printed and swallowed.
	 */
	public void play_restart(int flags) {
		try {
			PlayStatusReceiver psr = getPlayStatus();
			String area;
			SolvolorStation station;
			long program_start, program_end, seek_time;
			synchronized (psr) {
				area = psr.getAreaOrRegionId();
				station = psr.getStation();
				if (psr.isLive()) {
					seek_time = program_start = program_end = 0;
				} else {
					seek_time = psr.getFallbackStreamTime();
					program_start = psr.getProgramStart();
					program_end = psr.getProgramEnd();
				}
			}
			new PlayStartOptions(this, area, station).timeshift(program_start, program_end, seek_time).addFlags(flags).start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Source 0 is tried first and source 1 only when source 0 has no area. When source 0 is used
	 * the times are 0 (live); after a fallback to source 1 its time-shift position is reused.
	 */
	public void play_restart_live(int flags) {
		try {
			PlayStatusReceiver psr = getPlayStatus();
			String area;
			SolvolorStation station;
			long program_start, program_end, seek_time;
			synchronized (psr) {
				int source = 0;
				area = psr.getAreaOrRegionId(source);
				if (area == null) {
					source = 1;
					area = psr.getAreaOrRegionId(source);
				}
				station = psr.getStation(source);
				if (source == 0) {
					seek_time = program_start = program_end = 0;
				} else {
					seek_time = psr.getFallbackStreamTime(source);
					program_start = psr.getProgramStart(source);
					program_end = psr.getProgramEnd(source);
				}
			}
			new PlayStartOptions(this, area, station).timeshift(program_start, program_end, seek_time).addFlags(flags).start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of play_restart_live: source 1 is preferred and source 0 is the fallback, which
	 * restarts live with zero times.
	 */
	public void play_restart_timefree(int flags) {
		try {
			PlayStatusReceiver psr = getPlayStatus();
			String area;
			SolvolorStation station;
			long program_start, program_end, seek_time;
			synchronized (psr) {
				int source = 1;
				area = psr.getAreaOrRegionId(source);
				if (area == null) {
					source = 0;
					area = psr.getAreaOrRegionId(source);
				}
				station = psr.getStation(source);
				if (source == 0) {
					seek_time = program_start = program_end = 0;
				} else {
					seek_time = psr.getFallbackStreamTime(source);
					program_start = psr.getProgramStart(source);
					program_end = psr.getProgramEnd(source);
				}
			}
			new PlayStartOptions(this, area, station).timeshift(program_start, program_end, seek_time).addFlags(flags).start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void play_start(String area, SolvolorStation station, long program_start, long program_end, long seek_time, int flags) {
		new PlayStartOptions(this, area, station).timeshift(program_start, program_end, seek_time).addFlags(flags).start();
	}

	
	public void play_start(PlayStartOptions opt) {
		// The FM frequency is looked up only when automatic lookup is requested, no place was
		// given, an FM provider exists, the request is live (program_start <= 0), the last engine
		// was 1, and bit 0 of flags (named area change here) is clear.
		if (opt.autoFmFrequency && opt.fmFrequencyPlace == null) {
			if (SolvolorFmApi.hasFmProvider(activity)) {
				PlayStatusReceiver psr = getPlayStatus();
				boolean isAreaChange = (opt.flags & 1) != 0;
				if (opt.program_start <= 0 && psr.getEngineLastUsed() == 1 && !isAreaChange) {
					opt.fmFrequencyPlace = SolvolorFmApi.getFrequencyFromId(activity, opt.station.id);
				}
			}
		}
		
		boolean from_share = false;
		// The share check applies only to time-shift requests and needs a callback; otherwise
		// from_share stays false.
		if (opt.program_start > 0 && callback != null)
			if (callback.isProgramFromShare(opt.station, opt.program_start, opt.program_end))
				from_share = true;
		
		SolvolorStation.List ulist = getStationList(getLocalArea().id);
		// Area-free is true when the local area has no station list or the station is not in it.
		boolean bAreafree = ulist == null || ulist.findStation(opt.station.id) == null;
		
		// Audience data and both time-free limits are gathered here: config strings are converted
		// by app_meta before being sent with the request.
		String audience_one_data = background.audience_one.encodePostData(this, opt.station.id);
		String s_tf_remain = getObnoTorResult().getConfig().get1("remaining_time_of_timefree");
		int tf_remain = background.app_meta.getRemainingTime(s_tf_remain);
		String s_tf_avialable = getObnoTorResult().getConfig().get1("available_time_of_timefree");
		int tf_available = background.app_meta.getAvailableTime(s_tf_avialable);
		
		// Called before sendPlayStart, so the delay is already in effect when the start request
		// goes out.
		background.login_state.delayBackgroundSessionUpdate();

		background.playstatus_receiver.sendPlayStart(getLoginState().account_data,
				bAreafree,
				opt.area_or_region_id,
				opt.station,	
				opt.program_start,
				opt.program_end,
				opt.seek_time,
				from_share,
				opt.flags,
				opt.dummy_stop_reason,
				audience_one_data,
				tf_remain,
				tf_available,
				opt.fmFrequencyPlace);
	}

	/**
	 * A new duration takes effect by restarting the current playback when playing; restart flags 0
	 * keep the same station and position.
	 */
	public void setOffTimerDuration(int offtimer_sec) {
		background.playstatus_receiver.__setOffTimerDuration(offtimer_sec);
		if (background.playstatus_receiver.isPlaying())
			play_restart(0);
	}
	/**
	 * Unlike duration and buffer size, changing repeat does not restart playback.
	 */
	public void setOffTimerRepeat(boolean off_repeat) {
		background.playstatus_receiver.__setOffTimerRepeat(off_repeat);
	}
	public void setBufferDuration(int streaming_bufsize) {
		background.playstatus_receiver.__setBufferDuration(streaming_bufsize);
		if (background.playstatus_receiver.isPlaying())
			play_restart(0);
	}
	
	public PlayStatusReceiver getPlayStatus() {
		return background.playstatus_receiver;
	}

	public ObnoTorResult getObnoTorResult() {
		return background.area_auth.result;
	}
	/**
	 * When exception is true, the station selection is reset before authentication starts.
	 */
	public void startObnoTor(boolean exception) {
		if (exception) background.playstatus_receiver.resetStationSelect();
		background.area_auth.start(exception);
	}
	
	/**
	 * Passes 0 as the second argument; stations may be empty.
	 */
	public boolean requestInfoDownload(int type, String ...stations) {
		return	background.info_downloader.requestUpdate(type, 0, stations);
	}
	public InfoDataStatus getInfoXML(int type) {
		return background.info_downloader.getInfo(type);
	}
	
	public SolvolorArea.List getLocalAreaList() {
		return background.area_auth.result.getLocalAreaList();
	}
	/**
	 * Re-resolves the auth result's local area through SolvolorArea.findArea by ID, so this
	 * returns null when that ID is not in the global area table.
	 */
	public SolvolorArea getLocalArea() {
		return SolvolorArea.findArea(background.area_auth.result.getLocalArea().id);
	}
	public SolvolorStation.List getAllStationList() {
		return background.area_auth.result.getAllStationList();
	}
	public SolvolorStation.List getStationList(String areaId) {
		return background.area_auth.result.getStationList(areaId);
	}
	@Deprecated
	public SolvolorStation.List getLocalStationList() {
		return background.area_auth.result.getStationList(getLocalArea().id);
	}
	/**
	 * Used only by findAreaForStation.
	 */
	private HashMap<String, SolvolorStation.List> getStationListMap() {
		return background.area_auth.result.getStationListMap();
	}
	
	public void selectArea(String areaId) {
		background.area_auth.selectArea(areaId);
	}
	
	
 	///////////////////////////////////////////////////////////////////////////
	//ビーコン送信
	public void setBeaconURL(boolean bAreafree, String stationId) {
		background.beacon_manager.sendBeaconURL(bAreafree, stationId);
	}
	public void sendBeaconView(String url, String cid) {
		background.beacon_manager.sendBeaconView(url, cid);
	}
	public void sendBeaconClick(String url, String cid) {
		background.beacon_manager.sendBeaconClick(url, cid);
	}
	public void sendBeaconSite(String url, String cid) {
		background.beacon_manager.sendBeaconSite(url, cid);
	}
	public void sendBeaconURL(String site_url) {
		background.beacon_manager.sendBeaconURL(site_url);
	}
	public Bundle postMetaCommand(String cmd, Bundle args) {
		return getMeta().onReceiveMetaCommand(cmd, args);
	}
	
	////////////////////////////////////////////////////////////////////////////
	public SolvolorRegion.List getRegionList() {
		return getObnoTorResult().getRegionList();
	}
	
	/**
	 * Returns the latest allowed playback instant, or Long.MAX_VALUE when no limit applies. A
	 * non-positive config value is cached as 0, which means permanently unlimited. Example with an
	 * available time of 3,600,000: the result is the smaller of programStart + 3,600,000 and
	 * floorDate(programEnd) + 691,199,000, where 691,199,000 = 8 × 86,400,000 − 1,000.
	 */
	public Long getTimefreeLimiterAvailable(long programStart, long programEnd) {
		if (available_time_cache == Long.MIN_VALUE) {
			String s_available = getObnoTorResult().getConfig().get1("available_time_of_timefree");
			int duration = background.app_meta.getAvailableTime(s_available);
			available_time_cache = duration <= 0 ? 0 : duration;			
		}
		if (available_time_cache <= 0) return Long.MAX_VALUE;	//制限なし
		//開始時刻+利用可能時間と、番組日付から8日後の1秒前のうち早い方
		return Math.min(programStart + available_time_cache, SolvolorTime.floorDate(programEnd) + 691199000L);
	}

	//////////////////////特殊な検索
	public AreaOrRegion strictAreaOrRegion(String area_or_region_id, String station_id, int mode) {
		AreaOrRegion r = new AreaOrRegion();
		
		//リージョンかエリアか判定する
		SolvolorRegion rg = getObnoTorResult().getRegionList().findRegion(area_or_region_id);
		// A region is checked before an area, so an ID that names both resolves to the region
		// whenever the station is in it.
		if (rg != null) {
			SolvolorStation s = rg.station_list.findStation(station_id);
			if (s != null) {
				r.area = null;
				r.region = rg;
				r.station_list = rg.station_list;
				r.station = s;
				return r;
			}
		}
		SolvolorArea a = SolvolorArea.findArea(area_or_region_id);
		if (a != null) {
			SolvolorStation.List station_list = getStationList(a.id);
			if (station_list != null) {
				SolvolorStation s = station_list.findStation(station_id);
				if (s != null) {
					r.area = a;
					r.region = null;
					r.station_list = station_list;
					r.station = s;
					return r;
				}
			}
		}
		
		//ユーザーエリアから選ぶ
		a = getLocalArea();
		if (a != null) {
			SolvolorStation.List station_list = getStationList(a.id);
			if (station_list != null) {
				SolvolorStation s = station_list.findStation(station_id);
				if (s != null) {
					r.area = a;
					r.region = null;
					r.station_list = station_list;
					r.station = s;
					return r;
				}
			}
		}
		
		if (mode == 0) {
			//全リージョンから探す
			for (SolvolorRegion region : getObnoTorResult().getRegionList()) {
				SolvolorStation s = region.station_list.findStation(station_id);
				if (s != null) {
					r.area = null;
					r.region = region;
					r.station_list = region.station_list;
					r.station = s;
					return r;
				}
			}
		} else if (mode == 1) {
			//全エリアから探す
			for (SolvolorArea area : SolvolorArea.area_list) {
				SolvolorStation.List station_list = getStationList(area.id);
				if (station_list != null) {
					SolvolorStation s = station_list.findStation(station_id);
					if (s != null) {
						r.area = area;
						r.region = null;
						r.station_list = station_list;
						r.station = s;
						return r;
					}
				}
			}
		}
		
		// The last resort also finds the tuner pseudo-station and returns it in a one-element list
		// with no area or region.
		SolvolorStation s = findStationFromID(station_id);
		if (s != null) {
			r.area = null;
			r.region = null;
			r.station_list = new SolvolorStation.List();
			r.station_list.add(s);
			r.station = s;
			return r;
		}
		return null;
		
	}
	/**
	 * The tuner ID is checked before the all-station list, so the tuner station is found even
	 * though it is in no list.
	 */
	public SolvolorStation findStationFromID(String station_id) {
		//局ID検索
		if (SolvolorFmApi.TUNER_STATION_ID.equals(station_id)) {
			return SolvolorFmApi.TUNER_STATION;				
		} else {
			return getAllStationList().findStation(station_id);
		}
	}
	/**
	 * Returns null when the local area has no station list.
	 */
	public SolvolorStation findLocalStation(String station_id) {
		SolvolorStation.List ulist = getStationList(getLocalArea().id);
		return ulist == null ? null : ulist.findStation(station_id);
	}
	
	//放送局を再生可能なエリアを探す処理
	public String findAreaForStation(String station_id, boolean bTimefree) {
		String r = null;
		SolvolorStation.List ulist = getStationList(getLocalArea().id);
		if (ulist != null) {
			boolean bInUserArea = ulist.findStation(station_id) != null;
			for (Map.Entry<String, SolvolorStation.List> e : getStationListMap().entrySet()) {
				String areaId = e.getKey();
				SolvolorStation s = e.getValue().findStation(station_id);
				if (s != null) {
					// Time-free requests skip areas whose copy of the station is not time-free.
					if (!s.timefree && bTimefree) {
						log.d("findAreaForStation: %s:%s is not time-free", areaId, station_id);
						continue;
					}
					// A non-area-free station is usable only when it is in the user's area;
					// otherwise every entry is skipped.
					if (!s.areafree && !bInUserArea) {
						log.d("findAreaForStation: %s:%s is not area-free and not in user area", areaId, station_id);
						continue;
					}
					return areaId;
				}
			}
		}
		return r;
	}
	
	
	public SolvolorMeta getMeta() {
		return background.app_meta;
	}
	/**
	 * Any exception from the auth result is printed and turned into null.
	 */
	public String getAppType() {
		try {
			return background.area_auth.result.getAppType();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		
	}

	public ArrayList<String> getAppHeader() {
		try {
			return background.area_auth.result.getAppHeader();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public ConfigurationFileSP pref() {
		return background.pref;
	}

	public void setExitMode() {
		background.bExitMode.set(true);
	}
	public boolean isExitMode() {
		return background.bExitMode.get();
	}
	
	public void setObnoTorRequired(boolean v) {
		background.bObnoTorRequired.set(v);
	}

	public boolean isObnoTorRequired() {
		return background.bObnoTorRequired.get();
	}
	
	public LoginState getLoginState() {
		return background.login_state;
	}
	
	/**
	 * Initialized means the auth result already holds a local area.
	 */
	public boolean isInitialized() {
		return background.area_auth.result.getLocalArea() != null;
	}
	
	private void forceError(ObnoTorError code) {
		background.area_auth.forceError(code);
	}
		
	public boolean hasObnoTorError() {
		return background.area_auth.result.getErrorReason() != ObnoTorError.NoError;
	}
	
	public boolean isBackgroundPlayDisabled() {
		return background.disable_background_play;
	}
	
	/**
	 * Order matters: playback stops silently first, then the login data is switched, then the
	 * LoginStateChanged error is forced on area authentication, which isStackClearRequired later
	 * recognizes.
	 */
	public void setLoginAccount(LoginAPIResponse login_data) {
		//内部状態を切り替えてログイン状態にする
		log.d("setLoginAccount");
		play_stop(PlayStopReason.LoginStateChangedSilent);
		LoginState ls = background.login_state;
		ls.setLoginData(login_data);
		forceError(ObnoTorError.LoginStateChanged);
	}
	
	public void setLoginAnonymous() {
		//内部状態を切り替えて匿名にする
		log.d("setLoginAnonymous");
		play_stop(PlayStopReason.LoginStateChangedSilent);
		LoginState ls = background.login_state;
		ls.setAnonymousLogin();
		forceError(ObnoTorError.LoginStateChanged);
	}

	/**
	 * A session error takes priority over a role change, and only one is handled per call.
	 */
	public void dispatchBackgroundLoginError(HelperEnvUI helper) {
		LoginState ls = background.login_state;
		if (ls.background_session_error != null) {
			//エラーを処理する
			helper.show_toast(true, ls.background_session_error);
			// setLoginAnonymous already stops playback and forces the error; the error is cleared
			// afterwards so the toast is not shown again.
			setLoginAnonymous();
			ls.background_session_error = null;
		} else if (ls.background_roll_change) {
			ls.background_roll_change = false;
			helper.show_toast(true, "ログインユーザの権限が変わりました");
			play_stop(PlayStopReason.LoginStateChangedSilent);
			forceError(ObnoTorError.LoginStateChanged);
		}
	}

	/**
	 * Read-and-clear: returns true once for each time the unpaid flag was set.
	 */
	public boolean pollBackgroundUnpaid() {
		LoginState ls = getLoginState();
		if (!ls.background_unpaid) return false;
		ls.background_unpaid = false;
		return true;
	}
	
	public boolean isStackClearRequired(String cause, int response_code) {
		// Only these four response codes can trigger a stack clear; all other codes return false
		// without inspecting any state.
		if (response_code == 1 || response_code == 103 || response_code == 501 || response_code == 502) {
			ObnoTorError areaErr = getObnoTorResult().getErrorReason();
			// The switch has no default, so other area errors fall through to the login checks.
			// These checks do not clear the login flags, so dispatchBackgroundLoginError can still
			// handle them.
			switch (areaErr) {
				case AreaChanged:
				case OutArea:
				case MemoryError:
				case LoginStateChanged:
				case MissingPermission:
					//エリア認証エラーまたはエリアの変更を検出した
					log.d("%s detects %s.", cause, getMeta().getText(areaErr.getStringId(activity)));
					return true;
			}
			LoginState ls = getLoginState();
			if (ls.background_session_error != null) {
				log.d("%s detects background_session_error.", cause);
				return true;
			}
			if (ls.background_roll_change) {
				log.d("%s detects background_roll_change. finish screen.", cause);
				return true;
			}
		}
		return false;
	}

	public SolvolorProgram.Item decodeRegistUrl(Uri uri, Bundle ret_profile) throws InvalidParameterException {
		String v;
		SolvolorProgram.Item item = new SolvolorProgram.Item();

		List<String> path_segments = uri.getPathSegments();
		// The station ID is the first path segment, or "_" when there is none; it must resolve
		// through findStationFromID.
		item.station_id = path_segments.size() == 0 ? "_" : path_segments.get(0);
		if (findStationFromID(item.station_id) == null) {
			throw new InvalidParameterException("予約URLのエラー:放送局IDが無効です");
		}

		int hour, min;
		try {
			v = optQueryParam(uri, "time", "");
			Matcher matcher = reTime.matcher(v);
			if (!matcher.find()) {
				throw new RuntimeException("invalid time parameter");
			}
			hour = Integer.parseInt(matcher.group(1), 10);
			min = Integer.parseInt(matcher.group(2), 10);
			// Hours 5 to 28 are accepted. For example, "25:30" gives ftl "2530" and tol "2531",
			// keeping the 24+ hour form.
			if (hour < 5 || hour > 28) {
				throw new RuntimeException("invalid hour range");
			}
			if (min < 0 || min > 59) {
				throw new RuntimeException("invalid minute range");
			}
			item.ftl = String.format("%02d%02d", hour, min);
			item.tol = String.format("%02d%02d", hour, min + 1);
		} catch (Throwable e) {
			// Every parse or range failure, including the RuntimeExceptions above and number
			// overflow, ends up as this one exception.
			throw new InvalidParameterException("予約URLのエラー:時刻指定が無効です");
		}
		
		try {
			// 時刻 → 日付補正
			v = optQueryParam(uri, "day", "");
			Calendar day;
			
			Matcher matcher = reDate.matcher(v);
			// The date is set at noon and the month is reduced by 1 because Calendar months are
			// zero-based. Lenient mode rolls out-of-range values forward instead of failing.
			// Without a day parameter, the current Tokyo date is used.
			if (matcher.find()) {
				day = Calendar.getInstance(SolvolorTime.tz_tokyo);
				day.setLenient(true);
				day.set(
						Integer.parseInt(matcher.group(1), 10),
						Integer.parseInt(matcher.group(2), 10) - 1,
						Integer.parseInt(matcher.group(3), 10),
						12, 0, 0);
			} else {
				day = Calendar.getInstance(SolvolorTime.tz_tokyo);
			}
			//指定された日付と時刻からカレンダーを設定。
			if (hour >= 24) {				
				day.add(Calendar.DATE, 1); //　1日足す
				day.set(Calendar.HOUR_OF_DAY, hour - 24);
			} else {
				day.set(Calendar.HOUR_OF_DAY, hour);
			}
			day.set(Calendar.MINUTE, min);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);

			// ft and to come from absolute milliseconds and are one minute apart, unlike ftl and
			// tol, which keep the raw hour.
			item.ft = SolvolorTime.formatEPGTimeSpec(day.getTimeInMillis());
			item.to = SolvolorTime.formatEPGTimeSpec(day.getTimeInMillis() + 60000L);
		} catch (Throwable e) {
			throw new InvalidParameterException("予約URLのエラー:日付指定が無効です");
		}
		
		// A missing title becomes "?".
		item.title = optQueryParam(uri, "title", "?");

		//bundle : 追加されたオプションを設定できる
		if (ret_profile != null) {
			try {//曜日ビットフラグ
				v = optQueryParam(uri, "dow", null);
				if (!TextUtils.isEmpty(v)) {
					int mask = 0;
					int len = v.length();
					// Each character 0 to 6 sets that bit and other characters are ignored; "135"
					// gives 2 + 8 + 32 = 42. The value is stored only when at least one bit is
					// set.
					for (int i = 0; i < len; i++) {
						char c = v.charAt(i);
						if ('0' <= c && c <= '6') {
							int day = c - '0';
							mask |= (1 << day);
						}
					}
					if (mask > 0) {
						ret_profile.putInt("wday", mask);
					}
				}
			} catch (Throwable e) {
			}

			try {//リピートフラグ 0,1
				v = optQueryParam(uri, "repeat", null);
				if (!TextUtils.isEmpty(v)) {
					// Any value other than "1" is stored as 0.
					ret_profile.putInt("repeat", v.equals("1") ? 1 : 0);
				}
			} catch (Throwable e) {
			}

			try {//前○分
				v = optQueryParam(uri, "timing", null);
				if (!TextUtils.isEmpty(v)) {
					// A non-numeric value throws and is silently dropped.
					ret_profile.putInt("prior", Integer.parseInt(v, 10));
				}
			} catch (Throwable e) {
			}

			try {//音 0,1
				v = optQueryParam(uri, "sound", null);
				if (!TextUtils.isEmpty(v)) {
					// Sound is stored as a string label rather than an int, unlike repeat and vib.
					ret_profile.putString("sound", v.equals("1") ? "チャイム" : "なし");
				}
			} catch (Throwable e) {
			}

			try {//バイブ 0,1
				v = optQueryParam(uri, "vib", null);
				if (!TextUtils.isEmpty(v)) {
					ret_profile.putInt("vib", v.equals("1") ? 1 : 0);
				}
			} catch (Throwable e) {
			}
		}
		return item;
	}
	
	/**
	 * def is returned only when the parameter is absent; a present but empty parameter returns "".
	 */
	private static String optQueryParam(Uri u, String name, String def) {
		String v = u.getQueryParameter(name);
		return v != null ? v : def;
	}
	
	public void setFmOnlyMode() {
		// Nothing in this class clears the FM-only flag.
		background.bFmOnlyMode.set(true);
	}
	public boolean isFmOnlyMode() {
		return background.bFmOnlyMode.get();
	}
	
}
