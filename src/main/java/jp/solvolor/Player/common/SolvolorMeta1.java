/*
 * Supplies the player's app-specific metadata to the shared base class: server hosts and endpoint
 * URLs, resource IDs, install and device identifiers, intents for the main activity and services,
 * and API key bytes. Hosts, app ID and time overrides start as field defaults and can be replaced
 * by parseConfig once an external config passes a hash check. Location checks, request headers and
 * state saving are passed through to a LocationChecker, and update checks to an UpdateCheckerBG,
 * both built in the constructor. prepareStationLogo and prepareCampaignImage download images into
 * app-private storage on a four-thread pool while the caller's worker thread polls for completion
 * or cancellation.
 */
package jp.solvolor.Player.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.solvolor.LibBase.ObnoTorEnv;
import jp.solvolor.LibBase.ObnoTorError;
import jp.solvolor.LibBase.SolvolorCampaign;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorServiceConfig;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorStationLogo;
import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.SolvolorEventListener;
import jp.solvolor.LibClient.SolvolorPref;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.HelperEnv;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.R;
import jp.solvolor.k.k;

import org.json.JSONException;
import org.json.JSONObject;

public class SolvolorMeta1 extends SolvolorMeta {
	/**
	 * Shared by all instances and static helpers, so chooseLogoImage can log without an instance.
	 */
	static final LogCategory log = new LogCategory("RkMeta1");

	private final String helperProvider;

	public static final String DATA_PROVIDER_AUTHORITY = "jp.solvolor.plusfm.player.DataProvider";
	/**
	 * Paths are relative to getFileStreamPath(""); for example station "ABC" with type 1 gives
	 * "station-logo/ABC-1".
	 */
	static final String station_imgfile =   		"station-logo/%s-%d"; 
	static final String program_imgfile =   		"program-fallback/%s"; 
	static final String campaign_imgfile =   		"campaign_%s/%s"; 
	// 種別, 幅, 高さ の組
	static final int[] station_logo_spec = new int[]{
			1, 129, 30,
			2, 112, 50,
	};

 	/**
 	 * IDs resolved by getURL below; the feed entry needs two format parameters.
 	 */
 	public static final int URL_V3_FEED = 100160;
	public static final int URL_V2_SEARCH = 100161;
	public static final int URL_V3_SNS_POST = 100162;
	public static final int URL_V3_SNS_DELETE = 100163;

	private final HelperEnv env;
	private String app_id = "aHybrid01";
	private String host_ssl = "https://solvolor.jp";
	private String host_http = "http://solvolor.jp";
	private String host_log = "http://log.solvolor.jp";
	private String host_log2 = "http://log2.solvolor.jp";
	private String host_log_share = "http://beacon.solvolor.jp";
	public boolean is_area_select = false;

	/**
	 * The LocationChecker callback reads is_area_select on every call, so a later change made by
	 * parseConfig takes effect without rebuilding the checker.
	 */
	public SolvolorMeta1(@NonNull final HelperEnv _env) {
		env = _env;
		helperProvider = "content://jp.solvolor.StagingHelper.provider/config";
		location_checker = new LocationChecker(env, new LocationChecker.Callback() {
			@Override public boolean isFreeLocationMode(){
				return is_area_select;
			}
		});
		update_checker = new UpdateCheckerBG(env);
	}

	/**
	 * Reads the whole file in 1 KB chunks until read reports no more bytes; try-with-resources
	 * closes the stream even when a read throws.
	 */
	private byte[] readFile(@NonNull final File f) throws IOException {
		try (final FileInputStream s = new FileInputStream(f)) {
			final ByteArrayOutputStream bufo = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			while (true) {
				final int len = s.read(buffer);
				if (len <= 0) break;
				bufo.write(buffer, 0, len);
			}
			return bufo.toByteArray();
		}
	}

	/**
	 * A null cursor yields null, as does a column that holds SQL NULL.
	 */
	private byte[] getBlobOrNull(final Cursor cur, final String key) {
		if (cur == null) return null;
		final int i = cur.getColumnIndex(key);
		if (!cur.isNull(i)) return cur.getBlob(i);
		return null;
	}

