/*
 * Decides whether the user has agreed to the current terms by comparing the date meta tag of the
 * downloaded policy page with the date stored when the user last agreed. policyState, policyDate
 * and agreeState are restored from a JSON object and written back by encodeJSON. With a restored
 * state of 0, the constructor starts a background download that ends in state 1 when the file
 * cannot be fetched or 2 once it was, and in all cases posts onPolicyLoaded to the handler.
 * performAgree then records the page date as the agreed one.
 */
package jp.solvolor.LibClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibUtil.ConfigurationFileSP;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyChecker {
	private static final LogCategory log = new LogCategory("PolicyChecker");

	private static final String STATE_POLICY_STATE = "policyState";
	/**
	 * 0 means not checked, 1 the file could not be fetched, 2 the page was fetched, whether or not
	 * a date was found in it.
	 */
	public int policyState = 0;	// 利用規約の状態
	private static final String STATE_POLICY_DATE = "policyDate";
	private String policyDate = "";	// 利用規約のメタdate
	private static final String STATE_AGREE_STATE = "agreeState";
	public boolean agreeState = false;	// プリファレンスに保存された同意の状態

	/**
	 * Shared with the HTTP client used by load.
	 */
	private final AtomicBoolean isDisposed = new AtomicBoolean(false);

	private final Context context;
	private final Handler handler;
	private final ConfigurationFileSP pref;
	private final Callback callback;

	public final String policyUrl;

	public interface Callback {
		void onPolicyLoaded();
	}

	/**
	 * A restored state of 1 or 2 skips the download; only state 0, including a null json, starts
	 * load.
	 */
	PolicyChecker(Context context, Handler handler, SolvolorMeta app_meta, ConfigurationFileSP pref, Callback callback, JSONObject json) {
		this.context = context;
		this.handler = handler;
		this.pref = pref;
		this.callback = callback;
		this.policyUrl = app_meta.getURL(50)	+ "/rg/policy/index.html";

		if (json != null) {
			policyState = json.optInt(STATE_POLICY_STATE, policyState);
			policyDate = json.optString(STATE_POLICY_DATE, policyDate);
			agreeState = json.optBoolean(STATE_AGREE_STATE, agreeState);
		}

		// 初回だけ実施する
		if (policyState == 0) {
			load();
		}
	}

	/**
	 * Keys match those read by the constructor, so the output can be passed back in.
	 */
	JSONObject encodeJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt(STATE_POLICY_STATE, Integer.valueOf(policyState));
		json.putOpt(STATE_POLICY_DATE, policyDate);
		json.putOpt(STATE_AGREE_STATE, Boolean.valueOf(agreeState));
		return json;
	}

	public void dispose() {
		isDisposed.set(true);
	}

	/**
	 * Stores the last policyDate read from the page; commit writes synchronously.
	 */
	public void performAgree() {
		//利用規約画面で同意した
		agreeState = true;
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("KEY_TERM_UPDATE_DATE", policyDate);
		edit.commit();
	}

	// 利用規約ページを取得し、メタdateと同意済みの日付を比較する
	private void load() {
		new Thread(() -> {
			LogCategory logcat = log;
			finish: {
				try {
					logcat.d("load start. url=%s", policyUrl);

					HTTPClient client = new HTTPClient(30000, 4, "PolicyChecker", isDisposed);
					// Downloads into the app's private file named policy_checker_cache.
					File file = client.getFile(context.getFileStreamPath("policy_checker_cache"), new String[] { policyUrl }, null);
					if (file == null) {
						logcat.e("getFile error: %s", client.last_error);
						policyState = 1;
						break finish;
					}

					try {
						// Captures the content value of a meta tag named date, with name before
						// content, in any letter case.
						Pattern p = Pattern.compile("<meta\\s+name=\"date\"\\s+content=\"([^\"]+)", Pattern.CASE_INSENSITIVE);

						String text = TextUtil.decodeUTF8(TextUtil.loadFile(file));
						// An unreadable file is searched as text with no match.
						if (text == null) {
							text = "";
						}
						Matcher m = p.matcher(text);

						if (m.find()) {
							String strDate = m.group(1);
							if (strDate != null) {
								logcat.d("strDate=%s", strDate);
								policyDate = strDate;

								// A match sets agreeState; a mismatch leaves the restored value
								// unchanged.
								if (strDate.equals(pref.getString("KEY_TERM_UPDATE_DATE", ""))) {
									// 同意済み
									agreeState = true;
								}
							}
						} else {
							logcat.d("meta date not match!!!");
						}
					} catch (Throwable ex) {
						logcat.e("parse error");
						ex.printStackTrace();
					}

					// Reached even when no date was found or parsing threw.
					policyState = 2;
				} finally {
					// Runs in the finally block, so the callback is posted to the handler thread
					// even when the download throws, leaving policyState at 0 in that case.
					handler.post(callback::onPolicyLoaded);
				}
			}
		}).start();
	}

	public void onUIActivated() {

	}
	public void onUIDeactivated() {

	}
}
