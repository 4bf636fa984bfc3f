/*
 * Runs area authentication and the download of station, region, config and campaign data on a
 * worker thread, and publishes the result into the shared areaInfo. start2 runs on the UI thread:
 * it resets areaInfo and the text log, asks app_meta to prepare, then starts an AuthWorker. The
 * worker's do_job first waits for a network, then runs auth1, the app_meta check and auth2, then
 * picks an area and loads the lists. When the worker exits, proc_end is posted to the handler; it
 * clears bRunning, resets app_meta, calls Callback.onComplete unless a silent restart is flagged,
 * and queues proc_timer. proc_timer starts a new run once areaInfo's expiry has passed, provided
 * the UI is active and a network is up; the areaInfo monitor guards the results shared between the
 * threads.
 */
package app.feed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.obnotor.ApiEndpoints;
import app.obnotor.BannerConfig;
import app.obnotor.ConfigMap;
import app.obnotor.FmApi;
import app.obnotor.LoginSessionInfo;
import app.obnotor.ObnoTorError;
import app.obnotor.ObnoTorInfo;
import app.obnotor.ObnoTorListener;
import app.obnotor.Prefecture;
import app.obnotor.RegionGroup;
import app.obnotor.Station;
import app.obnotor.StationFrequencyMap;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import app.util.NetworkUtil;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.ThreadUtil;
import jp.solvolor.LibUtil.WorkerThread;

/**
 * Area authentication (auth1, the location step, auth2) and the download of the station, region,
 * config and campaign data that go with the area. Runs on its own worker thread, keeps the result
 * in areaInfo and reports to BackgroundController through Callback.
 */
public class ObnoTor {
	static final Logger log = new Logger("ObnoTor");
	final private static boolean DEBUG = false;

	/**
	 * Text log of the latest run, cleared in start2 and returned by getLog; every access locks on
	 * the builder itself because both the worker and the UI thread append to it.
	 */
	final private StringBuilder auth_log = new StringBuilder();

	/**
	 * Longest time do_job waits for a network before failing with Network; it is measured against
	 * elapsedRealtime, so wall-clock changes do not stretch or cut it.
	 */
	final private static long CONNECTION_CHECK_TIMEOUT = 60 * 1000L;
	final public ObnoTorInfo areaInfo;