	/**
	 * Gated by a proof value: "extra_auth" is hashed with md5 100 times and must equal a fixed hex
	 * string, otherwise nothing is changed. getString throws JSONException when the key is absent,
	 * so a config without it aborts through the exception rather than the null check.
	 */
	private void parseConfig(@NonNull final HelperEnv env, @NonNull final String tag, @NonNull final byte[] json) throws JSONException {
		log.d("external config: %s", tag);
		final JSONObject c = new JSONObject(DataUtil.decodeUTF8(json));
		String s = c.getString("extra_auth");
		if (s == null) return;
		for (int i = 0; i < 100; ++i) s = md5(s);
		if (!"22201299b6f2672f9b4b4833bad1694".equals(s))
			return;

		log.d("external config found.");
		// Each read_conf_* call keeps the current value when the key is missing or has the wrong
		// type.
		host_ssl = read_conf_string(host_ssl,   							c, "host_ssl");
		host_http = read_conf_string(host_http,   							c, "host_http");
		host_log = read_conf_string(host_log,   							c, "host_log");
		host_log2 = read_conf_string(host_log2,   							c, "host_log2");
		host_log_share = read_conf_string(host_log_share,   				c, "host_log_share");
		app_id = read_conf_string(app_id,   								c, "app_id");
		use_extra_key = read_conf_boolean(use_extra_key,   					c, "use_extra_key");
		is_area_select = read_conf_boolean(is_area_select,   				c, "is_area_select");
	    // A default of 0 means an absent key clears any earlier override, because 0 disables the
	    // override in getRemainingTime and getAvailableTime.
	    remaining_time_override = read_conf_int(0,   						c, "remaining_time");
	    available_time_override = read_conf_int(0,   						c, "available_time");
	}

	@Override public String getAppName() { return env.context().getString(R.string.AppName); } 
	@Override public String getAppID() { return app_id; }

	public int remaining_time_override = 0;
	public int available_time_override = 0;
	/**
	 * Converts seconds to milliseconds: a nonzero override wins, otherwise the string is parsed in
	 * base 10, so "90" gives 90000. Null or non-numeric input gives 0.
	 */
	@Override public int getRemainingTime(final String s) {
		if (remaining_time_override != 0) return remaining_time_override * 1000;
	    try { return Integer.parseInt(s, 10) * 1000; } catch(Throwable e) {}
	    return 0;
	}
	@Override public int getAvailableTime (final String s) {
		if (available_time_override != 0) return available_time_override * 1000;
	    try { return Integer.parseInt(s, 10) * 1000; } catch(Throwable e) {}
	    return 0;
	}

	@Override public boolean isDeveloperMode() {
		return DEVELOPER_MODE;
	}

	public final UpdateCheckerBG update_checker ;

	@Override public ObnoTorError checkUpdate(@NonNull final ObnoTorEnv param, @NonNull final SolvolorServiceConfig config) {
		return update_checker.check(param, config);
	}

	@Override public String getPlayStatusStickyActionName() { return env.context().getPackageName() + ":PLAY_STATUS"; }
	@Override public String getShowCompanionBannerActionName() { return env.context().getPackageName() + ":SHOW_COMPANION_BANNER"; }
	@Override public String getCloseCompanionBannerActionName() { return env.context().getPackageName() + ":CLOSE_COMPANION_BANNER"; }

	private String app_version;
	/**
	 * Lazily caches versionName under the instance lock; if the package lookup fails, "???" is
	 * cached and the lookup is not retried.
	 */
	@Override public String getAppVersion() {
		synchronized (this) {
			if (app_version == null) {
				try {
					final String name = env.context().getPackageName();
					app_version = env.context().getPackageManager().getPackageInfo(name, PackageManager.GET_META_DATA).versionName;
				}
				catch(android.content.pm.PackageManager.NameNotFoundException e) {
					app_version = "???";
				}
			}
			return app_version;
		}
	}

