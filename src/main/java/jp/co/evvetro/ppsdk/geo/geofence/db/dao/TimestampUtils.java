/*
 * Returns the current instant in UTC, formatted as yyyy/MM/dd HH:mm:ss.SSS; Locale.US fixes the
 * format symbols whatever the device locale, and the fixed-width, zero-padded fields make two such
 * strings sort in time order.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

public abstract class TimestampUtils {
    public static String currentUtcTimestamp() {
        String formatTemplate = "yyyy/MM/dd HH:mm:ss.SSS";
        Intrinsics.checkNotNullParameter(formatTemplate, "formatTemplate");
        if (TextUtils.isEmpty("yyyy/MM/dd HH:mm:ss.SSS")) {
            return null;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }
}
