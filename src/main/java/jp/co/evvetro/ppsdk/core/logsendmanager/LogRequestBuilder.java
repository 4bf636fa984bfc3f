package jp.co.evvetro.ppsdk.core.logsendmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF;
import jp.co.evvetro.ppsdk.core.util.AppAuthSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the headers and the log JSON of the log send requests of [LogSenderManager].
 */
public final class LogRequestBuilder {

    /**
     * Build the request log jSON
     *
     * @param timestamp current timestamp
     * @param sendLogList list of sending log
     */
    public static final String buildLogJson(long timestamp, ArrayList<PP3CLogDBEntity> sendLogList) {
        try {
            JSONObject json = new JSONObject();
            json.put("os", "android");
            json.put("ver", LogSenderManager.appVersion);
            json.put("app", LogSenderManager.appName);
            json.put("uuid", LogSenderManager.uuid);
            json.put("timestamp", timestamp);

            // Post each category
            JSONObject logs = new JSONObject();
            LinkedHashMap<String, JSONArray> logContainer = new LinkedHashMap<>();
            for (PP3CLogDBEntity cacheDB : sendLogList) {
                // Determine the category by the log type of the table value
                String category = null;
                // Linear scan of LogCategory; the first category whose logType equals the entity's
                // log type wins, so an entity with an unknown type gets no category and is left
                // out of the JSON.
                for (LogCategory logCategory : LogCategory.values()) {
                    if (Objects.equals(logCategory.logType, cacheDB.getLogType())) {
                        category = logCategory.category;
                        break;
                    }
                }
                // Store logs by category
                if (category != null) {
                    // Initialize
                    if (logContainer.get(category) == null) {
                        logContainer.put(category, new JSONArray());
                    }
                    // Write log json
                    JSONObject jsonObject = new JSONObject(cacheDB.getLog());
                    JSONArray jsonArray = logContainer.get(category);
                    if (jsonArray != null) {
                        jsonArray.put(jsonObject);
                    }
                }
            }
            // Every LogCategory gets a key under "logs", even one with no entries, so the body
            // always lists the full set of categories.
            for (LogCategory logCategory : LogCategory.values()) {
                putCategoryLog(logs, logCategory.category, logContainer.get(logCategory.category));
            }
            json.put("logs", logs);

            return json.toString();
        } catch (Throwable thrown) {
            // Rethrows the original exception, JSONException included, without wrapping it or
            // declaring it.
            throw rethrow(thrown);
        }
    }

    /**
     * Build the request header
     *
     * @param timestamp current timestamp
     */
    public static final HashMap<String, String> buildHeaders(long timestamp) {
        // Build header
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/json");
        headers.put("App-Name", LogSenderManager.appName);
        headers.put("OS", "and");
        String userAgent = PP3CNetworkAccessorIF.Companion.getDefaultUserAgent();
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        // The signed text joins a fixed prefix, app name, timestamp and uuid with "_"; the same
        // timestamp must go to buildLogJson so the body matches the signature.
        String signature = AppAuthSigner.sign(LogSenderManager.appAuthKey,
                "PP3API-LOG1.0.0_android_" + LogSenderManager.appName + "_" + timestamp + "_" + LogSenderManager.uuid);
        // A null signature still yields a PPAUTH header, with an empty value.
        headers.put("PPAUTH", signature == null ? "" : signature);
        return headers;
    }

    /**
     * Set each category log
     *
     * @param logs the JSON object holding the logs of all categories
     * @param category the category name
     * @param logArray the log value of target category
     */
    private static void putCategoryLog(JSONObject logs, String category, JSONArray logArray) throws JSONException {
        if (logArray != null) {
            logs.put(category, logArray);
        } else {
            // A missing category becomes an empty array, never null.
            logs.put(category, new JSONArray());
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable passes through; the return type only
        // lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