	/**
	 * Only ids 20 and 21 are supported; any other id throws AssertionError, so callers must not
	 * pass ids the base class expects another subclass to handle.
	 */
	@Override public int getResID(final int id) {
		switch(id) {
		case 20:			return R.drawable.ic_status23_solvolor;
		case 21: 		return 1;
		default:
			throw new AssertionError("SolvolorMeta.getResID() missing data for id "+id);
		}
	}

	/**
	 * Ids 50 to 54 return the configurable hosts, and the endpoints build on them. For example,
	 * URL_V3_FEED with "a","b" gives host_http + "/v3/feed/android/a/b.xml". Unknown ids fall
	 * through to the base class.
	 */
	@Override public String getURL(final int id, final Object... param) {
		switch(id) {
		case 50:							return host_ssl;
		case 51:							return host_http;
		case 52:							return host_log;
		case 53:							return host_log2;
		case 54:							return host_log_share;

		case URL_V3_FEED:									return getURL(51)+String.format("/v3/feed/android/%s/%s.xml", param[0], param[1]);
		case URL_V2_SEARCH:									return getURL(50) + "/v2/api/program/search";
		case URL_V3_SNS_POST:								return getURL(50) + "/v3/api/sns/solvolor-update";
		case URL_V3_SNS_DELETE:								return getURL(50) + "/v3/api/sns/solvolor-delete";

		case 18:					return "feedicon-%s-%s-%s.png";
		default:											return super.getURL(id, param);
		}
	}

	@Override public String getText(final int id, final Object... param) { return env.context().getString(id, param); }

	/**
	 * Creates the directory under the app's private "_cache" folder if needed; the mkdirs result
	 * is not checked, so the File is returned either way.
	 */
	public static File getCacheDir(@NonNull final Context context, final String name) {
		final File d = new File(context.getFileStreamPath("_cache"), name);
		d.mkdirs();
		return d;
	}

	private String install_id = null;

	/**
	 * Loads the ID from preferences or generates one once, then caches it in memory under the
	 * instance lock. Any exception caches "unknown" for the rest of this object's life.
	 */
	@Override public String getInstallID() {
		synchronized (this) {
			String id = null;
			if (install_id == null) {
				try {
					final SharedPreferences config = SolvolorPref.getConfig(env.context());
					id = config.getString("install_id", null);
					if (id == null) {
						// Seeds with uptime+111 and keeps appending uptime, wall-clock time and a
						// random long, sleeping 10 ms, until uptime reaches the seed value. That
						// is roughly 111 ms, or about a dozen rounds, before the digest is taken.
						final Random rand = new Random();
						StringBuilder b = new StringBuilder();
						final long t2 = SystemClock.uptimeMillis() +111;
						rand.setSeed(t2);
						while (true) {
							final long t=SystemClock.uptimeMillis(); 
							b = b.append(t).append(System.currentTimeMillis()).append(rand.nextLong());
							if (t >= t2) break;
							Thread.sleep(10);
						}
						id = TextUtil.digestMD5(b.toString());
						// commit() writes synchronously, so the ID is on disk before it is
						// returned.
						final SharedPreferences.Editor e = config.edit();
						e.putString("install_id", id);
						e.commit();
						log.e("getInstallID: id generated. %s", id);
					}
					else
						log.d("getInstallID: id loaded. %s", id);
					install_id = id;
				}
				catch (Throwable t) {
					log.e("getInstallID: failed!");
					t.printStackTrace();
					install_id = "unknown";
				}
			}
			return install_id;
		}
	}
	
	private String device_name; 
	/**
	 * Takes the first of model, product and device whose normalized form has at least 2
	 * characters, falling back to a fixed literal. It prefixes the SDK level and cuts the result
	 * to 32 characters, for example SDK 33 with "Pixel7" gives "33.Pixel7".
	 */
	@Override public String getDeviceName() {
		synchronized (this) {
			if (device_name == null) {
				String name = "nazo";
				final String[] candidates = new String[]{
						Build.MODEL, Build.PRODUCT, Build.DEVICE
				};
				for(int i=0; i < 3; i++) {
					final String s = candidates[i];
					if (s != null) {
						final String n = TextUtil.normalizeDeviceName(s);
						if (n.length() >= 2) {
							name = n;
							break;
						}
					}
				}
				name = String.format("%d.%s", Build.VERSION.SDK_INT, name);
				if (name.length() > 32) name = name.substring(0, 32);
				device_name = name;
			}
			return device_name;
		}
	}

