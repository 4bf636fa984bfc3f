package app.obnotor;

import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

public class LoginSessionInfo {
	final static Logger log = new Logger("LoginSessionInfo");
	
	/**
	 * Other fields stay null when parse fails; status is -1 for communication and parse errors.
	 */
	public int status; // ステータス(※通信・解析エラー時は-1)
	public String cause;
	public String message;
	public String solvolorSession;
	public String errorMessage;
	public String url;
	public boolean paidMember;
	public boolean unpaid;
	public String unpaidMessage;
	
	public String rawJson = "{}";
	public String buttonString;
	public String memberUkey;
	public String twitterName;
	public String facebookName;
	public final TreeSet privileges = new TreeSet();
	
	// ログインAPIのレスポンスJSONを解析する。失敗時はnull
	public static LoginSessionInfo parse(String json) {
		if (json == null) return null;
		
		try {
			final JSONObject obj = new JSONObject(json);
			final LoginSessionInfo session = new LoginSessionInfo();
			session.rawJson = json;
			

			// The status may come as a number or a string; non-numeric values become -1.
			session.status = parseIntOr(TextUtil.optValueString(obj, "status"), -1);
			session.cause = TextUtil.optString(obj, "cause", null);
			session.message = TextUtil.optString(obj, "message", null);
			session.errorMessage = TextUtil.optString(obj, "error_message", null);
			
			session.buttonString = TextUtil.optString(obj, "button_string", null);
			session.url = TextUtil.optString(obj, "url", null);

			session.solvolorSession = TextUtil.optString(obj, "solvolor_session", null);
			session.memberUkey = TextUtil.optString(obj, "member_ukey", null);
			session.twitterName = TextUtil.optString(obj, "twitter_name", null);
			session.facebookName = TextUtil.optString(obj, "facebook_name", null);

			final JSONArray list = obj.optJSONArray("privileges");
			if (list != null) {
				for (int i=0,imax=list.length(); i<imax; ++i) {
					final String p = TextUtil.optArrayString(list, i, null);
					if (p != null) {
						session.privileges.add(p);
					}
				}
			}
	
			// Only the exact string "1" counts as true.
			session.paidMember = "1".equals(TextUtil.optString(obj, "paid_member", null));
			session.unpaid = "1".equals(TextUtil.optString(obj, "unpaid", null));
			session.unpaidMessage = TextUtil.optString(obj, "unpaid_message", null);

			return session;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static LoginSessionInfo error(final int status, final String message) {
		final LoginSessionInfo session = new LoginSessionInfo();
		session.status = status;
		session.errorMessage = message;
		return session;
	}
	
	private static int parseIntOr(final String s, final int errDef) {
		try {return Integer.parseInt(s, 10);} catch (Throwable e) {return errDef;}
	}
		
	/**
	 * A failed result is always returned as a session with status -1, never as null.
	 */
	public static LoginSessionInfo parseResponse(final HttpRequest hr, final byte[] data) {
		if (data == null || data.length == 0) {
			return error(-1, "通信エラー:"+hr.errorText);
		}
		
		final String contentType = hr.getHeader("content-type", "");
		log.debug("parseLoginResponse status:%s content-type:%s", hr.statusCode, contentType);
		// Matches both "/html" and "/xhtml" anywhere in the content type, so an HTML page served
		// in place of JSON is treated as an error.
		if (LoginSessionInfo.htmlPattern.matcher(contentType).find()) {
			return error(-1, String.format("応答エラー(%s,%s)", hr.statusCode, contentType));
		}

		final LoginSessionInfo session = LoginSessionInfo.parse(TextUtil.decodeString(data)); 
				
		if (session == null) {
			return error(-1, "データエラー");
		}
		
		log.debug("LoginAPIResponse: status=%s,cause=%s,message=%s,error_message=%s",
				session.status,
				session.cause,
				session.message,
				session.errorMessage);

		// Only when no session was issued is the message promoted, so a successful login keeps
		// errorMessage null.
		if (session.solvolorSession == null && session.errorMessage == null) {
			// エラーメッセージがなければメッセージを使う
			session.errorMessage = session.message;
		}
		return session;
	}
	
	// HTML応答の検出用
	static Pattern htmlPattern = Pattern.compile("/x?html");

	/**
	 * Privilege "1" marks premium membership.
	 */
	public boolean hasPremiumPrivilege() {
		return this.privileges.contains("1");
	}

	/**
	 * Privileges come out in TreeSet sort order, joined with "<>", for example "1<>3"; an empty
	 * set gives "".
	 */
	public String getPrivilegesJoined() {
		final StringBuilder sb = new StringBuilder();
		for (String p : (TreeSet<String>) this.privileges) {
			if (sb.length() > 0)
				sb.append("<>");
			sb.append(p);
		}
		return sb.toString();
	}

	/**
	 * Instances are only made through parse or error.
	 */
	private LoginSessionInfo() {
	}

}
