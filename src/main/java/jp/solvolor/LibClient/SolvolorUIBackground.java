/*
 * Keeps a set of app-wide components (PolicyChecker, LoginState, ObnoTor area auth, AudienceOne,
 * BeaconManager, PlayStatusReceiver, InfoDownloader and the time-free limiter DB) alive apart from
 * any Activity, restoring their saved state from a private JSON file unless this is the first
 * launch. It decides whether the UI counts as active from screen on/off broadcasts, the set of
 * resumed SolvolorManager objects, a one-second grace period after each resume or pause,
 * background boot and running area auth, and passes each change to every component. Component
 * callbacks become numeric events, delivered on the handler's thread to every resumed manager.
 * Callers must pair onActivityResume with onActivityPause and call dispose to unregister the
 * screen receiver; the constructor also starts TextToSpeech for addSpeech.
 */
package jp.solvolor.LibClient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.solvolor.LibBase.ObnoTorResult;
import jp.solvolor.LibBase.ObnoTorState;
import jp.solvolor.LibBase.LoginAPIResponse;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.TimeFreeLimiterDB;
import jp.solvolor.LibBase.TreasureDataManager;
import jp.solvolor.LibUtil.ConfigurationFileSP;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.UIUtil;

import org.json.JSONObject;

/**
 * アプリUIとは切り離して状態を保持するRadiko内部オブジェクト群の管理クラス
 *
 * - ポリシー、ログイン状態、エリア認証結果などをファイルに保存し、次回生成時に復元します。
 * - 画面ON/OFFとActivityのresume/pauseからUIのアクティブ状態を判定し、各オブジェクトに通知します。
 * - 各オブジェクトからのイベントを登録中のRadikoManagerに配信します。
 */
public class SolvolorUIBackground {
	static final LogCategory log = new LogCategory("RkBack");

	/**
	 * Name of the file under the app's private files directory; saveState overwrites it and
	 * loadState reads it back. The EXTRA_ keys below are the top-level keys inside its JSON
	 * object.
	 */
	private static final String STATE_FILENAME = "UIBackground.json";
	private static final String EXTRA_APP_META = "app_meta";
	private static final String EXTRA_LOGIN_STATE = "login_state";
	private static final String EXTRA_POLICY_CHECKER = "policy_checker";
	private static final String EXTRA_AREA_AUTH_REQUIRED = "area_auth_required";
	private static final String EXTRA_AUTH_RESULT = "auth_result";
	private static final String EXTRA_AUDIENCE_ONE = "audience_one";

	/**
	 * JSON text of the last successful save, so saveState can skip rewriting the file when nothing
	 * changed since then.
	 */
	private String last_state;

	/** 最後にresumeしたActivityです */
	private final AtomicReference<Activity> last_activity = new AtomicReference<Activity>();

	/** onResume ～ onPause の期間にあるRadikoManagerオブジェクトの集合です */
	private final HashSet<SolvolorManager> rm_set = new HashSet<SolvolorManager>();

	/** 最後にActivity.onResumeまたはActivity.onPauseが呼ばれた時刻 */
	private long last_activity_changed = System.currentTimeMillis();

	/** 前回判定のUIアクティベーション状態 */
	private final AtomicBoolean isAppActivated = new AtomicBoolean(false);

	/**
	 * 前回判定のスクリーンON/OFF状態
	 * null の場合は未判定とする
	 */
	private AtomicBoolean isScreenShown = null;

	public final SolvolorMeta app_meta;
	final Handler handler;
	private final Context app_context;
	public final ConfigurationFileSP pref;

	public final PolicyChecker policy_checker;
	public final LoginState login_state;
	public final ObnoTor area_auth;
	public final AudienceOne audience_one;
	final BeaconManager beacon_manager;
	final PlayStatusReceiver playstatus_receiver;
	final InfoDownloader info_downloader;
	public final TimeFreeLimiterDB timefree_limiter_db;

	/** アプリの終了要求中ならtrue */
	final AtomicBoolean bExitMode = new AtomicBoolean(false);