	/**
	 * Events 101 and 203 are dropped silently; all others are only logged.
	 */
	@Override public void onEvent(final int event, final int param) {
		switch(event) {
		case 101:
		case 203:
			break;
		default:
			log.d("SolvolorMEta1: event received. %d %s", event, SolvolorEventListener.getEventName(event));
			break;
		}
	}

	public static final String CLASS_ACTIVITY = 	 "jp.solvolor.Player.ActCustomSchema";
	public static final String CLASS_SERVICE_PLAY =     "jp.solvolor.Player.service.PlayService";
	public static final String CLASS_SERVICE_ALARM =    "jp.solvolor.Player.alarm.AlarmService";

	/**
	 * When called from a receiver the intent is flagged and started via
	 * ContextCompat.startForegroundService, which uses startForegroundService on API 26 and later.
	 * Otherwise a plain startService is used.
	 */
	public static void startAlarmService(@NonNull final Context cx, boolean fromReceiver) {
		final Intent i = new Intent();
		i.setComponent(new ComponentName(cx.getPackageName(), CLASS_SERVICE_ALARM));
		if (fromReceiver) {
			i.putExtra("fromReceiver", true);
			ContextCompat.startForegroundService(cx, i);
		} else {
			cx.startService(i);
		}
	}

	/**
	 * Appends f to a fixed custom-scheme prefix and targets the activity inside this package.
	 * NEW_TASK is needed because the intent may be started from a non-activity context.
	 */
	public Intent makeCustomSchemaURL(final String f) {
		final Intent i = new Intent();
		i.setComponent(new ComponentName(env.context().getPackageName(), CLASS_ACTIVITY));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Uri ui = Uri.parse("solvolor://solvolor.jp/" + f);
		log.d("makeCustomSchemaURL uri=%s", ui.toString());
		i.setData(ui);
		return i;
	}

	/**
	 * Builds a launcher-style MAIN intent aimed at the same activity, so tapping the notification
	 * opens the app as a launcher tap would.
	 */
	@Override public Intent createNotificationIntent() {
		final Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setComponent( new ComponentName( env.context().getPackageName(), CLASS_ACTIVITY ));
		return i;
	}