	/**
	 * Start check run on the handler. It stays idle while the UI is inactive and does not repost
	 * then, so it only resumes when scheduled again. It skips while a run is active, rechecks a
	 * day later when no area is known, waits until areaInfo's expiry, and polls every 2 s while
	 * offline. removeCallbacks first drops any other queued copy, so at most one is pending.
	 */
	private final Runnable proc_timer = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(proc_timer);
			if (callback == null || !callback.isUiActive()) {
				log.d("proc_timer: UI is not Activated.");
				return;
			}
			if (isRunning()) {
				log.d("proc_timer: ObnoTor is running..");
				return;
			}
			if (areaInfo.getArea() == null) {
				log.d("proc_timer: ObnoTor has no area. don't start auto..");
				handler.postDelayed(proc_timer, 24 * 60 * 60 * 1000L);
				return;
			}
			long now = System.currentTimeMillis();
			// Both values are wall-clock milliseconds: an expiry 90000 ms ahead gives wait_ms
			// 90000 and a recheck 1.5 minutes later.
			long wait_ms = areaInfo.getExpireTime() - now;
			if (wait_ms > 0) {
				log.d("proc_idle: next ObnoTor is %.2f minute later", wait_ms / (60.0f * 1000));
				handler.postDelayed(proc_timer, wait_ms);
				return;
			}
			if (NetworkUtil.getActiveNetworkInfo(connection_manager) == null) {
				// ネットワーク未接続
				log.d("proc_timer: Network is not connected. don't start now..");
				handler.postDelayed(proc_timer, 2 * 1000);
				return;
			}
			// A timer-driven start passes false, so the run is treated as a background one.
			start2(false);
		}
	};

	public String getLog() {
		synchronized (auth_log) {
			return auth_log.toString();
		}
	}

	/**
	 * Appends one line, with a newline before every line except the first, and mirrors it to the
	 * logger; fmt follows String.format, so the arguments must match its pattern.
	 */
	private void addLog(String fmt, Object... v) {
		synchronized (auth_log) {
			if (auth_log.length() > 0) {
				auth_log.append("\n");
			}
			auth_log.append(String.format(fmt, v));
		}
		log.d(fmt, v);
	}

	private final ConnectivityManager connection_manager;
	private AuthWorker worker;
	Context context;
	Handler handler;
	ApiEndpoints app_meta;
	Callback callback;

	/**
	 * A null areaInfo is replaced by a fresh ObnoTorInfo, so areaInfo is never null after
	 * construction.
	 */
	ObnoTor(Context context, Handler handler, ApiEndpoints app_meta, Callback callback, ObnoTorInfo areaInfo) {
		this.context = context;
		this.handler = handler;
		this.callback = callback;
		this.app_meta = app_meta;
		connection_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (areaInfo != null) {
			this.areaInfo = areaInfo;
		} else {
			this.areaInfo = new ObnoTorInfo();
		}
	}

	/**
	 * Logs only unexpected statuses; a 200 or a 304 response adds nothing to the log.
	 */
	private void logResponseHeader(String module_name, HttpRequest client, String url, String[] send_headers) {
		if (client.statusCode != 200 && client.statusCode != 304) {
			addLog("%s url=%s", module_name, url);
			addLog("response: %s", client.statusCode);
		}
	}

	public void scheduleProcTimer() {
		handler.post(proc_timer);
	}

	/**
	 * Stops the timer and asks the worker to stop without waiting for it; proc_end still arrives
	 * later through the handler when the thread exits.
	 */
	public void onUiDeactivated() {
		handler.removeCallbacks(proc_timer);
		cancel_async(ObnoTorError.CancelByUIDeactivated);
	}

	/**
	 * Cancels synchronously with the restart flag set, so proc_end skips onComplete. Dropping the
	 * callback afterwards also makes any later start2 fail with CancelByDispose.
	 */
	public void dispose() {
		handler.removeCallbacks(proc_timer);
		cancel(ObnoTorError.CancelByDispose, true);
		callback = null;
	}

	/**
	 * Reports the failure at once only when no run is active; during a run, the run's own
	 * completion reports instead. Both flags passed to onComplete are false here.
	 */
	public void abortIfIdle(ObnoTorError reason) {
		synchronized (areaInfo) {
			if (isRunning()) {
				return;
			}
			areaInfo.setError(reason);
			if (callback != null) {
				callback.onComplete(areaInfo, false, false);
			}
		}
	}

	/**
	 * Set in start2 just before the worker starts and cleared by proc_end's compareAndSet, so
	 * proc_end's completion work happens at most once per run.
	 */
	final private AtomicBoolean bRunning = new AtomicBoolean(false);

	public boolean isRunning() {
		return bRunning.get();
	}

	/**
	 * Non-blocking cancel: marks the error, logging it only when failWithError returns true, and
	 * shuts the worker down without joining it.
	 */
	private void cancel_async(ObnoTorError reason) {
		if (!isRunning()) {
			return;
		}
		if (areaInfo.failWithError(reason)) {
			addLog("cancel request(async). reason=%s %s", reason, app_meta.formatPath(reason.getMessageResId(context)));
		}
		if (worker != null) {
			worker.shutdown(log, "AuthWorker");
		}
	}

	/**
	 * Blocking cancel: it stops the worker, joins it, then runs proc_end directly on this thread.
	 * bWillRestart is set around that call so proc_end can skip onComplete, and it is cleared
	 * right after. proc_end begins by removing any copy the worker already queued, and its
	 * compareAndSet stops a second pass.
	 */
	public void cancel(ObnoTorError reason, boolean bWillRestart) {
		if (!isRunning()) {
			return;
		}
		if (areaInfo.failWithError(reason)) {
			addLog("cancel request(sync). reason=%s %s", reason, app_meta.formatPath(reason.getMessageResId(context)));
		}
		if (worker != null) {
			worker.cancel();
			worker.joinWithLog(log, "AuthWorker");
		}
		this.bWillRestart.set(bWillRestart);
		proc_end.run();
		this.bWillRestart.set(false);
	}

	/**
	 * Must run on the main thread, and any run in progress is first cancelled silently.
	 * bForeground goes to areaInfo.reset and to app_meta.buildLoginRequest. If that preparation
	 * fails, onComplete is called with bForegroundState true and the timer is queued again. A
	 * disposed instance fails without any callback.
	 */
	public void start2(boolean bForeground) {
		if (!ThreadUtil.isMainThread()) {
			throw new AssertionError("start(): must be called from UI thread!");
		}

		if (isRunning()) {
			cancel(ObnoTorError.CancelByRestart, true);
		}
		handler.removeCallbacks(proc_timer);

		synchronized (auth_log){
			auth_log.delete(0, auth_log.length());
		}
		addLog("ObnoTor Initializing..");

		synchronized (areaInfo) {
			areaInfo.reset(bForeground);
			areaInfo.setProgress("地域判定を開始します");
		}
		if (callback == null) {
			setAuthFail(ObnoTorError.CancelByDispose);
			addLog("start: module was disposed.");
			return;
		}
		final ObnoTorError rc = app_meta.buildLoginRequest(bForeground);
		if (rc != ObnoTorError.NoError) {
			setAuthFail(rc);
			addLog("module's ObnoTor_start failed.");
			callback.onComplete(areaInfo, false, true);
			handler.post(proc_timer);
			return;
		}
		addLog("create worker thread..");
		// Set before the thread starts, so isRunning is already true for any call made after
		// start2 returns.
		bRunning.set(true);
		worker = new AuthWorker();
		worker.start();
	}

	/**
	 * Runs on the handler after each worker exit, or inline from cancel. It queues proc_timer
	 * before anything else, so periodic checks resume even when the run was not active.
	 */
	private final Runnable proc_end = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(proc_end);
			handler.post(proc_timer);

			if (!bRunning.compareAndSet(true, false)) {
				addLog("proc_end: not running??");
				return;
			}

			addLog("proc_end: (module's ObnoTor_end");
			app_meta.reset();
			addLog("proc_end: )module's ObnoTor_end");

			if (bWillRestart.get()) {
				addLog("proc_end: this is silent mode. onComplete callback is not called.");
				return;
			} else {
				addLog("proc_end: calling onComplete callback..");
				if (callback != null) {
					callback.onComplete(areaInfo, bAreaIDChanged.get(), true);
				}
				// The area-changed flag is reported once and then cleared, so it never carries
				// over into the next completion.
				bAreaIDChanged.set(false);
			}
		}
	};

	/**
	 * Area chosen for the current run. do_job or selectArea on the UI thread writes it, and the
	 * worker's selection loop reads it.
	 */
	private final AtomicReference<Prefecture> selected_area = new AtomicReference<>();

	/**
	 * Looks the id up in areaInfo's area list under its lock. Only an exact id match is stored,
	 * and the worker is then woken so its selection loop sees the choice without waiting out the
	 * 10 s poll. An unknown id or a missing list is only logged.
	 */
	public void selectArea(String pref_id) {
		addLog("selectArea: id=%s", pref_id);
		synchronized (areaInfo) {
			Prefecture.PrefectureList area_list = areaInfo.getAreaList();
			if (area_list == null) {
				addLog("selectArea: missing area_list !!!");
				return;
			}
			for (Prefecture o : (ArrayList<Prefecture>) area_list) {
				if (o.id.equals(pref_id)) {
					addLog("selectArea: area %s %s selected.", o.id, o.name);
					selected_area.set(o);
					if (worker != null) {
						worker.wakeUp();
					}
					return;
				}
			}
			addLog("selectArea: area %s is not found in area list !!!", pref_id);
		}
	}

	/**
	 * Logs the failure only when areaInfo.setError returns true.
	 */
	private void setAuthFail(ObnoTorError reason) {
		if (areaInfo.setError(reason)) {
			addLog("!! ObnoTor Failed. %s %s", reason, app_meta.formatPath(reason.getMessageResId(context)));
		}
	}

	/**
	 * Runs on the worker thread during a run, so onUpdate is invoked on that thread too.
	 */
	private void setAuthProgress(String msg) {
		areaInfo.setProgress(msg);
		if (callback != null) {
			callback.onUpdate(areaInfo);
		}
	}

	private void setAuthAreaSelect() {
		areaInfo.beginMultiArea();
		if (callback != null) {
			callback.onUpdate(areaInfo);
		}
	}

	/**
	 * Set by do_job when the area id moved but the station lists matched; proc_end reads and
	 * clears it.
	 */
	private final AtomicBoolean bAreaIDChanged = new AtomicBoolean(false);
	/**
	 * True only while cancel runs proc_end inline.
	 */
	private final AtomicBoolean bWillRestart = new AtomicBoolean(false);

	/**
	 * Thread that performs one run. It is also the ObnoTorListener handed to app_meta's build
	 * calls, which exposes the HTTP client, the cancel flag and progress reporting to them.
	 */
	class AuthWorker extends WorkerThread implements ObnoTorListener {
		long last_success;
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		/**
		 * Client used for every fetch of this run; it is given bCancelled so that a cancel can
		 * stop it in the middle of a request.
		 */
		final HttpRequest client = new HttpRequest(10 * 1000, 10, "AuthWorker", bCancelled);
		/**
		 * Cache directory for the station and region list files loaded with getFile.
		 */
		final File cache_dir = context.getFileStreamPath("obnotor-cache");
		final LoginSessionInfo login;

		/**
		 * Built in start2 on the UI thread, where callback is non-null because start2 returns
		 * early otherwise.
		 */
		AuthWorker() {
			login = callback.getAreaRequest();
		}

		@Override
		public WorkerThread getObnoTor() {
			return this;
		}

		/**
		 * Sets the flag, aborts the client, wakes any waitMs sleep and interrupts the thread, so
		 * each kind of blocking ends promptly.
		 */
		@Override
		public void cancel() {
			bCancelled.set(true);
			client.cancel();
			wakeUp();
			interrupt();
		}

		@Override
		public void setSessionId(String msg) {
			setAuthProgress(msg);
		}

		@Override
		public AtomicBoolean getCancelled() { return bCancelled; }

		public HttpRequest getHTTPClient() {
			return client;
		}

		/**
		 * Returns the last-success time read at the start of do_job, or 0 before that read.
		 */
		@Override
		public long getStartTime() {
			return last_success;
		}

		/**
		 * Any throwable from do_job is printed and swallowed, so proc_end is always posted and
		 * bRunning gets cleared.
		 */
		@Override
		public void run() {
			log.d("ObnoTor do_job start.");
			try {
				do_job();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			log.d("ObnoTor do_job end.");
			handler.post(proc_end);
		}

		/**
		 * Runs the steps in order, and a value already held from areaInfo skips its fetch. Every
		 * failure calls setAuthFail and returns, and success ends with areaInfo.complete. Results
		 * are written only under the areaInfo lock, after bCancelled has been checked again.
		 */
		void do_job() {
			//--------------= 初期化 =-----------------------------------

			String token;
			Prefecture area;
			HashMap<String, Station.StationList> station_list_map;
			Station.StationList station_list_all;
			RegionGroup.RegionList region_list;
			ConfigMap config;
			boolean bSkipCheckUpdate;
			BannerConfig.BannerConfigMap campaign;
			StationFrequencyMap frequency_map;


			// Snapshot taken under the lock so the run starts from a consistent view; the locals
			// are filled in and written back together at the end.
			synchronized (areaInfo) {
				if (bCancelled.get()) {
					return;
				}
				last_success = areaInfo.getTimeLastSuccess();
				token = areaInfo.getAuthToken();
				area = areaInfo.getArea();
				station_list_map = areaInfo.getStationList();
				station_list_all = areaInfo.getAllStationList();
				region_list = areaInfo.getRegionList();
				config = areaInfo.getConfig();
				bSkipCheckUpdate = areaInfo.isUpdateSkipped();
				campaign = areaInfo.getCampaign();
				frequency_map = areaInfo.getFrequencyMap();
			}

			setAuthProgress("通信状態の確認中…");
			// Start of the network wait; the loop gives up once more than 60 s have passed since
			// then.
			long connWaitUntilTime = SystemClock.elapsedRealtime();
			for (; ; ) {
				if (bCancelled.get()) {
					return;
				}
				String activeNW = NetworkUtil.getActiveNetworkInfo(connection_manager);
				if (activeNW != null) {
					log.d("network connection detected. type=%s", activeNW);
					break;
				} else {
					/* 機内モードが有効か確認する */
					boolean bAirplaneMode = 1 == android.provider.Settings.System.getInt(context
							.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
					// Airplane mode ends the wait at once instead of after the timeout.
					if (bAirplaneMode) {
						setAuthFail(ObnoTorError.Network);
						return;
					}
					if (SystemClock.elapsedRealtime() - connWaitUntilTime > CONNECTION_CHECK_TIMEOUT) {
						setAuthFail(ObnoTorError.Network);
						return;
					}
				}
				// Checks the network about every two thirds of a second.
				waitMs(666);
			}

			// Key slice position and length from the auth1 headers; -1 means not yet known, and
			// auth2 adds the key header only when both are valid.
			int keyOffset = -1;
			int keyLength = -1;
			// Wall-clock time before which auth2 may not be sent; 0 means there is no wait.
			long authWaitUntilTime = 0;
			// Headers from app_meta's auth check. They stay null until that step succeeds and are
			// then appended to every auth2 request of this run.
			ArrayList<String> auth1_headers = null;
			// the last response body is reused for the campaign data
			byte[] body = null;

			// Each finished step continues from the top, so the cancel check runs between steps. A
			// step is skipped once its local value is set, which moves the loop forward.
			resolve_area:
			while (true) {
				if (bCancelled.get()) {
					return;
				}

				//--------------= サービス設定 =----------------------------

				if (config == null) {
					setAuthProgress("アプリ設定の取得中…");
					String getVer = String.format("%s/res/app/config/%s.xml"
							, app_meta.getUrl(51), app_meta.getAppId());
					// A status of 400 or above is a response error; otherwise a null body is a
					// network error, and the two are checked in that order.
					body = client.fetch(getVer);
					if (client.statusCode >= 400) {
						setAuthFail(ObnoTorError.ConfigResponseError);
						return;
					}
					if (body == null) {
						setAuthFail(ObnoTorError.ConfigNetworkError);
						return;
					}
					ConfigMap temp_config = ConfigMap.parseXml(body);
					if (temp_config == null) {
						setAuthFail(ObnoTorError.ConfigNetworkError);
						return;
					}
					setAuthProgress("アプリ設定の照合中");
					// The update check runs at most once per stored session, because
					// bSkipCheckUpdate is saved with the session data. A failure while cancelled
					// is not reported; the cancel check at the loop top returns instead.
					if (!bSkipCheckUpdate) {
						ObnoTorError app_rc = app_meta.buildStreamRequest(this, temp_config);
						addLog("checkUpdate rc=%s", app_rc);
						if (app_rc != ObnoTorError.NoError && !bCancelled.get()) {
							setAuthFail(app_rc);
							return;
						}
						bSkipCheckUpdate = true;
					}
					config = temp_config;
				}

				// Campaign data is parsed from a config document. With no body at hand it is
				// fetched again, and a failed fetch only leaves campaign null without failing the
				// run.
				if (campaign == null) {
					if (body == null) {
						String getVer = String.format("%s/res/app/config/%s.xml"
								, app_meta.getUrl(51), app_meta.getAppId());
						body = client.fetch(getVer);
						if (client.statusCode < 400 && body != null) {
							campaign = BannerConfig.parseConfigXml(body);
						}
					} else {
						campaign = BannerConfig.parseConfigXml(body);
					}
				}

				// The frequency map is optional: a failed fetch or parse leaves it null and the
				// run goes on, while a parsed map is saved with its raw bytes through FmApi.
				if (frequency_map == null) {
					String getVer = String.format("%s/res/station-frequency.xml"
							, app_meta.getUrl(51));
					body = client.fetch(getVer);
					if (client.statusCode < 400 && body != null) {
						frequency_map = StationFrequencyMap.fromXml(body);
						if (frequency_map != null) {
							FmApi.saveFrequencyMap(context, body, frequency_map);
						}
					}
				}

				//--------------= auth1 =-----------------------------------

				if (token == null) {
					setAuthProgress("アプリ認証中…");
					String url = app_meta.getUrl(102);
					String[] headers = new String[]{
							"X-Solvolor-App", app_meta.getAppId(),
							"X-Solvolor-App-Version", app_meta.getAppName(),
							"X-Solvolor-User", app_meta.getOsVersion(),
							"X-Solvolor-Device", app_meta.getDeviceModel()
					};
					// The headers apply to this one request and are cleared after it, so later
					// fetches go without them.
					client.extraHeaders = headers;
					body = client.fetch(url);
					client.extraHeaders = null;
					logResponseHeader("auth1", client, url, headers);
					// A 4xx or a 303 from auth1 is final: the server's message is kept from the
					// body, or else from the URL-encoded x-solvolor-errmsg header, and no retry is
					// made.
					if (client.statusCode >= 400 && client.statusCode < 500 || client.statusCode == 303) {
						if (body != null) {
							String s = TextUtil.decodeUTF8(body);
							addLog("auth1 error %d (body)%s", client.statusCode, s);
							areaInfo.setAuth1Error(s);
						} else {
							String s = client.getHeader("x-solvolor-errmsg", null);
							if (s != null) {
								try {
									s = Uri.decode(s);
									if (s != null && s.length() > 0) {
										addLog("auth1 error %d (x-solvolor-errmsg)%s", client.statusCode, s);
										areaInfo.setAuth1Error(s);
									}
								} catch (Throwable t) {
								}
							}
						}
						setAuthFail(ObnoTorError.Auth1AuthError);
						return;
					} else if (client.statusCode >= 100 && client.statusCode != 200) {
						waitMs(3000);
						continue resolve_area;
					}
					if (body == null) {
						setAuthFail(ObnoTorError.Auth1NetworkError);
						return;
					}

					synchronized (areaInfo) {
						if (bCancelled.get()) {
							return;
						}
						// Headers are applied under the lock, after the cancel check, so a
						// cancelled run leaves areaInfo untouched here.
						areaInfo.updateFromHeaders(client);
						if (!dnl(areaInfo.getTetType())) {
							addLog("auth1 not returns tet type!");
						}
						addLog("delay_app_ms : %s", areaInfo.getDelayAppMs());

						int authWaitMs = client.getHeaderInt("x-solvolor-authwait", 0);
						if (authWaitMs > 0) {
							addLog("auth_wait : %s", authWaitMs);
							// The extra 1000 ms pads the server's wait, so "x-solvolor-authwait: 5"
							// holds auth2 back until about 6 seconds after now.
							authWaitUntilTime = 1000 + authWaitMs * 1000L + System.currentTimeMillis();
						} else {
							authWaitUntilTime = 0;
						}

						// A missing or non-positive key length fails the run, while a missing
						// offset reads as 0 and is accepted.
						keyLength = client.getHeaderInt("x-solvolor-keylength", 0);
						keyOffset = client.getHeaderInt("x-solvolor-keyoffset", 0);
						addLog("key length=%s offset=%s", keyLength, keyOffset);

						if (keyLength <= 0) {
							setAuthFail(ObnoTorError.Auth1DataError);
							return;
						}

						token = client.getHeader("x-solvolor-authtoken", null);
						if (token == null || token.length() <= 0) {
							addLog("auth1 did not returns token!");
							setAuthFail(ObnoTorError.Auth1TokenError);
							return;
						}
					}
					continue resolve_area;
				}

				// Runs once per run, not once per auth1 retry: a 4xx from auth2 clears only token,
				// so auth1_headers stays set.
				if (auth1_headers == null) {
					setAuthProgress("認証情報モジュールを起動します");
					ObnoTorError rc = app_meta.buildAuthCheckRequest(this);
					addLog("module_auth rc=%s", rc);
					if (rc != ObnoTorError.NoError && !bCancelled.get()) {
						setAuthFail(rc);
						return;
					}
					auth1_headers = app_meta.getStationList();
					if (auth1_headers == null) {
						setAuthFail(ObnoTorError.AppHeaderMissing);
						return;
					}
					continue resolve_area;
				}

				// Auth2 is not sent before the auth1 wait has passed. Each wait can be cut short
				// by wakeUp, so the remaining time is measured again on every pass.
				long ms = authWaitUntilTime - System.currentTimeMillis();
				if (ms > 0) {
					waitMs(ms);
					continue resolve_area;
				}

				//--------------= auth2 =-----------------------------------

				log.d("auth2");
				setAuthProgress("地域判定中…");

				ArrayList<String> auth2_headers = new ArrayList<>();
				Collections.addAll(auth2_headers,
						"X-Solvolor-App", app_meta.getAppId(),
						"X-Solvolor-App-Version", app_meta.getAppName(),
						"X-Solvolor-User", app_meta.getOsVersion(),
						"X-Solvolor-Device", app_meta.getDeviceModel(),
						"X-Solvolor-AuthToken", token);
				// The key bytes are loaded from app_meta at the auth1 offset and length and sent
				// as Base64 without line breaks; a null load fails with KeyError.
				if (keyOffset >= 0 && keyLength > 0) {
					byte[] key = app_meta.loadResource(keyOffset, keyLength);
					if (key == null) {
						setAuthFail(ObnoTorError.KeyError);
						return;
					}
					auth2_headers.add("X-Solvolor-PartialKey");
					auth2_headers.add(Base64.encodeToString(key, Base64.NO_WRAP));
				}
				// The module headers follow the fixed ones, so the list stays in name, value
				// pairs.
				auth2_headers.addAll(auth1_headers);

				String url = app_meta.getUrl(103);
				// The session id is added to the URL only for a login that has a session and
				// premium privilege.
				if (login.solvolorSession != null && login.hasPremiumPrivilege()) {
					url += "?solvolor_session=" + login.solvolorSession;
				}
				String[] headers = auth2_headers.toArray(new String[0]);
				client.extraHeaders = headers;
				body = client.fetch(url);
				client.extraHeaders = null;
				logResponseHeader("auth2", client, url, headers);
				if (client.statusCode >= 400 && client.statusCode < 500) {
					// retry from auth1 with a new token
					waitMs(2000);
					token = null;
					continue resolve_area;
				} else if (client.statusCode >= 100 && client.statusCode != 200) {
					if (body != null) {
						String s = TextUtil.decodeUTF8(body);
						addLog("content: %s", s);
					}
					setAuthFail(ObnoTorError.Auth2ResponseError);
					return;
				}
				if (body == null) {
					setAuthFail(ObnoTorError.Auth2NetworkError);
					return;
				}
				// The body holds CRLF-separated lines; an empty body or one starting with OUT
				// means the device is outside the service area.
				String areas = TextUtil.decodeUTF8(body);
				if (TextUtils.isEmpty(areas)) {
					setAuthFail(ObnoTorError.OutArea);
					return;
				} else if (areas.startsWith("OUT")) {
					setAuthFail(ObnoTorError.OutArea);
					return;
				}

				Prefecture.PrefectureList list = new Prefecture.PrefectureList();
				// Only lines that start with JP and have at least three comma fields are kept.
				// Because split is limited to 3, the third field keeps any further commas:
				// "JP13,X,Y,Z" gives JP13, X and "Y,Z".
				for (String a : areas.split("\r\n")) {
					if (a.startsWith("JP")) {
						String[] b = a.split(",", 3);
						if (b.length >= 3) {
							list.add(new Prefecture(b[0], b[1], b[2]));
						}
					}
				}
				if (list.isEmpty()) {
					setAuthFail(ObnoTorError.OutArea);
					return;
				}

				// A previous area still in the list is kept. A previous area no longer listed is
				// replaced by the first listed one, which is allowed only when both have the same
				// station-id digest. On a first run a single entry is chosen, and several entries
				// leave the choice to the user.
				boolean bSameArea = false;
				boolean bAreaChanged = false;
				if (area != null) {
					// 以前と同じエリア
					for (Prefecture a : (ArrayList<Prefecture>) list) {
						if (area.id.equals(a.id)) {
							bSameArea = true;
							break;
						}
					}
					if (bSameArea) {
						selected_area.set(area);
					} else {
						// エリアが変化した
						String new_digest, old_digest = makeStationListDigest(station_list_map.get(area.id));
						area = (Prefecture) list.get(0);
						selected_area.set(area);
						new_digest = makeStationListDigest(station_list_map.get(area.id));
						if (!new_digest.equals(old_digest)) {
							setAuthFail(ObnoTorError.AreaChanged);
							return;
						}
						// 変化したが、放送局リストは変化しなかった
						bAreaChanged = true;
					}
				} else {
					// 初回
					if (list.size() == 1) {
						selected_area.set((Prefecture) list.get(0));
					} else {
						// 手動選択
						selected_area.set(null);
					}
				}

				// auth2 may issue a fresh token; without one, the auth1 token is kept.
				String new_token = client.getHeader("x-solvolor-authtoken", null);
				if (new_token != null && new_token.length() > 0) {
					addLog("auth2: token updated.");
				} else {
					new_token = token;
				}
				// The cancel flag is checked while holding the lock on result, so a cancelled run
				// never writes results after failWithError.
				synchronized (areaInfo) {
					if (bCancelled.get()) {
						return;
					}
					areaInfo.setAuthInfo(new_token, auth1_headers, app_meta.getOsVersion(), list, login.hasPremiumPrivilege());
					addLog("Auth2 OK!");
					// When only the area id changed, the cached lists stay valid, so the session
					// is stored and completed here and the downloads below are skipped.
					if (bAreaChanged) {
						addLog("Area is changed. but station-list not changed.");
						bAreaIDChanged.set(true);
						areaInfo.setSessionData(area, station_list_map, station_list_all, region_list, config, bSkipCheckUpdate);
						areaInfo.setCampaign(campaign);
						areaInfo.setFrequencyMap(frequency_map);
						areaInfo.complete();
						return;
					}
				}
				break resolve_area;
			}

			if (bCancelled.get()) {
				return;
			}

			if (area == null) {
				addLog("area selection start.");
				// Polls every 10 seconds and reports AreaSelect each time. selectArea and cancel
				// both wake the wait early through wakeUp.
				while (true) {
					if (bCancelled.get()) {
						return;
					}
					area = selected_area.get();
					if (area != null) {
						addLog("area selection complete.");
						break;
					}
					setAuthAreaSelect();
					waitMs(10000);
				}
			}

			// Station lists for the ids JP1 through JP47 are loaded through the file cache; a
			// single missing or empty list fails the whole step.
			if (station_list_map == null || station_list_map.isEmpty()) {
				setAuthProgress("放送局一覧を取得します…");
				station_list_map = new HashMap<>();

				for (int i = 1; i <= 47; i++) {
					String id = String.format("JP%s", i);
					String url = app_meta.getUrl(105, id, app_meta.getAppId());
					client.extraHeaders=null;
					File fo = client.getFile(cache_dir, new String[]{url}, null);
					logResponseHeader("station-list", client, url, null);
					if (fo == null) {
						setAuthFail(ObnoTorError.StationListNetworkError);
						return;
					}
					Station.StationList ss = Station.parseStations(log, fo, app_meta.getAppId());
					if (ss == null || ss.isEmpty()) {
						setAuthFail(ObnoTorError.StationListDataError);
						return;
					}
					station_list_map.put(id, ss);
				}
			}
			// Loads the full list for the chosen area, appends FmApi.tuner, then has app_meta
			// process the list with config.
			if (station_list_all == null || station_list_all.isEmpty()) {
				setAuthProgress("放送局一覧を取得します…");
				String url = app_meta.getUrl(118, area.id);
				client.extraHeaders=null;
				File fo = client.getFile(cache_dir, new String[]{url}, null);
				logResponseHeader("station-list", client, url, null);
				if (fo == null) {
					setAuthFail(ObnoTorError.StationListNetworkError);
					return;
				}
				station_list_all = Station.parseStations(log, fo, app_meta.getAppId());
				if (station_list_all == null || station_list_all.isEmpty()) {
					setAuthFail(ObnoTorError.StationListDataError);
					return;
				}
				station_list_all.add(FmApi.tuner);

				setAuthProgress("放送局ロゴのダウンロード中…");

				ObnoTorError auth_rc = app_meta.buildPlaylistRequest(this, station_list_all, config);
				if (auth_rc != ObnoTorError.NoError && !bCancelled.get()) {
					setAuthFail(auth_rc);
					return;
				}
			}

			// The campaign is passed to app_meta on every run where one is present, whether it was
			// cached or newly fetched.
			if (campaign != null) {
				ObnoTorError auth_rc = app_meta.buildAuthRequest(this, campaign);
				if (auth_rc != ObnoTorError.NoError && !bCancelled.get()) {
					setAuthFail(auth_rc);
					return;
				}
			}

			// The region list also comes through the file cache and fails with the same
			// station-list errors.
			if (region_list == null || region_list.isEmpty()) {
				setAuthProgress("地域一覧を取得します…");
				String url = app_meta.getUrl(51) + "/v3/station/region/list-with-all.xml";
				client.extraHeaders=null;
				File fo = client.getFile(cache_dir, new String[]{url}, null);
				logResponseHeader("region-list", client, url, null);
				if (fo == null) {
					setAuthFail(ObnoTorError.StationListNetworkError);
					return;
				}
				region_list = RegionGroup.parseFile(log, fo, app_meta.getAppId());
				if (region_list == null || region_list.isEmpty()) {
					setAuthFail(ObnoTorError.StationListDataError);
					return;
				}
			}

			synchronized (areaInfo) {
				if (bCancelled.get()) {
					return;
				}
				areaInfo.setSessionData(area, station_list_map, station_list_all, region_list, config, bSkipCheckUpdate);
				areaInfo.setCampaign(campaign);
				areaInfo.complete();
			}
		}
	}

	/**
	 * Implemented by the owner. onUpdate is called from the worker thread; onComplete is called
	 * from the handler thread or from the thread that calls cancel, start2 or abortIfIdle.
	 */
	static public interface Callback {
		public boolean isUiActive();
		void onUpdate(ObnoTorInfo areaInfo);
		public void onComplete(ObnoTorInfo areaInfo, boolean area_id_changed, boolean bForegroundState);
		public LoginSessionInfo getAreaRequest();
	}

	/**
	 * True for a non-null, non-empty string.
	 */
	static private boolean dnl(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Builds an order-independent key for a station list: the ids are sorted and joined with
	 * commas, so ids B, A, C give "A,B,C". len pre-sizes the builder for the ids plus the
	 * separators, and a null list gives an empty string.
	 */
	static private String makeStationListDigest(Station.StationList list) {
		if (list == null) {
			return "";
		}
		int len = 0;
		String[] pool = new String[list.size()];
		for (int i = 0; i < pool.length; i++) {
			if (i > 0) {
				len++;
			}
			pool[i] = ((Station) list.get(i)).stationId;
			len += pool[i].length();
		}
		Arrays.sort(pool);
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < pool.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(pool[i]);
		}
		return sb.toString();
	}

}
