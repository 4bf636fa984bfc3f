/*
 * Helpers for the request history: one reads a boolean flag from the app's manifest meta-data, and
 * one appends a JSON entry to a JSON array string kept in shared preferences under
 * "debug.request_url_history". Both catch every exception and fall back quietly, so a caller never
 * sees a failure.
 */
package jp.co.evvetro.ppsdk.core.util;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * リクエスト履歴機能のヘルパを格納しています。
 */
public abstract class RequestHistoryUtil {
    @SuppressWarnings("deprecation")
    public static boolean isRequestHistorySaveEnabled(@NonNull Context context){
        Intrinsics.checkNotNullParameter(context, "context");
        boolean isRequestHistorySaveEnabled = false;
        try {
            ApplicationInfo appInfo = null;
            // API 33 and later need the ApplicationInfoFlags overload; older releases use the
            // int-flag overload, which is why the method suppresses deprecation warnings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            // If the app declares no meta-data, metaData is null and this throws; the catch then
            // leaves the result false, as it does when the key is missing.
            isRequestHistorySaveEnabled = appInfo.metaData.getBoolean("save_request_history_flag", false);
        } catch (Exception e) {
            //エラーログ生成は行わず
            e.getMessage();
        }
        return isRequestHistorySaveEnabled;
    }

    /**
     * SPにリクエスト履歴を追記します。
     * @param sharePreferenceAccessor SPアクセッサ
     * @param historyJson リクエスト履歴
     */
    public static void appendRequestHistory(@NonNull PP3CSharePreferenceAccessorIF sharePreferenceAccessor, @NonNull JSONObject historyJson){
        Intrinsics.checkNotNullParameter(sharePreferenceAccessor, "sharePreferenceAccessor");
        Intrinsics.checkNotNullParameter(historyJson, "historyJson");
        try {
            Objects.toString(historyJson);
            // The whole history is stored as one JSON array string, so each append reads, parses
            // and rewrites the entire list.
            String requestHistoryString = sharePreferenceAccessor.getString("debug.request_url_history", null);
            JSONArray requestHistory;
            // Null and empty strings both start a new array; a stored string that isn't a valid
            // JSON array throws here, and the new entry is then dropped without anything being
            // written.
            if (!TextUtils.isEmpty(requestHistoryString)) {
                requestHistory = new JSONArray(requestHistoryString);
            } else {
                requestHistory = new JSONArray();
            }

            requestHistory.put(historyJson);
            sharePreferenceAccessor.putString("debug.request_url_history", requestHistory.toString());
        } catch (Exception e) {
            //エラーログ生成は行わず
            e.getMessage();
        }
    }
}
