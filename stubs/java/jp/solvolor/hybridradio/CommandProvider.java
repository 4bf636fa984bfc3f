package jp.solvolor.hybridradio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the FM receiver app's command provider (that app and its tuner hardware are not
 * on this device): it keeps a tuner's state, answers the app's queries with it as JSON in the
 * cursor's first column, and broadcasts each change as the receiver app would. A test registers
 * it where that app would be, under its authority.
 */
public class CommandProvider extends ContentProvider {
    public static final String ACTION_RADIO_STATUS = "jp.solvolor.hybridradio.ACTION_RADIO_STATUS";

    int frequency;
    boolean fmOn;
    long offTimerAt;
    String offReason = "";
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable offTimer = () -> stop("off_timer");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        JSONObject answer;
        try {
            switch (uri.getPath()) {
                case "/ping":
                case "/isNeedPermission":
                    answer = new JSONObject().put("permissionStatus", "isPermissionGranted");
                    break;
                case "/status":
                    answer = status();
                    break;
                case "/start":
                    answer = start(args);
                    break;
                case "/stop":
                    answer = stop(arg(args, "isAppFinish") != null ? "app_finish" : "user");
                    break;
                default:
                    // No human-body antenna and no analog-only antenna on this tuner.
                    answer = new JSONObject().put("error", "unsupported");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"result"});
        cursor.addRow(new Object[] {answer.toString()});
        return cursor;
    }

    static String arg(String[] args, String key) {
        if (args != null) {
            for (String a : args) {
                if (a.startsWith(key + "=")) return a.substring(key.length() + 1);
            }
        }
        return null;
    }

    JSONObject start(String[] args) throws JSONException {
        int freq = Integer.parseInt(arg(args, "freq"));
        if (freq < 76000 || freq > 108000) return status().put("error", "frequency out of band");
        frequency = freq;
        fmOn = true;
        offReason = "";
        handler.removeCallbacks(offTimer);
        String timer = arg(args, "offTimer");
        offTimerAt = timer == null ? 0 : System.currentTimeMillis() + Long.parseLong(timer);
        if (timer != null) handler.postDelayed(offTimer, Long.parseLong(timer));
        return changed();
    }

    synchronized JSONObject stop(String reason) {
        try {
            if (fmOn) offReason = reason;
            fmOn = false;
            offTimerAt = 0;
            handler.removeCallbacks(offTimer);
            return changed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject status() throws JSONException {
        return new JSONObject().put("service_alive", true).put("FmOn", fmOn).put("Frequency", frequency)
                .put("AntennaHeadset", true).put("OffTimerAt", offTimerAt).put("OffReason", offReason);
    }

    JSONObject changed() throws JSONException {
        JSONObject status = status();
        getContext().sendBroadcast(new Intent(ACTION_RADIO_STATUS).putExtra("status", status.toString()));
        return status;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
