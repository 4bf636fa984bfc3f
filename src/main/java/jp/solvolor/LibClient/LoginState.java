/*
 * Keeps the app's sign-in state, either an account login or anonymous, and refreshes the account
 * session in the background. Login type, mail address, last update time and account data are
 * written to preferences by savePref and read back by loadPref in the constructor, while the
 * background flags travel separately through encodeJSON and decodeJSON. proc_session_update runs
 * on the handler and either reposts itself or starts a SessionUpdateWorker, whose result is posted
 * back to the handler and applied there. startLogin, startSessionUpdate and startLogout each send
 * one HTTP POST in an AsyncTask, first push back any overdue background refresh, and return a
 * Canceller.
 */
package jp.solvolor.LibClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibBase.LoginAPIResponse;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibUtil.ConfigurationFileSP;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerBase;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginState {

	public interface LoginUICallback {

		public void onCancelled();

		public void onComplete(LoginAPIResponse lsi);

		public void onError(LoginAPIResponse lsi);

	}

	public interface LogoutUICallback {

		public void onCancelled();

		public void onComplete();

		public void onError(String error_message);

	}

	public interface SessionUpdateUICallback {

		public void onCancelled();

		public void onComplete(LoginAPIResponse lsi);

		public void onError(LoginAPIResponse lsi);

	}

	public interface Canceller {

		public void cancel();

	}

	/**
	 * Delay in milliseconds (180000 ms, three minutes) used as the provisional next refresh time
	 * when a worker starts, and as the retry time after a temporary error.
	 */
	final static long SESSION_UPDATE_INTERVEL_ERROR = 180000;

	static final LogCategory log = new LogCategory("RkLogin");

	/**
	 * Keys of the JSON written by encodeJSON and read by decodeJSON.
	 */
	private static final String STATE_APPSTART_SESSION_UPDATE_REQUIRED = "appstart_session_update_required";
	private static final String STATE_BACKGROUND_ROLL_CHANGE = "background_roll_change";
	private static final String STATE_BACKGROUND_SESSION_ERROR = "background_session_error";
	private static final String STATE_BACKGROUND_UNPAID = "background_unpaid";

	/**
	 * Stored under "login_login_type"; getSolvolorSession returns a session only for LT_ACCOUNT.
	 */
	public static final int LT_ACCOUNT = 1;

	public static final int LT_ANONYMOUS = 2;

	final Context app_context;

	/**
	 * Set to true in the constructor before decodeJSON, so a saved value wins; while it stays
	 * true, isSessionUpdateRequired reports true for an account login.
	 */
	boolean appstart_session_update_required;

	final SolvolorMeta solvolor_meta;

	/**
	 * Starts as the response decoded from an empty JSON object, so the field has a value before
	 * loadPref, which replaces it only when its own decode succeeds.
	 */
	public LoginAPIResponse account_data = LoginAPIResponse.decodeJSON("{}");

	/**
	 * Handler that runs proc_session_update and receives worker results, so state changes from the
	 * background refresh happen on its thread.
	 */
	final Handler handler;

	/**
	 * isUIActivated gates background refreshes; the other methods report what a background refresh
	 * found.
	 */
	public interface Callback {

		public boolean isUIActivated();

		public void onUserRollChanged();

		public void onUnpaid();

		public void onBackgroundSessionUpdatePermanentError(String error_message);

	}

	final Callback callback;

	final Runnable proc_session_update = new Runnable() {

		@Override
		public void run() {

			// Drops any pending post first, so a direct call and the repost below leave at most
			// one run queued.
			handler.removeCallbacks(proc_session_update);

			if (login_type != LT_ACCOUNT) {
				if (developer_mode) {
					log.d("proc_session_update: login_type is not account.");
				}
				return;
			}
			if (account_data.solvolor_session == null) {
				if (developer_mode) {
					log.d("proc_session_update: missing session id.");
				}
				return;
			}

			// Allows only one background refresh at a time.
			if (session_update_worker != null
					&& session_update_worker.isAlive()) {
				if (developer_mode) {
					log.d("proc_session_update: session_update_worker already running.");
				}
				return;
			}

			// Refreshes happen only while the UI is active; onUIActivated runs this again later.
			if (!callback.isUIActivated()) {
				if (developer_mode) {
					log.d("proc_session_update: screen not activated.");
				}
				return;
			}

			final long t_end = System.currentTimeMillis();
			// Example: if the next update is five hours away, diff is capped to one hour and the
			// check reposts itself, repeating until diff is zero or less.
			long diff = session_update_next - t_end;
			if (diff > 0) {
				// wait at most one hour before checking again
				if (diff > 60 * 60 * 1000) {
					diff = 60 * 60 * 1000;
				}
				if (developer_mode) {
					log.d("proc_session_update: wait %.2f hour.",
							(float) diff / (60 * 60 * 1000));
				}
				handler.postDelayed(proc_session_update, diff);
				return;
			}

			if (developer_mode) {
				log.d("proc_session_update: start session_update_worker");
			}

			session_update_worker = new SessionUpdateWorker();
			session_update_worker.start();
			// Provisional next time three minutes after start; the worker's result replaces it on
			// success or on a temporary error.
			session_update_next = t_end + SESSION_UPDATE_INTERVEL_ERROR;
		}
	};

	boolean developer_mode;

	public int login_type = LT_ANONYMOUS;
	public String mail_address;

	/**
	 * Background flags set from worker results and carried across encodeJSON and decodeJSON, not
	 * preferences.
	 */
	String background_session_error;

	boolean background_roll_change;

	boolean background_unpaid;

	/**
	 * Milliseconds of the last successful login or refresh, persisted;
	 * forceBackgroundSessionUpdate sets it to 0.
	 */
	public long session_last_update;

	/**
	 * Time before which proc_session_update will not start a worker; not persisted, but derived in
	 * the constructor from session_last_update.
	 */
	public long session_update_next;

	SessionUpdateWorker session_update_worker;
	final ConfigurationFileSP pref;

	/**
	 * loadPref must run before the next update time is derived, since that uses
	 * session_last_update. Example: a last update at 10:00 gives 09:00 the next day (82800000 ms
	 * is 23 hours); a value of 0 gives a time long past, so the first check starts a refresh at
	 * once.
	 */
	public LoginState(Context app_context, Handler handler,
			SolvolorMeta solvolor_meta, ConfigurationFileSP pref, Callback callback,
			JSONObject json) {

		this.app_context = app_context;
		this.handler = handler;
		this.solvolor_meta = solvolor_meta;
		this.callback = callback;
		this.pref = pref;
		this.developer_mode = solvolor_meta.isDeveloperMode();

		appstart_session_update_required = true;

		loadPref();
		if (json != null) {
			decodeJSON(json);
		}
		// next session refresh 23 hours after the last update
		session_update_next = session_last_update
				+ 82800000L;
	}

	/**
	 * Each key falls back to a default; if the stored account JSON decodes to null or throws, the
	 * current account_data is kept.
	 */
	private void loadPref() {
		login_type = pref.getInt("login_login_type",
				LT_ANONYMOUS);
		mail_address = pref.getString(
				"login_email_address", "");
		session_last_update = pref
				.getLong("login_session_last_update", 0);
		try {
			final LoginAPIResponse lsi = LoginAPIResponse.decodeJSON(pref
					.getString("login_account_data", null));
			if (lsi != null) {
				account_data = lsi;
			}
		} catch (final Throwable ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Stores account_data.original_json so loadPref can decode it again; commit writes
	 * synchronously.
	 */
	private void savePref() {

		final SharedPreferences.Editor editor = pref.edit();
		editor.putInt("login_login_type", login_type);
		editor.putString("login_email_address",
				mail_address);
		editor.putLong("login_session_last_update",
				session_last_update);
		editor.putString("login_account_data",
				account_data.original_json);
		editor.commit();
	}

	/**
	 * Only the background flags are encoded; a null error is left out, so decodeJSON then keeps
	 * its current value.
	 */
	public JSONObject encodeJSON() throws JSONException {

		final JSONObject json = new JSONObject();
		if (background_session_error == null) {
			json.remove(STATE_BACKGROUND_SESSION_ERROR);
		} else {
			json.put(STATE_BACKGROUND_SESSION_ERROR, background_session_error);
		}

		json.put(STATE_APPSTART_SESSION_UPDATE_REQUIRED,
				appstart_session_update_required);
		json.put(STATE_BACKGROUND_ROLL_CHANGE, background_roll_change);
		json.put(STATE_BACKGROUND_UNPAID, background_unpaid);
		return json;
	}

	/**
	 * Each value is read with the current field as its default, so a missing key leaves that field
	 * unchanged.
	 */
	private void decodeJSON(JSONObject json) {

		if (json != null) {
			background_session_error = TextUtil.optString(json,
					STATE_BACKGROUND_SESSION_ERROR, background_session_error);
			appstart_session_update_required = json.optBoolean(
					STATE_APPSTART_SESSION_UPDATE_REQUIRED,
					appstart_session_update_required);
			background_roll_change = json.optBoolean(
					STATE_BACKGROUND_ROLL_CHANGE, background_roll_change);
			background_unpaid = json.optBoolean(STATE_BACKGROUND_UNPAID,
					background_unpaid);
		}

	}

	/**
	 * After saving, running proc_session_update clears any pending post and returns at once, since
	 * the login type is no longer account.
	 */
	void setAnonymousLogin() {
		login_type = LT_ANONYMOUS;
		account_data = LoginAPIResponse.decodeJSON("{}");
		appstart_session_update_required = false;
		background_roll_change = false;
		background_unpaid = false;
		background_session_error = null;
		session_last_update = System.currentTimeMillis();
		savePref();
		proc_session_update.run();

	}

	/**
	 * Example: called at 12:00, the next background refresh becomes 11:00 the next day;
	 * proc_session_update then waits for it in steps of at most one hour.
	 */
	void setLoginData(LoginAPIResponse lsi) {
		if (developer_mode) {
			log.d("setLoginData session=%s", lsi.solvolor_session);
		}

		login_type = LT_ACCOUNT;
		account_data = lsi;
		session_update_next = session_last_update = System.currentTimeMillis();
		session_update_next += 82800000L;
		appstart_session_update_required = false;
		background_roll_change = false;
		background_unpaid = false;
		background_session_error = null;
		savePref();
		proc_session_update.run();
	}

	public boolean isAreaFree() {
		return account_data.isAreaFree();
	}

	public boolean isUnpaid() {
		return account_data.unpaid;
	}

	/**
	 * True only for an account login that has a session.
	 */
	public boolean isLogin() {
		return getSolvolorSession() != null;
	}

	public String getSolvolorSession() {
		return (login_type != LT_ACCOUNT ? null : account_data.solvolor_session);
	}

	/**
	 * Removes the pending run and cancels the worker; cancelling makes its posted result return
	 * without changes.
	 */
	public void dispose() {
		handler.removeCallbacks(proc_session_update);
		if (session_update_worker != null) {
			session_update_worker.cancel();
		}
	}

	public void onUIActivated() {
		proc_session_update.run();
	}

	public void onUIDeactivated() {
		handler.removeCallbacks(proc_session_update);
		if (session_update_worker != null) {
			session_update_worker.cancel();
		}

	}

	/**
	 * Cancels a running worker and, if the next update is already due, moves it five minutes
	 * ahead. Example: due at 10:00 and called at 10:02, it becomes 10:07; a future time or 0 is
	 * left unchanged.
	 */
	public void delayBackgroundSessionUpdate() {
		if (developer_mode) {
			log.d("delayBackgroundSessionUpdate");
		}

		if (session_update_worker != null) {
			session_update_worker.cancel();
		}
		if (session_update_next > 0) {
			final long t_end = System.currentTimeMillis();
			long diff = session_update_next - t_end;
			// an overdue update is pushed back by five minutes
			if (diff < 0) {
				session_update_next = t_end + 300000L;
			}
		}
	}

	/**
	 * Zeroing both times makes diff negative, so proc_session_update starts a refresh at once if
	 * its other checks pass.
	 */
	public void forceBackgroundSessionUpdate() {
		if (developer_mode) {
			log.d("forceBackgroundSessionUpdate");
		}

		if (session_update_worker != null) {
			session_update_worker.cancel();
		}
		session_last_update = 0;
		session_update_next = 0;
		savePref();
		proc_session_update.run();
	}

	/**
	 * A role change means the joined privilege string or the paid_member value differs between the
	 * two responses.
	 */
	private boolean isRollChanged(LoginAPIResponse lsi0, LoginAPIResponse lsi1) {
		final String pa0 = lsi0.joinPrivileges();
		final String pa1 = lsi1.joinPrivileges();
		if (!pa0.equals(pa1)) {
			log.d("isRollChanged: privileges changed.");
			return true;
		}

		if (lsi0.paid_member != lsi1.paid_member) {
			log.d("isRollChanged: paid_member changed.");
			return true;
		}

		return false;
	}

	/**
	 * An account login without a session is switched to anonymous and saved as a side effect, then
	 * reported as not requiring an update.
	 */
	public boolean isSessionUpdateRequired() {

		if (login_type != LT_ACCOUNT) {
			log.d("isSessionUpdateRequired: login_type not match.");
			return false;
		}
		if (account_data.solvolor_session == null) {
			log.d("isSessionUpdateRequired: missing session id.");
			setAnonymousLogin();
			return false;
		}
		if (appstart_session_update_required) {
			log.d("isSessionUpdateRequired: appstart_session_update_required");
			return true;
		}

		log.d("isSessionUpdateRequired: not required.");
		return false;
	}

	/**
	 * Runs one background refresh; bCancelled is shared with its HTTP client and checked again
	 * when the result reaches the handler.
	 */
	class SessionUpdateWorker extends WorkerBase {

		final AtomicBoolean bCancelled = new AtomicBoolean(false);

		final HTTPClient client = new HTTPClient(30000, 10,
				"SessionUpdateWorker", bCancelled);

		final String url = solvolor_meta.getURL(50)
				+ "/v4/api/member/session_refresh";

		SessionUpdateWorker() {
			if (developer_mode) {
				log.d("SessionUpdateWorker ctor session=%s",
						account_data.solvolor_session);
			}

			client.allow_error = true;
			client.post_content = TextUtil.encodeUTF8("solvolor_session="
					+ Uri.encode(account_data.solvolor_session));
		}

		/**
		 * The flag is set before the client is cancelled, so a result already posted is ignored.
		 */
		@Override
		public void cancel() {
			bCancelled.set(true);
			client.cancel();
			notifyEx();
		}

		@Override
		public void run() {
			if (developer_mode) {
				log.d("SessionUpdateWorker: start background session update.");
			}
			final byte[] rawResponse = client.getHTTP(url);
			final LoginAPIResponse lsi = LoginAPIResponse.parseLoginResponse(
					client, rawResponse);
			// The result is applied on the handler thread, where the rest of the state is changed.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (bCancelled.get()) {
						return;
					}
					final long time_now = System.currentTimeMillis();
					if (lsi.error_message != null) {
						// Status 400 is treated as permanent: the message is kept and reported
						// with no retry scheduled. Any other error, such as status 500, retries
						// three minutes later.
						if (lsi.status != 400) {
							log.e("SessionUpdateWorker: temporary error detected.");
							session_update_next = time_now
									+ SESSION_UPDATE_INTERVEL_ERROR;
						} else {
							log.e("SessionUpdateWorker: permanent error detected.");
							background_session_error = lsi.error_message;
							callback.onBackgroundSessionUpdatePermanentError(lsi.error_message);
						}
					} else {
						// The old data is kept because setLoginData replaces account_data before
						// the comparison.
						final LoginAPIResponse old = account_data;
						setLoginData(lsi);
						if (isRollChanged(old, lsi)) {
							background_roll_change = true;
							callback.onUserRollChanged();
						}
						if (lsi.unpaid) {
							background_unpaid = true;
							callback.onUnpaid();
						}
					}
				}
			});
		}

	}

	/**
	 * The response is only passed to ui_callback, as complete when it carries a session and as an
	 * error otherwise; the stored state is not changed here.
	 */
	public Canceller startSessionUpdate(final SessionUpdateUICallback ui_callback) {

		delayBackgroundSessionUpdate();
		if (developer_mode) {
			log.d("startSessionUpdate: session=%s", account_data.solvolor_session);
		}

		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final HTTPClient client = new HTTPClient(30000, 10, "login",
				bCancelled);
		final String url = solvolor_meta.getURL(50)
				+ "/v4/api/member/session_refresh";
		client.allow_error = true;
		client.post_content = TextUtil.encodeUTF8("solvolor_session="
				+ Uri.encode(account_data.solvolor_session));

		new AsyncTask<Void, Void, LoginAPIResponse>() {
			@Override
			protected LoginAPIResponse doInBackground(Void... params) {
				final byte[] rawResponse = client.getHTTP(url);
				return LoginAPIResponse.parseLoginResponse(client, rawResponse);
			}

			@Override
			protected void onPostExecute(LoginAPIResponse lsi) {
				if (bCancelled.get()) {
					log.d("startSessionUpdate: onPostExecute: cancelled.");
					ui_callback.onCancelled();
					return;
				}

				// A null parse result becomes an error with status -1, so the callbacks never
				// receive null.
				if (lsi == null) {
					lsi = LoginAPIResponse.makeError(-1, "内部エラー");
				}

				if (developer_mode) {
					log.d("startSessionUpdate: onPostExecute: status=%s,cause=%s,message=%s,error_message=%s",
							lsi.status, lsi.cause, lsi.message,
							lsi.error_message);
				}
				if (developer_mode) {
					log.d("startSessionUpdate: onPostExecute: json=%s",
							lsi.original_json);
				}

				if (lsi.solvolor_session != null) {
					ui_callback.onComplete(lsi);
				} else {
					ui_callback.onError(lsi);
				}
			}

		}.execute();

		// Cancelling before onPostExecute makes it report onCancelled instead of the result.
		return new Canceller() {
			@Override
			public void cancel() {
				bCancelled.set(true);
				client.cancel();
			}
		};
	}

	/**
	 * The mail address is saved before the request, so it stays even if login fails; the password
	 * is only URL-encoded into the POST body.
	 */
	public Canceller startLogin(final String mail_address,
			final String password, final LoginUICallback ui_callback) {

		delayBackgroundSessionUpdate();

		this.mail_address = mail_address;
		savePref();

		final AtomicBoolean bCancelled = new AtomicBoolean(false);

		final HTTPClient client = new HTTPClient(30000, 10, "login",
				bCancelled);

		client.post_content = TextUtil
				.encodeUTF8("mail=" + Uri.encode(mail_address) + "&pass="
						+ Uri.encode(password));
		client.allow_error = true;

		final String url = solvolor_meta.getURL(50)
				+ "/v4/api/member/login";

		new AsyncTask<Void, Void, LoginAPIResponse>() {
			@Override
			protected LoginAPIResponse doInBackground(Void... params) {
				final byte[] rawResponse = client.getHTTP(url);
				return LoginAPIResponse.parseLoginResponse(client, rawResponse);
			}

			@Override
			protected void onPostExecute(LoginAPIResponse lsi) {
				if (bCancelled.get()) {
					ui_callback.onCancelled();
					return;
				}

				if (lsi == null) {
					lsi = LoginAPIResponse.makeError(-1, "内部エラー");
				}

				if (lsi.solvolor_session != null) {
					ui_callback.onComplete(lsi);
				} else {
					ui_callback.onError(lsi);
				}
			}

		}.execute();

		return new Canceller() {
			@Override
			public void cancel() {
				bCancelled.set(true);
				client.cancel();
			}
		};
	}

	/**
	 * Logout counts as complete for any status from 100 to 499, so a 4xx reply also succeeds;
	 * status -1 from a null result or 500 and above goes to onError. The local login state is not
	 * changed here.
	 */
	public Canceller startLogout(final LogoutUICallback ui_callback) {

		delayBackgroundSessionUpdate();

		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final HTTPClient client = new HTTPClient(30000, 100,
				"logout", bCancelled);
		final String url = solvolor_meta.getURL(50)
				+ "/v4/api/member/logout";
		client.post_content = TextUtil.encodeUTF8("solvolor_session="
				+ Uri.encode(account_data.solvolor_session));
		client.allow_error = true;

		new AsyncTask<Void, Void, LoginAPIResponse>() {
			@Override
			protected LoginAPIResponse doInBackground(Void... params) {
				final byte[] rawResponse = client.getHTTP(url);
				return LoginAPIResponse.parseLoginResponse(client, rawResponse);
			}

			@Override
			protected void onPostExecute(LoginAPIResponse lsi) {
				if (bCancelled.get()) {
					ui_callback.onCancelled();
					return;
				}

				if (lsi == null) {
					lsi = LoginAPIResponse.makeError(-1, "内部エラー");
				}

				if (lsi.status >= 100 && lsi.status < 500) {
					ui_callback.onComplete();
				} else {
					ui_callback.onError(lsi.error_message);
				}
			}

		}.execute();

		return new Canceller() {
			@Override
			public void cancel() {
				bCancelled.set(true);
				client.cancel();
			}
		};
	}

}
