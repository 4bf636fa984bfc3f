package jp.co.evvetro.ppsdk.core.util;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the SDK's API requests with the app's auth key.
 */
public abstract class AppAuthSigner {
    /**
     * Signs text with key: HMAC-SHA256, as lowercase hex. The algorithm and the encoding are this
     * project's choice: the callers show only a keyed signature that may be null.
     * @return the signature, or null when the key is empty or signing fails
     */
    @Nullable
    public static String sign(@Nullable String key, @Nullable String text) {
        if (key == null || key.isEmpty() || text == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
