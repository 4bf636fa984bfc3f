/*
 * Talks to a command content provider by path, caches its capability answers, keeps FM frequencies
 * per station in shared preferences, and loads a station frequency map from a private XML file.
 * queryProvider is the only route to the provider: each capability check calls it once under its
 * own lock and stores a Boolean, so later calls return without a query. Frequencies are integers
 * in kHz: parseFrequency, roundToStep and clampFrequency keep them on a 100 kHz grid.
 * getFrequencyFromId and getPlace use the map only after loadFrequencyMap or saveFrequencyMap has
 * set it.
 */
package app.obnotor;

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

import org.json.JSONException;
import org.json.JSONObject;

import jp.solvolor.LibUtil.Logger;

public
abstract
class FmApi {

    /**
     * Serves both as the stationId of the tuner pseudo-station and as the key suffix for the
     * tuner's saved frequency, so changing it leaves earlier saved tuner values unreachable.
     */
    public static String TUNER_NAME = "FmTuner";
    public static String TUNER_TAG  = "FmTuner";

    /**
     * Pseudo-station for manual tuning; the static block below fills its fields.
     */
    public static
    Station tuner = new Station();

    static {
        tuner.stationId   = TUNER_NAME;
        tuner.stationName = "(チューナー)";
        tuner.asciiName   = "(tuner)";
        tuner.href        = "http://solvolor.jp/";
        tuner.areaId      = TUNER_TAG;
        tuner.areaFree    = true;
        tuner.timeFree    = false;
    }

    public static
    Station.StationList tuners = new Station.StationList();

    static {
        // Static initializers run in textual order, so tuner is already filled in when it is added
        // here.
        tuners.add(tuner);
    }

    /**
     * Raised by queryProvider when the resolver returns no cursor for the built URI.
     */
    public static
    class ProviderMissingException extends Exception {
        ProviderMissingException(Uri uri) {
            super("not found: " + uri);
        }
    }

    public static
    class StationFrequency {
        public int    frequency;
        public String place;

        public
        StationFrequency(int _frequency, String _place) {
            frequency = _frequency;
            place = _place;
        }
    }

    //----------------------------------------------------------------------------------------------
    // static stuff

    private static
    Boolean hasFmProviderCache = null;

    /**
     * Each Boolean cache uses null for "not asked yet", and its own lock makes concurrent first
     * callers wait, so only one provider query runs per cache.
     */
    private static final
    Object hasFmProviderLock = new Object();

    private static
    Boolean onlyAnalogAntennaCache = null;

    private static final
    Object onlyAnalogAntennaLock = new Object();

    private static
    Boolean humanAntennaCache = null;

    private static final
    Object humanAntennaLock = new Object();

    /**
     * Stays null until loadFrequencyMap parses a file or saveFrequencyMap stores a map.
     */
    private static
    StationFrequencyMap frequencyMap = null;

    private static final
    Logger LOG = new Logger("SolvolorFmApi");

    // SolvolorHybrid
    public static
    boolean hasFmProvider(Context context) {
        // The result is cached for the life of the process, including false, so a failed first
        // probe is not retried.
        synchronized (hasFmProviderLock) {
            if (hasFmProviderCache == null) {
                try {
                    FmApi.queryProvider(
                        context.getContentResolver(),
                        "/ping",
                        null
                    );
                    // Any reply that parses as JSON counts as presence, whatever its content.
                    hasFmProviderCache = true;
                } catch (Throwable e) {
                    hasFmProviderCache = false;
                    if (e instanceof ProviderMissingException) {
                        LOG.w("hasFmProvider failed. ProviderMissingException");
                    } else {
                        LOG.e(e, "hasFmProvider failed.");
                    }
                }
            }
            return hasFmProviderCache;
        }
    }

    //----------------------------------------------------------------------------------------------

    public static
    boolean isHumanAntennaDevice(Context context)
    {
        synchronized (humanAntennaLock) {
            if (humanAntennaCache == null) {
                try {
                    JSONObject result = FmApi.queryProvider(
                        context.getContentResolver(),
                        "/isHumanAntennaDevice",
                        null
                    );
                    // Unlike hasFmProvider, a reply carrying an "error" key caches false here.
                    humanAntennaCache = !result.has("error");
                } catch (Throwable e) {
                    humanAntennaCache = false;
                    if (e instanceof ProviderMissingException) {
                        LOG.w("isOnlyAnalogAntenna failed. ProviderMissingException");
                    } else {
                        LOG.e(e, "isOnlyAnalogAntenna failed.");
                    }
                }
            }
            return humanAntennaCache;
        }
    }

