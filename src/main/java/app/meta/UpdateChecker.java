/*
 * Fetches an update-info JSON list, picks the first entry for googleplay whose OS SDK range and
 * app version range include the running device and app, and stores it in updateInfo. If an entry
 * matches, checkUpdate blocks the calling thread, polling once a second until other code sets
 * updateResult to a non-zero answer or the listener is cancelled. waiterRef exposes the waiting
 * ObnoTor object to that other code while the wait lasts. The answer together with the entry's
 * allow_start flag decides between UpdateRequired and NoError.
 */
package app.meta;

import android.os.Build;
import android.text.TextUtils;

import app.obnotor.ObnoTorError;
import app.obnotor.ObnoTorListener;
import app.obnotor.ConfigMap;
import app.obnotor.FmApi;

import app.feed.TextFormatter;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker {
    final Logger log = new Logger("UpdateChecker");

    /**
     * The entry chosen by the last check, or null when none matched; it is cleared before each
     * scan.
     */
    public JSONObject updateInfo = null;
    /**
     * 0 means no answer yet; checkUpdate resets it to 0 and waits for another thread to store a
     * non-zero value.
     */
    public final AtomicInteger updateResult = new AtomicInteger(0);

    final AppContainer host;

    /**
     * Holds the waiting listener's ObnoTor while checkUpdate waits, and is set back to null only
     * when the wait is cancelled.
     */
    private final AtomicReference waiterRef = new AtomicReference();

    public UpdateChecker(AppContainer host) {
        this.host = host;
    }

    /**
     * Reads the numeric parts of a version string one by one.
     */
    static class VersionParser {
        final String text;
        final int length;
        int position;

        VersionParser(String a) {
            text = a;
            length = a.length();
            position = 0;
        }

        /**
         * True once every character has been consumed.
         */
        boolean isAtEnd() {
            return position >= length;
        }

        /**
         * Consumes the run of digits at the current position and parses it; callers skip
         * non-digits and check isAtEnd first, so the run is never empty.
         */
        int readNumber() {
            int start = position;
            while(position < length && Character.isDigit(text.charAt(position))) {
                ++position;
            }
            String part = text.substring(start, position);
            return TextUtil.parseInt(part, 0);
        }

        void skipNonDigits() {
            while(position < length && !Character.isDigit(text.charAt(position))) {
                ++position;
            }
        }
    }

    /**
     * Compares digit groups pairwise as integers, ignoring every non-digit character; e.g. "1.10"
     * > "1.9" because 10 > 9, and "1-2" equals "1.2". When one string runs out of groups first it
     * is the smaller, so "1.2" < "1.2.3". Two strings without digits compare equal.
     */
    private int compareVersions(String a, String b) {

        VersionParser l = new VersionParser(a);
        VersionParser r = new VersionParser(b);

        for(; ; ) {

            l.skipNonDigits();
            r.skipNonDigits();

            if(l.isAtEnd() && r.isAtEnd()) {
                return 0;
            }

            // handle like "1.2" and "1.2.3"

            if(l.isAtEnd()) {
                return -1;
            }

            if(r.isAtEnd()) {
                return 1;
            }

            int lv = l.readNumber();
            int rv = r.readNumber();

            if(lv < rv) {
                return -1;
            }

            if(lv > rv) {
                return 1;
            }
        }
    }

    /**
     * Both bounds are inclusive, and a null or empty bound leaves that side open; e.g. "2.0" is in
     * range for min "1.5" and max "2.0".
     */
    private boolean isAppVersionInRange(String version, String min, String max) {

        if(!TextUtils.isEmpty(min)) {
            if(compareVersions(min, version) > 0) {
                return false;
            }
        }

        if(!TextUtils.isEmpty(max)) {
            if(compareVersions(version, max) > 0) {
                return false;
            }
        }

        return true;
    }

    private boolean isOsVersionInRange(int version, String min, String max) {
        // The defaults Integer.MIN_VALUE and Integer.MAX_VALUE are used when a bound does not
        // parse, leaving that side open.
        int a = TextUtil.parseInt(min, Integer.MIN_VALUE);
        int b = TextUtil.parseInt(max, Integer.MAX_VALUE);
        return a <= version && version <= b;
    }

    public ObnoTorError checkUpdate(final ObnoTorListener am, ConfigMap config) {

        // When FmApi reports an FM provider on the device, the check is skipped entirely and
        // NoError is returned.
        if(FmApi.hasFmProvider(host.getContext())) {
            return ObnoTorError.NoError;
        }

        AtomicBoolean cancelled = am.getCancelled();
        HttpRequest request = new HttpRequest(30000, 10, "update-info", cancelled);

        final String[] urls = config.get("update");
        if(urls == null || urls.length == 0) {
            {
                return ObnoTorError.UpdateInfoUrlMissing;
            }
        }

        // Caching is switched off so each check downloads a fresh copy of the update info.
        request.useCache = false;
        request.cacheKey = null;

        File file = request.download(host.getContext().getFileStreamPath("obnotor-cache"), urls, null);
        if(file == null) {
            // A status code below 100 means no HTTP response was received, which counts as a
            // network error; any other failure is a response error.
            if(request.statusCode < 100) {
                return ObnoTorError.UpdateInfoNetworkError;
            }
            return ObnoTorError.UpdateInfoResponseError;
        }

        try {
            byte data[] = TextUtil.readFile(file);
            String json = TextUtil.decodeUtf8(data);
            JSONArray jsonArray = new JSONObject(json).getJSONArray("update_info");
            int len = jsonArray.length();
            final String appVer = TextFormatter.getAppVersion(host.getContext());
            final int osVer = Build.VERSION.SDK_INT;
            // Cleared before the scan so a match from an earlier check does not survive a scan
            // that finds nothing.
            updateInfo = null;

            for(int index = 0;index < len;++index) {

                JSONObject item = jsonArray.optJSONObject(index);

                if(item == null) {
                    continue;
                }

                // Entries are tested in order: store, then OS range, then app version. The first
                // entry passing all three wins, and later entries are ignored.
                final String storeVal = TextUtil.optString(item, "store");
                if(!"googleplay".equals(storeVal)) {
                    log.debug("[%d] store not match. %s", index, storeVal);
                    continue;
                }

                {
                    final String osMin = TextUtil.optString(item, "os_min");
                    final String osMax = TextUtil.optString(item, "os_max");
                    if(!isOsVersionInRange(osVer, osMin, osMax)) {
                        log.debug("[%d] os ver not match. %s %s %s", index, osVer, osMin, osMax);
                        continue;
                    }
                }

                {
                    final String verMin = TextUtil.optString(item, "app_min");
                    final String verMax = TextUtil.optString(item, "app_max");
                    if(!isAppVersionInRange(appVer, verMin, verMax)) {
                        log.debug("[%d] app ver not match. %s %s %s", index, appVer, verMin, verMax);
                        continue;
                    }
                }

                updateInfo = item;
                break;
            }

            if(updateInfo == null) {
                return ObnoTorError.NoError;
            }
        } catch(Throwable t) {
            t.printStackTrace();
            return ObnoTorError.UpdateInfoDataError;
        }

        // With allow_start true, only the answer 1 forces an update and any other non-zero answer
        // lets startup continue; with it false, every answer ends in UpdateRequired.
        final boolean noAction = updateInfo.optBoolean("allow_start", false);

        {
            // The answer is reset before the waiter is published, so a value left from an earlier
            // check cannot end this wait early.
            updateResult.set(0);
            waiterRef.set(am.getObnoTor());
        }

        am.setSessionId("アップデート情報があります");

        // wait until the user has answered the update notice
        for(; ; ) {

            // The answer is checked before the cancel flag, so an answer that arrives together
            // with a cancellation still wins.
            if(updateResult.get() != 0) {
                break;
            }

            if(cancelled.get()) {
                log.debug("update check cancelled.");
                waiterRef.set(null);
                return ObnoTorError.ModuleCancelled;
            }

            am.getObnoTor().sleep(1000);
        }

        {
            boolean updateRequired = true;

            if(noAction) {
                if(updateResult.get() != 1) {
                    updateRequired = false;
                }
            }

            if(updateRequired) {
                return ObnoTorError.UpdateRequired;
            }
        }

        return ObnoTorError.NoError;
    }
}
