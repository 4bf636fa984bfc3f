/*
 * Hosts the app's single-activity fragment UI and turns launch URIs, service requests and
 * lifecycle events into page changes and playback requests. Launch intents and openUrl feed the
 * capped pendingUris queue. dispatchPage is the central step: once a session exists it drains that
 * queue through dispatchUrl, then applies the static pendingDispatch JSON left by setNewScreen or
 * by an activity that was not resumed, and otherwise falls back to the top page. With no session
 * or an errored one, dispatchPage hands over to areaCheckRunnable, which drives the visible
 * AreaCheckFragment or, when not resumed, polls updateBackgroundObnoTor on the host handler until
 * area data is complete or an error is spoken. startUpAudienceOne gates both paths and
 * checkAppPermissionAndStart gates the area check; each returns true when the caller must stop and
 * wait for a later re-dispatch.
 */
package jp.solvolor.Player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ads.AdHelper;

import app.obnotor.ObnoTorError;
import app.obnotor.ObnoTorInfo;
import app.obnotor.ObnoTorState;
import app.obnotor.FmApi;
import app.obnotor.GuideParser;
import app.obnotor.LoginSessionInfo;
import app.obnotor.PlaySpec;
import app.obnotor.PlayStopReason;
import app.obnotor.Prefecture;
import app.obnotor.ProgramTime;
import app.obnotor.ApiEndpoints;
import app.obnotor.ResourceIds;
import app.obnotor.Station;

import app.beacon.FmService;

import app.feed.BackgroundController;
import app.feed.AudienceOne;
import app.feed.ImageDownloader;
import app.feed.ListenLogger;
import app.feed.LoginSession;
import app.feed.MediaTracker;
import app.feed.PlayStatusReceiver;
import app.feed.PolicyChecker;
import app.feed.SolvolorManager;
import app.feed.RequestTask;
import app.feed.Screen;
import app.feed.TextFormatter;

import app.location.GoogleLocationHelper;
import app.location.LogoLoader;
import app.location.ShareType;

import app.meta.LocationFinder;
import app.meta.SolvolorMeta;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.Player.common.FmTunerOnlyService;
import jp.solvolor.Player.service.PlayService;
import jp.solvolor.Player.util.EvveTroManager;

import live.program.loader.ProgramTracker;
import live.program.loader.StationProgramLoader;

import org.json.JSONObject;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.LoginCallback;
import jp.solvolor.LibUtil.ThreadUtil;

/**
 * The static fields pendingDispatch and currentActivity are shared by every instance, so a
 * recreated activity still sees a request queued while an earlier instance was alive.
 */
public class ActCustomSchema extends FragmentActivity {

