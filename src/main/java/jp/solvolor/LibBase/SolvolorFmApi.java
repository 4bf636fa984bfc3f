/*
 * Sends commands to an external content provider and reads its one-row JSON replies, and also
 * holds FM frequency helpers and per-station tuning memory. request builds a content URI from a
 * path, queries it, and parses the first column of the first row; hasFmProvider runs a "/ping"
 * request once and caches the outcome. The station frequency table lives in the static field
 * sFrequencyInfo. saveFrequencyMap sets it, and loadFrequencyMap fills it from a private file, so
 * getFrequencyFromId and getPlace only see table data after one of those has run. The last tuned
 * frequencies are kept in shared preferences keyed by station id, with the tuner pseudo-station as
 * the fallback entry.
 */
package jp.solvolor.LibBase;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.solvolor.LibUtil.LogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class SolvolorFmApi {

    private static final LogCategory log = new LogCategory("SolvolorFmApi");

    private static final String AUTHORITY = "jp.solvolor.hybridradio.CommandProvider";

    public static final String STATUS_SERVICE_ALIVE = "service_alive";
    public static final String STATUS_EVENT_TYPE = "EventType";
    public static final String STATUS_A2DP_CONNECTED = "A2DPConnected";

    public static final String STATUS_ANALOG_MODE_ENABLED = "AnalogModeEnabled";
    public static final String STATUS_ANALOG_MODE_SUPPORTED = "AnalogModeSupported";
    public static final String STATUS_ANTENNA_HEADSET = "AntennaHeadset";
    public static final String STATUS_ANTENNA_INTERNAL = "AntennaInternal";
    public static final String STATUS_STEREO = "Stereo";
    public static final String STATUS_STEREO_ALLOWED = "StereoAllowed";
    public static final String STATUS_FM_ON = "FmOn";
    public static final String STATUS_FREQUENCY = "Frequency";
    public static final String STATUS_MUTED = "Muted";
    public static final String STATUS_WILL_USE_ANALOG_MODE = "WillUseAnalogMode";
    public static final String STATUS_SSR_IN_PROGRESS = "SSRInProgress";
    public static final String STATUS_SIGNAL = "Signal";
    public static final String STATUS_FM_LOOPBACK = "FmLoopback";
    public static final String STATUS_OFF_TIMER_AT = "OffTimerAt";
    public static final String STATUS_OFF_REASON = "OffReason";

    public static final String STATUS_ERROR = "error";
    public static final String EXTRA_STATUS = "status";

    public static final String ACTION_RADIO_STATUS = "jp.solvolor.hybridradio.ACTION_RADIO_STATUS";
    public static final String ACTION_NOTIFICATION_TAP = "jp.solvolor.player.ACTION_FM_NOTIFICATION_TAP";

    // passed to the provider as the query selection
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Thrown by request when the resolver returns no cursor for the URI, which hasFmProvider reads
     * as the provider being absent.
     */
    public static class ProviderMissingException extends Exception {
        ProviderMissingException(Uri uri) {
            super("not found: " + uri);
        }
    }

    public static JSONObject request(ContentResolver resolver, final String path, final String[] args) throws JSONException, ProviderMissingException {
        final Uri uri = Uri.parse("content://" + AUTHORITY + path);
        Cursor cursor = resolver.query(uri, null, API_KEY, args, null);
        if (cursor == null) {
            throw new ProviderMissingException(uri);
        }
        // The finally block closes the cursor even when getString or the JSON parsing throws.
        try {
            cursor.moveToFirst();
            return new JSONObject(cursor.getString(0));
        } finally {
            cursor.close();
        }

    }

    /**
     * Stays null until the first hasFmProvider call. After that it holds that call's result, and
     * nothing here resets it.
     */
    private static Boolean sHasFmProvider = null;
    private static final Object sHasFmProviderLock = new Object();

    /**
     * The first call performs the ping on the calling thread while holding the lock, so concurrent
     * callers block until it ends. Any Throwable counts as "no provider", including a bad JSON
     * reply, and a false result is cached just like a true one.
     */
    public static boolean hasFmProvider(Context context) {
        synchronized (sHasFmProviderLock) {
            if (sHasFmProvider == null) {
                try {
                    SolvolorFmApi.request(context.getContentResolver(), "/ping", null);
                    sHasFmProvider = true;
                } catch (Throwable e) {
                    sHasFmProvider = false;
                    if (e instanceof ProviderMissingException) {
                        log.e("hasFmProvider failed. " + "ProviderMissingException");
                    } else {
                        log.e(e, "hasFmProvider failed.");
                    }
                }
            }
            return sHasFmProvider;
        }
    }

    /**
     * Frequencies are in kHz, since formatFrequency divides by 1000 to get MHz. The band runs from
     * 76.0 to 108.0 MHz in 0.1 MHz steps.
     */
    public static final int FREQUENCY_MIN = 76000;
    public static final int FREQUENCY_MAX = 108000;
    public static final int FREQUENCY_STEP = 100;

    /**
     * Rounds half up to the nearest step: 80049 → 80099/100*100 = 80000, while 80050 →
     * 80150/100*100 = 80100.
     */
    public static int alignmentFrequency(int i) {
        return (i + FREQUENCY_STEP / 2) / FREQUENCY_STEP * FREQUENCY_STEP;
    }

    /**
     * Aligns first, then clamps to the band: 120000 becomes 108000 and 50000 becomes 76000.
     */
    public static int clipFrequency(int i) {
        return Math.max(FREQUENCY_MIN, Math.min(FREQUENCY_MAX, alignmentFrequency(i)));
    }

    /**
     * Takes MHz text and returns aligned kHz: "80.04" → 80040.5 → 80040 → 80000. Null or
     * non-numeric text gives -1, and there is no range check here.
     */
    public static int parseFrequency(String s) {
        try {
            double d = Double.parseDouble(s);
            return alignmentFrequency((int) (d * 1000 + 0.5));
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Truncates to one decimal without rounding: 90100 gives "90.1" and 80050 gives "80.0".
     */
    public static String formatFrequency(int i) {
        int mhz = i / 1000;
        int decimal = (i % 1000 / 100);
        return mhz + "." + decimal;
    }

    private static SolvolorFmStationFrequency sFrequencyInfo = null;

    private static final String FILE_NAME_FREQUENCY_XML = "fmFrequency.xml";

    /**
     * The cache is set before the write, so the in-memory table is updated even when the file
     * write fails. The bytes should be the ones info was parsed from, so a later load after
     * process restart rebuilds the same table; MODE_PRIVATE replaces any earlier file.
     */
    public static void saveFrequencyMap(Context context, byte[] data, SolvolorFmStationFrequency info) {
        sFrequencyInfo = info;

        try (OutputStream fos = context.openFileOutput(FILE_NAME_FREQUENCY_XML, Context.MODE_PRIVATE)) {
            fos.write(data, 0, data.length);
        } catch (IOException e) {
            log.e(e, "saveFrequencyMap failed.");
        }
    }

    /**
     * Returns the cached table if there is one. Otherwise it reads the whole file in 4096-byte
     * chunks and parses it, caching only a non-null result. It returns null when the file is
     * missing or unreadable, or when parse yields null.
     */
    public static SolvolorFmStationFrequency loadFrequencyMap(Context context) {
        if (sFrequencyInfo != null) {
            return sFrequencyInfo;
        }

        try (InputStream fis = context.openFileInput(FILE_NAME_FREQUENCY_XML)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int r;
            for (; ; ) {
                r = fis.read(buffer, 0, buffer.length);
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
                // the check ends the loop only at end of stream.
                if ((r) <= 0) {
                    break;
                }
                os.write(buffer, 0, r);
            }
            SolvolorFmStationFrequency data = SolvolorFmStationFrequency.parse(os.toByteArray());
            if (data != null) {
                sFrequencyInfo = data;
                return data;
            }
        } catch (FileNotFoundException e) {
            log.e("loadFrequencyMap: file not found.");
        } catch (IOException e) {
            log.e(e, "loadFrequencyMap failed.");
        }
        return null;
    }

    /**
     * Keys are a prefix plus the station id, for example "frequency:FmTuner" and "place:FmTuner"
     * for the tuner.
     */
    private static final String FM_FREQUENCY_FILE = "FmFrequencyPref";
    private static final String PREF_PLACE_PREFIX = "place:";
    private static final String PREF_FREQUENCY_PREFIX = "frequency:";

    public static class FrequencyAndPlace {
        public int frequency;
        public String place;

        public FrequencyAndPlace(int frequency, String place) {
            this.frequency = frequency;
            this.place = place;
        }
    }

    /**
     * For a real station id the lookup order is: the saved preference, then the table's master
     * freq_fm, then null if the loaded table lacks the station or its frequency. If the table is
     * not loaded, the result is FREQUENCY_MIN with an empty place. A null, empty or tuner id uses
     * the tuner's saved frequency, or FREQUENCY_MIN.
     */
    public static FrequencyAndPlace getFrequencyFromId(Context context, String station_id) {
        SharedPreferences preferences = context.getSharedPreferences(FM_FREQUENCY_FILE, Context.MODE_PRIVATE);
        if ((station_id != null) && !TextUtils.isEmpty(station_id) && !station_id.equals(TUNER_STATION_ID)) {
            int frequency = preferences.getInt(PREF_FREQUENCY_PREFIX + station_id, 0);
            String place = preferences.getString(PREF_PLACE_PREFIX + station_id, "");
            // 0 is the getInt default, so it means nothing was saved for this station.
            if (frequency != 0) {
                return new FrequencyAndPlace(frequency, place);
            }
            if (sFrequencyInfo != null) {
                SolvolorFmStationFrequency.Master fmStation = sFrequencyInfo.get(station_id);
                if (fmStation != null && fmStation.freq_fm > 0) {
                    return new FrequencyAndPlace(fmStation.freq_fm, ((fmStation.place != null) ? fmStation.place : ""));
                } else {
                    log.d("getFrequencyFromId: station %s has no freq_fm", station_id);
                    return null;
                }
            } else {
                return new FrequencyAndPlace(FREQUENCY_MIN, "");
            }
        } else {
            int frequency = preferences.getInt(PREF_FREQUENCY_PREFIX + TUNER_STATION_ID, 0);
            String place = preferences.getString(PREF_PLACE_PREFIX + TUNER_STATION_ID, "");
            if (frequency != 0) {
                return new FrequencyAndPlace(frequency, place);
            } else {
                return new FrequencyAndPlace(FREQUENCY_MIN, "");
            }
        }
    }

    /**
     * Compares exact integers, first against the master and then against each relay in list order,
     * returning the first non-empty place. For example, with a relay at 82500, asking for 82500
     * returns that relay's place. It returns "" when nothing matches or the table is not loaded.
     */
    public static String getPlace(SolvolorStation station, int frequency) {
        if ((station == null) || //
                (sFrequencyInfo == null)) {
            return "";
        }
        SolvolorFmStationFrequency.Master fmStation = sFrequencyInfo.get(station.id);
        if (fmStation == null || fmStation.freq_fm <= 0) {
            return "";
        }
        if ((fmStation.freq_fm == frequency) && //
                !TextUtils.isEmpty(fmStation.place)) {
            return fmStation.place;
        }
        for (SolvolorFmStationFrequency.Relay relay : fmStation.relays) {
            if ((relay.freq_fm == frequency) && !TextUtils.isEmpty(relay.place)) {
                return relay.place;
            }
        }
        return "";
    }

    /**
     * Stores the frequency and place under the station's own keys unless the station is null or
     * the tuner. The tuner keys are written on every call with an empty place, so they track the
     * last frequency used by any station.
     */
    public static void saveStationFrequency(Context context, SolvolorStation station, int currentFreq, String place) {
        SharedPreferences prefs = context.getSharedPreferences(FM_FREQUENCY_FILE, Context.MODE_PRIVATE);

        if ((station != null) && !TUNER_STATION_ID.equals(station.id)) {
            prefs.edit().//
                         putInt(PREF_FREQUENCY_PREFIX + station.id, currentFreq).//
                         putString(PREF_PLACE_PREFIX + station.id, place).//
                         apply();

        }

        prefs.edit().//
                     putInt(PREF_FREQUENCY_PREFIX + TUNER_STATION_ID, currentFreq).//
                     putString(PREF_PLACE_PREFIX + TUNER_STATION_ID, "").//
                     apply();
    }

    /**
     * These fields are not final; getFrequencyFromId and saveStationFrequency read the id at call
     * time for both comparisons and preference keys.
     */
    public static String TUNER_STATION_ID = "FmTuner";
    public static String TUNER_AREA_ID = "FmTuner";
    public static SolvolorStation TUNER_STATION = new SolvolorStation();
    public static SolvolorStation.List TUNER_AREA_STATION_LIST = new SolvolorStation.List();

    static {
        // Filled once at class load; the pseudo-station is the only member of
        // TUNER_AREA_STATION_LIST.
        TUNER_STATION.id = TUNER_STATION_ID;
        TUNER_STATION.name = "(チューナー)";
        TUNER_STATION.ascii = "(tuner)";
        TUNER_STATION.href = "http://solvolor.jp/";
        TUNER_STATION.area_id = TUNER_AREA_ID;
        TUNER_STATION.areafree = true;
        TUNER_STATION.timefree = false;
        TUNER_AREA_STATION_LIST.add(TUNER_STATION);
    }
}
