/*
 * Supplies app-specific settings, endpoints and download jobs to the base class it overrides, and
 * delegates location and update work to the LocationFinder and UpdateChecker it creates in its
 * constructor. Download methods fill a list of HttpRequest tasks, run them on a four-thread pool,
 * and poll until every task has reported or the listener's cancel flag is set. Shared counters
 * record completions and failures, and that outcome becomes an ObnoTorError. Lazily computed
 * strings (version name, device model, install id) are cached in fields under the object's own
 * lock, so each is built at most once per instance.
 */
package app.meta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.obnotor.ApiEndpoints;
import app.obnotor.ObnoTorError;
import app.obnotor.ObnoTorListener;
import app.obnotor.BannerConfig;
import app.obnotor.ConfigMap;
import app.obnotor.FmApi;
import app.obnotor.Logo;
import app.obnotor.Station;

import app.bytes.ByteTable;

import app.feed.SolvolorPrefs;

import jp.solvolor.Player.ResIds;
import jp.solvolor.Player.StringIds;
import jp.solvolor.Player.alarm.AlarmSetupWorker;
import jp.solvolor.key.NativeKey;

import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class SolvolorMeta extends ApiEndpoints {
    static final Logger LOG = new Logger("RkMeta1");

    /**
     * Handles login, location lookup, JSON state and the station list; the empty callback passed
     * at construction gives it nothing to report back through.
     */
    public final LocationFinder session;
    /**
     * Runs the update-info check that buildStreamRequest delegates to.
     */
    public final UpdateChecker updateChecker;
    private final AppContainer host;

    private String versionName;
    private String osName;
    private final String providerUri = "content://jp.solvolor.StagingHelper.provider/config";
    private String installId = null;
    private String hybridId = "APP_ID";
    private String baseUrl = "https://solvolor.jp";
    private String httpBaseUrl = "http://solvolor.jp";
    private String logUrl = "http://log.solvolor.jp";
    private String log2Url = "http://log2.solvolor.jp";
    private String beaconUrl = "http://beacon.solvolor.jp";
    public boolean stagingEnabled = false;
    public boolean debugEnabled = false;
    public boolean testEnabled = false;
    /**
     * When non-zero, getStationIndex uses this many seconds instead of the value it is given; zero
     * defers to that value.
     */
    public int timeoutSeconds = 0;
    /**
     * Same override rule as timeoutSeconds, applied by getAreaIndex.
     */
    public int fallbackTimeoutSeconds = 0;

    public SolvolorMeta(AppContainer host) {
        this.host = host;
        session = new LocationFinder(host, new LocationFinder.Callback() {
        });
        updateChecker = new UpdateChecker(host);
    }

    @Override
    public String getLocale() {
        return host.getContext().getPackageName() + ":PLAY_STATUS";
    }

    @Override
    public String getDeviceId() {
        return host.getContext().getPackageName() + ":SHOW_COMPANION_BANNER";
    }

    @Override
    public String getUserAgent() {
        return host.getContext().getPackageName() + ":CLOSE_COMPANION_BANNER";
    }

    @Override
    public String getSessionToken() {
        return "jp.solvolor.Player.service.PlayService";
    }

    @Override
    public String getAppId() {
        return hybridId;
    }

    @Override
    public String getAppKey() {
        return host.getContext().getString(StringIds.appKey);
    }

    /**
     * Reads versionName from the package manager on the first call and caches it; if the package
     * cannot be found, "???" is cached instead, so the lookup is never retried.
     */
    @Override
    public String getAppName() {
        synchronized (this) {
            if (versionName == null) {
                try {
                    String packageName = host.getContext().getPackageName();
                    versionName = host.getContext().getPackageManager()
                            .getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    versionName = "???";
                }
            }
            return versionName;
        }
    }

    // SDK level and device model, at most 32 characters
    @Override
    public String getDeviceModel() {
        synchronized (this) {
            // The first of MODEL, PRODUCT and DEVICE whose sanitized form has at least two
            // characters is used, and "nazo" if none qualifies; e.g. SDK 33 with a sanitized model
            // "abc" gives "33.abc", and longer results are cut to their first 32 characters.
            if (osName == null) {
                String model = "nazo";
                String[] candidates = {Build.MODEL, Build.PRODUCT, Build.DEVICE};
                for (int i = 0; i < 3; i++) {
                    String candidate = candidates[i];
                    if (candidate != null) {
                        String cleaned = TextUtil.sanitize(candidate);
                        if (cleaned.length() >= 2) {
                            model = cleaned;
                            break;
                        }
                    }
                }
                String name = String.format("%d.%s", Integer.valueOf(Build.VERSION.SDK_INT), model);
                osName = name.length() > 32 ? name.substring(0, 32) : name;
            }
            return osName;
        }
    }

    /**
     * Picks the logo closest to the wanted size by |dw|+|dh|, first among logos fitting inside the
     * box and, only if none fits, among all logos; e.g. for 258x60, 200x50 (distance 68) is chosen
     * over an oversized 300x80. Returns null only when the station has no logos.
     */
    public static String chooseLogo(Station station, int wantedWidth, int wantedHeight) {

        Logo bestLogo = null;
        int bestLength = 0;

        for (Logo logo : (List<Logo>) station.logos) {

            if (logo.width <= wantedWidth && logo.height <= wantedHeight) {
                int distance = Math.abs(logo.width - wantedWidth) + Math.abs(logo.height - wantedHeight);
                if (bestLogo == null || distance < bestLength) {
                    bestLogo = logo;
                    bestLength = distance;
                }
            }

        }

        if (bestLogo == null) {

            // Second pass over every logo, so an oversized logo is still used rather than failing
            // when nothing fits.
            for (Logo logo : (List<Logo>) station.logos) {
                int distance = Math.abs(logo.width - wantedWidth) + Math.abs(logo.height - wantedHeight);
                if (bestLogo == null || distance < bestLength) {
                    bestLogo = logo;
                    bestLength = distance;
                }
            }

        }

        if (bestLogo != null) {
            return bestLogo.url;
        }

        LOG.warn("cannot choose size of station logo. requires size=%d,%d", wantedWidth, wantedHeight);
        return null;

    }

    // triples of: logo index, width, height
    static final int logoSizes[] = {
        1, 129, 30,
        2, 112, 50
    };

    /**
     * Downloads logos for each station in two sizes plus the live and timefree fallback images,
     * blocking until all finish or the listener is cancelled. Returns NoError, Network if any
     * download failed, ModuleCancelled, or Resource when a station has no logo or any exception is
     * thrown.
     */
    @Override
    public ObnoTorError buildPlaylistRequest(final ObnoTorListener listener, ArrayList<Station> list, ConfigMap config) {

        float density = host.getResources().getDisplayMetrics().density;

        // The target directory must exist before the downloads write station-logo/... files into
        // it.
        File z = host.getContext().getFileStreamPath("station-logo");
        z.mkdir();
        try {

            listener.setSessionId("放送局の情報を取得しています…");

            final String[] liveUrls = config.get("program_default_image_live");
            final String livePath = liveFallbackPath();

            final String[] timefreeUrls = config.get("program_default_image_timefree");
            final String timefreePath = timefreeFallbackPath();

            // Each download task increments complete whether it succeeds or not; failed counts
            // only those whose download returned null.
            final AtomicInteger complete = new AtomicInteger(0);
            final AtomicInteger failed = new AtomicInteger(0);

            final List<HttpRequest> tasks = new ArrayList<HttpRequest>();
            @SuppressWarnings("resource")
            ThreadPoolExecutor es = new ThreadPoolExecutor(4, 4, 333, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>());
            es.allowCoreThreadTimeOut(true);

            // download station-logos
            for (final Station station : list) {
                // The tuner pseudo-station has no logos to fetch and is skipped.
                if (FmApi.tuner.equals(station)) {
                    continue;
                }

                for (int t = 0;t < logoSizes.length; t += 3) {
                    final int index = logoSizes[t];
                    // logoSizes holds sizes in dp, converted to pixels with rounding; at density
                    // 1.5, 129 becomes (int)(193.5+0.5) = 194.
                    final String url = chooseLogo(station, (int) (logoSizes[t + 1] * density + 0.5), (int) (logoSizes[t + 2] * density + 0.5));
                    // A station with no logos aborts the whole batch: requests already queued are
                    // cancelled and Resource is returned.
                    if (url == null) {
                        for (HttpRequest task : tasks) {
                            task.cancel();
                        }
                        return ObnoTorError.Resource;
                    }

                    final Runnable download;
                    {
                        final String[] urls = new String[]{url};
                        // Saved as station-logo/<stationId>-<index> under the app's files
                        // directory, the name getEncodedParam gives.
                        final String path = getEncodedParam(station.stationId, index);
                        final HttpRequest request = new HttpRequest(30000, 10, "station-logo", listener.getCancelled());
                        // Each request is added to tasks before its runnable is queued, so
                        // tasks.size() is the total the wait loop compares against.
                        tasks.add(request);
                        download = new Runnable() {
                            @Override
                            public void run() {
                                File file = request.download(null, urls, new File(host.getContext().getFileStreamPath(""), path));
                                if (file == null) {
                                    LOG.warn("download failed: %s", url);
                                    failed.incrementAndGet();
                                }
                                complete.incrementAndGet();
                            }
                        };
                        es.execute(download);
                    }
                }
            }

            {
                // The fallback images are written under program-fallback/, so this directory must
                // exist first.
                File t = host.getContext().getFileStreamPath("program-fallback");
                t.mkdir();
            }

            // Absent fallback URL lists in the config are skipped; they add no task and cause no
            // failure.
            if (liveUrls != null) {
                final Runnable download;
                {
                    final HttpRequest request = new HttpRequest(30000, 10, "station-logo", listener.getCancelled());
                    tasks.add(request);
                    download = new Runnable() {
                        @Override
                        public void run() {
                            File file = request.download(null, liveUrls, new File(host.getContext().getFileStreamPath(""), livePath));
                            if (file == null) {
                                LOG.warn("download failed: %s", liveUrls[0]);
                                failed.incrementAndGet();
                            }
                            complete.incrementAndGet();
                        }
                    };
                    es.execute(download);
                }
            }

            if (timefreeUrls != null) {
                final Runnable download;
                {
                    final HttpRequest request = new HttpRequest(30000, 10, "station-logo", listener.getCancelled());
                    tasks.add(request);
                    download = new Runnable() {
                        @Override
                        public void run() {
                            File file = request.download(null, timefreeUrls, new File(host.getContext().getFileStreamPath(""), timefreePath));
                            if (file == null) {
                                LOG.warn("download failed: %s", timefreeUrls[0]);
                                failed.incrementAndGet();
                            }
                            complete.incrementAndGet();
                        }
                    };
                    es.execute(download);
                }
            }

            // Polls every 333 ms until complete reaches the number of queued requests; since every
            // task increments complete even on failure, the loop ends once all have run.
            while (!listener.getCancelled().get() && complete.get() < tasks.size()) {
                listener.getObnoTor().sleep(333);
            }
            // On cancellation every request is cancelled, including ones already finished, and the
            // result is ModuleCancelled even if all downloads succeeded.
            if (listener.getCancelled().get()) {
                for (HttpRequest task : tasks) {
                    task.cancel();
                }
                return ObnoTorError.ModuleCancelled;
            }

            if (failed.get() != 0) {
                return ObnoTorError.Network;
            }

            return ObnoTorError.NoError;
        } catch (Throwable t) {
            t.printStackTrace();
            return ObnoTorError.Resource;
        }
    }

    @Override
    public String formatPath(int id, Object... args) {
        // Formats the string resource id with args using the host context's getString.
        return host.getContext().getString(id, args);
    }

    /**
     * Relative path of the live fallback image under the files directory, matching the
     * program-fallback directory created above.
     */
    public String liveFallbackPath() {
        return String.format("program-fallback/%s", "live");
    }

    public String timefreeFallbackPath() {
        return String.format("program-fallback/%s", "timefree");
    }

    @Override
    public String getEncodedParam(String stationId, int index) {
        // E.g. stationId "ABC" with index 2 gives "station-logo/ABC-2", the file the logo download
        // writes.
        return String.format("station-logo/%s-%d", stationId, index);
    }

    public Intent buildSchemaIntent(String path) {

        Intent i = new Intent();
        i.setComponent(new ComponentName(host.getContext().getPackageName(), "jp.solvolor.Player.ActCustomSchema"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        {
            Uri uri = Uri.parse("solvolor://solvolor.jp/" + path);
            LOG.debug("makeCustomSchemaURL uri=%s", uri.toString());
            i.setData(uri);
        }

        return i;
    }

    public String campaignPath(String campaignId, String evid) {
        // Gives campaign_<campaignId>/<evid>, inside the campaign_<keyword> directory that
        // buildAuthRequest creates.
        return String.format("campaign_%s/%s", campaignId, evid);
    }

    @Override
    public ObnoTorError buildLoginRequest(boolean force) {
        return session.start(force);
    }

    @Override
    public ObnoTorError buildStreamRequest(ObnoTorListener listener, ConfigMap config) {
        return updateChecker.checkUpdate(listener, config);
    }

    @Override
    public boolean isLoggedIn() {
        // Always reports not logged in.
        return false;
    }

    @Override
    public void reset() {
        session.stop();
    }

    @Override
    public Intent buildShareIntent() {
        // A launcher-style MAIN intent for the same ActCustomSchema activity but with no data URI,
        // flagged as launched from history in a new task.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setComponent(new ComponentName(host.getContext().getPackageName(), "jp.solvolor.Player.ActCustomSchema"));
        return i;
    }

    @Override
    public ObnoTorError buildAuthCheckRequest(ObnoTorListener listener) {
        return session.fetchLocation(listener);
    }

    @Override
    public String getUrl(int urlId, Object... format) {
        // Ids 50 to 54 return the stored base URLs, and 18 returns a file-name pattern whose three
        // %s are left unfilled. 100160 needs at least two format arguments: ("a", "b") gives the
        // plain-http base plus /v3/feed/android/a/b.xml. Unknown ids go to the base class.
        switch (urlId) {
            case 18:
                return "feedicon-%s-%s-%s.png";
            case 50:
                return baseUrl;
            case 51:
                return httpBaseUrl;
            case 54:
                return beaconUrl;
            case 52:
                return logUrl;
            case 53:
                return log2Url;
            case 100160:
                return getUrl(51) + String.format("/v3/feed/android/%s/%s.xml", format[0], format[1]);
            case 100161:
                return getUrl(50) + "/v2/api/program/search";
            case 100162:
                return getUrl(50) + "/v3/api/sns/solvolor-update";
            case 100163:
                return getUrl(50) + "/v3/api/sns/solvolor-delete";
            default:
                return super.getUrl(urlId, format);
        }
    }

    @Override
    public void parseJson(JSONObject json) {
        session.readSelectedLocation(json);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return session.toJson();
    }

    public static File cacheDirectory(Context context, String subdirectoryName) {
        // Nested under _cache in the files directory; mkdirs also creates _cache when needed, and
        // the path is returned whether or not it already existed.
        final File persistentCache = new File(context.getFileStreamPath("_cache"), subdirectoryName);
        persistentCache.mkdirs();
        return persistentCache;
    }

    @Override
    public ObnoTorError buildAuthRequest(final ObnoTorListener listener, BannerConfig.BannerConfigMap map) {

        try {

            final AtomicInteger complete = new AtomicInteger(0);
            final AtomicInteger failed = new AtomicInteger(0);

            final List<HttpRequest> tasks = new ArrayList<HttpRequest>();
            @SuppressWarnings("resource")
            ThreadPoolExecutor es = new ThreadPoolExecutor(4, 4, 333, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>());
            es.allowCoreThreadTimeOut(true);

            for (String keyword : map.keySet()) {
                BannerConfig config = map.get(keyword);
                File z = host.getContext().getFileStreamPath("campaign_" + keyword);
                // The directory for each keyword is created before its items' downloads are
                // queued, because the files are written inside it.
                z.mkdir();
                for (BannerConfig.BannerItem item : config.entries) {

                    final Runnable download;
                    {
                        final String path = campaignPath(keyword, item.evid);
                        final String[] urls = new String[]{item.img};
                        final HttpRequest request = new HttpRequest(30000, 10, "campaign", listener.getCancelled());
                        tasks.add(request);
                        download = new Runnable() {
                            @Override
                            public void run() {
                                File file = request.download(null, urls, new File(host.getContext().getFileStreamPath(""), path));
                                if (file == null) {
                                    LOG.warn("download failed: %s", urls[0]);
                                    failed.incrementAndGet();
                                }
                                complete.incrementAndGet();
                            }
                        };
                        es.execute(download);
                    }

                }
            }

            // Ends once every queued task has counted itself complete or the cancel flag is
            // raised, checking every 333 ms.
            while (!listener.getCancelled().get() && complete.get() < tasks.size()) {
                listener.getObnoTor().sleep(333);
            }
            if (listener.getCancelled().get()) {
                for (HttpRequest task : tasks) {
                    task.cancel();
                }
                return ObnoTorError.ModuleCancelled;
            }

            if (failed.get() != 0) {
                return ObnoTorError.Network;
            }

            return ObnoTorError.NoError;
        } catch (Throwable t) {
            t.printStackTrace();
            return ObnoTorError.Resource;
        }
    }

    @Override
    public ArrayList getStationList() {
        // Exposes the LocationFinder's own results list, not a copy.
        return session.results;
    }

    @Override
    public byte[] loadResource(int resId, int size) {
        final byte n[] = new byte[size];
        try {
            return ByteTable.copyBytes(n, resId, size);
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return NativeKey.getKeyNative2(n, resId, size);
    }

    @Override
    public String getOsVersion() {
        synchronized (this) {
            // Returns a per-install id: loaded from the install_id preference if present,
            // otherwise generated, hashed and stored. The result is cached in installId for the
            // life of this object.
            if (installId == null) {
                try {
                    SharedPreferences pref = SolvolorPrefs.getPrefs(host.getContext());
                    String x = pref.getString("install_id", null);
                    if (x == null) {
                        // mix clock values and random numbers for about 111 ms, then hash them
                        Random rnd = new Random();
                        StringBuilder b = new StringBuilder();
                        // The deadline also seeds the Random, and the loop appends an entry every
                        // 10 ms until uptime reaches the deadline, about a dozen rounds.
                        long timeout = SystemClock.uptimeMillis() + 111;
                        rnd.setSeed(timeout);
                        while (true) {
                            long value = SystemClock.uptimeMillis();
                            b.append(value).append(System.currentTimeMillis()).append(rnd.nextLong());
                            if (value >= timeout) {
                                break;
                            }
                            Thread.sleep(10);
                        }
                        x = TextUtil.hash(b.toString());
                        Object[] args = new Object[]{x};
                        {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("install_id", x);
                            // commit() writes synchronously, so the id is stored before it is
                            // returned.
                            editor.commit();
                        }
                        LOG.warn("getInstallID: id generated. %s", args);
                    } else {
                        LOG.debug("getInstallID: id loaded. %s", x);
                    }
                    installId = x;
                } catch (Throwable t) {
                    LOG.warn("getInstallID: failed!");
                    t.printStackTrace();
                    // Any failure leaves the placeholder "unknown" cached in memory; it is not
                    // written to preferences, so a new instance tries again.
                    installId = "unknown";
                }
            }
            return installId;
        }
    }

    @Override
    public int getStationIndex(String timeoutStr) {
        // Returns milliseconds: the timeoutSeconds override if set, otherwise the decimal string
        // times 1000, e.g. "15" gives 15000. A null or non-numeric string gives 0.
        if (timeoutSeconds != 0) {
            return timeoutSeconds * 1000;
        }
        try {
            return Integer.parseInt(timeoutStr, 10) * 1000;
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public int getAreaIndex(String timeoutStr) {
        // Same conversion as getStationIndex, but overridden by fallbackTimeoutSeconds.
        if (fallbackTimeoutSeconds != 0) {
            return fallbackTimeoutSeconds * 1000;
        }
        try {
            return Integer.parseInt(timeoutStr, 10) * 1000;
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public int getIdentifierType(int type) {
        // Only types 20 and 21 are mapped; any other type throws AssertionError.
        switch (type) {
            case 20:
                return ResIds.resLg0;
            case 21:
                return 1;
            default:
                throw new AssertionError("SolvolorMeta.getResID() missing data for id " + type);
        }
    }

    public static void scheduleAlarmWork(Context context, boolean fromReceiver) {
        // Each call enqueues a new one-time AlarmSetupWorker job whose input data carries
        // fromReceiver under the key "fromReceiver".
        Data inputData = new Data.Builder().putBoolean("fromReceiver", fromReceiver).build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AlarmSetupWorker.class).setInputData(inputData);
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
