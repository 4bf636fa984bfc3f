package jp.co.evvetro.ppsdk.core.util;

import androidx.annotation.NonNull;

/**
 * Builds the SDK's user agent text, which the disclosure screens also use as a path under the
 * disclosure domain (for example "android/com.example.app").
 */
public abstract class UserAgentBuilder {
    /**
     * @return the user agent for base; it is base itself, as it must stay usable as a URL path
     */
    @NonNull
    public static String build(@NonNull String base) {
        return base;
    }
}