	/**
	 * エリア認証要求状態
	 */
	final AtomicBoolean bObnoTorRequired = new AtomicBoolean(false);

	/**
	 * FMのみ再生する
	 */
	final AtomicBoolean bFmOnlyMode = new AtomicBoolean(false);

	/** trueの場合、UIが非アクティブになった時点で再生中なら停止する */
	public boolean disable_background_play = false;

	/**
	 * Registered in the constructor and unregistered in dispose; each screen broadcast records the
	 * new screen state and schedules a re-check of UI activation.
	 */
	private final BroadcastReceiver screen_receiver = new BroadcastReceiver() {
		// 複数あるintentのアクションで同じ処理をするので分かりやすくなるようにStringで
		private static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
		private static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The constructor also calls this directly with the return value of registerReceiver,
			// which may be null, so null intents and actions must be ignored.
			if (intent == null)
				return;
			final String action = intent.getAction();
			if (action == null)
				return;

			if (ACTION_SCREEN_ON.equals(action)) {
				log.d("ACTION_SCREEN_ON received.");
				// isScreenShown stays null (meaning unknown) until the first screen broadcast
				// arrives, so it is created lazily here.
				if (isScreenShown == null)
					isScreenShown = new AtomicBoolean();
				isScreenShown.set(true);

				// The check runs later on the handler instead of inside the receiver, so the
				// activation logic always runs from the handler's queue.
				handler.post(proc_check_activate);
			} else if (ACTION_SCREEN_OFF.equals(action)) {
				log.d("ACTION_SCREEN_OFF received.");
				if (isScreenShown == null)
					isScreenShown = new AtomicBoolean();
				isScreenShown.set(false);

				handler.post(proc_check_activate);
			}
		}
	};

	/**
	 * Activate/Deactivate検査
	 * 状態が変化した場合 onUIActivated/onUIDeactivated を呼ぶ
	 */
	private final Runnable proc_check_activate = new Runnable() {
		@Override
		public void run() {
			// Drops any delayed re-check that is still pending, so at most one delayed run is
			// queued however often the check is triggered.
			handler.removeCallbacks(proc_check_activate);

			// バックグラウンド起動中はアクティブ扱い
			if (isInBackgroundBoot) {
				log.d("check_ui_activate:(T)area_auth is running.");
				setUIActivate(true);
				return;
			}
			// While area auth is in progress the UI stays active; ObnoTor's onComplete callback
			// runs this check again once auth ends.
			if (area_auth.isRunning()) {
				log.d("check_ui_activate:(T)area_auth is running.");
				setUIActivate(true);
				return;
			}

			final long now = System.currentTimeMillis();
			// Grace period of one second after the last resume/pause. Example: a pause at t=5000
			// checked at t=5300 gives delay 700, so the UI stays active and the check runs again
			// at t=6000. A pause followed quickly by another Activity's resume therefore does not
			// flip the state to inactive and back.
			final long delay = last_activity_changed + 1000 - now;
			if (delay > 0) {
				// The cap of 1000 ms only matters if the clock moved backwards after
				// last_activity_changed was set.
				handler.postDelayed(proc_check_activate, delay <= 1000 ? delay : 1000);
				log.d("check_ui_activate:(T)activity resume/pause recently.");
				setUIActivate(true);
				return;
			}

			// The lock is needed because rm_set is changed under the same lock in onActivityResume
			// and onActivityPause.
			synchronized (rm_set) {
				if (rm_set.isEmpty()) {
					log.d("check_ui_activate:(F)no resumed activity.");
					setUIActivate(false);
					return;
				}
			}
			// Only reached when at least one SolvolorManager is resumed; then screen state decides,
			// so a resumed Activity behind a screen that is off counts as inactive.
			if (isScreenShown != null) {
				log.d("check_ui_activate:(%s)screen state.", isScreenShown.get());
				setUIActivate(isScreenShown.get());
				return;
			}
			// スクリーン状態が不明の場合はActive状態とする
			log.d("check_ui_activate:(T)unknown screen state.");
			setUIActivate(true);
		}

		private void setUIActivate(boolean new_state) {
			// compareAndSet succeeds only when the stored value is the opposite of new_state, so
			// repeated checks with the same result call no component callbacks.
			if (isAppActivated.compareAndSet(!new_state, new_state)) {
				// stateが変化した場合
				log.d("Activate State changed.%s", new_state);
				if (new_state) {
					onUIActivated();
				} else {
					onUIDeactivated();
					// Playback is stopped only on the change to inactive, not on every inactive
					// check, because this block only runs on a real state change.
					if (disable_background_play) {
						// 再生中の場合でかつ背景再生が無効なら停止
						if (playstatus_receiver.isPlaying())
							playstatus_receiver.sendPlayStop(PlayStopReason.DisabledBackgroundPlay, 0);
					}
				}
			}
		}
	};

	/**
	 * The callback fields passed below are instance initializers, which Java runs before this
	 * body, so they are already set. bFirstTime discards any saved state and starts every
	 * component empty; otherwise app_meta is restored first, before any component is built from
	 * it.
	 */
	public SolvolorUIBackground(Context context, Handler _handler, SolvolorMeta meta, boolean bFirstTime, boolean isDevelopment) throws IOException {
		this.app_context = context;
		this.handler = _handler;
		this.app_meta = meta;
		this.pref = SolvolorPref.getConfig(app_context);

		JSONObject jo;
		if (bFirstTime) {
			log.d("!!!! APP LAUNCHED !!!");
			if (isDevelopment) {
				SolvolorEventListener.getEventName(1);	//! text定義のデバッグ用
				meta.getMetaName(50);					//! text定義のデバッグ用
			}
			jo = new JSONObject();
			TreasureDataManager.onAppReset();
		} else {
			// loadState never throws; a missing or broken file gives an empty object, so every
			// component below starts with null state.
			jo = loadState();

			// 保存されたapp_metaの状態を復元
			final Object jv = jo.opt(EXTRA_APP_META);
			if (jv instanceof JSONObject) {
				meta.decodeState((JSONObject) jv);
			}
		}

		// 保存された状態があれば復元し、なければ空で生成する
		Object jv = jo.opt(EXTRA_POLICY_CHECKER);
		// Each component is given its saved sub-object when it is a JSON object; otherwise it gets
		// null and builds its default state.
		if (jv instanceof JSONObject) {
			policy_checker = new PolicyChecker(context, _handler, meta, pref, callback_policy_checker, (JSONObject) jv);
		} else {
			policy_checker = new PolicyChecker(context, _handler, meta, pref, callback_policy_checker, null);
		}
		jv = jo.opt(EXTRA_LOGIN_STATE);
		if (jv instanceof JSONObject) {
			login_state = new LoginState(context, _handler, meta, pref, callback_login_state, (JSONObject) jv);
		} else {
			login_state = new LoginState(context, _handler, meta, pref, callback_login_state, null);
		}
		jv = jo.opt(EXTRA_AUTH_RESULT);
		if (jv instanceof JSONObject) {
			final ObnoTorResult res = ObnoTorResult.decodeJSON(((JSONObject) jv));
			area_auth = new ObnoTor(context, _handler, meta, callback_obnotor, res);
		} else {
			area_auth = new ObnoTor(context, _handler, meta, callback_obnotor, null);
		}
		jv = jo.opt(EXTRA_AUDIENCE_ONE);
		if (jv instanceof JSONObject) {
			audience_one = new AudienceOne(context, _handler, meta, (JSONObject) jv);
		} else {
			audience_one = new AudienceOne(context, _handler, meta, null);
		}
		// Area auth counts as required unless the saved state says otherwise, which covers both
		// the first launch and a missing file.
		bObnoTorRequired.set(jo.optBoolean(EXTRA_AREA_AUTH_REQUIRED, true));

		beacon_manager = new BeaconManager(context, _handler, meta, callback_beacon_manager);
		playstatus_receiver = new PlayStatusReceiver(context, _handler, meta, callback_playstatus_receiver);
		info_downloader = new InfoDownloader(context, _handler, meta, callback_info_downloader);
		timefree_limiter_db = new TimeFreeLimiterDB(context);

		// Called only after all components exist; the player restores its settings from the same
		// preferences that its save callback writes.
		playstatus_receiver.initialize(pref);

		// 画面ON/OFFの受信登録
		IntentFilter screen_filter = new IntentFilter();
		screen_filter.addAction(Intent.ACTION_SCREEN_ON);
		screen_filter.addAction(Intent.ACTION_SCREEN_OFF);
		// registerReceiver returns the latest matching sticky broadcast or null; it is fed to
		// onReceive so that any current screen state is recorded at once.
		screen_receiver.onReceive(context, context.registerReceiver(screen_receiver, screen_filter));

		// 初期状態でエリア確定状態の場合、完了イベントを流す
		if (area_auth.result.getLocalArea() != null) {
			// A restored result that already has a local area is replayed as a foreground,
			// non-user completion. This makes the components and any resumed managers see the area
			// without a new auth run.
			callback_obnotor.onComplete(area_auth.result, false, true);
		}

		log.d("ctor. AppActivated=%s,ScreenOn=%s", isAppActivated.get(), isScreenShown == null ? "?" : isScreenShown.get());

		enableSpeech();
	}

	/**
	 * Called only from setUIActivate when the state changes to active; every component is told in
	 * the same fixed order.
	 */
	protected void onUIActivated() {
		log.d("onUIActivated");
		policy_checker.onUIActivated();
		login_state.onUIActivated();
		area_auth.onUIActivated();
		beacon_manager.onUIActivated();
		info_downloader.onUIActivated();
		playstatus_receiver.onUIActivated();
	}

	/**
	 * Mirrors onUIActivated with the same component order, used for the change to inactive.
	 */
	protected void onUIDeactivated() {
		log.d("onUIDeactivated");
		policy_checker.onUIDeactivated();
		login_state.onUIDeactivated();
		area_auth.onUIDeactivated();
		beacon_manager.onUIDeactivated();
		info_downloader.onUIDeactivated();
		playstatus_receiver.onUIDeactivated();
	}

	/**
	 * Unregisters the screen receiver before disposing components, so no more broadcasts can post
	 * checks against disposed objects.
	 */
	public void dispose() {
		log.d("dispose");

		app_context.unregisterReceiver(screen_receiver);
		policy_checker.dispose();
		login_state.dispose();
		area_auth.dispose();
		timefree_limiter_db.dispose();

		beacon_manager.dispose();
		info_downloader.dispose();
		playstatus_receiver.dispose();

		last_activity.set(null);
	}

	/** 本メソッドはonResume時に呼んでください */
	void onActivityResume(SolvolorManager rm) {
		// Adding to the set and recording the Activity share the lock that fireSolvolorEvent uses
		// when copying the set, so both stay consistent for readers.
		synchronized (rm_set) {
			rm_set.add(rm);
			last_activity.set(rm.activity);
		}
		// Setting the timestamp before the check starts the one-second grace period, so this check
		// reports active and queues a delayed re-check.
		last_activity_changed = System.currentTimeMillis();
		proc_check_activate.run();

		// Event 1 goes only to the manager being resumed, not to all registered managers.
		rm.fireEventListener(1);
	}

	/** 本メソッドはonPause時に呼んでください */
	void onActivityPause(SolvolorManager rm) {
		// Event 2 is sent while the manager is still in rm_set, before its removal below.
		rm.fireEventListener(2);

		// State is saved on every pause; saveState skips the write if area auth is running or
		// nothing changed.
		saveState();

		synchronized (rm_set) {
			rm_set.remove(rm);
		}
		// Keeps the UI active for one more second after the last pause, so the next Activity has
		// time to resume.
		last_activity_changed = System.currentTimeMillis();
		proc_check_activate.run();
	}

	/** バックグラウンド起動中フラグ。設定中はUIをアクティブとして扱います */
	private boolean isInBackgroundBoot;

	/**
	 * Re-evaluates at once, so clearing the flag can switch the UI to inactive if no manager is
	 * resumed.
	 */
	public void setInBackgroundBoot(boolean isInBackgroundBoot) {
		this.isInBackgroundBoot = isInBackgroundBoot;
		proc_check_activate.run();
	}

	/** イベントを登録中の全RadikoManagerに配信します */
	private void fireSolvolorEvent(final int event) {
		// Events raised on other threads are posted to the handler and re-enter this method there;
		// listeners are always called on the UI thread.
		if (!UIUtil.isUIThread()) {
			// UIスレッドに切り替えて実行
			handler.post(new Runnable() {
				@Override
				public void run() {
					fireSolvolorEvent(event);
				}
			});
			return;
		}

		// ロック中にリスナを呼ばないよう一旦リストコピー
		final ArrayList<SolvolorManager> lst = new ArrayList<SolvolorManager>(3);
		final boolean isLog;
		// Copying the set under the lock lets a listener resume or pause managers without changing
		// the set while it is being iterated.
		synchronized (rm_set) {
			lst.addAll(rm_set);
			// 頻繁に発生するイベントはログに出さない
			isLog = event != 101 && event != 203;
		}
		// The event name is looked up once per event, not once per receiving manager.
		final String event_text = SolvolorEventListener.getEventName(event);

		for (SolvolorManager rm : lst) {
			if (isLog) {
				log.d("fireSolvolorEvent %s to %s", event_text, rm.activity.getClass().getSimpleName());
			}

			rm.fireEventListener(event);
		}
	}
	private void saveState() {
		// A result captured in the middle of an auth run is not persisted; the previous file stays
		// as it is.
		if (area_auth.isRunning()) {
			// エリア認証中は保存しない
			return;
		}

		try {
			JSONObject jo = new JSONObject();

			JSONObject jo2;

			jo2 = policy_checker.encodeJSON();
			if (jo2 != null)
				jo.put(EXTRA_POLICY_CHECKER, jo2);

			jo2 = login_state.encodeJSON();
			if (jo2 != null)
				jo.put(EXTRA_LOGIN_STATE, jo2);

			jo2 = audience_one.encodeJSON();
			if (jo2 != null)
				jo.put(EXTRA_AUDIENCE_ONE, jo2);
			jo.put(EXTRA_AREA_AUTH_REQUIRED, bObnoTorRequired.get());

			// The area result is written together with app_meta, so the next launch can replay the
			// completion in the constructor.
			jo2 = area_auth.result.encodeJSON(true, true, true);
			if (jo2 != null)
				jo.put(EXTRA_AUTH_RESULT, jo2);

			// app_meta
			jo2 = app_meta.encodeState();
			if (jo2 != null)
				jo.put(EXTRA_APP_META, jo2);

			String state = jo.toString();
			// Example: two pauses with no changes in between produce equal strings, so the second
			// pause writes nothing.
			if (state.equals(last_state))
				return;
			last_state = state;
			byte[] buf = TextUtil.encodeUTF8(state);
			// MODE_PRIVATE replaces the whole file each time; any failure, including JSON errors,
			// is caught below and only printed.
			try (FileOutputStream os = app_context.openFileOutput(STATE_FILENAME, Context.MODE_PRIVATE)) {
				os.write(buf);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private JSONObject loadState() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (FileInputStream is = app_context.openFileInput(STATE_FILENAME)) {
				byte[] tmp = new byte[4096];
				while (true) {
					int c = is.read(tmp, 0, tmp.length);
					// Reads 4096-byte chunks until read returns -1 at end of file; a zero return
					// also stops the loop.
					if (c <= 0)
						break;
					bos.write(tmp, 0, c);
				}
			}
			final String text = TextUtil.decodeUTF8(bos.toByteArray());
			// A null decode result gives an empty object, and any exception (missing file, invalid
			// JSON) also gives an empty object.
			return text == null ? new JSONObject() : new JSONObject(text);
		} catch (Throwable e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/**
	 * LoginState asks for activation through this callback and reports its outcomes as events
	 * 501–503 to every resumed manager.
	 */
	private final LoginState.Callback callback_login_state = new LoginState.Callback() {
		@Override
		public boolean isUIActivated() {
			return isAppActivated.get();
		}
		@Override
		public void onBackgroundSessionUpdatePermanentError(String statusCode) {
			fireSolvolorEvent(501);
		}
		@Override
		public void onUserRollChanged() {
			fireSolvolorEvent(502);
		}
		@Override
		public void onUnpaid() {
			fireSolvolorEvent(503);
		}
	};

	private final ObnoTor.Callback callback_obnotor = new ObnoTor.Callback() {
		@Override
		public LoginAPIResponse getLoginAPIResponse() {
			return login_state.account_data;
		}

		@Override
		public boolean isAppActivated() {
			return isAppActivated.get();
		}

		/** エリア認証処理の失敗時も呼ばれます */
		@Override
		public void onComplete(ObnoTorResult result, boolean userTrigger, boolean isForeground) {
			proc_check_activate.run();// 認証終了に合わせてアクティブ状態を再判定する

			// Only the Complete state counts as success; every other state, including failures,
			// goes to the else branch.
			final boolean success = result.getState() == ObnoTorState.Complete;
			if (success) {
				final SolvolorArea area = area_auth.result.getLocalArea();
				final String app_type = area_auth.result.getAppType();
				// The beacon manager gets a null id when the result has no local area.
				beacon_manager.onObnoTorComplete(area != null ? area.id : null, app_type);
				playstatus_receiver.onObnoTorComplete(area_auth.result);
				info_downloader.onObnoTorComplete(area_auth.result);

				if (isForeground) {
					fireSolvolorEvent(102);
				}
				if (userTrigger && isForeground) {
					// ユーザーが強制的に認証リクエストを発行した場合
					fireSolvolorEvent(104);
				}
			} else {
				if (isForeground)
					fireSolvolorEvent(103);
			}
		}

		@Override
		public void onProgress(ObnoTorResult result) {
			fireSolvolorEvent(101);
		}
	};
	private final BeaconManager.Callback callback_beacon_manager = new BeaconManager.Callback() {};
	/**
	 * Turns playback changes into events 201–203 and persists player settings on request.
	 */
	private final PlayStatusReceiver.Callback callback_playstatus_receiver = new PlayStatusReceiver.Callback() {
		@Override
		public void save() {
			try {
				SharedPreferences.Editor e = pref.edit();
				playstatus_receiver.save(e);
				// commit writes the preferences synchronously; errors are printed and not passed
				// to the player.
				e.commit();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPlayStart() {
			fireSolvolorEvent(201);
		}
		@Override
		public void onPlayStop() {
			// Managers get event 202 before the stop reason is checked or rewritten below.
			fireSolvolorEvent(202);
			
			PlayStopReason reason = playstatus_receiver.getStopReason();
			log.d("onPlayStop: reason=%s", reason);
			// When the login change leaves the user area-free, the stop is marked silent and a
			// session refresh is forced. After a timer stop with no repeat set, the timer duration
			// is reset to 0.
			if (reason == PlayStopReason.LoginStateChanged && login_state.isAreaFree()) {
				// 停止理由を通知しないものに置き換える
				playstatus_receiver.setStopReason(PlayStopReason.LoginStateChangedSilent);

				// セッション更新する
				login_state.forceBackgroundSessionUpdate();
			} else if ((reason == PlayStopReason.Offtimer_Elapsed) && !playstatus_receiver.isOffTimerRepeat()) {
				// オフタイマーリピートでないときはオフタイマー設定クリア
				playstatus_receiver.__setOffTimerDuration(0);
			}
		}
		@Override
		public void onPlayStatusMinor() {
			fireSolvolorEvent(203);
		}

	};
	/**
	 * InfoDownloader event numbers are forwarded unchanged, and its delay comes from the player.
	 */
	private final InfoDownloader.Callback callback_info_downloader = new InfoDownloader.Callback() {
		@Override
		public void onDataUpdate(int event) {
			fireSolvolorEvent(event);
		}
		@Override
		public int getDelay() {
			return playstatus_receiver.getDelay();
		}
	};
	private final PolicyChecker.Callback callback_policy_checker = new PolicyChecker.Callback() {
		@Override
		public void onPolicyLoaded() {
			fireSolvolorEvent(504);
		}
	};

	/**
	 * Set only on the main thread, after the engine reports SUCCESS; until then addSpeech drops
	 * the text.
	 */
	private TextToSpeech tts;
	private boolean willSpeechEnabled;
	/**
	 * Static, so utterance ids keep counting up across instances of this class.
	 */
	private static int utteranceIdSeed = 0;
	/**
	 * Moves from NONE to INITIALIZING in enableSpeech and to INITIALIZED after a successful init;
	 * getSpeechStatus exposes the raw value.
	 */
	private int tts_status = TTS_STATUS_NONE;
	private static final int TTS_STATUS_NONE = 0;
	public static final int TTS_STATUS_INITIALIZING = 1;
	private static final int TTS_STATUS_INITIALIZED = 2;

	public int getSpeechStatus() {
		return tts_status;
	}

	private void enableSpeech() {
		this.willSpeechEnabled = isTextToSpeechRequired();
		// Starts the engine only once: the status check blocks a second start while an earlier
		// start is still in progress.
		if (willSpeechEnabled && tts == null && tts_status == TTS_STATUS_NONE) {
			tts_status = TTS_STATUS_INITIALIZING;
			log.d("initializing TextToSpeech…");
			new AsyncTask<Void, Void, TextToSpeech>() {
				TextToSpeech tmp_tts;
				final TextToSpeech.OnInitListener tts_init_listener = new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						// On failure the engine is not adopted and tts_status is left as it is.
						if (status != TextToSpeech.SUCCESS) {
							log.d("speech initialize failed. status=%s", status);
							return;
						}
						UIUtil.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								// willSpeechEnabled is checked again on the main thread, so an
								// engine that finishes after speech was turned off is shut down
								// and not kept.
								if (!willSpeechEnabled) {
									log.d("shutdown TextToSpeech…");
									tmp_tts.shutdown();
								} else {
									tts = tmp_tts;
									tts_status = TTS_STATUS_INITIALIZED;
									log.d("speech initialize completed.");
								}
							}
						});
					}
				};

				@Override
				protected TextToSpeech doInBackground(Void... params) {
					// The TextToSpeech constructor runs on the AsyncTask worker; the listener
					// reads tmp_tts, which is assigned here.
					tmp_tts = new TextToSpeech(app_context, tts_init_listener);
					return tmp_tts;
				}
			}.execute();
		}

		// Shuts down an engine that is already adopted once speech is no longer wanted, and resets
		// the status so a later call can start a new one.
		if (!willSpeechEnabled && tts != null) {
			log.d("shutdown TextToSpeech…");
			tts.shutdown();
			this.tts = null;
			tts_status = TTS_STATUS_NONE;
		}
	}

	/**
	 * Can be called from any thread; the text is spoken on the main thread.
	 */
	public void addSpeech(final String text) {
		UIUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Null or empty text is ignored before the engine is checked.
					if (TextUtils.isEmpty(text))
						return;
					if (tts == null) {
						log.e("addSpeech: tts is null");
						return;
					}
					// QUEUE_FLUSH drops any utterance still queued or speaking, so only the latest
					// text is heard; each call gets a new numeric id.
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, Integer.toString(++utteranceIdSeed));
				} catch (Throwable e) {
					e.printStackTrace();
					log.e("addSpeech failed.");
				}
			}
		});
	}

	/**
	 * Read by enableSpeech to decide whether the engine should be started or shut down.
	 */
	private boolean isTextToSpeechRequired() {
		return true;
	}
}
