package jp.co.evvetro.ppsdk.core.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Reads fields of JSON objects.
 */
public abstract class JsonFieldUtil {
    /**
     * @return the string value of the field, or null when it is missing or null
     */
    @Nullable
    public static String getStringField(@NonNull String name, @NonNull JSONObject json) {
        if (!json.has(name) || json.isNull(name)) {
            return null;
        }
        return json.optString(name);
    }
}
