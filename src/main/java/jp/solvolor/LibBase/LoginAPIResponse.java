/*
 * Turns a login API reply into a flat result object. parseLoginResponse screens the HTTP outcome
 * first, decodeJSON copies the JSON fields, and client-side failures come back through makeError
 * with status -1 and a local message, so parseLoginResponse never returns null. Privilege ids sit
 * in a sorted set that joinPrivileges and isAreaFree read.
 */
package jp.solvolor.LibBase;

import java.util.TreeSet;
import java.util.regex.Pattern;

import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAPIResponse {

    public static final boolean DEBUG_BG_UPDATE = false;
    final static LogCategory log = new LogCategory("LoginSessionInfo");

    /**
     * Computed in int; 82,800,000 fits below Integer.MAX_VALUE, so nothing overflows before the
     * value widens to long.
     */
    public final static long LOGIN_SESSION_EXPIRE = 23 * 3600 * 1000;    // 82800000ms = 23時間

    public int    status;    // responseCode
    public String cause;    // 原因
    public String message;    // サーバーからのエラーメッセージ
    public String error_message;        // アプリ独自のエラーメッセージ
    public String button_string;        // サーバーからのボタン文字列
    public String url;                    // サーバーからのURL
    public String solvolor_session;
    public String member_ukey;
    public String twitter_name;            // link先のtwitter名
    public String facebook_name;        // link先のfacebook名
    /**
     * The TreeSet drops duplicate ids and orders them as Strings, so "10" sorts before "2".
     */
    public final TreeSet<String> privileges = new TreeSet<>();    // 所持している特権のリスト
    public boolean paid_member;    // radikoプレミアム契約済み
    public boolean unpaid;        // radikoプレミアム未払い
    public String  unpaid_message;// radikoプレミアム未払い時のエラーメッセージ

    /**
     * Stays "{}" for objects from makeError; decodeJSON stores the exact text it parsed.
     */
    public String original_json = "{}";    // 解析元のJSONを保存する。

    private LoginAPIResponse() {
    }

    /**
     * Only status and error_message are set; all other fields keep their defaults, with privileges
     * empty.
     */
    public static LoginAPIResponse makeError(int status, String error_message) {
        LoginAPIResponse ret = new LoginAPIResponse();
        ret.status = status;
        ret.error_message = error_message;
        return ret;
    }

    /**
     * Returns null for null input and, after printing the stack trace, for any Throwable during
     * parsing, so callers test for null instead of catching.
     */
    public static LoginAPIResponse decodeJSON(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject js = new JSONObject(json);
            LoginAPIResponse ret = new LoginAPIResponse();
            ret.original_json = json;
            ret.status = parseInt(TextUtil.optString(js, "status"), -1);
            ret.cause = TextUtil.optString(js, "cause", null);
            ret.message = TextUtil.optString(js, "message", null);
            ret.error_message = TextUtil.optString(js, "error_message", null);
            ret.button_string = TextUtil.optString(js, "button_string", null);
            ret.url = TextUtil.optString(js, "url", null);
            ret.solvolor_session = TextUtil.optString(js, "solvolor_session", null);
            ret.member_ukey = TextUtil.optString(js, "member_ukey", null);
            ret.twitter_name = TextUtil.optString(js, "twitter_name", null);
            ret.facebook_name = TextUtil.optString(js, "facebook_name", null);
            JSONArray js_privileges = js.optJSONArray("privileges");
            if (js_privileges != null) {
                int n=js_privileges.length();
                for (int i = 0; i < n; i++) {
                    String str = TextUtil.optString(js_privileges, i, null);
                    if (str != null) {
                        ret.privileges.add(str);
                    }
                }
            }
            // True only when the value read is exactly "1"; "0", "true" or a missing field all
            // give false.
            ret.paid_member = "1".equals(TextUtil.optString(js, "paid_member", null));
            ret.unpaid = "1".equals(TextUtil.optString(js, "unpaid", null));
            ret.unpaid_message = TextUtil.optString(js, "unpaid_message", null);
            return ret;
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Every Throwable from Integer.parseInt is caught, so null, empty, non-decimal or out-of-range
     * text returns def; "200" gives 200 and "2e2" gives def.
     */
    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s, 10);
        } catch (Throwable th) {
        }
        return def;
    }

    /**
     * Joins in the set's sorted order with "<>"; {"2","1"} gives "1<>2" and an empty set gives "".
     */
    public String joinPrivileges() {
        StringBuilder priv=new StringBuilder();
        for (String id:privileges) {
            if(priv.length()>0){
                priv.append("<>");
            }
            priv.append(id);
        }
        return priv.toString();
    }

    //--------------------------------------------------------

    static Pattern reContentTypeHTML = Pattern.compile("/x?html");

    /**
     * Checks run in order: an empty body gives a communication error with http.last_error, an HTML
     * content type gives a reply error with the response code, and undecodable JSON gives a data
     * error.
     */
    public static LoginAPIResponse parseLoginResponse(HTTPClient http, byte[] res) {

        if (res == null || res.length == 0) {
            return LoginAPIResponse.makeError(-1, "通信エラー:" + http.last_error);
        }
        String content_type = http.getHeaderString("content-type", "");
        log.d("parseLoginResponse status:%s content-type:%s", http.rCode, content_type);
        // find() matches anywhere in the header, so "text/html; charset=UTF-8" and
        // "application/xhtml+xml" both hit; the match is case-sensitive.
        if (reContentTypeHTML.matcher(content_type).find()) {
            return LoginAPIResponse.makeError(-1, String.format("応答エラー(%s,%s)", http.rCode, content_type));
        }
        String json = TextUtil.decodeUTF8(res);
        LoginAPIResponse ret = LoginAPIResponse.decodeJSON(json);
        if (ret == null) {
            return LoginAPIResponse.makeError(-1, "データエラー");
        }

        log.d("LoginAPIResponse: status=%s,cause=%s,message=%s,error_message=%s",
                ret.status,
                ret.cause,
                ret.message,
                ret.error_message);
        // セッションが無くエラーメッセージも無い場合は、サーバーからのメッセージを使う。
        if (ret.solvolor_session == null) {
            // Only filled when error_message is absent, so an error_message from the JSON is never
            // overwritten.
            if (ret.error_message == null) {
                ret.error_message = ret.message;
            }
        }
        return ret;
    }

    /**
     * True only when privilege id "1" was decoded.
     */
    public boolean isAreaFree(){
        return privileges.contains("1");
    }
}