    public static
    boolean isOnlyAnalogAntenna(Context context) {
        synchronized (onlyAnalogAntennaLock) {
            if (onlyAnalogAntennaCache == null) {
                try {
                    JSONObject result = FmApi.queryProvider(
                        context.getContentResolver(),
                        "/isOnlyAnalogAntenna",
                        null
                    );
                    // A reply with an "error" key caches false, as does any exception.
                    onlyAnalogAntennaCache = !result.has("error");
                } catch (Throwable e) {
                    onlyAnalogAntennaCache = false;
                    if (e instanceof ProviderMissingException) {
                        LOG.w("isOnlyAnalogAntenna failed. ProviderMissingException");
                    } else {
                        LOG.e(e, "isOnlyAnalogAntenna failed.");
                    }
                }
            }
            return onlyAnalogAntennaCache;
        }
    }

    /**
     * Appends path to the provider authority, so path must start with "/"; it reads the first
     * row's first column as JSON text. A null cursor raises ProviderMissingException and
     * unparsable text raises JSONException; the cursor is closed in finally either way.
     */
    public static
    JSONObject queryProvider(
        ContentResolver cr,
        String path,
        String[] selectionArgs
    )   throws ProviderMissingException, JSONException {

        Uri uri = Uri.parse("content://jp.solvolor.hybridradio.CommandProvider" + path);
        Cursor cursor = cr.query(
            uri,
            null,
            "YOUR_PROVIDER_KEY",
            selectionArgs,
            null
        );

        if (cursor == null) {
            throw new ProviderMissingException(uri);
        }

        try {
            // The return value is not checked; on an empty cursor getString throws, and every
            // caller here catches Throwable.
            cursor.moveToFirst();
            String json = cursor.getString(0);
            return new JSONObject(json);
        } finally {
            cursor.close();
        }
    }

    //----------------------------------------------------------------------------------------------

    static
    final String ASSET_FILE_NAME = "fmFrequency.xml";

    static
    final String PREF_FREQUENCY_NAME = "FmFrequencyPref";

    /**
     * Returns the cached map when set. Otherwise it reads the whole file into memory in 4096-byte
     * chunks and parses it. It returns null when the file is absent or unreadable or fromXml
     * yields null; a null result is not cached, so the next call reads the file again.
     */
    public static
    StationFrequencyMap loadFrequencyMap(Context context) {

        if (frequencyMap != null) {
            return frequencyMap;
        }

        try {
            try (InputStream src = context.openFileInput(ASSET_FILE_NAME)) {
                ByteArrayOutputStream dst = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];

                for (;;) {
                    int readLen = src.read(buffer, 0, buffer.length);
                    // read returns -1 at end of stream; 0 also ends the loop.
                    if (readLen <= 0)
                        break;

                    dst.write(buffer, 0, readLen);
                }

                if ((frequencyMap = StationFrequencyMap.fromXml(
                    dst.toByteArray()
                )) != null) {
                    return frequencyMap;
                }
            }
        } catch (FileNotFoundException e) {
            LOG.w("loadFrequencyMap: file not found.");
        } catch (IOException e) {
            LOG.e(e, "loadFrequencyMap failed.");
        }