	public static final boolean DEVELOPER_MODE = false;
	public boolean use_extra_key = false;
	/**
	 * Tries a class looked up by name with a static getKey(byte[], int, int). A byte[] result is
	 * returned directly; a missing class, a failed invoke or a non-array result falls back to the
	 * native k.getKeyNative2 with the same zeroed buffer.
	 */
	@Override public byte[] getAPIPartialKey(final int offset, final int length) {
		final byte[] data = new byte[length];
		try {
			final Class<?> c = Class.forName("jp.solvolor.k.Hybrid01Key");
			final Method method = c.getMethod("getKey", byte[].class, int.class, int.class);
			final Object ret = method.invoke(null, data, offset, length);
			if (ret instanceof byte[])
				return (byte[])ret;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return k.getKeyNative2(data, offset, length);
	}

	/**
	 * Returns the checker's own list, so headers it adds later are visible to holders of this
	 * reference.
	 */
	@Override public ArrayList<String> getAPIAuthHeader()     					{ return location_checker.extraHeaders; }

	@Override public ObnoTorError ObnoTor_start(final boolean autoSearch)		{ return location_checker.onObnoTorStart(autoSearch); }
	@Override public void ObnoTor_end()										{        location_checker.onObnoTorEnd(); }
	@Override public ObnoTorError ObnoTor_step(@NonNull final ObnoTorEnv p)	{ return location_checker.onObnoTorStep(p); }

	public final LocationChecker location_checker;
	@Override public Bundle onReceiveMetaCommand(@NonNull final String cmd, @NonNull final Bundle bundle) {
		return location_checker.onReceiveMetaCommand(cmd, bundle);
	}

	@Override public JSONObject encodeState() throws JSONException {
		return location_checker.encodeState();
	}
	@Override public void decodeState(@NonNull final JSONObject obj) {
		location_checker.decodeState(obj);
	}

	@Override public String getPlayServiceClassName() { return CLASS_SERVICE_PLAY; }

	/**
	 * For each station except the tuner entry, one download is queued per spec row, plus the
	 * optional live and timefree default images. The method then polls every 333 ms until all
	 * queued tasks finish or cancellation is signalled. Cancellation gives ModuleCancelled, any
	 * failed download gives Network, and an exception gives Resource.
	 */
	@Override public ObnoTorError prepareStationLogo(@NonNull final ObnoTorEnv param, @NonNull final ArrayList<SolvolorStation> stationList, @NonNull final SolvolorServiceConfig config) {
		final float density = env.resources().getDisplayMetrics().density;
		// The "station-logo" subfolder must exist before workers write files named from
		// station_imgfile.
		env.context().getFileStreamPath("station-logo").mkdir();
		final ExecutorService loader = new ThreadPoolExecutor(4, 4, 333, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>());
		try {
			param.setProgress("放送局の情報を取得しています…");
			// 4 本のワーカースレッドで並列にダウンロードする
			final AtomicInteger state_end = new AtomicInteger(0);
			final AtomicInteger state_error = new AtomicInteger(0);
			final ArrayList<HTTPClient> list = new ArrayList<HTTPClient>();
			for(final SolvolorStation station : stationList) {
				if (SolvolorFmApi.TUNER_STATION.equals(station))
					continue;
				for(int j = 0; j< station_logo_spec.length; j += 3) {
					final int st =      station_logo_spec[j];
					final int width = station_logo_spec[j + 1];
					final int height = station_logo_spec[j + 2];
					// Spec sizes are in dp and are scaled to pixels with rounding; width 129 at
					// density 2.0 gives 258.5, truncated to 258.
					final String url = chooseLogoImage(station, (int)(width * density + 0.5), (int)(height * density + 0.5));
					// A station with no logos aborts the whole step: clients already created are
					// cancelled and Resource is returned. The finally block still shuts the pool
					// down.
					if (url == null) {
						for(final HTTPClient client : list)
							client.cancel();
						return ObnoTorError.Resource;
					}
					final String fname = getStationLogoFileName(station.id, st);
					final HTTPClient client = new HTTPClient(30 * 1000, 10, "station-logo", env.getCancelChecker());
					list.add(client);
					final Runnable task = new Runnable() {
						@Override public void run() {
							if (client.getFile(null, new String[]{url}, new File(env.context().getFileStreamPath(""), fname)) == null) {
								log.e("download failed: %s", url);
								state_error.incrementAndGet();
							}
							// Incremented whether or not the download succeeded, so the wait loop
							// below ends even when downloads fail.
							state_end.incrementAndGet();
						}
					};
					loader.execute(task);
				}
			}

			env.context().getFileStreamPath("program-fallback").mkdir();

			final String fLive = getProgramImageFilenameLive();
			// Either default-image entry may be missing from the config, in which case no task is
			// queued for it and list.size() is smaller.
			final String[] liveDefault = config.get("program_default_image_live"); // nullable!
			if (liveDefault != null) {
				final HTTPClient client = new HTTPClient(30 * 1000, 10, "station-logo", env.getCancelChecker());
				list.add(client);
				final String[] url = liveDefault;
				loader.execute(new Runnable() {
					@Override public void run() {
						if (client.getFile(null, url, new File(env.context().getFileStreamPath(""), fLive)) == null) {
							log.e("download failed: %s", url[0]);
							state_error.incrementAndGet();
						}
						state_end.incrementAndGet();
					}
				});
			}

			final String fTimefree = getProgramImageFilenameTimeFree();
			final String[] timefreeDefault = config.get("program_default_image_timefree");
			if (timefreeDefault != null) {
				final HTTPClient client = new HTTPClient(30 * 1000, 10, "station-logo", env.getCancelChecker());
				list.add(client);
				final String[] url = timefreeDefault;
				loader.execute(new Runnable() {
					@Override public void run() {
						if (client.getFile(null, url, new File(env.context().getFileStreamPath(""), fTimefree)) == null) {
							log.e("download failed: %s", url[0]);
							state_error.incrementAndGet();
						}
						state_end.incrementAndGet();
					}
				});
			}

			while(true) {
				if (env.getCancelChecker().get()) break;
				// list is fully built before this loop, so its size is the total number of tasks
				// to wait for.
				if (state_end.get() >= list.size())
					break;
				env.getWorkerThread().waitEx(333);
			}
			if (env.getCancelChecker().get()) {
				for(final HTTPClient client : list)
					client.cancel();
				return ObnoTorError.ModuleCancelled;
			}
			return state_error.get() == 0 ?
					ObnoTorError.NoError:
					ObnoTorError.Network;
		}
		catch(Throwable t) {
			t.printStackTrace();
			return ObnoTorError.Resource;
		}
		finally {
			// shutdown() stops new submissions but lets already queued tasks run, so after an
			// early return they still run or end through their cancelled clients.
			loader.shutdown();
		}
	}

	/**
	 * Creates a "campaign_<eid>" folder per campaign and queues one download per entry into
	 * "campaign_<eid>/<evid>", then waits and maps results as prepareStationLogo does. An empty
	 * map leaves list empty, so the loop exits at once with NoError.
	 */
	@Override public ObnoTorError prepareCampaignImage(@NonNull final ObnoTorEnv param, @NonNull final SolvolorCampaign.Map data) {
		final ExecutorService loader = new ThreadPoolExecutor(4, 4, 333, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>());
		try {
			final AtomicInteger state_end = new AtomicInteger(0);
			final AtomicInteger state_error = new AtomicInteger(0);
			final ArrayList<HTTPClient> list = new ArrayList<HTTPClient>();
			for(final String eid : data.keySet()) {
				env.context().getFileStreamPath("campaign_" + eid).mkdir();
				for(final SolvolorCampaign.Entry ent : data.get(eid).list_entry) {
					final String fName = getCampaignImageFilename(eid, ent.evid);
					final String[] url = new String[] { ent.img };
					final HTTPClient client = new HTTPClient(30 * 1000, 10, "campaign", env.getCancelChecker());
					list.add(client);

					loader.execute(new Runnable() {
						@Override public void run() {
							if (client.getFile(null, url, new File(env.context().getFileStreamPath(""), fName)) == null) {
								log.e("download failed: %s", url[0]);
								state_error.incrementAndGet();
							}
							state_end.incrementAndGet();
						}
					});
				}
			}

			while(true) {
				if (env.getCancelChecker().get()) break;
				if (state_end.get() >= list.size())
					break;
				env.getWorkerThread().waitEx(333);
			}
			if (env.getCancelChecker().get()) {
				for(final HTTPClient client : list)
					client.cancel();
				return ObnoTorError.ModuleCancelled;
			}
			return state_error.get() == 0 ?
					ObnoTorError.NoError:
					ObnoTorError.Network;
		}
		catch(Throwable t) {
			t.printStackTrace();
			return ObnoTorError.Resource;
		}
		finally {
			loader.shutdown();
		}
	}

	/**
	 * Downloads one logo synchronously with the caller's client and decodes it. A type not found
	 * in station_logo_spec, a station with no logo, a failed download or any exception gives null.
	 * Uses env.density, unlike prepareStationLogo, which reads display metrics.
	 */
	public Bitmap loadStationLogoForAlarmList(final HTTPClient client, final File fstation, @NonNull final SolvolorStation station, final int st) {
		final float density = env.density;
		try {
			int j = 0;
			while(true) {
				// Steps through station_logo_spec three entries at a time: type, width, height.
				if (j >= station_logo_spec.length) return null;
				final int t = station_logo_spec[j]; 
				final int width = station_logo_spec[j + 1];
				final int height = station_logo_spec[j + 2];
				if (st == t) {
					final String url = chooseLogoImage(station, (int)(width * density + 0.5), (int)(height * density + 0.5));
					if (url == null)
						return null; 
					final String fname = getStationLogoFileName(station.id, t);
					final File f = client.getFile(null, new String[]{url}, new File(env.context().getFileStreamPath(""), fname));
					if (f == null) {
						log.e("download failed: %s", url);
						return null;
					}
					return BitmapFactory.decodeFile(f.getPath());
				}
				j += 3;
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the default when the key is absent or the value cannot be read as a string; errors
	 * are only printed.
	 */
	public static String read_conf_string(String defaultValue, @NonNull final JSONObject conf, @NonNull final String key) {
		try {
		    if (conf.has(key)) {
	    		final String value = conf.getString(key);
	    		if (value != null) 
					return value;
			}
		}
		catch(Throwable e) { e.printStackTrace(); }
		return defaultValue;
	}

	/**
	 * A non-boolean value makes getBoolean throw, which is caught and yields the default.
	 */
	public static boolean read_conf_boolean(boolean defaultValue, @NonNull final JSONObject conf, @NonNull final String key) {
		try {
		    if (conf.has(key))
		    	return conf.getBoolean(key);
		}
		catch(Throwable e) { e.printStackTrace(); }
		return defaultValue;
	}

	/**
	 * Non-numeric values throw inside getInt and fall back to the default.
	 */
	public static int read_conf_int(int defaultValue, @NonNull final JSONObject conf, @NonNull final String key) {
		try {
		    if (conf.has(key))
		    	return conf.getInt(key);
		}
		catch(Throwable e) { e.printStackTrace(); }
		return defaultValue;
	}

	public boolean useConfigProvider = false;

	/**
	 * Each digest byte is appended with Integer.toHexString and no zero padding, so bytes below
	 * 0x10 add one hex digit and the result can be shorter than 32 characters. parseConfig's
	 * comparison depends on this exact form. If MD5 is unavailable, the result is an empty string.
	 */
	public static String md5(final String s)
    {
		try {
			final MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			final byte[] messageDigest = digest.digest();
			final StringBuilder hexString = new StringBuilder();
			for (final byte aMessageDigest : messageDigest) hexString.append(Integer.toHexString(0xFF & aMessageDigest));
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        return "";
    }

	/**
	 * Scores logos by the sum of width and height differences, and on ties keeps the first one
	 * found. For a 258x60 request, a 240x56 logo (diff 22) is chosen over a 300x70 one, which is
	 * excluded because it does not fit. An empty logo list returns null.
	 */
	public static String chooseLogoImage(@NonNull final SolvolorStation station, final int width, final int height) {
		SolvolorStationLogo best = null;
		int diff_best = 0;
		// まず要求サイズ以内に収まるものを探す
		for(final SolvolorStationLogo logo : station.logo_list) {
			if (logo.width <= width &&
					logo.height <= height) {
				final int diff = Math.abs(logo.width - width) +
						Math.abs(logo.height - height);
				if (best == null || diff < diff_best) {
					best = logo;
					diff_best = diff;
				}
			}
		}
		// なければ収まるかを問わず一番サイズがあうものを探す
		if (best == null) {
			for(final SolvolorStationLogo logo : station.logo_list) {
					final int diff = Math.abs(logo.width - width) +
							Math.abs(logo.height - height);
					if (best == null || diff < diff_best) {
						best = logo;
						diff_best = diff;
				}
			}
		}
		if (best == null) {
			log.e("cannot choose size of station logo. requires size=%d,%d", width, height);
			return null; // ロゴファイル無し
		}
		return best.url;
	}

	/**
	 * sid and type are formatted into station_imgfile, and prepareStationLogo and
	 * loadStationLogoForAlarmList use the same name, so a logo written by one is found by the
	 * other.
	 */
	@Override public String getStationLogoFileName(final String sid, final int type) { return String.format(station_imgfile, sid, type); }
	public String getProgramImageFilenameLive() { return String.format(program_imgfile, "live"); }
	public String getProgramImageFilenameTimeFree() { return String.format(program_imgfile, "timefree"); }
 	/**
 	 * Builds "campaign_<eid>/<evid>", matching the folder prepareCampaignImage creates for that
 	 * campaign.
 	 */
 	public String getCampaignImageFilename(final String camp_eid, final String evid) { return String.format(campaign_imgfile, camp_eid, evid); }
}
