package jp.co.evvetro.ppsdk.core.logsendmanager;

/**
 * The log categories of the log send request: each log type stored in the log DB and the key its
 * logs go under in the request's "logs" object.
 */
public enum LogCategory {
    /** UserLogGenerator */
    USER("user", "user"),
    /** DebugLogGenerator */
    DEBUG("debug", "debug"),
    /** GeoLogGenerator */
    GEO("geo", "geo"),
    /** LocationLogGenerator */
    LOCATION("location", "location"),
    /** WifiLogGenerator */
    WIFI("wifi", "wifi");

    /** The key of the category under "logs" */
    public final String category;
    /** The log type stored in the log DB */
    public final String logType;

    LogCategory(String category, String logType) {
        this.category = category;
        this.logType = logType;
    }
}