	/**
	 * Matches tokens of the form "_(solvolor-NAME)" where NAME is one of the listed words;
	 * "_(solvolor-_)" is the escape that expands to a single underscore in expandPlaceholders.
	 */
	public static final Pattern placeholderPattern = Pattern.compile("_\\(radiko-(_|uid|delay|area|station|device|device_name|app)\\)");
	static final Logger log = new Logger("RkAct");
	/**
	 * Shared image downloader, named lifecycle. initViews gives it the host handler,
	 * onResumeAfterSuper starts its thread, onPauseBeforeSuper stops it and releaseResources
	 * releases it.
	 */
	static final ImageDownloader lifecycle = new ImageDownloader();
	/**
	 * Computed once at class load from the running SDK level. checkAppPermission walks it in array
	 * order, which matters for the way it drops location entries.
	 */
	static final String[] requiredPermissions = getRequiredPermissions();
	static final int containerId = ViewIds.containerId;
	/**
	 * Parses back-stack entry names written by addFragment. Group 1 is the text before the first
	 * "=>", so "A=>B" gives "A", and findAndPopFragment and popBackStack look that name up with
	 * findFragmentByName.
	 */
	static final Pattern stackEntryPattern = Pattern.compile("(.+?)=>(.+?)");
	// enter, exit, popEnter, popExit for each transition type
	static final int[][] transitionAnimations = {
			{0, 0, 0, 0},
			{AnimIds.transit1Enter, AnimIds.transit1Exit, AnimIds.transit1PopEnter, AnimIds.transit1PopExit},
			{AnimIds.transit2Enter, AnimIds.transit2Exit, AnimIds.transit2Enter, AnimIds.transit2Exit},
			{AnimIds.transit3Enter, AnimIds.transit3Exit, AnimIds.transit3PopEnter, AnimIds.transit3PopExit},
			{AnimIds.transit3PopEnter, AnimIds.transit3PopExit, AnimIds.transit4PopEnter, AnimIds.transit3Exit},
			{AnimIds.transit3PopEnter, AnimIds.transit3PopExit, AnimIds.transit4PopEnter, AnimIds.transit3PopExit},
			{AnimIds.transit3PopEnter, AnimIds.transit3Exit, AnimIds.transit3PopEnter, AnimIds.transit3Exit},
			{AnimIds.transit7Enter, AnimIds.transit7Exit, AnimIds.transit7Enter, AnimIds.transit7Exit},
			{AnimIds.transit8Enter, AnimIds.transit3Exit, AnimIds.transit3PopEnter, AnimIds.transit8PopExit},
			{AnimIds.transit3PopEnter, AnimIds.transit8PopExit, AnimIds.transit7Enter, AnimIds.transit3Exit},
	};
	/**
	 * Accepts only the exact paths "/share" and "/share/". dispatchUrl applies it only when the
	 * URI host is one of allowedHosts.
	 */
	static final Pattern sharePathPattern = Pattern.compile("\\A/share/?\\z");
	/**
	 * Matches a path made of one segment of word characters or hyphens: "/ABC-1" captures "ABC-1",
	 * while "/" and "/a/b" do not match.
	 */
	static final Pattern pathSegmentPattern = Pattern.compile("\\A/([\\w\\-]+)\\z");
	/**
	 * Same rule as pathSegmentPattern, applied to a URI fragment that has no leading slash.
	 */
	static final Pattern idPattern = Pattern.compile("\\A([\\w\\-]+)\\z");
	/**
	 * dispatchUrl compares these case-insensitively against the URI host when it looks for share
	 * links.
	 */
	static final String[] allowedHosts = {
			"player.example",
			"stream.example",
			"alliance.stream.example", "dev.stream.example", "ts.stream.example",
			"stream.cdn.example",
			"stream2.example",
			"solvolor.jp",
	};
	/**
	 * Shared generator behind playRandomStation.
	 */
	static final Random random = new Random();
	/**
	 * onResume sets this to the resumed instance and releaseResources clears it. setNewScreen
	 * reads it on the main thread, so it can reach the live activity without keeping it from being
	 * collected.
	 */
	static WeakReference currentActivity;
	/**
	 * Holds one queued navigation request as JSON. Type 1 opens the time-shift player (mode,
	 * station, aor, target_time, force_seek, share_url) and type 2 opens the live player (mode,
	 * station, aor). Each writer replaces any earlier request. dispatchPendingTimeshift consumes
	 * and clears it, and dispatchPage drops it when an area check is needed.
	 */
	static JSONObject pendingDispatch;
	public SolvolorManager solvolorManager;
	/**
	 * Logo maps loaded by LogoLoader with size codes 1 and 2. They stay null until a session
	 * without error exists, and recycleBitmaps recycles and nulls them during onDestroy.
	 */
	public HashMap thumbnailCacheSmall, thumbnailCacheLarge;
	public LoginCallback host;
	public ProgramTracker programList;
	public StationProgramLoader sessionHelper;
	/**
	 * Text of the raw policy resource with carriage returns removed, filled by loadPolicyText
	 * during initViews. It stays null if reading fails.
	 */
	public String policyText;
	public FragmentManager fragmentManager;
	/**
	 * isCreated is true from onCreate until onDestroy begins. isResumed follows onResume and
	 * onPause. Posted runnables check both before they touch fragments.
	 */
	public boolean isCreated = false;
	public boolean isResumed = false;
	/**
	 * Deep-link URIs waiting for dispatchPage, oldest first. addPendingUri keeps at most 10 of
	 * them, and the list is saved and restored when the activity is recreated.
	 */
	ArrayList pendingUris;
	/**
	 * Fallback logos for live and time-free. They are loaded once a session exists and recycled in
	 * releaseResources, and getLogoDrawable wraps whichever one the caller picks.
	 */
	Bitmap logoBitmapLight;
	Bitmap logoBitmapDark;
	GoogleLocationHelper locationClient;
	/**
	 * True from the user confirming the permission dialog until onRequestPermissionsResult arrives
	 * for request code 1. It is kept in instance state so a recreated activity does not ask a
	 * second time.
	 */
	boolean permissionRequesting = false;
	/**
	 * Set after a permission result, so the next non-resumed run of areaCheckRunnable cancels
	 * background boot instead of continuing it.
	 */
	boolean resumeFromPermissions = false;
	/**
	 * backgroundBoot is set when the activity is launched with the background-start action and is
	 * read by onResumeAfterSuper. backgroundBootStarted (below) becomes true once
	 * areaCheckRunnable has sent PlayService the start action, and cancelBackgroundBoot acts only
	 * while it is true.
	 */
	boolean backgroundBoot = false;
	/**
	 * Makes the location-enabled check in updateBackgroundObnoTor run once per activity instance,
	 * however many times the poll repeats.
	 */
	boolean areaCheckDone;
	/**
	 * Incremented on entry to dispatchPage and decremented in its finally block, so it counts the
	 * dispatchPage calls currently in progress, nested calls included.
	 */
	int dispatchDepth = 0;
	/**
	 * True only while areaCheckRunnable empties the back stack.
	 */
	boolean popping = false;
	boolean backgroundBootStarted = false;
	/**
	 * Removes a leading "msg:" from an auth1 error text before it is spoken, so "msg:abc" becomes
	 * "abc".
	 */
	final Pattern messagePrefixPattern = Pattern.compile("\\Amsg:");
	/**
	 * Fragments attached to the activity's fragment manager, kept by fragmentCallbacks. The list's
	 * own monitor guards it, and getFragments copies it under the same lock.
	 */
	private final ArrayList attachedFragments = new ArrayList<>();
	/**
	 * initViews registers these callbacks non-recursively, so only fragments attached directly to
	 * the support fragment manager are recorded. releaseResources unregisters them.
	 */
	private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
		@Override
		public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
			synchronized( attachedFragments) {
				log.info("onFragmentAttached %d %s", attachedFragments.size(), f.getClass().getSimpleName());
				attachedFragments.add(f);
			}
		}

		@Override
		public void onFragmentDetached(FragmentManager fm, Fragment f) {
			synchronized( attachedFragments) {
				log.info("onFragmentDetached %d %s", attachedFragments.size() - 1, f.getClass().getSimpleName());
				attachedFragments.remove(f);
			}
		}
	};
	/**
	 * The fragment that the most recent findAndPopFragment call popped to, or null when no entry
	 * matched.
	 */
	private BaseFragment lastFragment = null;
	/**
	 * Both this runnable and updateBackgroundObnoTor re-post it on the host handler, so it works
	 * as a polling loop. Each run ends in one of four ways: it returns, it schedules another run,
	 * it opens AreaCheckFragment, or it reaches dispatchPage.
	 */
	public final Runnable areaCheckRunnable = new Runnable(){
		@Override
		public void run(){
			if( ActCustomSchema.this.isFinishing()){
				log.info("proc_openAreaCheck: activity is finishing.");
				return;
			}
			if( ! ActCustomSchema.this.isCreated){
				log.info("proc_openAreaCheck: activity is destroyed.");
				return;
			}
			// A requested refresh, which exitApp requests, abandons the check. Exceptions from
			// exitApp are swallowed here because teardown may already be under way.
			if( solvolorManager.isRefreshRequested()){
				try{
					exitApp("proc_openAreaCheck: isExitMode() detected.");
				}catch (Throwable ex){
				}
				return;
			}
			// When the policy is agreed, the startup gate and the permission gate run first. Each
			// returns true while it waits for the user or the network, and their callbacks later
			// re-enter dispatchPage or this runnable.
			if(App1.session.policyChecker.agreeState){
				if (startUpAudienceOne()) return;
				if (checkAppPermissionAndStart()) return;
			}
			ObnoTorInfo authInfo = solvolorManager.getDataStore();
			if( ActCustomSchema.this.isResumed){
				try{
					// Flushes queued fragment transactions so that getCurrentFragment and the
					// back-stack count below reflect the actual state.
					ActCustomSchema.this.getSupportFragmentManager().executePendingTransactions();
				}catch(Throwable ex){
					ex.printStackTrace();
				}
				logBackstack();
				ObnoTorError error = authInfo.getError();
				SolvolorMeta s = ActCustomSchema.this.getSessionState();
				// An empty formatted message means the error has nothing to show, so no toast
				// appears.
				String msg = s.formatPath(error.getMessageResId(host.getContext()));
				if( msg.length() > 0){
					host.show_toast(true, msg);
				}
				cancelBackgroundBoot();
				BaseFragment current = getCurrentFragment();
				// Any other page is cleared off the back stack first. The runnable then re-posts
				// itself so the pops settle before AreaCheckFragment replaces whatever remains.
				if(! (current instanceof AreaCheckFragment)){
					popping = true;
					boolean popped = false;
					while(ActCustomSchema.this.fragmentManager.getBackStackEntryCount() != 0){
						ActCustomSchema.this.popBackStack(0);
						popped = true;
					}
					popping = false;
					if( popped){
						log.info("proc_openAreaCheck: waiting fragment update");
						ActCustomSchema.this.host.handler.post(ActCustomSchema.this.areaCheckRunnable);
					}else{
						log.info("proc_openAreaCheck: open V6FragmentAreaCheck...");
						replaceFragment(AreaCheckFragment.newInstance(), 1);
						solvolorManager.setBusy(true);
					}
				}else{
					// AreaCheckFragment is already visible, so its check task is run again in
					// place instead of replacing the page.
					solvolorManager.setBusy(true);
					((AreaCheckFragment)current).areaCheckTask.run();
				}
			}else{
				// Not resumed: this is the background-boot path, which only polling drives.
				if( ActCustomSchema.this.resumeFromPermissions){
					log.info("proc_openAreaCheck: resumeFromPermissionsResult is true.");
					cancelBackgroundBoot();
				}else if( authInfo.isAreaCheckActivityRequired()){
					log.info("proc_openAreaCheck: isAreaCheckActivityRequired() is true.");
					cancelBackgroundBoot();
				}else if( authInfo.getArea() != null){
					log.info("proc_openAreaCheck: getLocalArea() is not null.");
					if(backgroundBootStarted){
						cancelBackgroundBoot();
						ActCustomSchema.this.dispatchPage("background boot completed");
					}
				}else{
					PolicyChecker policy = App1.session.policyChecker;
					// The policy state is not loaded yet, so the check retries in 100 ms.
					if(policy == null || policy.policyState == 0){
						ActCustomSchema.this.host.handler.postDelayed(ActCustomSchema.this.areaCheckRunnable, 100);
						return;
					}
					if(!policy.agreeState){
						log.info("proc_openAreaCheck: can't skip policy agreement.");
						cancelBackgroundBoot();
						return;
					}
					if(startUpAudienceOne()) return;
					if (checkAppPermissionAndStart()) return;
					// Waits in 100 ms steps while getTtsState() returns 1, because errors on this
					// path are spoken through getApp().speak.
					if( solvolorManager.getApp().getTtsState() == 1){
						log.info("updateBackgroundObnoTor: tts initializing...");
						ActCustomSchema.this.host.handler.postDelayed(ActCustomSchema.this.areaCheckRunnable, 100);
						return;
					}
					// The start intent goes out once per boot attempt: backgroundBootStarted
					// blocks a second one while polling, and cancelBackgroundBoot later sends the
					// matching end action.
					if(!backgroundBootStarted){
						log.info("startBackgroundBoot: start.");
						backgroundBoot = false;
						backgroundBootStarted = true;
						solvolorManager.getApp().setActivated(true);

						Intent intent = new Intent(ActCustomSchema.this.host.getContext(), PlayService.class);
						intent.setAction( "jp.solvolor.Player.ACTION_BACKGROUND_BOOT_START");
						FmService.sendIntent(ActCustomSchema.this.host.getContext(), intent);
						solvolorManager.setBusy(true);
					}
					updateBackgroundObnoTor();
				}
			}
		}
	};

	/**
	 * isCreated is set before anything else. setupWindow runs before super.onCreate and initViews
	 * so the window feature is requested before any content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		ActCustomSchema.log.info("(%s onCreate(1arg)", this.getClass().getSimpleName());
		this.isCreated = true;
		this.setupWindow();
		super.onCreate(savedInstanceState);
		this.initViews(savedInstanceState);
		ActCustomSchema.log.info(")%s onCreate(1arg)", this.getClass().getSimpleName());
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs){
		View v = super.onCreateView(name, context, attrs);
		return v;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		ActCustomSchema.log.info("(%s onPostCreate(1arg)", this.getClass().getSimpleName());
		super.onPostCreate(savedInstanceState);
		ActCustomSchema.log.info(")%s onPostCreate(1arg)", this.getClass().getSimpleName());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		ActCustomSchema.log.info("(%s onRestoreInstanceState(1arg)", this.getClass().getSimpleName());
		super.onRestoreInstanceState(savedInstanceState);
		ActCustomSchema.log.info(")%s onRestoreInstanceState(1arg)", this.getClass().getSimpleName());
	}

	/**
	 * Saves the queued URIs and the in-flight permission flag; handleLaunchIntent restores both
	 * when savedInstanceState is not null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		ActCustomSchema.log.info("(%s onSaveInstanceState", this.getClass().getSimpleName());
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("uri_list", this.pendingUris);
		outState.putBoolean("permission_requesting", this.permissionRequesting);
		ActCustomSchema.log.info(")%s onSaveInstanceState", this.getClass().getSimpleName());
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs){
		View v = super.onCreateView(parent, name, context, attrs);
		return v;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState){
		ActCustomSchema.log.info("(%s onPostCreate(2arg)", this.getClass().getSimpleName());
		super.onPostCreate(savedInstanceState, persistentState);
		ActCustomSchema.log.info(")%s onPostCreate(2arg)", this.getClass().getSimpleName());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState){
		ActCustomSchema.log.info("(%s onRestoreInstanceState(2arg)", this.getClass().getSimpleName());
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		ActCustomSchema.log.info(")%s onRestoreInstanceState(2arg)", this.getClass().getSimpleName());
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState){
		ActCustomSchema.log.info("(%s onSaveInstanceState(2arg)", this.getClass().getSimpleName());
		super.onSaveInstanceState(outState, outPersistentState);
		ActCustomSchema.log.info(")%s onSaveInstanceState(2arg)", this.getClass().getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState){
		ActCustomSchema.log.info("(%s onCreate(2arg)", this.getClass().getSimpleName());
		super.onCreate(savedInstanceState, persistentState);
		ActCustomSchema.log.info(")%s onCreate(2arg)", this.getClass().getSimpleName());
	}

	/**
	 * Shown when no permission other than notifications was granted. The dialog cannot be
	 * cancelled, so the user must either open the app's settings page or exit the app.
	 */
	private void showLocationPermissionDialog(){
		host.showDialog(new AlertDialog.Builder(ActCustomSchema.this)
				.setTitle("位置情報の使用許可")
				.setMessage("ラジコは、あなたの今いるエリア内の放送局が聴けるサービスです。\nラジコを利用するには、位置情報が必要です。\nアプリの権限で位置情報を有効にしてください。")
				.setPositiveButton("アプリ情報", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which){
						openAppSettings(ActCustomSchema.this, getPackageName());
					}
				})
				.setNegativeButton("終了", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which){
						exitApp("permission request not granted.");
					}
				})
				.setCancelable(false)
				.create());
	}

	/**
	 * Opens the system app-details screen for packageName, using a "package:" URI built by
	 * Uri.fromParts.
	 */
	public static void openAppSettings(Context context, String packageName){
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", packageName, null));
		context.startActivity(intent);
	}

	/**
	 * Drops the event while App1.initialized is false, so events fired before setup are lost
	 * rather than queued.
	 */
	private void logAppsFlyerEvent(String eventName, HashMap variable){
		if(App1.initialized){
			AppsFlyerLib.getInstance().logEvent(host.getContext().getApplicationContext(), eventName, variable);
		}
	}

	/**
	 * Compares toString values, the same string addFragment uses as the fragment tag and inside
	 * back-stack entry names. Only BaseFragment instances in the attached snapshot can match;
	 * otherwise the result is null.
	 */
	private BaseFragment findFragmentByName(String name){
		List fragments = getFragments();
		if( fragments != null){
			for( Object item : fragments){
				if( item instanceof BaseFragment && item.toString().equals(name)) return( BaseFragment)item;
			}
		}
		return null;
	}

	/**
	 * On API 33 and above the list gains POST_NOTIFICATIONS; it is otherwise the same.
	 */
	private static String[] getRequiredPermissions(){
		if(Build.VERSION.SDK_INT >= 33){
			return new String[]{
					"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK",
					"android.permission.BROADCAST_STICKY", "android.permission.RECEIVE_BOOT_COMPLETED",
					"android.permission.VIBRATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
					"android.permission.POST_NOTIFICATIONS"
			};
		}else{
			return new String[]{
					"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK",
					"android.permission.BROADCAST_STICKY", "android.permission.RECEIVE_BOOT_COMPLETED",
					"android.permission.VIBRATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
			};
		}
	}

	/**
	 * Only the event name reaches logAppsFlyerEvent, and the map sent with it is empty.
	 */
	private void logStationEvent(String name, String stationName, Station station, long elapsedMillis){
		HashMap map = new HashMap();
		this.logAppsFlyerEvent(name, map);
	}

	/**
	 * Runs on the thread that exitApp starts. The list must hold Strings, and any failure,
	 * including a failed cast, is logged rather than thrown.
	 */
	private void sendStopUris(ArrayList uris){
		try{
			String[] items = (String[])uris.toArray(new String[0]);
			FmApi.queryProvider(this.getContentResolver(), "/stop", items);
		}catch(Throwable ex){
			ActCustomSchema.log.error(ex);
		}
	}

	/**
	 * The order of steps matters. The lifecycle callbacks are registered before any fragment can
	 * attach, host is built before the downloader handler and solvolorManager, and
	 * handleLaunchIntent runs last because it needs both. A fresh start (no saved state) schedules
	 * the splash stop reason, clears both banner-hidden flags and sends PlayService an app_reset
	 * intent; a restored start sends the intent with no action.
	 */
	private void initViews(Bundle savedInstanceState){
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		fragmentManager.registerFragmentLifecycleCallbacks(this.fragmentCallbacks, false);
		this.loadPolicyText();
		this.host = new LoginCallback(this, new LoginCallback.StringResolver(){

			@Override
			public java.lang.String resolve(int messageId, Object... args){
				return ActCustomSchema.this.getSessionState().formatPath(messageId, args);
			}
		});
		lifecycle.setHandler(this.host.handler);
		this.solvolorManager = new SolvolorManager(this, App1.getSession(this, savedInstanceState == null), new SolvolorManager.TimeFreeChecker(){

			// True only when the visible page is a ProgramPlayerFragment already showing this
			// station and range. Any exception counts as false.
			@Override
			public boolean accept(Station station, long a, long b){
				try{
					BaseFragment currentFragment = ActCustomSchema.this.getCurrentFragment();
					if( currentFragment instanceof ProgramPlayerFragment) return ((ProgramPlayerFragment)currentFragment).isSameStationAndRange(station, a, b);
				}catch( Throwable ex){
					ex.printStackTrace();
				}
				return false;
			}
		});
		// The banner-hidden flags are cleared on every cold start. commit writes them
		// synchronously, before the layout loads.
		if(savedInstanceState == null){
			this.solvolorManager.scheduleState(PlayStopReason.SplashProgress);
			SharedPreferences cache = this.solvolorManager.getCache();
			cache
					.edit()
					.remove("live_top_banner_hidden")
					.remove("program_detail_banner_hidden")
					.commit();
		}
		this.setContentView(LayoutIds.activityMain);
		this.fragmentManager = this.getSupportFragmentManager();
		this.programList = new ProgramTracker(this.host, new ProgramTracker.DataSource(){

			@Override
			public java.lang.String getStationId(){
				// Appends a fixed program path to the base URL that getUrl(51) returns.
				return ActCustomSchema.this.getSessionState().getUrl(51) + "/v3/program/now/ALL.xml";
			}

			@Override
			public boolean isReady(){
				// ProgramTracker may load only while the activity is resumed.
				return ActCustomSchema.this.isResumed;
			}

			@Override
			public long getServerTime(){
				return ActCustomSchema.this.solvolorManager.getRecorder().getElapsedTime();
			}
		});

		this.sessionHelper = new StationProgramLoader(this.host, this.solvolorManager);
		// Location errors are spoken through sayBackgroundBootError.
		this.locationClient = new GoogleLocationHelper(this.host, this::sayBackgroundBootError);
		// Needs solvolorManager and host, so it must stay after both are built.
		this.handleLaunchIntent(savedInstanceState, this.getIntent());
		// Skipped when an exit is already requested, so the service is not contacted again during
		// shutdown.
		if( !this.solvolorManager.isRefreshRequested()){
			Intent serviceIntent = new Intent(this.getApplicationContext(), PlayService.class);
			if( savedInstanceState == null){
				serviceIntent.setAction("app_reset");
			}
			FmService.sendIntent(this.getApplicationContext(), serviceIntent);
		}
	}

	/**
	 * Window features have to be requested before content is added, which is why onCreate calls
	 * this before super.onCreate and setContentView. A failure in setFormat is logged and startup
	 * goes on.
	 */
	private void setupWindow(){
		this.getWindow().setFlags( 0x1000000, 0x1000000);
		this.requestWindowFeature( 1);
		this.getWindow().setBackgroundDrawable(new ColorDrawable( Color.WHITE));
		this.getWindow().setSoftInputMode( 0x3 | 0x10);
		try{
			this.getWindow().setFormat( 1);
		}catch(Throwable ex){
			log.warn("cannot set pixel format %s", ex.getMessage());
		}
	}

	/**
	 * onDestroy calls this after super.onDestroy. It nulls solvolorManager, host and the helper
	 * objects, so no method that dereferences them may run afterwards; getSessionState is the
	 * exception, since it rebuilds the manager. It also disposes the global App1.session and
	 * clears the static currentActivity.
	 */
	private void releaseResources(){
		this.solvolorManager.isRefreshRequested();
		lifecycle.release(log);
		this.programList.dispose();
		this.programList = null;
		this.sessionHelper.dispose();
		this.sessionHelper = null;
		this.fragmentManager = null;
		this.locationClient.stop(this.solvolorManager);
		this.solvolorManager.release();
		this.solvolorManager = null;
		BackgroundController s = App1.session;
		if( s != null){
			s.dispose();
			App1.session = null;
		}
		this.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(this.fragmentCallbacks);
		if( this.logoBitmapLight != null){
			this.logoBitmapLight.recycle();
			this.logoBitmapLight = null;
		}
		if( this.logoBitmapDark != null){
			this.logoBitmapDark.recycle();
			this.logoBitmapDark = null;
		}
		this.locationClient.release();
		this.fragmentManager = null;
		currentActivity.clear();
		currentActivity = null;
		this.host.dispose();
		this.host = null;
		this.fragmentManager = null;
	}

	/**
	 * Runs before super.onPause. When an exit is requested it pops every back-stack entry, then
	 * removes each attached fragment in its own transaction and executes it at once. A removal
	 * that fails is printed and skipped.
	 */
	private void onPauseBeforeSuper(){
		lifecycle.stopThread(log);
		if( this.solvolorManager.isRefreshRequested()){
			while(this.fragmentManager.getBackStackEntryCount() > 0){
				this.popBackStack(0);
			}
			List attached = this.fragmentManager.getFragments();
			Iterator i = attached.iterator();
			while(i.hasNext()){
				Fragment item = (Fragment)i.next();
				if( item == null){
					continue;
				}
				log.info("onPauseBeforeSuper: trying remove fragment: %s", item);
				try{
					FragmentTransaction tr = this.fragmentManager.beginTransaction();
					int transitResId = AnimIds.transit3Exit;
					tr.setCustomAnimations(transitResId, transitResId, transitResId, transitResId).remove(item).commit();
				}catch(Throwable ex){
					ex.printStackTrace();
					continue;
				}
				try{
					this.getSupportFragmentManager().executePendingTransactions();
				}catch(Throwable ex){
				}
			}
		}
	}

	/**
	 * Scans back-stack entries from the bottom (index 0). It pops, inclusively, to the first entry
	 * whose from-fragment is missing or is one of the top-level page types, or whose from-fragment
	 * is a ProgramPlayerFragment in the bottom entry. For example, with entries [Top=>Player,
	 * Player=>Detail] it pops both entries and returns the TopFragment. If no entry qualifies,
	 * nothing is popped and the result is null.
	 */
	private BaseFragment findAndPopFragment(int animation){
		// A playing session has its delay reset to 0 before the navigation.
		if( this.solvolorManager.hasSession() && this.solvolorManager.getRecorder().isPlaying()){
			this.solvolorManager.setDelay(0L);
		}
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		for( int i = 0; i < count; i++){
			FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
			String entryName = entry.getName();
			if( entryName == null){
				entryName = "";
			}
			Matcher m = stackEntryPattern.matcher(entryName);
			if( m.find()){
				BaseFragment fromFragment = findFragmentByName(m.group(1));
				if( fromFragment == null || fromFragment instanceof AreaCheckFragment || fromFragment instanceof TopFragment || fromFragment instanceof AreaPagerFragment || fromFragment instanceof TimeshiftFragment || fromFragment instanceof TimeTableFragment || fromFragment instanceof V6FragmentMylist){
					// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the matched entry is
					// popped along with every entry above it.
					fragmentManager.popBackStack(entry.getId(), 1);
					this.lastFragment = fromFragment;
					return fromFragment;
				}else if(fromFragment instanceof ProgramPlayerFragment && i == 0){
					fragmentManager.popBackStack(entry.getId(), 1);
					this.lastFragment = fromFragment;
					return fromFragment;
				}
			}
		}
		this.lastFragment = null;
		return null;
	}

	/**
	 * Queues the intent's data URI unless the flags include bit 0x100000, which the log names
	 * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. This keeps a relaunch from recents from replaying an
	 * old deep link.
	 */
	private void addIntentUri(Intent intent){
		if( intent != null){
			Uri uri = intent.getData();
			int flags = intent.getFlags();
			if( uri != null){
				log.info("addIntentUri: uri=%s, flags=0x%x", uri, flags);
				if((flags & 1048576) != 0){
					log.info("addIntentUri: skip. FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY detected.");
				}else{
					this.addPendingUri(uri);
				}
			}
		}
	}

	/**
	 * Unknown stations are ignored. Online mode starts the live download, and time-shift mode runs
	 * a RequestTask. Both record the station and area with header_thumb_mode 1, which
	 * dispatchUrl's play command reads back. With neither flag set, nothing is saved.
	 */
	private void saveLastLive(String stationName, String areaName, boolean isOnline, boolean isTimeShift){
		Station station = this.solvolorManager.findStation(stationName);
		if( station == null){
			return;
		}
		if( isOnline){
			this.solvolorManager.startDownloadFor(areaName, station, 0L, 0L, 0L, 0);
			SharedPreferences cache = this.solvolorManager.getCache();
			cache.edit()
					.putInt("header_thumb_mode", 1 )
					.putString("header_last_live_station_id", stationName)
					.putString("header_last_live_area_id", areaName)
					.commit();
		}else if(isTimeShift){
			new RequestTask(this.solvolorManager, areaName, station)
					.setSuccessListener( PlayStopReason.UserControl)
					.execute();
			SharedPreferences cache = this.solvolorManager.getCache();
			cache.edit()
					.putInt("header_thumb_mode", 1 )
					.putString("header_last_live_station_id", stationName)
					.putString("header_last_live_area_id", areaName)
					.commit();
		}
	}

	/**
	 * Caps the queue at 10 by dropping the oldest entry; adding an 11th URI removes the first.
	 */
	private void addPendingUri(Uri uri){
		this.pendingUris.add(uri);
		while(this.pendingUris.size() > 10){
			this.pendingUris.remove(0);
		}
	}

	/**
	 * Does nothing unless a background boot was started. Otherwise it resets both boot flags,
	 * deactivates the app object, sends PlayService the end action paired with the start sent by
	 * areaCheckRunnable, and stops location updates.
	 */
	private void cancelBackgroundBoot(){
		if( this.backgroundBootStarted){
			log.info("cancelBackgroundBoot");
			this.backgroundBootStarted = false;
			this.backgroundBoot = false;
			this.solvolorManager.getApp().setActivated(false);
			Intent intent = new Intent(this, PlayService.class);
			intent.setAction( "jp.solvolor.Player.ACTION_BACKGROUND_BOOT_END");
			FmService.sendIntent(this, intent);
			this.locationClient.stop(this.solvolorManager);
		}
	}

	/**
	 * Recycles each live bitmap and nulls its entry before dropping the map. Entries that are null
	 * or already recycled are skipped, and an empty map is left in place.
	 */
	private void recycleBitmaps(){
		if( this.thumbnailCacheSmall != null && !this.thumbnailCacheSmall.isEmpty()){
			Iterator i = this.thumbnailCacheSmall.keySet().iterator();
			while(i.hasNext()){
				String key = (String)i.next();
				Bitmap b = (Bitmap)this.thumbnailCacheSmall.get(key);
				if( b == null || b.isRecycled()){
					continue;
				}
				b.recycle();
				this.thumbnailCacheSmall.put(key, null);
			}
			this.thumbnailCacheSmall = null;
		}
		if( this.thumbnailCacheLarge != null && !this.thumbnailCacheLarge.isEmpty()){
			Iterator i = this.thumbnailCacheLarge.keySet().iterator();
			while(i.hasNext()){
				String key = (String)i.next();
				Bitmap b = (Bitmap)this.thumbnailCacheLarge.get(key);
				if( b == null || b.isRecycled()){
					continue;
				}
				b.recycle();
				this.thumbnailCacheLarge.put(key, null);
			}
			this.thumbnailCacheLarge = null;
		}
	}

	/**
	 * Replaces each placeholder token with a live value. For example, "x_(solvolor-area)y" with
	 * current area "A1" becomes "xA1y", and "_(solvolor-_)" becomes "_". A string without tokens is
	 * returned unchanged.
	 */
	private String expandPlaceholders(String value){
		// Text between matches is copied unchanged and each token is replaced. offset marks the
		// end of the previous match, so the text after the last token is appended at the end.
		java.lang.String result;
		Matcher matcher = placeholderPattern.matcher(value);
		if( !matcher.find()){
			result = value;
		}else{
			ApiEndpoints state = this.solvolorManager.getTimeFormatter();
			StringBuilder s = new StringBuilder();
			int offset = 0;
			do{
				s.append(value.substring(offset, matcher.start()));
				String name = matcher.group(1);
				if( name == null){
					name = "?";
				}
				switch( name){
					case  "_":
						s.append("_");
						break;
					case  "uid":
						s.append(state.getOsVersion());
						break;
					// Rounds getSubState() to the nearest thousand units: 2499 gives 2 and 2500
					// gives 3.
					case  "delay":
						s.append((this.solvolorManager.getRecorder().getSubState() + 500) / 1000);
						break;
					case  "area":
						// Area and station fall back to "OUT" when none is set.
						Prefecture area = this.solvolorManager.getCurrentArea();
						s.append(area != null ? area.id : "OUT");
						break;
					case  "station":
						Station station = this.solvolorManager.getRecorder().getStation();
						s.append(station != null ? station.stationId : "OUT");
						break;
					case  "device":
						String api = this.solvolorManager.getAuthToken();
						// A fixed literal is written when getAuthToken returns null.
						if( api == null){
							api = "nazo";
						}
						s.append(api);
						break;
					case  "device_name":
						s.append(state.getDeviceModel());
						break;
					case  "app":
						s.append(state.getAppId());
						break;
					default:
						s.append(name);
						break;
				}
				offset = matcher.end();
			}while(matcher.find());
			s.append(value.substring(offset));
			result = s.toString();
		}
		return result;
	}

	/**
	 * Replaces pendingDispatch with a type 2 request. aor is omitted when areaId is null, and
	 * dispatchPendingTimeshift reads an omitted key back as null.
	 */
	private void setPendingLive(int mode, String station, String areaId){
		try{
			JSONObject pending = new JSONObject();
			pending.put("type", 2);
			pending.put("mode", mode);
			pending.put("station", station);
			if( areaId != null){
				pending.put("aor", areaId);
			}
			ActCustomSchema.pendingDispatch = pending;
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces pendingDispatch with a type 1 request, which dispatchPendingTimeshift later passes
	 * to openTimeShiftDetail. A JSON error is printed and leaves the previous request in place.
	 */
	private void setPendingTimeshift(int mode, String station, String areaId, long time, boolean extra, String name){
		try{
			JSONObject pending = new JSONObject();
			pending.put("type", 1);
			pending.put("mode", mode);
			pending.put("station", station);
			if( areaId != null){
				pending.put("aor", areaId);
			}
			pending.put("target_time", time);
			pending.put("force_seek", extra);
			if( name != null){
				pending.put("share_url", name);
			}
			ActCustomSchema.pendingDispatch = pending;
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Handles player_control/{play,stop,station_next,station_prev}, share links on allowed hosts,
	 * the play_last URI, custom-scheme live links, and reservation links. With isTrial true, the
	 * play, share, play_last, live and reservation branches only report whether they would handle
	 * the URI, which lets openUrl choose between in-app handling and an external browser; stop and
	 * station switching act in either mode.
	 */
	boolean dispatchUrl(Uri uri, boolean isTrial){
		List pathSegments = uri.getPathSegments();
		List pathSegs = uri.getPathSegments();
		if( pathSegs != null && pathSegs.size() >= 2 && "player_control".equals(pathSegs.get(0))){
			String script = (String)pathSegs.get(1);
			if( "play".equals(script)){
				if( isTrial){
					return true;
				}else{
					// Without station_id the header's last state decides: mode 1 replays the last
					// live station, mode 2 the last time-shift position, and any other value a
					// random station in the current area.
					SharedPreferences cache = this.solvolorManager.getCache();
					String station = uri.getQueryParameter("station_id");
					if( !TextUtils.isEmpty(station)){
						// Without a valid account, the station must be in the current area's
						// station list.
						boolean supported = this.solvolorManager.getLoginState().isAccountValid();
						if( !supported){
							Prefecture currentArea = this.solvolorManager.getCurrentArea();
							Station.StationList areaData = this.solvolorManager.getAreaData(currentArea.id);
							if( areaData == null || areaData.findById(station) == null){
								log.info("missing station %s in area %s", station, currentArea.id);
								return false;
							}
						}
						return playLiveUrl(station, null, false, true, false);
					}else{
						int thumbMode = cache.getInt("header_thumb_mode", -1);
						if( thumbMode == 1){
							String stationId = cache.getString("header_last_live_station_id", null);
							String areaId = cache.getString("header_last_live_area_id", null);
							return stationId != null && playLiveUrl(stationId, areaId, false, true, false);
						}else if( thumbMode == 2){
							String stationId = cache.getString("header_last_timeshift_station_id", null);
							long time = cache.getLong("header_last_timeshift_time_seek", 0L);
							if( stationId == null || time == 0L){
								return false;
							}else{
								PlayStatusReceiver recorder = this.solvolorManager.getRecorder();
								// If the recorder is already playing that station in time-free
								// inside the current program, playback resumes from the stream
								// position instead of the saved seek time.
								if(recorder.isTimeFree() && stationId.equals(recorder.getStation().stationId) && recorder.getSpecProgramStart() <= time && time < recorder.getSpecProgramEnd()){
									time = recorder.getStreamTime();
								}
								this.playTimeshiftUrl(stationId, time, true, (String)null);
							}
						}else{
							return this.playRandomStation(false, true);
						}
					}
				}
			}else if( "stop".equals(script)){
				// Stopping schedules a user-control stop and then reopens the player page for the
				// station just stopped, live or time-shift depending on the recorder.
				PlayStatusReceiver recorder = this.solvolorManager.getRecorder();
				if( recorder.isPlaying()){
					this.solvolorManager.scheduleState(PlayStopReason.UserControl);
					Station found2 = recorder.getStation();
					if( found2 != null){
						if( !recorder.isTimeFree()){
							this.playLiveUrl(found2.stationId, recorder.getStationArea(), isTrial, false, false);
						}else{
							this.playTimeshiftUrl(found2.stationId, recorder.getStreamTime(), false, (String)null);
						}
					}
				}
			}else if( "station_next".equals(script)){
				// station_next and station_prev step through the last live area's list with
				// wrap-around; switchStation does the stepping.
				return this.switchStation(1);
			}else if( "station_prev".equals(script)){
				return this.switchStation(-1);
			}
		}
		// Reservation links (host reg.player.example, or "reg" as the second path segment) go to
		// the alarm branch at the end; every other URI is matched here.
		if( !"reg.player.example".equalsIgnoreCase(uri.getHost()) && (pathSegments.size() < 2 || !"reg".equalsIgnoreCase((java.lang.String)pathSegments.get(1)))){
			String[] hosts = ActCustomSchema.allowedHosts;
			for( int i = 0;i < hosts.length; i++){
				String allowedHost = hosts[i];
				if( allowedHost.equalsIgnoreCase(uri.getHost())){
					java.lang.String path = uri.getPath();
					Matcher m = sharePathPattern.matcher(path);
					// In a share link, sid is the station and t is a compact date-time. An empty t
					// gives 0, which playTimeshiftUrl rejects, and a parse error shows a toast and
					// returns false.
					if( m.find()){
						log.info("dispatch_url: share url? %s", uri);
						if( !isTrial){
							try{
								String code = uri.getQueryParameter("sid");
								String timeString = uri.getQueryParameter("t");
								long time;
								if( TextUtils.isEmpty(timeString))
									time = 0;
								else
									time = ProgramTime.parseCompactDateTimeMillis(timeString);
								return this.playTimeshiftUrl(code, time, false, uri.toString());
							}catch(Throwable ex){
								this.host.show_toast(true, String.format("シェアURLのエラー: %s", uri));
								return false;
							}
						}else{
							return true;
						}
					}
				}
			}
			// handleLaunchIntent also queues this exact URI for a background start without data.
			// It asks PlayService to restart playback.
			if(uri.toString().equals("app://player.example/play_last")){
				if( isTrial){
					return true;
				}else{
					Intent it = new Intent(this, PlayService.class);
					it.setAction( "play_restart");
					FmService.sendIntent(this, it);
					return true;
				}
			}
			if( "player.example".equalsIgnoreCase(uri.getHost()) || "solvolor.jp".equalsIgnoreCase(uri.getHost())){
				if( "solvolor".equals(uri.getScheme())){
					java.lang.String path = uri.getPath();
					String station = null;
					if( !TextUtils.isEmpty(path)){
						Matcher matcher = pathSegmentPattern.matcher(path);
						String fragment;
						if( matcher.find()){
							fragment = matcher.group(1);
							station = fragment;
						}else{
							if( path.equals("/")){
								fragment = uri.getFragment();
								if( !TextUtils.isEmpty(fragment)){
									Matcher fm = idPattern.matcher(fragment);
									if( fm.find()){
										log.info("dispatch_url: live url? fragment=%s", fragment);
										station = fm.group(1);
									}
								}
							}
						}
					}
					String areaId = uri.getQueryParameter("area");
					this.playLiveUrl(station, areaId, isTrial, true, false);
				}
			}
			if(!isTrial){
				log.info("dispatch_url: unknown type: %s", uri);
			}
			return false;
		}else{
			log.info("dispatch_url: alarm url? %s", uri);
			// Parsing a reservation opens a page, so it needs a resumed activity; otherwise the
			// link is rejected.
			if( this.isResumed){
				try{
					Bundle args = new Bundle();
					GuideParser.ProgramItem item = this.solvolorManager.parseReservation(uri, args);
					if( !isTrial){
						// The area-check page is left first, so the alarm editor is stacked over
						// the top page.
						if( this.getCurrentFragment() instanceof AreaCheckFragment){
							this.openLiveTop((String)null, 1, 0);
						}
						this.addFragment(AlarmEditFragment.newInstance(item, args), 3);
					}
					return true;
				}catch(SolvolorManager.ReservationException ex){
					if( !isTrial){
						this.host.show_toast(true, ex.getMessage());
					}
					return false;
				}
			}else{
				log.warn("can't dispatch alarm url because activity is not resumed.");
				return false;
			}
		}
	}

	/**
	 * Moves i steps through the last live area's station list, wrapping at both ends. Adding the
	 * size before the modulo keeps the result non-negative: with 5 stations, index 0 and i = -1
	 * gives 4, and index 4 and i = 1 gives 0. isTimeShift is passed as true, so when nothing is
	 * playing saveLastLive runs a RequestTask instead of a download.
	 */
	private boolean switchStation(int i){
		SharedPreferences sharedPreferences = this.solvolorManager.getCache();
		String stationId = sharedPreferences.getString("header_last_live_station_id",null);
		String areaId = sharedPreferences.getString("header_last_live_area_id",null);
		if(stationId == null || areaId == null) return false;
		SolvolorManager.StationResult playStation = this.solvolorManager.resolveStation(areaId,stationId,0);
		if( playStation == null){
			return false;
		}
		int playIndex = playStation.stations.indexOfId(stationId);
		if( playIndex == -1){
			return false;
		}
		int index = (playIndex+playStation.stations.size()+i)%playStation.stations.size();
		Station nextStation = (Station) playStation.stations.get(index);
		boolean isOnline = this.solvolorManager.getRecorder().isPlaying();
		return this.playLiveUrl(nextStation.stationId,playStation.getStationId(),false,isOnline, true);
	}


	/**
	 * Static entry point. A seeking spec queues a type 1 request in mode 3, a spec for any station
	 * other than the tuner queues a type 2 request in mode 9, and a tuner spec queues nothing. The
	 * posted runnable dispatches at once only if the current activity is resumed; otherwise the
	 * request waits for the next dispatchPage.
	 */
	public static void setNewScreen(PlaySpec spec){
		if( spec.isSeeking()){
			try{
				JSONObject pending = new JSONObject();
				pending.put("type", 1);
				pending.put("mode", 3);
				pending.put("station", spec.station.stationId);
				pending.put("aor", spec.stationArea);
				pending.put("target_time", spec.seekTime);
				pending.put("force_seek", false);
				ActCustomSchema.pendingDispatch = pending;
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}else if(FmApi.TUNER_NAME.equals(spec.station.stationId) == false){
			try{
				JSONObject pending = new JSONObject();
				pending.put("type", 2);
				pending.put("mode", 9);
				pending.put("station", spec.station.stationId);
				pending.put("aor", spec.stationArea);
				ActCustomSchema.pendingDispatch = pending;
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
		ThreadUtil.mainHandler().post(new Runnable(){

			@Override
			public void run(){
				ActCustomSchema a = null;
				if( ActCustomSchema.currentActivity != null){
					a = (ActCustomSchema)ActCustomSchema.currentActivity.get();
				}
				if( a != null && a.isResumed){
					a.dispatchPage("setNewScreen");
				}
			}
		});
	}

	/**
	 * Picks a uniformly random station from the current area's list; a missing or empty list
	 * returns false.
	 */
	private boolean playRandomStation(boolean isTrial, boolean isOnline){
		Prefecture area = this.solvolorManager.getCurrentArea();
		Station.StationList data = this.solvolorManager.getAreaData(area.id);
		if( data == null || data.isEmpty()){
			log.info("missing station list in area %s", area.id);
			return false;
		}else{
			int i = random.nextInt(data.size());
			Station station = (Station)data.get(i);
			return this.playLiveUrl(station.stationId, area.id, isTrial, isOnline, false);
		}
	}

	/**
	 * Only a visible ProgramPlayerFragment is told about the new target.
	 */
	private void notifyCommentTarget(ShareType s){
		BaseFragment fragment = this.getCurrentFragment();
		if(fragment instanceof ProgramPlayerFragment){
			((ProgramPlayerFragment)fragment).applyCommentTarget(s);
		}
	}

	/**
	 * Logs display metrics and build fields at debug level. A densityDpi other than 120, 160 or
	 * 240 is shown as "?".
	 */
	public void logDeviceInfo(){
		DisplayMetrics outDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outDisplayMetrics);
		String densityName = "?";
		switch( outDisplayMetrics.densityDpi){
			case  240:
				densityName = "HIGH";
				break;
			case  120:
				densityName = "LOW";
				break;
			case  160:
				densityName = "MEDIUM";
				break;
		}
		ActCustomSchema.log.debug("%s: wh(%d,%d),dpi(%f,%f),dDPI=%d(%s),density=%.2f,sd=%.2f", Build.DEVICE, outDisplayMetrics.widthPixels, outDisplayMetrics.heightPixels, outDisplayMetrics.xdpi, outDisplayMetrics.ydpi, outDisplayMetrics.densityDpi, densityName, outDisplayMetrics.density, outDisplayMetrics.scaledDensity);
		ActCustomSchema.log.debug("Build.VERSION.CODENAME=%s", Build.VERSION.CODENAME);
		ActCustomSchema.log.debug("Build.VERSION.SDK_INT=%s", Build.VERSION.SDK_INT);
		ActCustomSchema.log.debug("Build.BRAND=%s", Build.BRAND);
		String[] abis = Build.SUPPORTED_ABIS;
		int lenA = abis.length;
		for( int i = 0;i < lenA; i++){
			ActCustomSchema.log.debug("Build.SUPPORTED_ABIS[]: %s", abis[i]);
		}
		ActCustomSchema.log.debug("Build.DEVICE=%s", Build.DEVICE);
		ActCustomSchema.log.debug("Build.DISPLAY=%s", Build.DISPLAY);
		ActCustomSchema.log.debug("Build.FINGERPRINT=%s", Build.FINGERPRINT);
		ActCustomSchema.log.debug("Build.ID=%s", Build.ID);
		ActCustomSchema.log.debug("Build.MANUFACTURER=%s", Build.MANUFACTURER);
		ActCustomSchema.log.debug("Build.MODEL=%s", Build.MODEL);
		ActCustomSchema.log.debug("Build.PRODUCT=%s", Build.PRODUCT);
		ActCustomSchema.log.debug("Build.TAGS=%s", Build.TAGS);
		ActCustomSchema.log.debug("Build.TYPE=%s", Build.TYPE);
		// 32400000 ms is nine hours. If the Asia/Tokyo zone reports any other raw offset, every
		// available zone id and its offset is logged.
		TimeZone timeZone = TimeZone.getTimeZone("Asia/Tokyo");
		long jstOffset = timeZone.getRawOffset();
		if( jstOffset != 32400000){
			String[] ids = TimeZone.getAvailableIDs();
			int lenIds = ids.length;
			for( int i2 = 0;i2 < lenIds; i2++){
				java.lang.String id = ids[i2];
				timeZone = TimeZone.getTimeZone(id);
				ActCustomSchema.log.info("timezone id=%s offset=%s", id, timeZone.getRawOffset());
			}
		}
	}

	/**
	 * Clears the jacket display record and marks the tuner-only service as stopped. When there is
	 * no session, it tells the FM provider to stop on a new thread, because that is a
	 * content-provider query. It then schedules the AppExit stop, requests a refresh and finishes;
	 * later lifecycle paths see isRefreshRequested() and return early.
	 */
	public void exitApp(String who){
		log.info("exit_app reason=%s", who);
		ProgramPlayerFragment.jacketShownTimes.clear();
		FmTunerOnlyService.setRunning(this, false);
		if(FmApi.hasFmProvider(this) && ! this.solvolorManager.hasSession()){
			ArrayList fmUris = new ArrayList();
			fmUris.add("isAppFinish=true");
			new Thread(  ()-> this.sendStopUris(fmUris)).start();
		}
		this.solvolorManager.scheduleState( PlayStopReason.AppExit);
		this.solvolorManager.requestRefresh();
		this.finish();
	}

	/**
	 * Posted to the handler. Premium users get one item, which exits. Others get item 0, which
	 * moves the task to the background, and item 1, which exits. Cancel simply closes the dialog.
	 */
	public void showExitDialog(){
		this.host.handler.post(new Runnable(){

			@Override
			public void run(){
				String[] list;
				if( ActCustomSchema.this.solvolorManager.isPremium()){
					list = new String[] {ActCustomSchema.this.getString(ResourceIds.closeButtonResId)};
					ActCustomSchema.this.host.showDialog(new AlertDialog.Builder(ActCustomSchema.this.host.getActivity()).setTitle(ActCustomSchema.this.getString(ResourceIds.retryButtonResId)).setCancelable(true).setNegativeButton(ResourceIds.cancelButtonResId, null).setItems(list, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which){
							switch(which){
								case 0:
									ActCustomSchema.this.exitApp("exit dialog");
									break;
							}
						}
					}).create());
				}else{
					list = new String[]{ActCustomSchema.this.getString(ResourceIds.okButtonResId), ActCustomSchema.this.getString(ResourceIds.closeButtonResId)};
					ActCustomSchema.this.host.showDialog(new AlertDialog.Builder(ActCustomSchema.this.host.getActivity()).setTitle(ActCustomSchema.this.getString(ResourceIds.retryButtonResId)).setCancelable(true).setNegativeButton(ResourceIds.cancelButtonResId, null).setItems(list, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							switch(which){
								case 0:
									Activity a = ActCustomSchema.this.host.getActivity();
									if( a != null){
										a.moveTaskToBack(true);
									}
									break;
								case 1:
									ActCustomSchema.this.exitApp("exit dialog");
									break;
							}
						}
					}).create());
				}
			}
		});
	}

	public void showDialog(Dialog dialog){
		this.host.showDialog(dialog);
	}

	public AreaCheckFragment getAreaCheckFragment(){
		BaseFragment fragment = this.getCurrentFragment();
		AreaCheckFragment result = null;
		if(fragment instanceof AreaCheckFragment){
			result = (AreaCheckFragment)fragment;
		}
		return result;
	}

	/**
	 * Stores under COMMENT_TARGET_AUTH_TYPE, the key that isCommentTarget reads and
	 * setCommentTarget removes; getCommentTarget uses a different key.
	 */
	public void saveCommentTarget(ShareType s){
		SharedPreferences cache = this.solvolorManager.getCache();
		cache.edit()
				.putString("COMMENT_TARGET_AUTH_TYPE", s.name())
				.commit();
	}

	/**
	 * Reads the key that setCommentTarget writes. A missing value gives null, and so does an
	 * unknown enum name, through the swallowed IllegalArgumentException.
	 */
	public ShareType getCommentTarget(){
		try{
			java.lang.String s = this.solvolorManager.getCache().getString("CellProgramActionPostTarget", null);
			if(s != null){
				return Enum.valueOf(ShareType.class, s);
			}
		}catch( Throwable ex){
		}
		return null;
	}

	public void logLoginEvent(String string){
		HashMap map = new HashMap();
		this.logAppsFlyerEvent("login", map);
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while fragments attach or
	 * detach. The result is never null.
	 */
	List getFragments(){
		List a;
		synchronized( this.attachedFragments){
			a = new ArrayList(this.attachedFragments);
		}
		return a;
	}

	public void onEmptyHook(){

	}

	public SolvolorMeta getSessionState(){
		// Rebuilds solvolorManager if releaseResources has already cleared it, so late callers still
		// get session state.
		this.ensureSolvolorInitialized();
		return (SolvolorMeta)this.solvolorManager.getTimeFormatter();
	}

	public void logLiveAudience(String name, Station station){
		this.logStationEvent("live_audience", name, station, 0L);
		log.info("live_audience");
	}

	public void logTimeFreeAudience(String areaNucleus, Station station, long startDiff){
		this.logStationEvent("time_free_audience", areaNucleus, station, startDiff);
	}

	/**
	 * The chosen bitmap is still null before a session loads it, and the drawable is built anyway.
	 */
	public Drawable getLogoDrawable(boolean light){
		return new BitmapDrawable(this.getResources(), light ? this.logoBitmapLight : this.logoBitmapDark);
	}
	public void logShare(String areaNucleus, Station station, long elapsedMillis){
		this.logStationEvent("share", areaNucleus, station, elapsedMillis);
	}

	/**
	 * Builds a manager only when the field is null. It uses the same time-free checker as
	 * initViews but always passes true to App1.getSession.
	 */
	public void ensureSolvolorInitialized(){
		if( this.solvolorManager != null){
			return;
		}
		this.solvolorManager = new SolvolorManager(this, App1.getSession(this, true ), new SolvolorManager.TimeFreeChecker(){

			@Override
			public boolean accept(Station station, long a, long b){
				try{
					BaseFragment fragment = ActCustomSchema.this.getCurrentFragment();
					if(fragment instanceof ProgramPlayerFragment){
						return ((ProgramPlayerFragment)fragment).isSameStationAndRange(station, a, b);
					}
				}catch( Throwable ex){
					ex.printStackTrace();
				}
				return false;
			}
		});
	}

	public void logTutorialComplete(){
		HashMap map = new HashMap();
		this.logAppsFlyerEvent("tutorial_complete", map);
	}

	/**
	 * Restores pendingUris and permissionRequesting from saved state, or otherwise queues the
	 * intent's URI. onNewIntent passes null state, so a new intent's URI joins the existing queue.
	 * The background-start action sets backgroundBoot and, when the intent carries no URI, queues
	 * play_last. Logos load here only when a session without error exists; otherwise dispatchPage
	 * loads them later.
	 */
	void handleLaunchIntent(Bundle savedInstanceState, Intent intent){
		if( savedInstanceState != null){
			this.pendingUris = savedInstanceState.getParcelableArrayList("uri_list");
			this.permissionRequesting = savedInstanceState.getBoolean("permission_requesting");
		}else{
			if( this.pendingUris == null){
				this.pendingUris = new ArrayList();
			}
			this.addIntentUri(intent);
		}
		if( intent != null && "jp.solvolor.player.ACTION_BACKGROUND_START".equals(intent.getAction())){
			this.backgroundBoot = true;
			if( intent.getData() == null){
				this.addPendingUri(Uri.parse("app://player.example/play_last"));
			}
		}

		if( this.solvolorManager.hasSession() && !this.solvolorManager.hasError()){
			if( this.thumbnailCacheSmall == null){
				this.thumbnailCacheSmall = LogoLoader.loadMap(this.solvolorManager, this.getSessionState(), this.host.getContext(), 1);
			}
			if( this.thumbnailCacheLarge == null){
				this.thumbnailCacheLarge = LogoLoader.loadMap(this.solvolorManager, this.getSessionState(), this.host.getContext(), 2);
			}
			if( this.logoBitmapLight == null){
				this.logoBitmapLight = LogoLoader.loadBitmap(this.host.getContext(), ((SolvolorMeta)this.solvolorManager.getTimeFormatter()).liveFallbackPath());
			}
			if( this.logoBitmapDark == null){
				this.logoBitmapDark = LogoLoader.loadBitmap(this.host.getContext(), ((SolvolorMeta)this.solvolorManager.getTimeFormatter()).timefreeFallbackPath());
			}
		}
	}

	public void logTutorialNonComplete(int step){
		HashMap<String, String> map = new HashMap<String, String>();
		this.logAppsFlyerEvent("tutorial_non_complete_" + step, map);
	}

	/**
	 * dispatchPage, checkAppPermission and updateBackgroundObnoTor all hold back while this is
	 * true.
	 */
	public boolean isDialogShowing(){
		return this.host.dialogs.isShowing();
	}

	public void logTutorialNonCompleteBack(int step){
		HashMap<String, String> map = new HashMap<String, String>();
		this.logAppsFlyerEvent("tutorial_non_complete_back_" + step, map);
	}

	/**
	 * Compares s against the COMMENT_TARGET_AUTH_TYPE key; a null s throws.
	 */
	public boolean isCommentTarget(ShareType s){
		java.lang.String targetAuthKey = this.solvolorManager.getCache().getString("COMMENT_TARGET_AUTH_TYPE", null);
		return s.name().equals(targetAuthKey);
	}

	/**
	 * Performs one poll step of the background boot. It returns quietly during teardown, and while
	 * waiting it re-posts areaCheckRunnable with a delay: 1000 ms for an open dialog, 166 ms for
	 * location, 500 ms for a missing result, 1000 ms for progress. On failure it speaks an error
	 * and cancels the boot; once the state is Complete it calls dispatchPage.
	 */
	void updateBackgroundObnoTor(){
		if( this.solvolorManager == null){
			log.info("updateBackgroundObnoTor: solvolor is null");
			return;
		}
		if( this.isFinishing()){
			log.info("updateBackgroundObnoTor: isFinishing is true");
			return;
		}
		if( this.solvolorManager.isRefreshRequested()){
			log.info("updateBackgroundObnoTor: isExitMode is true");
			return;
		}
		if( this.isDialogShowing()){
			log.info("updateBackgroundObnoTor: isDialogShown is true.");
			this.host.handler.postDelayed(this.areaCheckRunnable, 1000);
			return;
		}
		// The location-enabled check runs once. If location is off, the error is spoken and the
		// boot cancelled, but the method still goes on to the location client below.
		if(this.areaCheckDone == false){
			if(!LocationFinder.isLocationEnabled(this.host.getContext())){
				this.sayBackgroundBootError("位置情報が必要です。");
				this.cancelBackgroundBoot();
			}
			this.areaCheckDone=true;
		}
		if( this.locationClient.isStopped()){
			log.info("mGoogleApiClient is null. activity already destroyed.");
			return;
		}
		this.locationClient.start(this.solvolorManager);
		if(this.locationClient.isActive()){
			log.info("waiting google location request. waiting...");
			this.host.handler.postDelayed(this.areaCheckRunnable, 166);
			return;
		}
		if(this.solvolorManager.isReconnecting()){
			this.solvolorManager.setBusy(false);
			this.solvolorManager.setEnabled(true);
		}
		ObnoTorInfo result = this.solvolorManager.getDataStore();
		if( result == null){
			log.info("updateBackgroundObnoTor: getObnoTorResult is null");
			this.host.handler.postDelayed(this.areaCheckRunnable, 500);
			return;
		}
		// State, error and progress are read under the result's monitor so all three describe the
		// same moment.
		synchronized( result){
			SolvolorMeta st = (SolvolorMeta)this.solvolorManager.getTimeFormatter();
			ObnoTorState state = result.getState();
			ObnoTorError cause = result.getError();
			String progress = result.getProgress();
			if(state != ObnoTorState.Complete){
				log.info("updateBackgroundObnoTor: state is %s", state);
				if( state != ObnoTorState.Progress){
					log.info(" %s %s", state, st.formatPath(state.getMessageResId(this.host.getContext())));
				}else{
					log.info(" %s %s", state, progress);
				}
				if(state == ObnoTorState.Progress){
					// This progress text is the update notice, which background boot cannot
					// handle, so an app-update-required error is spoken and the boot cancelled.
					if( "アップデート情報があります".equals(progress)){
						String errorString = "バックグラウンド起動できません。radikoアプリのアップデートが必要です。";
						this.sayBackgroundBootError(errorString);
						this.cancelBackgroundBoot();
						return;
					}
					this.host.handler.postDelayed(this.areaCheckRunnable, 1000);
				}else if(state == ObnoTorState.MultiArea){
					String errorString = "バックグラウンド起動できません。地域選択が必要です。";
					this.sayBackgroundBootError(errorString);
					this.cancelBackgroundBoot();
				}else{
					String errorString = st.formatPath(cause.getMessageResId(this.host.getContext()));
					if(TextUtils.isEmpty(errorString)) errorString = "不明なエラーです";
					// For Auth1AuthError, a server text that starts with "msg:" replaces the
					// formatted message, without its prefix. Any other auth1 text keeps the
					// formatted message.
					if(cause == ObnoTorError.Auth1AuthError){
						String auth1Error = result.getAuth1Error();
						if(auth1Error != null && auth1Error.length() > 0){
							Matcher m = this.messagePrefixPattern.matcher(auth1Error);
							if(m.find()){
								errorString = m.replaceFirst("");
							}
						}
					}else if(cause == ObnoTorError.MissingWirelessNetwork){
						errorString = "位置情報を取得できませんでした";
					}
					this.sayBackgroundBootError(errorString);
					this.cancelBackgroundBoot();
				}
				return;
			}else{
				this.dispatchPage("area check complete");
			}
		}
	}


	/**
	 * Reads the raw resource in 2048-byte chunks, decodes it with TextFormatter and removes every
	 * carriage return. The inner catch closes the stream, adds any close failure as suppressed and
	 * rethrows, so the outer catch prints the error.
	 */
	void loadPolicyText(){
		try{
			InputStream in = this.getResources().openRawResource(StyleIds.policyTextRes);
			try{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] a = new byte[2048];
				int len;
				while(true){
					len = in.read(a);
					if(len < 0){
						break;
					}
					bout.write(a, 0, len);
				}
				byte[] b = bout.toByteArray();
				String t = TextFormatter.decode(b);
				t = t.replace("\r", "");
				this.policyText = t;
			}catch(Throwable ex1){
				if(in != null){
					try{
						in.close();
					}catch(Throwable ex2){
						ex1.addSuppressed(ex2);
					}
				}
				throw ex1;
			}
			in.close();
		}catch(Throwable ex3){
			ex3.printStackTrace();
		}
	}

	/**
	 * Runs after super.onPause, and stopTimers dismisses all dialogs as the last step.
	 */
	void onPauseAfterSuper(){
		this.host.appLifecycle.onPause();
		this.programList.setActivityResumed( false);
		// detach on pause and attach on resume are paired; the order here matches
		// onResumeAfterSuper in reverse.
		this.solvolorManager.detach();
		this.stopTimers();
	}

	/**
	 * After the exit check, dispatchPage is posted rather than called, so it runs after onResume
	 * returns and the fragments have resumed.
	 */
	void onResumeAfterSuper(){
		this.solvolorManager.attach();
		this.programList.setActivityResumed( true);
		lifecycle.startThread();
		this.host.appLifecycle.onResume();
		if( this.solvolorManager.isRefreshRequested()){
			this.exitApp("onResumeAfterSuper: isExitMode() detected.");
		}else if( !this.backgroundBoot && this.hasLastError()){
			log.info("onResumeAfterSuper: reportLastError");
		}else{
			this.host.handler.post(new Runnable(){

				@Override
				public void run(){
					ActCustomSchema.this.dispatchPage("onResumeAfterSuper");
				}
			});
		}
	}

	/**
	 * On a top-level page, back asks whether to exit. On other pages it pops one entry with
	 * animation 1. With an empty back stack it shows the exit dialog, or exits outright when no
	 * page is shown. A fragment whose isAbnormalStateIgnored is true gets no back handling here.
	 */
	@Override
	public void onBackPressed(){
		BaseFragment cur = getCurrentFragment();
		if( cur != null && cur.isAbnormalStateIgnored()){
			log.info("onBackPressed: fragment handles it.");
		}else if(cur instanceof TopFragment || cur instanceof TimeshiftFragment || cur instanceof AreaPagerFragment || cur instanceof TimeTableFragment || cur instanceof V6FragmentMylist){
			this.showExitDialog();
		}else if(this.fragmentManager.getBackStackEntryCount() > 0){
			log.info("onBackPressed: pop back stack.");
			this.popBackStack( 1);
		}else{
			if(cur != null){
				this.showExitDialog();
			}else{
				this.exitApp("onBackPressed: missing current fragment.");
			}
		}
	}
	/**
	 * isCreated is cleared first so posted runnables stop. cancelBackgroundBoot must run before
	 * releaseResources nulls solvolorManager and locationClient, and releaseResources runs after
	 * super.onDestroy.
	 */
	@Override
	protected void onDestroy(){
		log.info("(%s onDestroy", this.getClass().getSimpleName());
		this.isCreated = false;
		this.recycleBitmaps();
		this.cancelBackgroundBoot();
		this.host.appLifecycle.onDestroy();
		AdHelper.release();
		MediaTracker.getInstance().release();
		ListenLogger.getInstance().release();
		super.onDestroy();
		this.releaseResources();
		log.info(")%s onDestroy", this.getClass().getSimpleName());
		System.gc();
	}

	@Override
	public void onDetachedFromWindow(){
		log.info("(%s onDetachedFromWindow", this.getClass().getSimpleName());
		super.onDetachedFromWindow();
		log.info(")%s onDetachedFromWindow", this.getClass().getSimpleName());
	}

	@Override
	public void onEnterAnimationComplete(){
		log.info("(%s onEnterAnimationComplete", this.getClass().getSimpleName());
		super.onEnterAnimationComplete();
		log.info(")%s onEnterAnimationComplete", this.getClass().getSimpleName());
	}

	/**
	 * setIntent makes getIntent return the new intent. Its URI joins the queue and is handled by
	 * the dispatch that onResumeAfterSuper posts.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		log.info("(%s onNewIntent", this.getClass().getSimpleName());
		super.onNewIntent(intent);
		this.setIntent(intent);
		this.handleLaunchIntent(null, intent);
		this.host.appLifecycle.onNewIntent();
		log.info(")%s onNewIntent", this.getClass().getSimpleName());
	}

	/**
	 * isResumed is cleared first, so work posted during the pause sees the activity as not
	 * resumed.
	 */
	@Override
	protected void onPause(){
		log.info("(%s onPause", this.getClass().getSimpleName());
		this.isResumed = false;
		this.onPauseBeforeSuper();
		super.onPause();
		this.onPauseAfterSuper();
		log.info(")%s onPause", this.getClass().getSimpleName());
	}

	@Override
	protected void onPostResume(){
		log.info("(%s onPostResume", this.getClass().getSimpleName());
		super.onPostResume();
		log.info(")%s onPostResume", this.getClass().getSimpleName());
	}

	/**
	 * Code 1 answers the request made by checkAppPermission, and code 2 the background-location
	 * request made here. An empty result array means the request was interrupted, and the app
	 * exits.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 1){
			this.permissionRequesting = false;
			if(grantResults.length == 0){
				this.exitApp("permission request cancelled.");
				return;
			}
			boolean gotLocation = false;
			int count = permissions.length;
			for( int i = 0;i < count; ++i){
				String permission = permissions[i];
				int grantResult = grantResults[i];
				// The notification prompt is recorded whatever the answer, so checkAppPermission
				// will not ask again. For every other entry, a result of 0 (PERMISSION_GRANTED)
				// sets gotLocation.
				if( permission.equals("android.permission.POST_NOTIFICATIONS")){
					SharedPreferences sharedPreferences = this.solvolorManager.getCache();
					sharedPreferences.edit().putBoolean("KEY_REQUESTED_NOTIFICATION",true).commit();
				}else if(grantResult == 0 ){
					log.info("onRequestPermissionsResult: granted: %s", permission);
					gotLocation= true;
				}else{
					log.info("onRequestPermissionsResult: denied: %s %s", grantResult, permission);
				}
			}
			if( gotLocation == false){
				this.showLocationPermissionDialog();
			}else{
				// From API 29, background location is requested separately. Its result, code 2,
				// resumes the area check whatever the answer.
				if(Build.VERSION.SDK_INT >= 29){
					ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 2);
				}else{
					this.resumeFromPermissions = true;
					this.host.handler.post(this.areaCheckRunnable);
				}
			}
		}else if(requestCode == 2){
			this.resumeFromPermissions = true;
			this.host.handler.post(this.areaCheckRunnable);
		}
	}

	@Override
	protected void onRestart(){
		log.info("(%s onRestart", this.getClass().getSimpleName());
		super.onRestart();
		this.host.appLifecycle.onRestart();
		log.info(")%s onRestart", this.getClass().getSimpleName());
	}

	@Override
	protected void onResume(){
		log.info("(%s onResume", this.getClass().getSimpleName());
		this.isResumed = true;
		// The static weak reference lets setNewScreen find this instance.
		ActCustomSchema.currentActivity = new WeakReference(this);
		super.onResume();
		this.setVolumeControlStream( 3);
		this.onResumeAfterSuper();
		log.info(")%s onResume", this.getClass().getSimpleName());
	}

	@Override
	protected void onResumeFragments(){
		log.info("(%s onResumeFragments", this.getClass().getSimpleName());
		super.onResumeFragments();
		log.info(")%s onResumeFragments", this.getClass().getSimpleName());
	}

	@Override
	protected void onStart(){
		log.info("(%s onStart", this.getClass().getSimpleName());
		super.onStart();
		this.host.appLifecycle.onStart();
		log.info(")%s onStart", this.getClass().getSimpleName());
	}

	@Override
	protected void onStop(){
		log.info("(%s onStop", this.getClass().getSimpleName());
		super.onStop();
		this.host.appLifecycle.onStop();
		log.info(")%s onStop", this.getClass().getSimpleName());
	}

	/**
	 * Pops back to the nearest top-level page and replaces it with AreaPagerFragment. With
	 * animation 9, the popped page's view is brought to the front, above the incoming one.
	 */
	public void openLiveFragment(String area, String number, int animation, int progressAnim){
		BaseFragment f = this.findAndPopFragment(progressAnim);
		this.replaceFragment(AreaPagerFragment.newInstance(area, number), animation);
		if(animation==9&&f!=null){
			View v = f.getView();
			if(v!=null){
				v.bringToFront();
			}
		}
	}

	/**
	 * A missing key shows a no-data toast. Entries with images open the image viewer and other
	 * entries the text detail page; both are added to the back stack.
	 */
	public void openHowtoImages(Screen.ScreenMap infoContentMap, String keyName){
		Screen items = (Screen)infoContentMap.get(keyName);
		if( items == null){
			this.host.show_toast(true, "データがありません");
		}else if(items.hasImages()){
			this.addFragment(V6FragmentHowtoImages.newInstance(infoContentMap, keyName), 1);
		}else{
			this.addFragment(InfoDetailFragment.newInstance(infoContentMap, keyName), 1);
		}
	}

	/**
	 * The calls in this class pass play as false, so only the page changes.
	 */
	public void dispatchPlay(int mode, String station, String areaId, boolean play){
		this.playStation(mode, station, areaId, play, null);
	}

	/**
	 * When play is true and the station is known, playback starts before navigation. In the
	 * current area it fires the tracker start event (only if already playing online) and the
	 * change events, then downloads. In another area only an area-free station plays: in the
	 * requested area with a valid account, otherwise in the current area if the station is listed
	 * there. Navigation to the player page happens in every case.
	 */
	public void playStation(int mode, String stationId, String areaId, boolean play, GuideParser.ProgramItem schedule){
		Station station = null;
		if( play && stationId != null && areaId != null && (station = this.solvolorManager.findStation(stationId)) != null){
			Prefecture allianceArea = this.solvolorManager.getCurrentArea();
			String curArea = allianceArea.id;
			if(curArea.equals(areaId)){
				if( this.solvolorManager.getRecorder().isPlayingOnline()){
					MediaTracker.getInstance().onPlayStart(this.solvolorManager, false, curArea, stationId, schedule);
					ListenLogger.getInstance().onPlayStart(this.solvolorManager, false, curArea, stationId, schedule);
				}
				MediaTracker.getInstance().onPlayChange(this.solvolorManager, curArea, stationId, schedule, false);
				ListenLogger.getInstance().onPlayChange(this.solvolorManager, curArea, stationId, schedule, false);
				this.solvolorManager.startDownloadFor(areaId, station, 0L, 0L, 0L, 0);
				this.logLiveAudience(areaId, station);
			}else{
				if(station.areaFree){
					if(this.solvolorManager.getLoginState().isAccountValid()){
						this.solvolorManager.startDownloadFor(areaId, station, 0, 0, 0, 0);
						this.logLiveAudience(areaId, station);
					}else{
						Station.StationList sc = this.solvolorManager.getAreaData(curArea);
						if( sc != null && sc.findById(stationId) != null){
							this.solvolorManager.startDownloadFor(curArea, station,0L, 0L, 0L, 0);
							this.logLiveAudience(areaId, station);
						}
					}
				}
			}
		}
		// Reuses the player page if popping reached one; otherwise the page is replaced by a new
		// live player using animation 8.
		BaseFragment fragment = this.findAndPopFragment( 8);
		if( fragment instanceof ProgramPlayerFragment){
			ProgramPlayerFragment f = (ProgramPlayerFragment)fragment;
			f.closeProgramDetail();
			f.clearJacketTrigger();
			f.startLive(mode, stationId, areaId);
		}else{
			this.replaceFragment(ProgramPlayerFragment.newLiveInstance(mode, stationId, areaId), 8);
		}
	}

	public void openLiveTop(String area, int animation, int progressAnim){
		BaseFragment f = this.findAndPopFragment(progressAnim);
		this.replaceFragment(TopFragment.newInstance(area), animation);
		if(animation==9&&f!=null){
			View v = f.getView();
			if(v!=null){
				v.bringToFront();
			}
		}
	}

	public void openMylist(){
		this.addFragment(V6FragmentMylist.newInstance(), 6);
	}

	/**
	 * Same reuse rule as playStation. A reused player has disclaimerClosed reset before the
	 * time-shift starts.
	 */
	public void openTimeShiftDetail(int mode, String stationId, String areaId, long seekTime, boolean forceSeek, String shareUrl){
		BaseFragment fragment = this.findAndPopFragment( 8);
		if(fragment instanceof ProgramPlayerFragment){
			ProgramPlayerFragment f = (ProgramPlayerFragment)fragment;
			f.closeProgramDetail();
			f.clearJacketTrigger();
			f.disclaimerClosed=false;
			f.startTimeShift(mode, stationId, areaId, seekTime, forceSeek, "openTimeShiftDetail", shareUrl);
		}else{
			this.replaceFragment(ProgramPlayerFragment.newTimeShiftInstance(mode, stationId, areaId, seekTime, forceSeek, shareUrl), 8);
		}
	}

	/**
	 * Same pop-and-replace pattern as openLiveFragment, opening the time table.
	 */
	public void openProgramDetail(String stationName, String areaName, long time, int animation, int transition){
		BaseFragment f = this.findAndPopFragment(transition);
		this.replaceFragment(TimeTableFragment.newInstance(stationName, areaName, time), animation);
		if(animation==9&&f!=null){
			View v = f.getView();
			if(v!=null){
				v.bringToFront();
			}
		}
	}

	/**
	 * Same pop-and-replace pattern, opening TimeshiftFragment.
	 */
	public void openProgramArchive(String stationName, String areaName, long time, int animation, int transition){
		BaseFragment f = this.findAndPopFragment(transition);
		this.replaceFragment(TimeshiftFragment.newInstance(stationName, areaName, time), animation);
		if(animation==9&&f!=null){
			View v = f.getView();
			if(v!=null){
				v.bringToFront();
			}
		}
	}

	/**
	 * Null or empty input does nothing. Placeholders are expanded first. A URI that a trial
	 * dispatchUrl accepts is queued and handled by dispatchPage; anything else is opened with
	 * ACTION_VIEW, and a failure there is printed.
	 */
	public void openUrl(java.lang.String url){
		if( url == null || url.length() == 0){
			return;
		}
		String name = this.expandPlaceholders(url);
		if(this.dispatchUrl(Uri.parse(name), true)){
			this.pendingUris.add(Uri.parse(name));
			this.dispatchPage("open_browser");
		}else{
			try{
				Intent it = new Intent( "android.intent.action.VIEW", Uri.parse(name));
				it.addFlags(0x10000000);
				this.startActivity(it);
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Called from resume, callbacks and timers. After the guards for finishing, destroyed, exit,
	 * an open dialog and the startup gate, it shows the tuner page in FM-only mode (logout
	 * requested and no session). It hands off to the area check when there is no session or an
	 * error. Otherwise it ends background boot, loads logos, drains pendingUris with real
	 * dispatch, then applies pendingDispatch or opens the top page.
	 */
	void dispatchPage(String caller){
		this.dispatchDepth += 1;
		try{
			log.info("page_dispatch: caller=%s", caller);
			if( this.isFinishing()){
				log.info("proc_dispatch: activity is finishing.");
				return;
			}else if( !this.isCreated){
				log.info("proc_dispatch: activity is destroyed.");
				return;
			}
			if( this.solvolorManager.isRefreshRequested()){
				try{
					this.exitApp("page_dispatch: isExitMode() detected.");
				}catch(Throwable ex){
				}
				return;
			}
			if( this.isDialogShowing()){
				log.info("proc_dispatch: abort. dialog is showing.");
				return;
			}
			if(App1.session != null && App1.session.policyChecker.agreeState && startUpAudienceOne()) return;
			if( this.solvolorManager.isLogoutRequested() && !this.solvolorManager.hasSession()){
				log.info("proc_dispatch: FmOnlyMode detected. is_resumed=%s", this.isResumed);
				if( this.isResumed && !(this.getCurrentFragment() instanceof FmTunerFragment)){
					this.findAndPopFragment(0);
					this.replaceFragment(FmTunerFragment.createFragment(null, null), 1);
				}
				return;
			}
			if( this.isResumed){
				try{
					this.getSupportFragmentManager().executePendingTransactions();
				}catch (Throwable ex){
					ex.printStackTrace();
				}
				this.logBackstack();
				this.solvolorManager.checkLoginState(this.host);
			}
			if( !this.solvolorManager.hasSession() || this.solvolorManager.hasError()){
				log.info("proc_dispatch: area check required.");
				// A queued request is dropped before the area check takes over.
				ActCustomSchema.pendingDispatch = null;
				this.host.handler.post(this.areaCheckRunnable);
				return;
			}
			this.cancelBackgroundBoot();
			if( this.thumbnailCacheSmall == null){
				this.thumbnailCacheSmall = LogoLoader.loadMap(this.solvolorManager, this.getSessionState(), this.host.getContext(), 1);
			}
			if( this.thumbnailCacheLarge == null){
				this.thumbnailCacheLarge = LogoLoader.loadMap(this.solvolorManager, this.getSessionState(), this.host.getContext(), 2);
			}
			if(this.logoBitmapLight==null){
				this.logoBitmapLight = LogoLoader.loadBitmap(this.host.getContext(),((SolvolorMeta)this.solvolorManager.getTimeFormatter()).liveFallbackPath());
			}
			if(this.logoBitmapDark==null){
				this.logoBitmapDark = LogoLoader.loadBitmap(this.host.getContext(),((SolvolorMeta)this.solvolorManager.getTimeFormatter()).timefreeFallbackPath());
			}

			// Each URI is dispatched for real. When the activity is not resumed, a handler may in
			// turn queue pendingDispatch.
			while(this.pendingUris.size() > 0){
				Uri pendingUri = (Uri)this.pendingUris.remove(0);
				log.info("proc_dispatch: handle uri %s", pendingUri);
				this.dispatchUrl(pendingUri, false);
			}
			if( this.isResumed){
				if(this.dispatchPendingTimeshift()){
					return;
				}
				BaseFragment fragment = this.getCurrentFragment();
				// With no page, or only the area-check page, the top page opens.
				if( fragment == null || fragment instanceof AreaCheckFragment){
					log.info("proc_dispatch: open live top..");
					this.openLiveTop((String)null, 1, 0);
				}
			}
		}finally{
			this.dispatchDepth -= 1;
		}
	}

	/**
	 * Logs the back-stack entry names, the attached-fragment snapshot and the fragment in the
	 * container.
	 */
	void logBackstack(){
		FragmentManager fm = this.getSupportFragmentManager();
		int cnt = fm.getBackStackEntryCount();
		log.info("backstack: count=%s", cnt);
		for( int i = 0;i < cnt; i++){
			FragmentManager.BackStackEntry item = fm.getBackStackEntryAt(i);
			log.info("backstack[%s]: %s", i, item.getName());
		}
		List fragments = this.getFragments();
		if( fragments != null){
			Iterator iterator = fragments.iterator();
			while( iterator.hasNext()){
				Object item = iterator.next();
				log.info("getFragments: %s", item);
			}
		}
		log.info("findFragmentById: %s", this.getCurrentFragment());
	}

	/**
	 * Reads through the fragmentManager field, which releaseResources nulls, and casts the result,
	 * so the container must only ever hold BaseFragment instances.
	 */
	public BaseFragment getCurrentFragment(){
		return (BaseFragment)this.fragmentManager.findFragmentById(containerId);
	}

	/**
	 * Pops the top entry and returns false when the stack is empty. For animation 1 or more, the
	 * entry's from and to fragments get the pop columns (2 and 3) as their next animation. If the
	 * visible fragment is not the entry's target, it is removed synchronously first so the pop
	 * does not leave it in the container.
	 */
	public boolean popBackStack(int animation){
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		int cnt = fragmentManager.getBackStackEntryCount();
		FragmentManager.BackStackEntry entry = cnt == 0 ? null : fragmentManager.getBackStackEntryAt(cnt - 1);
		if( entry == null){
			log.info("page_pop: back stack is empty.");
			return false;
		}else{
			BaseFragment fragmentFrom = null;
			BaseFragment fragmentTo = null;
			String name = entry.getName();
			if( name == null){
				name = "";
			}
			Matcher m = stackEntryPattern.matcher(name);
			if( m.find()){
				fragmentFrom = this.findFragmentByName(m.group(1));
				fragmentTo = this.findFragmentByName(m.group(2));
				log.info("page_pop: back stack[%s]: %s=>%s", cnt - 1, fragmentFrom, fragmentTo);
			}
			int[] anim = transitionAnimations[animation];
			if(animation >= 1){
				if(fragmentFrom != null) fragmentFrom.setNextAnim(anim[2]);
				if(fragmentTo != null) fragmentTo.setNextAnim(anim[3]);
			}
			BaseFragment fragmentStacked = this.getCurrentFragment();
			if( fragmentStacked != null && fragmentStacked != fragmentTo){
				log.info("page_pop: mismatch current fragment. found=%s stack=%s (stack entry:%s)", fragmentStacked, fragmentTo, entry.getName());
				FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
				if( 1 <= animation){
					int popSlideOutAnim = anim[3];
					fragmentTransaction.setCustomAnimations(popSlideOutAnim, popSlideOutAnim, popSlideOutAnim, popSlideOutAnim);
				}
				fragmentTransaction.remove(fragmentStacked).commit();
				this.getSupportFragmentManager().executePendingTransactions();
			}
			fragmentManager.popBackStack();
			return true;
		}
	}

	/**
	 * Adds to the back stack under "current=>new", or "null" when no page is shown, and tags the
	 * fragment with its toString so findFragmentByName can find it. The transaction is executed
	 * immediately.
	 */
	public void addFragment(BaseFragment fragment, int animation){
		BaseFragment fragmentB = this.getCurrentFragment();
		String entryName = fragmentB == null ? "null" : fragmentB.toString() + "=>" + fragment.toString();
		FragmentTransaction fm = this.beginTransaction(animation)
				.replace(ActCustomSchema.containerId, fragment, fragment.toString())
				.addToBackStack(entryName);
		fm.commit();
		this.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Unlike addFragment, it records no back-stack entry, so back cannot return to the replaced
	 * page.
	 */
	void replaceFragment(BaseFragment fragment, int animation){
		Object[] args = new Object[]{this.getCurrentFragment(), fragment};
		log.info("replace %s => %s", args);
		FragmentTransaction fm = this.beginTransaction(animation);
		fm.replace(ActCustomSchema.containerId, fragment, fragment.toString());
		fm.commit();
		this.getSupportFragmentManager().executePendingTransactions();
	}


	/**
	 * Runs TimeShiftTask on AsyncTask's thread-pool executor instead of the default serial one.
	 */
	void loadTimeShiftUrl(String stationId, long time, ErrorHandler callback){
		new TimeShiftTask(this,stationId,time,callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onActivityReenter(int resultCode, Intent data){
		log.info("(%s onActivityReenter", this.getClass().getSimpleName());
		super.onActivityReenter(resultCode, data);
		log.info(")%s onActivityReenter", this.getClass().getSimpleName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow(){
		log.info("(%s onAttachedToWindow", this.getClass().getSimpleName());
		super.onAttachedToWindow();
		log.info(")%s onAttachedToWindow", this.getClass().getSimpleName());
	}

	/**
	 * Returns true when nothing is missing. Otherwise it shows an explanation dialog, unless a
	 * request is already in flight, the activity is not resumed, or another dialog is open; in all
	 * of these cases it returns false.
	 */
	boolean checkAppPermission(){
		ArrayList<String> missing = new ArrayList<>();
		boolean locationGranted = false;
		for( String permission : requiredPermissions){
			int checkSelfPermission = ContextCompat.checkSelfPermission(this, permission);
			if( checkSelfPermission == 0){
				// A result of 0 is PERMISSION_GRANTED. A granted location permission sets
				// locationGranted and falls through: it is added and then removed together with
				// the other location entry. For example, FINE denied and then COARSE granted
				// leaves neither one in missing.
				if( !permission.equals("android.permission.ACCESS_FINE_LOCATION")
						&& !permission.equals("android.permission.ACCESS_COARSE_LOCATION")){
					continue;
				}
				locationGranted = true;
			}else if( Build.VERSION.SDK_INT >= 33 && this.solvolorManager.getCache().getBoolean("KEY_REQUESTED_NOTIFICATION", false)
					&& permission.equals("android.permission.POST_NOTIFICATIONS")){
				continue;
			}
			log.info("checkAppPermission: %d %s", checkSelfPermission, permission);
			missing.add(permission);
			if( locationGranted){
				log.info("checkAppPermission: granted location");
				missing.remove("android.permission.ACCESS_FINE_LOCATION");
				missing.remove("android.permission.ACCESS_COARSE_LOCATION");
			}
		}
		if( missing.isEmpty()){
			return true;
		}
		if( this.permissionRequesting){
			log.info("checkAppPermission: already requesting app permission.");
		}else if( !this.isResumed){
			log.info("checkAppPermission: need some permission. but activity is not resumed.");
		}else if( this.isDialogShowing()){
			log.info("checkAppPermission: need some permission. waiting closing previous dialog.");
		}else{
			log.info("checkAppPermission: show description dialog\u2026");
			this.showDialog(new AlertDialog.Builder(this)
					.setView(this.getLayoutInflater().inflate(LayoutIds.permissionDescription, null, false))
					.setPositiveButton(StringIds.permissionRequestOk, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which){
							log.info("checkAppPermission: start requestPermissions..");
							ActCustomSchema.this.permissionRequesting = true;
							// onRequestPermissionsResult answers request code 1.
							ActivityCompat.requestPermissions(ActCustomSchema.this, missing.toArray(new String[0]), 1);
						}
					})
					.setNegativeButton("アプリ終了", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which){
							ActCustomSchema.this.exitApp("dlg_before_permission cancelled.");
						}
					})
					.setCancelable(false)
					.create());
		}
		return false;
	}

	/**
	 * Codes 1..9 apply the whole row (enter, exit, popEnter, popExit); 0 and out-of-range codes
	 * add no animation.
	 */
	FragmentTransaction beginTransaction(int animation){
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		if( 1 <= animation && animation < transitionAnimations.length){
			int[] anim = transitionAnimations[animation];
			transaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
		}
		return transaction;
	}

	boolean hasLastError(){
		return false;
	}

	public void stopTimers(){
		this.host.dialogs.dismissAll();
	}

	/**
	 * Type 1 opens the time-shift player and type 2 the live player without starting playback;
	 * either one is cleared and returns true, so dispatchPage skips the top-page fallback. The
	 * isNull checks turn absent keys into null instead of the empty string that optString returns.
	 * Any other type stays queued and false is returned.
	 */
	boolean dispatchPendingTimeshift(){
		JSONObject pending = ActCustomSchema.pendingDispatch;
		if( pending != null){
			int type = pending.optInt("type");
			if( type == 1){
				this.openTimeShiftDetail(pendingDispatch.optInt("mode"),
						pendingDispatch.isNull("station") ? null : pendingDispatch.optString("station"),
						pendingDispatch.isNull("aor") ? null : pendingDispatch.optString("aor"),
						pendingDispatch.optLong("target_time"),
						pendingDispatch.optBoolean("force_seek"),
						pendingDispatch.isNull("share_url") ? null : pendingDispatch.optString("share_url"));
				ActCustomSchema.pendingDispatch = null;
				return true;
			}
			if( type == 2){
				this.dispatchPlay(pendingDispatch.optInt("mode"),
						pendingDispatch.isNull("station") ? null : pendingDispatch.optString("station"),
						pendingDispatch.isNull("aor") ? null : pendingDispatch.optString("aor"),
						false);
				ActCustomSchema.pendingDispatch = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whenever the caller must wait: while AudienceOne startup runs (its callbacks
	 * open a URL or re-dispatch), or while a login session update is in flight. Otherwise it sets
	 * up App1 and both trackers, then returns false.
	 */
	boolean startUpAudienceOne(){
		BackgroundController session = App1.session;
		if( session != null && session.audience.procStartUp(this.solvolorManager, this.isResumed, new AudienceOne.Callback(){

			@Override
			public void openBrowser(String url){
				ActCustomSchema.this.openUrl(url);
			}

			@Override
			public void onComplete(){
				ActCustomSchema.this.dispatchPage("onAAIDComplete");
			}

			@Override
			public String getAdvertisingId(Context context){
				try{
					log.info("get AAID start!");
					// getAdvertisingIdInfo blocks; any failure is logged and null returned.
					String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
					log.info("get AAID end! %s", id);
					return id;
				}catch(Throwable ex){
					log.error(ex, "get AAID failed!");
					return null;
				}
			}
		})){
			log.info("proc_dispatch: audience_one.procStartUp returns true. waiting aaid or browser action...");
			return true;
		}
		App1.setup(this.getApplication());
		LoginSession loginSession = this.solvolorManager.getLoginState();
		MediaTracker.getInstance().init(this.getApplicationContext());
		ListenLogger.getInstance().init(this.getApplicationContext());
		if( loginSession.isSessionUpdateRequired()){
			log.info("proc_dispatch: session update required");
			ProgressDialog progress = new ProgressDialog(this.host.getActivity());
			LoginSession.Cancellable task = loginSession.startSessionUpdate(new LoginSession.LoginCallback(){

				@Override
				public void onCancel(){
					progress.dismiss();
					ActCustomSchema.this.finish();
				}

				@Override
				public void onFailure(LoginSessionInfo info){
					progress.dismiss();
					// Status 400 falls back to anonymous login and dispatches again. Any other
					// failure shows the message, adding a connectivity hint when it mentions
					// UnknownHostException, and finishes the activity.
					if( info != null && info.status == 400){
						ActCustomSchema.this.host.show_toast(true, info.message);
						ActCustomSchema.this.solvolorManager.loginAnonymously();
						ActCustomSchema.this.dispatchPage("login permanent error ");
					}else{
						String message;
						if( info == null){
							message = "(null)";
						}else{
							message = info.errorMessage;
						}
						String text = message.contains("UnknownHostException")
								? message + "\n通信環境の良い場所でアプリを再起動してください"
								: message;
						ActCustomSchema.this.host.show_toast(true, text);
						ActCustomSchema.this.finish();
					}
				}

				@Override
				public void onSuccess(LoginSessionInfo info){
					progress.dismiss();
					ActCustomSchema.this.solvolorManager.loginWithAccount(info);
					// After the unpaid notice completes, dispatch is retried after 333 ms.
					UnpaidWarning.show(ActCustomSchema.this, loginSession.email, info, new UnpaidWarning.CompleteListener(){

						@Override
						public void onComplete(){
							ActCustomSchema.this.host.handler.postDelayed(new Runnable(){

								@Override
								public void run(){
									ActCustomSchema.this.dispatchPage("unpaid warning complete");
								}
							}, 333L);
						}
					});
				}
			});
			progress.setMessage("ログイン状態の確認中");
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setIndeterminate(false);
			// Cancelling the progress dialog cancels the update task.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog){
					task.cancel();
				}
			});
			progress.show();
			log.info("proc_dispatch: waiting login state update.");
			return true;
		}
		return false;
	}

	/**
	 * Turns checkAppPermission into this gate's convention, where true means stop. AdHelper and
	 * EvveTroManager start only once the permission check passes.
	 */
	boolean checkAppPermissionAndStart(){
		if( !this.checkAppPermission()){
			log.info("proc_openAreaCheck: checkAppPermission returns false.");
			return true;
		}
		AdHelper.init(this);
		EvveTroManager.start(this);
		return false;
	}

	/**
	 * The message is spoken rather than shown, because the background path has no visible page.
	 */
	void sayBackgroundBootError(String message){
		log.info("sayBackgroundBootError: %s", message);
		this.solvolorManager.getApp().speak(message);
	}

	/**
	 * Returns false for a null station, or after a toast for one that cannot be resolved, and true
	 * in trial runs. A result with an area opens live mode 9 and one without opens mode 11; the
	 * page opens now if the activity is resumed, otherwise the request goes to pendingDispatch.
	 * The last-live record is saved in both cases.
	 */
	boolean playLiveUrl(String stationId, String areaId, boolean isTrial, boolean isOnline, boolean isTimeShift){
		if( stationId == null){
			return false;
		}
		log.info("dispatch_url: live url? station_id=%s", stationId);
		if( isTrial){
			return true;
		}
		SolvolorManager.StationResult result = this.solvolorManager.resolveStation(areaId, stationId, 0);
		if( result == null){
			this.host.show_toast(true, "選局URLの放送局指定が無効です");
			return false;
		}
		if( result.area != null){
			this.saveLastLive(stationId, result.getStationId(), isOnline, isTimeShift);
			if( this.isResumed){
				this.dispatchPlay(9, stationId, result.getStationId(), false);
				this.showImageDialog(stationId, "image_before_simul_play");
			}else{
				this.setPendingLive(9, stationId, result.getStationId());
			}
			return true;
		}
		this.saveLastLive(stationId, result.getStationId(), isOnline, isTimeShift);
		if( this.isResumed){
			this.dispatchPlay(11, stationId, result.getStationId(), false);
			this.showImageDialog(stationId, "image_before_simul_play");
		}else{
			this.setPendingLive(11, stationId, result.getStationId());
		}
		return true;
	}

	/**
	 * Clears the auth-type key, then stores or removes the post target. Twitter and Facebook
	 * targets get a short toast, and a visible player page is notified in every case.
	 */
	public void setCommentTarget(ShareType type){
		log.info("setCommentTarget type=%s", type);
		SharedPreferences.Editor editor = this.solvolorManager.getCache().edit();
		editor.remove("COMMENT_TARGET_AUTH_TYPE");
		if( type == null){
			editor.remove("CellProgramActionPostTarget").commit();
		}else{
			editor.putString("CellProgramActionPostTarget", type.name()).commit();
			switch( type){
				case TwitterTweet:
					this.host.show_toast(false, "コメント先:Twitter");
					break;
				case FacebookShare:
					this.host.show_toast(false, "コメント先:Facebook");
					break;
				default:
					break;
			}
		}
		this.notifyCommentTarget(type);
	}

	/**
	 * createCampaignDialog returns null when there is nothing to show for this station and key.
	 */
	public void showImageDialog(String stationId, String key){
		Dialog dialog = CampaignImageDialog.createCampaignDialog(this, stationId, key);
		if( dialog != null){
			dialog.show();
		}
	}

	/**
	 * Rejects an empty or unknown station and any time of 0 or less. With verify, TimeShiftTask
	 * checks the URL in the background while the page opens straight away in mode 10 with forced
	 * seek; a later error is shown as a toast if resumed and spoken otherwise.
	 */
	boolean playTimeshiftUrl(String stationId, long time, boolean verify, String shareUrl){
		Station station;
		if( TextUtils.isEmpty(stationId)){
			station = null;
		}else{
			station = this.solvolorManager.findStation(stationId);
		}
		if( station == null){
			log.info("dispatch_url_timeshift: station_id not valid. %s", stationId);
			return false;
		}
		if( time <= 0L){
			log.info("dispatch_url_timeshift: target_time not valid. %s", time);
			return false;
		}
		if( verify){
			this.loadTimeShiftUrl(station.stationId, time, new ErrorHandler(){

				@Override
				public void onError(String message){
					ActCustomSchema.this.host.handler.post(new Runnable(){

						@Override
						public void run(){
							if( ActCustomSchema.this.isResumed){
								ActCustomSchema.this.host.show_toast(true, message);
							}else{
								ActCustomSchema.this.sayBackgroundBootError(message);
							}
						}
					});
				}
			});
		}
		if( this.isResumed){
			this.openTimeShiftDetail(10, station.stationId, null, time, true, shareUrl);
		}else{
			this.setPendingTimeshift(10, station.stationId, null, time, true, shareUrl);
		}
		return true;
	}

	/**
	 * Error callback handed to TimeShiftTask. playTimeshiftUrl's implementation re-posts it to the
	 * host handler before showing or speaking the message.
	 */
	public interface ErrorHandler{

		void onError(String message);

	}
}