        return null;
    }

    public static
    void saveFrequencyMap(Context context, byte[] bytes, StationFrequencyMap map) {

        // The map is cached before the write, so it is used for the rest of the process even if
        // writing fails; bytes should be the XML the map came from, because loadFrequencyMap
        // parses them again in a later process.
        frequencyMap = map;

        try (OutputStream dst = context.openFileOutput(ASSET_FILE_NAME, Context.MODE_PRIVATE)) {

            dst.write(bytes, 0, bytes.length);

        } catch (IOException e) {

            LOG.e(e, "saveFrequencyMap failed.");
        }
    }

    //----------------------------------------------------------------------------------------------

    public static
    StationFrequency getFrequencyFromId(Context context, String stationId) {
        SharedPreferences pref = context.getSharedPreferences(
            PREF_FREQUENCY_NAME,
            Context.MODE_PRIVATE
        );

        // Null, empty and tuner ids all read the tuner entry; with no saved tuner value the result
        // is 76000, the bottom of the band.
        if (stationId == null
        ||  TextUtils.isEmpty(stationId)
        ||  stationId.equals(FmApi.TUNER_NAME)) {

            stationId = FmApi.TUNER_NAME;

            int frequency = pref.getInt("frequency:" + stationId, 0);
            String place  = pref.getString("place:" + stationId, "");

            if (frequency != 0) {
                return new StationFrequency(frequency, place);
            }

            return new StationFrequency(76000, "");
        }

        int frequency = pref.getInt("frequency:" + stationId, 0);
        String place = pref.getString("place:" + stationId, "");

        // A saved per-station value takes priority over the map.
        if (frequency != 0) {
            return new StationFrequency(frequency, place);
        }

        // Once the map is loaded, an id it lacks, or a station without an FM frequency, yields
        // null, so callers must handle null; without a map the default is 76000.
        if (frequencyMap != null) {
            StationFrequencyMap.BaseStation station = frequencyMap.getStation(stationId);
            if (station == null || station.fmFrequency <= 0) {
                LOG.d("getFrequencyFromId: station %s has no freq_fm", stationId);
                return null;
            }

            return new StationFrequency(
                station.fmFrequency,
                station.place != null ? station.place : ""
            );
        }

        return new StationFrequency(76000, "");
    }

    public static
    void saveFrequency(Context context, Station station, int fmFrequency, String place) {
        SharedPreferences pref = context.getSharedPreferences(
            PREF_FREQUENCY_NAME,
            Context.MODE_PRIVATE
        );

        // Station entries are written unless the station is null or is the tuner; the tuner entry
        // below is written on every call, always with an empty place.
        if (station != null && !FmApi.TUNER_NAME.equals(station.stationId)) {
            pref.edit()
                .putInt("frequency:" + station.stationId, fmFrequency)
                .putString("place:" + station.stationId, place)
                .apply();
        }

        pref.edit()
            .putInt("frequency:" + FmApi.TUNER_NAME, fmFrequency)
            .putString("place:" + FmApi.TUNER_NAME, "")
            .apply();
    }

    public static
    int roundToStep(int freqency) {    // frequencyを100KHz刻みに丸める。
        // Rounds half up to 100 kHz: 80049 gives 80099/100*100 = 80000, and 80050 gives
        // 80100/100*100 = 80100.
        return (freqency + 50) / 100 * 100;
    }

    public static
    int clampFrequency(int frequency) { // frequencyを76.0-108.0MHzに制限する
        // Rounds first, then limits: 120000 gives 108000 and 75949 gives 75900, then 76000.
        return Math.max(76000, Math.min(108000, roundToStep(frequency)));
    }

    public static
    String formatFrequency(int frequency) {
        // Keeps one decimal digit and drops the rest: 80150 gives "80" + "." + 150/100 = "80.1".
        return (frequency / 1000) + "." + ((frequency % 1000) / 100);
    }
    
    public static
    String getPlace(Station station, int frequency) {
        // Returns the station's own place when its main frequency matches, otherwise the first
        // relay with that frequency and a non-empty place; it returns "" when nothing matches or
        // the map is not loaded.
        if (station != null && frequencyMap != null) {
            StationFrequencyMap.Station masterStation = frequencyMap.getStation(station.stationId);
            if (masterStation != null && masterStation.fmFrequency > 0) {
                if (masterStation.fmFrequency == frequency
                    && !TextUtils.isEmpty(masterStation.place)) {
                    return masterStation.place;
                }

                for (StationFrequencyMap.Relay relay : masterStation.relays) {
                    if (relay.fmFrequency == frequency
                        && !TextUtils.isEmpty(relay.place)) {
                        return relay.place;
                    }
                }
            }
        }

        return "";
    }

    public static
    int parseFrequency(String frequencyText) {

        try {
            double freqDouble = Double.parseDouble(frequencyText);
            // Text is in MHz: "80.04" becomes 80040.0, plus 0.5 to round to the nearest kHz,
            // giving 80040, then roundToStep gives 80000. Null or non-numeric text is caught and
            // gives -1.
            return roundToStep((int) (freqDouble * 1000 + 0.5));
        } catch (Throwable e) {
            return -1;
        }
    }

    //----------------------------------------------------------------------------------------------
    // permission

    private static final
    Object permissionLock = new Object();

    /**
     * Not cached: each call queries the provider, and the lock only serializes callers. The result
     * is true only when permissionStatus is "isPermissionDenied"; any failure or other reply gives
     * false.
     */
    public static
    boolean checkPlayPermission(Context context) {
        synchronized (permissionLock) {
            try {
                JSONObject result = queryProvider(
                    context.getContentResolver(),
                    "/isNeedPermission",
                    null
                );

                if (result.has("permissionStatus")
                    && result.getString("permissionStatus").equals("isPermissionDenied")) {
                    return true;
                }
            } catch (Throwable e) {
                if (e instanceof ProviderMissingException) {
                    LOG.w("checkPlayPermission failed. ProviderMissingException");
                } else {
                    LOG.e(e, "checkPlayPermission failed.");
                }
            }

            return false;
        }
    }
}
