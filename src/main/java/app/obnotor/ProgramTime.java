/*
 * Converts between epoch milliseconds and Tokyo-time strings for a broadcast schedule in which a
 * day starts at 05:00, so most formatters show times before 05:00 under the previous date with
 * hours 24 to 28. The parsers pull six or three digit groups out of a string with the shared
 * patterns and pass them to buildBroadcastCalendar. That method clamps the year and turns hours of
 * 24 or more into the following day. Every method is static and works only on its own Calendar, so
 * no state is shared between calls.
 */
package app.obnotor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ProgramTime {

    /**
     * Result holder filled by formatTimeRange: label is the date of the start in the chosen style,
     * and startTime and endTime are clock strings that can show hours of 24 or more.
     */
    public static class FormattedRange {
        public String label;
        public String startTime;
        public String endTime;
    }

    /**
     * Every Calendar in this class is built with this zone, so results do not depend on the
     * device's default zone.
     */
    public static final TimeZone TOKYO_ZONE = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * The first group is greedy and takes every leading digit except the last four, which become a
     * two-digit month and a two-digit day; an eight-digit input splits 4+2+2.
     */
    static final Pattern COMPACT_DATE_PATTERN = Pattern.compile("^(\\d+)(\\d{2})(\\d{2})$");
    /**
     * Six digit runs of any length, each pair split by at least one non-digit; since callers use
     * matches(), text before the first or after the last digit run makes the match fail.
     */
    static final Pattern LOOSE_DATETIME_PATTERN = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)");
    /**
     * Separators are optional and the last five fields are exactly two digits, so "yyyyMMddHHmmss"
     * and "yyyy/MM/dd HH:mm:ss" both match, with the year taking the remaining leading digits.
     */
    static final Pattern DATETIME_DIGITS_PATTERN = Pattern.compile("(\\d+)\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})");
    /**
     * Same expression as DATETIME_DIGITS_PATTERN; parseLaxDateTimeMillis uses this one.
     */
    static final Pattern DATETIME_DIGITS_PATTERN_2 = Pattern.compile("(\\d+)\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})");

    /**
     * Returns null for null or non-matching input; otherwise the calendar for that date at the
     * given hour with minutes, seconds and milliseconds at zero. loadDay passes hour 5 to get the
     * start of a broadcast day.
     */
    public static GregorianCalendar parseCompactDate(String yyyyMMdd, int hour) {
        GregorianCalendar result;

        if (yyyyMMdd == null) {
            result = null;
        } else {
            Matcher m = COMPACT_DATE_PATTERN.matcher(yyyyMMdd);
            if (m.matches()) {
                // Through buildBroadcastCalendar a year below 2000 becomes 2000, and an hour of 24
                // or more moves into the next day. A first group too long for an int makes
                // parseInt throw, and this method does not catch it.
                result = buildBroadcastCalendar(
                        Integer.parseInt(m.group(1), 10),
                        Integer.parseInt(m.group(2), 10),
                        Integer.parseInt(m.group(3), 10),
                        hour, 0, 0, 0
                );
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * 数字からなる年月日時分秒を結合した文字列をミリ秒に変換します。
     */
    public static long parseCompactDateTimeMillis(String yyyyMMddHHmmss) {
        // Returns 0 for null or non-matching input, so 0 is the "no value" result. Hours above 23
        // are accepted: "…250000" gives 01:00:00 on the day after the written date.
        long result = 0;

        if (yyyyMMddHHmmss == null) {
            result = 0;
        } else {
            Matcher m = DATETIME_DIGITS_PATTERN.matcher(yyyyMMddHHmmss);
            if (m.matches()) {
                result = toEpochMillis(
                        Integer.parseInt(m.group(1), 10),
                        Integer.parseInt(m.group(2), 10),
                        Integer.parseInt(m.group(3), 10),
                        Integer.parseInt(m.group(4), 10),
                        Integer.parseInt(m.group(5), 10),
                        Integer.parseInt(m.group(6), 10),
                        0
                );
            } else {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Start of the broadcast day that contains millis, as 05:00 Tokyo time. Example: 03:40 is cut
     * to 03:00, goes back 5 hours to 22:00 of the previous day, then the hour is set to 5, giving
     * 05:00 of the previous day; 10:20 gives 05:00 of the same day.
     */
    public static long broadcastDayStart(long millis) {
        Calendar curTime = Calendar.getInstance(TOKYO_ZONE);
        curTime.setTimeInMillis(millis);
        curTime.set(Calendar.MINUTE, 0);
        curTime.set(Calendar.SECOND, 0);
        curTime.set(Calendar.MILLISECOND, 0);

        // Stepping back 5 hours from an hour of 0 to 4 always lands on the previous date, so the
        // set on the next step keeps that date.
        if (curTime.get(Calendar.HOUR_OF_DAY) < 5) {
            curTime.add(Calendar.HOUR_OF_DAY, -5);
        }

        curTime.set(Calendar.HOUR_OF_DAY, 5);
        return curTime.getTimeInMillis();
    }

    /**
     * Builds a yyyyMMddHHmmss string in broadcast style, but the cutoff here is 06:00 rather than
     * the 05:00 used elsewhere in this class: 02:15:30 becomes the previous date with "261530",
     * and 05:59 becomes "29".
     */
    public static String formatBroadcastTimestamp(long millis) {
        Calendar result = Calendar.getInstance(TOKYO_ZONE);
        result.setTimeInMillis(millis);
        int hour24 = result.get(Calendar.HOUR_OF_DAY);

        if (hour24 < 6) {
            result.add(Calendar.DAY_OF_MONTH, -1);
            hour24 += 24;
        }

        // The year uses %d without padding, and the other fields are two digits, so the hour can
        // be 24 to 29.
        return String.format("%1$d%2$02d%3$02d%4$02d%5$02d%6$02d",
                result.get(Calendar.YEAR),
                result.get(Calendar.MONTH) + 1,
                result.get(Calendar.DAY_OF_MONTH),
                hour24,
                result.get(Calendar.MINUTE),
                result.get(Calendar.SECOND)
        );
    }

    /**
     * 日付を表す文字列を生成します。
     */
    public static String formatDisplayDate(long millis, boolean includeYear) {
        // The date comes from getBroadcastCalendar, so a time before 05:00 shows the previous
        // date.
        String result;
        GregorianCalendar broadcastedTime = getBroadcastCalendar(millis);
        if (includeYear) {
            result = formatFullDateWeekday(broadcastedTime);
        } else {
            result = formatMonthDayWeekday(broadcastedTime);
        }
        return result;
    }

    public static String formatMonthDayWeekday(Calendar t) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the seven
        // weekday characters, which are listed from Sunday on.
        return String.format("%d月%d日(%s)",
                t.get(Calendar.MONTH) + 1,
                t.get(Calendar.DAY_OF_MONTH),
                "日月火水木金土".charAt(t.get(Calendar.DAY_OF_WEEK) - 1)
        );
    }

    /**
     * Reads the calendar as given and applies no 05:00 shift; formatDisplayDate passes in a
     * calendar that is already shifted.
     */
    public static String formatFullDateWeekday(Calendar t) {
        return String.format("%d年%d月%d日(%s)",
                t.get(Calendar.YEAR),
                t.get(Calendar.MONTH) + 1,
                t.get(Calendar.DAY_OF_MONTH),
                "日月火水木金土".charAt(t.get(Calendar.DAY_OF_WEEK) - 1)
        );
    }

    /**
     * Plain calendar date of millis in Tokyo time, with no 05:00 shift, unlike formatDisplayDate.
     */
    public static String formatFullDateWeekdayFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        return String.format("%d年%d月%d日(%c)",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                "日月火水木金土".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1)
        );
    }

    /**
     * The broadcast date as yyyyMMdd, the same shape parseCompactDate accepts, so the result can
     * be passed back in.
     */
    public static String formatYmdMillis(long millis) {
        GregorianCalendar t = getBroadcastCalendar(millis);
        return formatYyyyMmDd(t);
    }

    public static String formatYyyyMmDd(GregorianCalendar t) {
        return String.format("%d%02d%02d",
                t.get(Calendar.YEAR), t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Plain Tokyo clock time with hours 00 to 23 and no broadcast shift;
     * formatCompactTimestampLong and formatCompactTimestampFull give the same output.
     */
    public static String formatCompactTimestamp(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        return String.format("%d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
    }

    /**
     * Before 05:00, the date comes from the same instant 24 hours earlier and the hour gets 24
     * added: 01:30 shows the previous date with "25:30".
     */
    public static String formatDateTimeWeekdayHourMinute(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        int hourAdjust = 0;

        if (calendar.get(Calendar.HOUR_OF_DAY) < 5) {
            calendar.setTimeInMillis(millis - 86400000L);
            hourAdjust = 24;
        }

        return String.format("%d年%d月%d日(%c)%d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                "日月火水木金土".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1),
                calendar.get(Calendar.HOUR_OF_DAY) + hourAdjust,
                calendar.get(Calendar.MINUTE)
        );
    }

    /**
     * Same 05:00 rule as formatDateTimeWeekdayHourMinute, with seconds added.
     */
    public static String formatDateTimeWeekdayHourMinuteSecond(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        int hourAdjust = 0;

        if (calendar.get(Calendar.HOUR_OF_DAY) < 5) {
            calendar.setTimeInMillis(millis - 86400000L);
            hourAdjust = 24;
        }

        return String.format("%d年%d月%d日(%c)%d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                "日月火水木金土".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1),
                calendar.get(Calendar.HOUR_OF_DAY) + hourAdjust,
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
    }

    public static String formatCompactTimestampLong(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        return String.format("%d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
    }

    /**
     * The broadcast date as yyyy-MM-dd, using the same 05:00 shift as formatYmdMillis.
     */
    public static String formatIsoDateMillis(long millis) {
        GregorianCalendar t = getBroadcastCalendar(millis);
        return formatIsoDate(t);
    }

    public static String formatIsoDate(GregorianCalendar t) {
        return String.format("%d-%02d-%02d",
                t.get(Calendar.YEAR), t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Turns a separated stamp into a date with weekday and time in broadcast style. Null input,
     * input that does not match, a parse result of 0 or less, or any exception give back the input
     * unchanged. Input "…25:10" is first parsed to 01:10 on the next day and then shown again as
     * "25:10" under the written date.
     */
    public static String formatTimestampString(String stamp) {
        try {
            long millis = parseSeparatedDateTimeMillis(stamp);
            if (millis > 0) {
                Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
                calendar.setTimeInMillis(millis);
                int hour24 = calendar.get(Calendar.HOUR_OF_DAY);

                if (hour24 < 5) {
                    hour24 += 24;
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }


                return String.format("%d年%d月%d日(%c) %d:%02d",
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        "日月火水木金土".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1),
                        hour24,
                        calendar.get(Calendar.MINUTE)
                );
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return stamp;
    }

    /**
     * Month/day, weekday and time with no year, using the 05:00 rule: 04:59 shows the previous
     * date and "28:59".
     */
    public static String formatShortDateTime(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        int hour24 = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour24 < 5) {
            hour24 += 24;
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        return String.format("%d/%d(%c) %d:%02d",
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                "日月火水木金土".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1),
                hour24,
                calendar.get(Calendar.MINUTE)
        );
    }

    public static String formatCompactTimestampFull(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        return String.format("%d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
    }

    /**
     * Plain Tokyo clock time from 00 to 23, with no broadcast shift.
     */
    public static String formatTimeOfDay(long millis) {
        Calendar calendar = Calendar.getInstance(TOKYO_ZONE);
        calendar.setTimeInMillis(millis);
        return String.format("%02d:%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
    }

    /**
     * Hours wrap at 24, so a duration of a day or more loses whole days: 90061000 ms (25 h 1 min 1
     * s) gives "1時間1分1秒".
     */
    public static String formatDurationJapanese(long millis) {
        return String.format("%d時間%d分%d秒",
                millis / 3600000L % 24L,
                millis / 60000L % 60L,
                millis / 1000L % 60L
        );
    }

    /**
     * Formats the absolute value with a leading "-" when negative; hours are not wrapped and are
     * left out under one hour. Example: -3723000 gives "-1:02:03", and 125000 gives "2:05".
     */
    public static String formatSignedDuration(long duration) {
        boolean negative;

        if (duration < 0L) {
            negative = true;
            duration = -duration;
        } else {
            negative = false;
        }

        if (duration >= 3600000L) { /* 1 hour */
            return String.format("%s%d:%02d:%02d",
                    negative ? "-" : "",
                    duration / 3600000L,
                    duration / 60000L % 60L,
                    duration / 1000L % 60L
            );
        } else {
            return String.format("%s%d:%02d",
                    negative ? "-" : "",
                    duration / 60000L % 60L,
                    duration / 1000L % 60L
            );
        }
    }

    /**
     * flags: 4 = 月/日(曜日)、2 = 年/月/日/曜日、1 = 時刻を秒まで表示します。
     */
    public static FormattedRange formatTimeRange(long start, long end, int flags) {
        FormattedRange result = new FormattedRange();
        Calendar startCal = Calendar.getInstance(TOKYO_ZONE);
        startCal.setTimeInMillis(start);
        int startRelAdjust = 0;
        if (startCal.get(Calendar.HOUR_OF_DAY) < 5) {
            // 深夜は前日扱いとする
            startCal.setTimeInMillis(start - 86400000L);
            startRelAdjust = 24;
        }

        if ((flags & 4) != 0) {
            result.label = String.format("%d/%d(%c)",
                    startCal.get(Calendar.MONTH) + 1,
                    startCal.get(Calendar.DAY_OF_MONTH),
                    "日月火水木金土".charAt(startCal.get(Calendar.DAY_OF_WEEK) - 1)
            );
        } else if ((flags & 2) != 0) {
            result.label = String.format("%d/%02d/%02d/%c",
                    startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH) + 1,
                    startCal.get(Calendar.DAY_OF_MONTH),
                    "日月火水木金土".charAt(startCal.get(Calendar.DAY_OF_WEEK) - 1)
            );
        } else {
            // 日付

            result.label = String.format("%d年%d月%d日(%c)",
                    startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH) + 1,
                    startCal.get(Calendar.DAY_OF_MONTH),
                    "日月火水木金土".charAt(startCal.get(Calendar.DAY_OF_WEEK) - 1)
            );
        }

        if ((flags & 1) != 0) {
            result.startTime = String.format("%d:%02d:%02d",
                    startCal.get(Calendar.HOUR_OF_DAY) + startRelAdjust,
                    startCal.get(Calendar.MINUTE),
                    startCal.get(Calendar.SECOND)
            );
        } else {
            result.startTime = String.format("%d:%02d",
                    startCal.get(Calendar.HOUR_OF_DAY) + startRelAdjust,
                    startCal.get(Calendar.MINUTE)
            );
        }

        Calendar endCal = Calendar.getInstance(TOKYO_ZONE);
        endCal.setTimeInMillis(end);
        int endRelAdjust = 0;
        // The end is also shifted when the start was, so both times share the start's date. Start
        // 04:00 and end 06:00 give "28:00" and "30:00", and start 23:00 with end 01:00 gives
        // "25:00".
        if (endCal.get(Calendar.HOUR_OF_DAY) < 5 || startRelAdjust > 0) {
            // 深夜は前日扱いとする
            endCal.setTimeInMillis(end - 86400000L);
            endRelAdjust = 24;
        }

        if ((flags & 1) != 0) {
            result.endTime = String.format("%d:%02d:%02d",
                    endCal.get(Calendar.HOUR_OF_DAY) + endRelAdjust,
                    endCal.get(Calendar.MINUTE),
                    endCal.get(Calendar.SECOND)
            );
        } else {
            result.endTime = String.format("%d:%02d",
                    endCal.get(Calendar.HOUR_OF_DAY) + endRelAdjust,
                    endCal.get(Calendar.MINUTE)
            );
        }

        return result;
    }


    /**
     * 放送開始時刻が5時未満の場合は1日戻して返します。
     */
    public static GregorianCalendar getBroadcastCalendar(long millis) {
        GregorianCalendar result = new GregorianCalendar(TOKYO_ZONE);
        result.setTimeInMillis(millis);

        if (result.get(GregorianCalendar.HOUR_OF_DAY) < 5) {
            result.add(GregorianCalendar.DAY_OF_MONTH, -1);
        }

        return result;
    }

    /**
     * Goes through buildBroadcastCalendar, so the same year clamp and rollover of hours 24 and up
     * apply.
     */
    public static long toEpochMillis(int yyyy, int mm, int dd, int HH24, int mm2, int ss, int SSS) {
        return buildBroadcastCalendar(yyyy, mm, dd, HH24, mm2, ss, SSS).getTimeInMillis();
    }

    /**
     * Month is 1-based on input. Whole days are taken out of HH in steps of 24 before set() and
     * added back as hours afterwards: HH 26 sets 02:00 and then adds 24 hours, giving 02:00 on the
     * next date.
     */
    public static GregorianCalendar buildBroadcastCalendar(int yyyy, int mm, int dd, int HH, int mi, int ss, int SSS) {
        if (yyyy < 2000) {
            yyyy = 2000;
        }

        // HH = 24 以上でも処理できるようにします。
        int hourExtra = 0;
        while (HH >= 24) {
            HH -= 24;
            hourExtra += 24;
        }

        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance(TOKYO_ZONE);
        calendar.set(yyyy, mm - 1, dd, HH, mi, ss);
        // set(y, M, d, H, m, s) leaves the millisecond field from the current time that
        // getInstance started with, so it has to be set here.
        calendar.set(GregorianCalendar.MILLISECOND, SSS);

        if (hourExtra != 0) {
            calendar.add(GregorianCalendar.HOUR, hourExtra);
        }

        return calendar;
    }

    /**
     * Same regex and result as parseCompactDateTimeMillis: 0 for null or a mismatch, and hours of
     * 24 or more roll into the next day.
     */
    public static long parseLaxDateTimeMillis(String yyyyMMddHHmmss) {
        long result = 0;

        if (yyyyMMddHHmmss == null) {
            result = 0;
        } else {
            Matcher m = DATETIME_DIGITS_PATTERN_2.matcher(yyyyMMddHHmmss);
            if (m.matches()) {
                result = toEpochMillis(
                        Integer.parseInt(m.group(1), 10),
                        Integer.parseInt(m.group(2), 10),
                        Integer.parseInt(m.group(3), 10),
                        Integer.parseInt(m.group(4), 10),
                        Integer.parseInt(m.group(5), 10),
                        Integer.parseInt(m.group(6), 10),
                        0
                );
            } else {
                result = 0;
            }
        }

        return result;
    }


    /**
     * 数字以外で区切られた年月日時刻をミリ秒に変換します。
     */
    public static long parseSeparatedDateTimeMillis(String yyyyMMddHHmmss) {
        long result = 0;

        if (yyyyMMddHHmmss == null) {
            result = 0;
        } else {
            Matcher m = LOOSE_DATETIME_PATTERN.matcher(yyyyMMddHHmmss);
            if (m.matches()) {
                GregorianCalendar calendar = buildBroadcastCalendar(
                        Integer.parseInt(m.group(1), 10),
                        Integer.parseInt(m.group(2), 10),
                        Integer.parseInt(m.group(3), 10),
                        Integer.parseInt(m.group(4), 10),
                        Integer.parseInt(m.group(5), 10),
                        Integer.parseInt(m.group(6), 10),
                        0
                );
                result = calendar.getTimeInMillis();
            } else {
                result = 0;
            }
        }

        return result;
    }
}
