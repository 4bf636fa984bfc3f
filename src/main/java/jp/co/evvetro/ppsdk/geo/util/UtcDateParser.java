/*
 * Turns UTC timestamps in yyyy/MM/dd HH:mm:ss.SSS form into epoch milliseconds or Date objects,
 * building a new formatter on every call.
 */
package jp.co.evvetro.ppsdk.geo.util;

import kotlin.jvm.internal.Intrinsics;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class UtcDateParser {
    public static long parseUtcMillis(String utcDate) {
        Date date;
        // Stays 0 when the input is null or parsing throws, so 0 also serves as the failure value.
        long millis = 0;
        if (utcDate == null) {
            return 0;
        }
        try {
            // A new formatter is built per call because SimpleDateFormat holds mutable state.
            // Locale.US keeps the digits ASCII, and the UTC zone makes the result independent of
            // the device's time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = simpleDateFormat.parse(utcDate);
            if (date != null) {
                millis = date.getTime();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return millis;
    }

    /**
     * Same format as parseUtcMillis, but empty, null or unparsable input yields null instead of 0.
     */
    public static Date parseUtcDate(String utcDate) {
        Date date;
        try {
            // Empty and null input both return null here; parseUtcMillis instead fails to parse an
            // empty string and returns 0.
            if (TextUtils.isEmpty(utcDate)) {
                return null;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Intrinsics.checkNotNull(utcDate);
            date = simpleDateFormat.parse(utcDate);
        } catch (ParseException e) {
            return null;
        }
        return date;
    }
}
