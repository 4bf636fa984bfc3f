/*
 * Converts between epoch milliseconds and Tokyo wall-clock dates, times and strings for program
 * dates, time shift, EPG and feed timestamps, and builds captions and duration text. The parsers
 * match digit groups with the regex constants and pass them to parseDateTime or
 * parseDateTimeAsCalendar, which accept hours of 24 and above by carrying whole days forward. A
 * null or non-matching string yields 0 or null instead of an exception. Most caption formatters
 * treat times before 05:00 as part of the previous day and show hours 24 to 28. formatAATime uses
 * 06:00 for this instead. Each method builds its own Calendar, so no mutable state is shared
 * between calls.
 */
package jp.solvolor.LibBase;

import android.app.AlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SolvolorTime {

    /**
     * Every Calendar created in this class uses this zone, so results do not depend on the
     * device's time zone.
     */
    public static final TimeZone tz_tokyo = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * The whole string must be digits, and greedy backtracking leaves exactly two digits each for
     * month and day, e.g. "20140223" gives 2014, 02, 23.
     */
    static final  Pattern reProgramDateSpec = Pattern.compile("^(\\d+)(\\d{2})(\\d{2})$");
    /**
     * Expects six digit runs with non-digits between them, e.g. "2014-02-23T12:34:56" gives 2014,
     * 02, 23, 12, 34, 56. Because the whole string must match, extra digit runs such as a trailing
     * zone offset make the match fail.
     */
    static final  Pattern reFeedStamp = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)");



    /**
     * 指定時刻を含む日付の開始時刻(日付は5時スタート)
     */
    public static long floorDate(long time)
    {
        // Returns the 05:00 start of the broadcast day containing time.
        Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Before 05:00 the time belongs to the previous day, e.g. 03:20 on the 24th is truncated
        // to 03:00, moved back to 22:00 on the 23rd, then set to 05:00 on the 23rd. From 05:00 on,
        // it stays on the same date.
        if (c.get(Calendar.HOUR_OF_DAY) < 5) {
            c.add(Calendar.HOUR_OF_DAY, -5);
        }
        c.set(Calendar.HOUR_OF_DAY, 5);

        return c.getTimeInMillis();
    }


    /**
     * 東京タイムゾーンでの日時指定からミリ秒時刻を作成
     */
    public static long parseDateTime(int year,int month,int dayOfMonth,int hourOfDay,int minute,int second,int millisecond)
    {
        // month is 1-based here and converted to Calendar's 0-based month below.
        if (year < 2000) year = 2000;
        int hour_offset = 0;
        // Hours of 24 or more are reduced to 0 to 23 and added back as whole hours after the date
        // is set, e.g. 25:30 on the 23rd becomes 01:30 on the 24th.
        while (hourOfDay >= 24) {
            hourOfDay -= 24;
            hour_offset += 24;
        }
        GregorianCalendar c = (GregorianCalendar)GregorianCalendar.getInstance(tz_tokyo);
        c.set(year, month - 1, dayOfMonth, hourOfDay, minute, second);
        // set(year, ..., second) does not touch milliseconds, which getInstance filled from the
        // current time, so they are set explicitly here.
        c.set(Calendar.MILLISECOND, millisecond);
        if (hour_offset != 0) {
            c.add(Calendar.HOUR, hour_offset);
        }

        return c.getTimeInMillis();
    }

    /**
     * 東京タイムゾーンでの日時指定のGregorianCalendar作成
     */
    public static GregorianCalendar parseDateTimeAsCalendar(int year,int month,int dayOfMonth,int hourOfDay,int minute,int second,int millisecond)
    {
        // Same steps as parseDateTime, returning the calendar itself so callers can read or change
        // fields.
        if (year < 2000) year = 2000;
        int hour_offset = 0;
        while (hourOfDay >= 24) {
            hourOfDay -= 24;
            hour_offset += 24;
        }
        GregorianCalendar c = (GregorianCalendar)GregorianCalendar.getInstance(tz_tokyo);
        c.set(year, month - 1, dayOfMonth, hourOfDay, minute, second);
        c.set(Calendar.MILLISECOND, millisecond);
        if (hour_offset != 0) {
            c.add(Calendar.HOUR, hour_offset);
        }

        return c;
    }


    /**
     * 番組表date指定パラメータをGregorianCalendarに変換
     */
    public static GregorianCalendar parseProgramDateSpec(String date,int start_hour)
    {
        // Returns null for null or a malformed spec. Otherwise the date at start_hour:00:00.000
        // Tokyo time, e.g. "20140223" with 5 gives 2014-02-23 05:00.
        if (date == null) return null;

        Matcher m = reProgramDateSpec.matcher(date);
        if (!m.matches()) {
            return null;
        }


        GregorianCalendar c = parseDateTimeAsCalendar(Integer.parseInt(m.group(1), 10),Integer.parseInt(m.group(2),10),Integer.parseInt(m.group(3),10),start_hour,0,0,0);

        return c;
    }

    /**
     * フィード更新時刻解析
     */
    public static long parseFeedStamp(String value)
    {
        // A return of 0 means the input was null or did not match. Milliseconds are always 0.
        if (value == null) return 0;

        Matcher m = reFeedStamp.matcher(value);
        if (!m.matches()) return 0;

        GregorianCalendar c = parseDateTimeAsCalendar(Integer.parseInt(m.group(1), 10),Integer.parseInt(m.group(2),10),Integer.parseInt(m.group(3),10),Integer.parseInt(m.group(4),10),Integer.parseInt(m.group(5),10),Integer.parseInt(m.group(6),10),0);

        return c.getTimeInMillis();
    }

    /**
     * Separators are optional, so "20140223123456" and "2014/02/23 12:34:56" both give 2014, 02,
     * 23, 12, 34, 56. A two-digit hour such as 25 rolls into the next day through parseDateTime.
     */
    static final  Pattern reTSTimeSpec = Pattern.compile("(\\d+)\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})");

    /**
     * Time Shift表所指定パラメータをtimemillisに変換
     */
    public static long parseTSTimeSpec(String value)
    {
        if (value == null) return 0;

        Matcher m = reTSTimeSpec.matcher(value);
        if (!m.matches()) return 0;

        long t = parseDateTime(Integer.parseInt(m.group(1), 10),Integer.parseInt(m.group(2),10),Integer.parseInt(m.group(3),10),Integer.parseInt(m.group(4),10),Integer.parseInt(m.group(5),10),Integer.parseInt(m.group(6),10),0);

        return t;
    }


    /**
     * Identical to reTSTimeSpec, so parseEPGTimeSpec accepts the same inputs and behaves the same
     * way.
     */
    static final  Pattern reEPGTimeSpec = Pattern.compile("(\\d+)\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})\\D*(\\d{2})");

    /**
     * 東京タイムゾーンとしてフォーマットされたEPGの時間指定をtimemillisに変換
     */
    public static long parseEPGTimeSpec(String value)
    {
        if (value == null) return 0;

        Matcher m = reEPGTimeSpec.matcher(value);
        if (!m.matches()) return 0;

        long t = parseDateTime(Integer.parseInt(m.group(1), 10),Integer.parseInt(m.group(2),10),Integer.parseInt(m.group(3),10),Integer.parseInt(m.group(4),10),Integer.parseInt(m.group(5),10),Integer.parseInt(m.group(6),10),0);

        return t;
    }


    /**
     * Indexed by DAY_OF_WEEK - 1; Calendar.SUNDAY is 1, so index 0 is Sunday.
     */
    public static final String strWeekDay="日月火水木金土";



    /**
     * millisが属する日付を取得
     *
     * 5時までは前の日として扱う
     */
    public static GregorianCalendar getCurrentDate(final long millis)
    {
        // Before 05:00 the date moves back one day but keeps its time of day, e.g. 02:00 on the
        // 24th becomes 02:00 on the 23rd. Callers only read the date fields.
        GregorianCalendar c = new GregorianCalendar(tz_tokyo);
        c.setTimeInMillis(millis);
        if (c.get(Calendar.HOUR_OF_DAY) < 5) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return  c;
    }


    /**
     * 日付を番組表指定用に文字列化
     *
     * 5時までは前の日として扱う
     */
    public static String formatDateSpec(final long millis)
    {
        // Produces yyyyMMdd with no separators, the form reProgramDateSpec parses.
        return formatDateSpec(getCurrentDate(millis));
    }
    public static String formatDateSpec(final GregorianCalendar c)
    {
        // Calendar.JANUARY is 0, so this adds 1 to get a 1-based month.
        return String.format("%d%02d%02d", c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1-Calendar.JANUARY,c.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * 日付を検索日付指定用に文字列化
     *
     * 5時までは前の日として扱う
     */
    public static String formatSearchDateSpec(final long millis)
    {
        // Same day shift as formatDateSpec, but the date is written as yyyy-MM-dd.
        return formatSearchDateSpec(getCurrentDate(millis));
    }
    public static String formatSearchDateSpec(final GregorianCalendar c)
    {
        return String.format("%d-%02d-%02d", c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1-Calendar.JANUARY,c.get(Calendar.DAY_OF_MONTH));

    }


    /**
     * 指定の日付をキャプション用に文字列化
     */
    public static String formatDateCaption(final Calendar c)
    {
        // Uses the caller's calendar as it is, with no 05:00 shift and no year.
        return String.format("%d月%d日(%s)",c.get(Calendar.MONTH)+1-Calendar.JANUARY,c.get(Calendar.DAY_OF_MONTH),strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1));
    }


    /**
     * 指定の日付をキャプション用に年を含めて文字列化
     */
    public static String formatDateCaptionYear(final Calendar c)
    {
        return String.format("%d年%d月%d日(%s)", c.get(Calendar.YEAR),c.get(Calendar.MONTH)-Calendar.JANUARY + 1 ,c.get(Calendar.DAY_OF_MONTH),strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1));
    }


    /**
     * 日付をキャプション用に文字列化
     *
     * 5時までは前の日として扱う
     */
    public static String formatDateCaption(final long millis, boolean year)
    {
        // Applies the 05:00 day shift first, then picks the caption with or without the year.
        if (year) {
            return formatDateCaptionYear(getCurrentDate(millis));
        } else {
            return formatDateCaption(getCurrentDate(millis));
        }
    }



    /**
     * 指定の時間をキャプション用に文字列化
     **/
    static public String formatTimeDuration(long time)
    {

        // Hours are taken modulo 24, so whole days are dropped, e.g. 90,061,000 ms (25h 1m 1s)
        // gives 1時間1分1秒.
        return String.format("%d時間%d分%d秒", (time / (60 * 60 * 1000)) % 24, (time / (60 * 1000)) % 60, (time / 1000) % 60);
    }

    /**
     * 時間文字列
     */
    static public String formatTimeDuration2(long time)
    {
        boolean minus=false;
        // The sign is removed first so the division and modulo below work on a non-negative value.
        if (time < 0) {
            minus = true;
            time = -time;
        }

        // At one hour or more the hour count is unbounded, e.g. -3,725,000 ms gives "-1:02:05".
        // Below one hour the result is m:ss, e.g. 65,000 ms gives "1:05".
        if (time >= 60*60*1000) {
            return String.format(
                "%s%d:%02d:%02d",
                minus?"-":"",
                (time / (60 * 60 * 1000)) ,
                (time / (60 * 1000)) % 60,
                (time / 1000) % 60
            );

        } else {
            return String.format(
                    "%s%d:%02d",
                    minus?"-":"",
                    (time / (60 * 1000)) % 60,
                    (time / 1000) % 60
            );
        }
    }




    /**
     * 指定の日付をキャプション用に文字列化
     */
    public static String formatDateForInformation(final long time)
    {
        // Unlike the caption methods, this uses the calendar date with no 05:00 shift.
        Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);
        return String.format("%d年%d月%d日(%c)",c.get(Calendar.YEAR),c.get(Calendar.MONTH)-Calendar.JANUARY + 1 ,c.get(Calendar.DAY_OF_MONTH),strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1));
    }



    /**
     * 指定の日時をキャプション用に文字列化
     */
    public static String formatSongTimeProgramDetail(final  long time){
        Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);
        int h=c.get(Calendar.HOUR_OF_DAY);
        // Before 05:00 the time is shown on the previous date with the hour plus 24, e.g. 01:30 on
        // the 24th is shown as the 23rd at 25:30.
        if (h < 5) {
            h += 24;
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return String.format("%d/%d(%c) %d:%02d"
                ,c.get(Calendar.MONTH)        -Calendar.JANUARY + 1
                ,c.get(Calendar.DAY_OF_MONTH)
                ,strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1)
                ,h
                ,c.get(Calendar.MINUTE)
        );
    }
    /**
     * Parses the feed stamp and formats it with the 05:00 rule. If parsing yields 0 or less, or
     * anything throws, the input string is returned unchanged.
     */
    public static String formatSongTimeClip(final String timestamp){
        try {
            long time = parseFeedStamp(timestamp);
            if (time > 0) {
                Calendar c = Calendar.getInstance(tz_tokyo);
                c.setTimeInMillis(time);
                int h=c.get(Calendar.HOUR_OF_DAY);
                if (h < 5) {
                    h += 24;
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }
                return String.format("%d年%d月%d日(%c) %d:%02d"
                        ,c.get(Calendar.YEAR)
                        ,c.get(Calendar.MONTH)-Calendar.JANUARY + 1
                        ,c.get(Calendar.DAY_OF_MONTH)
                        ,strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1)
                        ,h
                        ,c.get(Calendar.MINUTE)
                );
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return timestamp;
    }


    public static String formatAATime(long time)
    {
        Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);


        int h = c.get(Calendar.HOUR_OF_DAY);

        // The day boundary here is 06:00, not 05:00, e.g. 05:30:00 on 2014-02-24 gives
        // "20140223293000".
        if (h < 6) {
            h += 24;
            c.add(Calendar.DAY_OF_MONTH, -1);
        }


        return String.format("%1$d%2$02d%3$02d%4$02d%5$02d%6$02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH ),
                h,
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );

    }


    /**
     * Holds the three strings filled in by formatTimeRange.
     */
    public static class TimeRangeString {
        public String date;
        public String timeStart;
        public String timeEnd;
    }


    /** 時刻指定に秒も出力する */
    public static final int TRS_WITH_SECOND = 1;
    /** 共有用文字列 */
    public static final int TRS_SHARE_TEXT = 2;
    /** 検索結果用 */
    public static final int TRS_SEARCH_RESULT = 4;


    /**
     * 時間範囲を文字列化
     * @param option 　TRS_xx
     */
    public static TimeRangeString formatTimeRange(long timestart,long timeend,int option)
    {
        // The date comes from the start time only. Among the flags, TRS_SEARCH_RESULT wins over
        // TRS_SHARE_TEXT, and TRS_WITH_SECOND applies to both times on its own.
        TimeRangeString ret=new TimeRangeString();
        Calendar c=Calendar.getInstance(tz_tokyo);

        c.setTimeInMillis(timestart);
        int h_offset=0;
        if (c.get(Calendar.HOUR_OF_DAY)<5){
            h_offset=24;
            // Subtracts exactly 24 hours. Tokyo observes no daylight saving, so the wall-clock
            // time is unchanged while the date moves back.
            c.setTimeInMillis(timestart-AlarmManager.INTERVAL_DAY);//一日引いた時刻
        }
        if ((option & TRS_SEARCH_RESULT)!=0){
            ret.date=String.format("%d/%d(%c)",c.get(Calendar.MONTH)-Calendar.JANUARY + 1 ,c.get(Calendar.DAY_OF_MONTH),strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1));
        } else if ((option & TRS_SHARE_TEXT)!=0) {
            ret.date=String.format("%d/%02d/%02d/%c",c.get(Calendar.YEAR),c.get(Calendar.MONTH)-Calendar.JANUARY + 1 ,c.get(Calendar.DAY_OF_MONTH),strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1));
        }else {
            ret.date=String.format("%d年%d月%d日(%c)",c.get(Calendar.YEAR),c.get(Calendar.MONTH)-Calendar.JANUARY + 1 ,c.get(Calendar.DAY_OF_MONTH),strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1));
        }


        if ((option & TRS_WITH_SECOND)!=0){
            ret.timeStart= String.format(
                    "%d:%02d:%02d"
                    , c.get(Calendar.HOUR_OF_DAY) + h_offset
                    , c.get(Calendar.MINUTE)
                    , c.get(Calendar.SECOND)
            );
        }
        else{
            ret.timeStart= String.format(
                    "%d:%02d"
                    , c.get(Calendar.HOUR_OF_DAY) + h_offset
                    , c.get(Calendar.MINUTE)
            );
        }



        c.setTimeInMillis(timeend);

        // The end is shifted whenever the start was, so both times count from the same broadcast
        // day. For example, a start at 01:00 and an end at 06:00 on the 24th give "25:00" and
        // "30:00". A start at 23:00 and an end at 01:00 give "23:00" and "25:00".
        if (c.get(Calendar.HOUR_OF_DAY)<5 ||h_offset>0){
            h_offset=24;
            c.setTimeInMillis(timeend-AlarmManager.INTERVAL_DAY);//一日引いた時刻
        }


        if ((option & TRS_WITH_SECOND)!=0){
            ret.timeEnd= String.format(
                    "%d:%02d:%02d"
                    ,c.get(Calendar.HOUR_OF_DAY)+h_offset
                    ,c.get(Calendar.MINUTE)
                    ,c.get(Calendar.SECOND)
            );
        }
        else{
            ret.timeEnd= String.format(
                    "%d:%02d"
                    ,c.get(Calendar.HOUR_OF_DAY)+h_offset
                    ,c.get(Calendar.MINUTE)
            );
        }

        return  ret;
    }



    /**
     * 指定時刻を秒まで含めて文字列化(5時前は前日の24時以降として表示)
     *
     * 例:2014年2月23日(日)12:34:56
     */
    public static String formatLongSecond(long time)
    {
        // Example: 01:02:03 on 2014-02-24 is shown as 2014年2月23日(…)25:02:03.
        Calendar c=Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);

        int h_offset=0;
        if (c.get(Calendar.HOUR_OF_DAY)<5){
            h_offset=24;
            c.setTimeInMillis(time-AlarmManager.INTERVAL_DAY);//一日引いた時刻
        }

        return  String.format(
                "%d年%d月%d日(%c)%d:%02d:%02d"
                ,c.get(Calendar.YEAR)
                ,c.get(Calendar.MONTH)-Calendar.JANUARY + 1
                ,c.get(Calendar.DAY_OF_MONTH)
                ,strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1)
                ,c.get(Calendar.HOUR_OF_DAY) +h_offset
                ,c.get(Calendar.MINUTE)
                ,c.get(Calendar.SECOND)
        );
    }



    /**
     * 指定時刻を分まで含めて文字列化(5時前は前日の24時以降として表示)
     *
     * 例:2014年2月23日(日)12:34
     */
    public static String formatLong(long time)
    {
        // Same shift as formatLongSecond, without seconds.
        Calendar c=Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);

        int h_offset=0;
        if (c.get(Calendar.HOUR_OF_DAY)<5){
            h_offset=24;
            c.setTimeInMillis(time-AlarmManager.INTERVAL_DAY);//一日引いた時刻
        }
        return  String.format(
                "%d年%d月%d日(%c)%d:%02d"
                ,c.get(Calendar.YEAR)
                ,c.get(Calendar.MONTH)-Calendar.JANUARY + 1
                ,c.get(Calendar.DAY_OF_MONTH)
                ,strWeekDay.charAt(c.get(Calendar.DAY_OF_WEEK)-1)
                ,c.get(Calendar.HOUR_OF_DAY) + h_offset
                ,c.get(Calendar.MINUTE)
        );
    }



    /** Time Shift表指定形式で表現 */
    public static String formatTSTimeSpec(final long time)
    {
        // Uses plain 00-23 hours with no day shift and drops milliseconds. The output parses back
        // through parseTSTimeSpec to the same second.
        final Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);

        return String.format(
                        "%d%02d%02d%02d%02d%02d",
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1,
                        c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        c.get(Calendar.SECOND)
                );

    }


    /** 東京タイムゾーンでEPG形式の時刻指定に変換 */
    public static String formatEPGTimeSpec(long time)
    {
        // The output parses back through parseEPGTimeSpec.
        final Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);

        return String.format(
                "%d%02d%02d%02d%02d%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );
    }


    /** 東京タイムゾーンでnoa形式の時刻指定に変換 */
    public static String formatNoaTimeSpec(long time)
    {
        // Produces the same digit layout as formatTSTimeSpec and formatEPGTimeSpec.
        final Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(time);

        return String.format(
                "%d%02d%02d%02d%02d%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );
    }



    /**
     * 時刻文字列に直す
     */
    public static String formatTime24(long t)
    {
        // Uses the plain Tokyo clock time, with no 05:00 shift.
        final Calendar c = Calendar.getInstance(tz_tokyo);
        c.setTimeInMillis(t);

        return String.format(
                "%02d:%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );

    }
}
