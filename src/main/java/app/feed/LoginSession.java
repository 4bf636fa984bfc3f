/*
 * Keeps the account login session for a signed-in user, stores it in preferences, and refreshes
 * the server session token on a timer while the screen is active. sessionUpdateTask is the one
 * scheduling point: it runs on the handler, checks the guards, then either reposts itself or
 * starts a SessionUpdateWorker. The worker posts its result back to the handler, and on success
 * setLoginData saves the new data and reruns the task. login, logout and startSessionUpdate each
 * send a one-shot form POST on an AsyncTask and return a Cancellable. These one-shot calls first
 * push the background refresh back through delayBackgroundUpdate.
 */
package app.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.obnotor.ApiEndpoints;
import app.obnotor.LoginSessionInfo;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.Preferences;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerThread;

public class LoginSession
{
    static final Logger log = new Logger("RkLogin");

    // login types
    private static final int LT_ACCOUNT = 1;
    private static final int LT_NOT_LOGGED_IN = 2;

    public int loginType = LT_NOT_LOGGED_IN;
    public LoginSessionInfo accountData = LoginSessionInfo.parse("{}");
    public String email;
    public long lastUpdate;
    public long sessionDeadline;

    /**
     * These four background flags are read by applyJson and written by toJson under matching keys,
     * so they can be carried across a restart outside preferences.
     */
    boolean sessionUpdateRequired = true;
    boolean rollChanged;
    boolean unpaid;
    String sessionError;

    boolean verbose;

    public interface SessionListener
    {
        boolean isScreenActive();
        void onPermanentError(String message);
        void onRollChanged();
        void onUnpaid();
    }

    final Context context;
    final Handler handler;
    final ApiEndpoints appConfig;
    final SessionListener listener;
    final Preferences prefs;
    SessionUpdateWorker worker;

    /**
     * The order matters: preferences are loaded first, then the optional json overrides the flags,
     * and only then is the deadline computed from the loaded lastUpdate. For example, if
     * lastUpdate is 0 because nothing was ever saved, the deadline is 82,800,000 ms after the
     * epoch, which is already past, so the first task run refreshes at once.
     */
    public LoginSession(
            Context context,
            Handler handler,
            ApiEndpoints appConfig,
            Preferences prefs,
            SessionListener listener,
            JSONObject json)
    {
        this.context = context;
        this.handler = handler;
        this.appConfig = appConfig;
        this.listener = listener;
        this.prefs = prefs;
        this.verbose = appConfig.isLoggedIn();

        loadFromPrefs();

        if(json != null){
            applyJson(json);
        }

        sessionDeadline = lastUpdate + 23 * 3600 * 1000;
    }

    // Keeps session tokens out of the log output.
    private static String maskSecret(String value)
    {
        return value == null ? null : "****";
    }

    /**
     * Each key falls back to the field's current value when it is absent, so a partial object
     * changes only the flags it names.
     */
    private void applyJson(JSONObject json)
    {
        if(json == null){
            return;
        }

        sessionError =       TextUtil.optString(json, "background_session_error", sessionError);
        sessionUpdateRequired = json.optBoolean(
                "appstart_session_update_required",
                sessionUpdateRequired);
        rollChanged =        json.optBoolean("background_roll_change", rollChanged);
        unpaid =             json.optBoolean("background_unpaid", unpaid);
    }

    /**
     * A role counts as changed when the joined privileges string differs or the paidMember flag
     * differs; any other field is ignored.
     */
    private boolean isRollChanged(LoginSessionInfo a, LoginSessionInfo b)
    {
        if(!a.getPrivilegesJoined().equals(b.getPrivilegesJoined())){
            log.debug("isRollChanged: privileges changed.");
            return true;
        }
        if(a.paidMember != b.paidMember){
            log.debug("isRollChanged: paid_member changed.");
            return true;
        }
        return false;
    }

    /**
     * A parse failure or null result leaves the previous accountData in place, so the field stays
     * non-null.
     */
    public void loadFromPrefs()
    {
        loginType = prefs.getInt("login_login_type", LT_NOT_LOGGED_IN);
        email = prefs.getString("login_email_address", "");
        lastUpdate = prefs.getLong("login_session_last_update", 0L);

        try{
            LoginSessionInfo si = LoginSessionInfo.parse(prefs.getString("login_account_data", null));
            if(si != null){
                accountData = si;
            }
        }catch(Throwable ex){
            ex.printStackTrace();
        }
    }

    /**
     * commit writes synchronously, so the stored state matches the fields before the next step
     * runs.
     */
    private void saveToPrefs()
    {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("login_login_type", loginType);
        e.putString("login_email_address", email);
        e.putLong("login_session_last_update", lastUpdate);
        e.putString("login_account_data", accountData.rawJson);
        e.commit();
    }

    /**
     * The running worker is cancelled, and an overdue deadline is pushed five minutes ahead. For
     * example, a deadline two minutes in the past becomes now plus 300,000 ms. A deadline of 0, as
     * set by forceBackgroundUpdate, is left at 0, so the next task run still refreshes at once.
     */
    public void delayBackgroundUpdate()
    {
        if(verbose) log.debug("delayBackgroundSessionUpdate");

        if(worker != null){
            worker.cancel2();
        }

        if(sessionDeadline > 0){
            long tsNow = System.currentTimeMillis();
            if((sessionDeadline - tsNow) < 0){
                sessionDeadline = tsNow + 5 * 60 * 1000; // ウェイトする
            }
        }
    }

    /**
     * Both steps are needed: removing the callbacks stops a pending scheduled run, and cancel2
     * stops a request already in flight.
     */
    public void cancelBackgroundUpdate()
    {
        handler.removeCallbacks(sessionUpdateTask);
        if(worker != null){
            worker.cancel2();
        }
    }

    /**
     * A single background session refresh; the POST body is built from the session held when the
     * worker is created.
     */
    class SessionUpdateWorker extends WorkerThread
    {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final HttpRequest request = new HttpRequest(
                30000,
                10,
                "SessionUpdateWorker",
                cancelled);

        final String url = appConfig.getUrl(50) + "/v4/api/member/session_refresh";

        SessionUpdateWorker()
        {
            if(verbose) log.debug("SessionUpdateWorker ctor session=%s",
                    maskSecret(accountData.solvolorSession));

            request.postForm = true;
            request.postData = TextUtil.toBytes(
                    "solvolor_session="+ Uri.encode(accountData.solvolorSession));
        }

        /**
         * The shared cancelled flag is set before the request is cancelled, so the posted result
         * handler sees it and drops the response.
         */
        @Override
        public void cancel2()
        {
            cancelled.set(true);
            request.cancel();
            wakeUp();
        }

        @Override
        public void run()
        {
            if(verbose) log.debug("SessionUpdateWorker: start background session update.");

            byte[] data = request.fetch(url);
            final LoginSessionInfo info = LoginSessionInfo.parseResponse(
                    request,
                    data);

            // The result is handled on the handler's thread, so the shared fields change on the
            // same thread as sessionUpdateTask.
            handler.post(new Runnable(){
                @Override
                public void run()
                {
                    if(cancelled.get()){
                        return;
                    }

                    long tsNow = System.currentTimeMillis();

                    // Status 400 is treated as permanent: the message is stored and reported and
                    // no retry time is set. Any other error status sets a retry three minutes out.
                    if(info.errorMessage != null){
                        if(info.status != 400){
                            log.error("SessionUpdateWorker: temporary error detected.");
                            sessionDeadline = tsNow + 3 * 60 * 1000; // ウェイトする
                        }else{
                            log.error("SessionUpdateWorker: permanent error detected.");
                            sessionError = info.errorMessage;
                            listener.onPermanentError(info.errorMessage);
                        }
                    }else{
                        // The old data is captured before setLoginData replaces accountData and
                        // clears rollChanged and unpaid. For that reason the flags set afterwards
                        // survive into the saved state.
                        LoginSessionInfo old = accountData;
                        setLoginData(info);
                        if(isRollChanged(old, info)){
                            rollChanged = true;
                            listener.onRollChanged();
                        }

                        if(info.unpaid){
                            unpaid = true;
                            listener.onUnpaid();
                        }
                    }
                }
            });
        }
    };

    /**
     * solvolor_sessionのバックグラウンド更新タスク。
     * - sessionDeadlineを超えてたら更新する
     * - バックグラウンドの更新タスクが動いてたら更新しない
     * - バックグランドも含め非アクティブな画面だったら更新しない
     * - ジョブ完了時、エラーが起こったら再チャレンジ開始時間を設定する
     */
    final Runnable sessionUpdateTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Removing pending posts first means at most one scheduled copy of the task exists
            // after this run.
            handler.removeCallbacks(sessionUpdateTask);

            if(loginType != LT_ACCOUNT){
                if(verbose) log.debug("proc_session_update: login_type is not account.");
                return;
            }
            if(accountData.solvolorSession == null){
                if(verbose) log.debug("proc_session_update: missing session id.");
                return;
            }
            if(worker != null && worker.isAlive()){
                if(verbose) log.debug("proc_session_update: session_update_worker already running.");
                return;
            }
            if(!listener.isScreenActive()){
                if(verbose) log.debug("proc_session_update: screen not activated.");
                return;
            }

            long now = System.currentTimeMillis();
            long delta = sessionDeadline - now;
            // The wait is capped at one hour, so the guards are rechecked at least hourly. For
            // example, a deadline five hours away is rechecked after 3,600,000 ms.
            if(delta > 0){
                if(delta > 3600000L) delta = 3600000L;
                if(verbose) log.debug("proc_session_update: wait %.2f hour.",
                        delta / 3.6E06F);

                handler.postDelayed(sessionUpdateTask, delta);
                return;
            }

            if(verbose) log.debug("proc_session_update: start session_update_worker");
            worker = new SessionUpdateWorker();
            worker.start();

            // Setting the deadline three minutes ahead keeps a later run from starting another
            // refresh right away. A successful result replaces it with a 23-hour deadline through
            // setLoginData.
            sessionDeadline = now + (3 * 60 * 1000);
        }
    };

    /**
     * The keys mirror applyJson. sessionError is left out when null, so applyJson then keeps the
     * current value.
     */
    public JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();

        if(sessionError == null){
            json.remove("background_session_error");
        }else{
            json.put("background_session_error", sessionError);
        }

        json.put("appstart_session_update_required", sessionUpdateRequired);
        json.put("background_roll_change", rollChanged);
        json.put("background_unpaid", unpaid);

        return json;
    }

    /**
     * Zeroing the deadline makes the task's delta non-positive, so it starts a worker at once if
     * the other guards pass. lastUpdate 0 is saved so that a later constructor also computes a
     * past deadline.
     */
    public void forceBackgroundUpdate()
    {
        if(verbose) log.debug("forceBackgroundSessionUpdate");

        if(worker != null){
            worker.cancel2();
        }

        lastUpdate = 0;
        sessionDeadline = 0;

        saveToPrefs();

        sessionUpdateTask.run();
    }

    public String getSessionId()
    {
        if(loginType != LT_ACCOUNT){
            return null;
        }else{
            return accountData.solvolorSession;
        }
    }

    public boolean isAccountValid()
    {
        return accountData.hasPremiumPrivilege();
    }

    public boolean hasSessionId()
    {
        return getSessionId() != null;
    }

    /**
     * Apart from answering, this clears the stored session when the account login type has no
     * session id.
     */
    public boolean isSessionUpdateRequired()
    {
        if(loginType != LT_ACCOUNT){
            log.debug("isSessionUpdateRequired: login_type not match.");
            return false;
        }

        if(accountData.solvolorSession == null){
            log.debug("isSessionUpdateRequired: missing session id.");
            resetSession();
            return false;
        }

        if(sessionUpdateRequired){
            log.debug("isSessionUpdateRequired: appstart_session_update_required");
            return true;
        }

        log.debug("isSessionUpdateRequired: not required.");
        return false;
    }

    public boolean isPaidMember()
    {
        return accountData.unpaid;
    }

    public void runSessionUpdate()
    {
        sessionUpdateTask.run();
    }

    public void cancelWorker()
    {
        handler.removeCallbacks(sessionUpdateTask);
        if(worker != null){
            worker.cancel2();
        }
    }

    /**
     * The login state and flags are cleared and saved. Running the task afterwards only removes
     * any pending post, because loginType no longer matches the account type.
     */
    void resetSession()
    {
        loginType = LT_NOT_LOGGED_IN;
        accountData = LoginSessionInfo.parse("{}");
        sessionUpdateRequired = false;
        rollChanged = false;
        unpaid = false;
        sessionError = null;
        lastUpdate = System.currentTimeMillis();

        saveToPrefs();

        sessionUpdateTask.run();
    }

    /**
     * Any stored account data makes the login type an account. The next refresh is set 23 hours
     * (82,800,000 ms) ahead, and the task reruns, which schedules a check in at most one hour.
     */
    void setLoginData(LoginSessionInfo d)
    {
        if(verbose) log.debug("setLoginData session=%s", maskSecret(d.solvolorSession));

        loginType = LT_ACCOUNT;
        accountData = d;
        lastUpdate = System.currentTimeMillis();
        sessionDeadline = lastUpdate + 23 * 3600 * 1000;
        sessionUpdateRequired = false;
        rollChanged = false;
        unpaid = false;
        sessionError = null;

        saveToPrefs();

        sessionUpdateTask.run();
    }

    public interface Cancellable
    {
        void cancel();
    }

    public interface AccountCallback
    {
        void onSuccess(LoginSessionInfo loginSessionInfo);
        void onFailure(LoginSessionInfo loginSessionInfo);
        void onCancel();
    }

    /**
     * The email is saved before the request is sent, even when the login fails. Callbacks run on
     * the main thread through onPostExecute. The result is only passed to the callback and is not
     * stored here.
     */
    public Cancellable login(final String email, String password, final AccountCallback callback)
    {
        delayBackgroundUpdate();

        this.email = email;
        saveToPrefs();

        final AtomicBoolean cancelled = new AtomicBoolean(false);

        final HttpRequest request = new HttpRequest(
                30000,
                10,
                "login",
                cancelled);

        String base = appConfig.getUrl(50);
        final String url = base + "/v4/api/member/login";

        request.postData = TextUtil.toBytes(
                "mail="+ Uri.encode(email)+"&pass="+ Uri.encode(password));
        request.postForm = true;

        new AsyncTask<Void, Void, LoginSessionInfo>() {
            @Override
            protected LoginSessionInfo doInBackground(Void... unused)
            {
                byte[] data = request.fetch(url);
                return LoginSessionInfo.parseResponse(request, data);
            }

            @Override
            protected void onPostExecute(LoginSessionInfo res)
            {
                // A cancel is reported as onCancel, even if a response has already arrived.
                if(cancelled.get()){
                    callback.onCancel();
                    return;
                }

                if(res == null){
                    res = LoginSessionInfo.error(-1, "内部エラー");
                }

                // Success is judged by whether the response carries a session token, not by its
                // status code.
                if(res.solvolorSession != null){
                    callback.onSuccess(res);
                }else{
                    callback.onFailure(res);
                }
            }
        }.execute();

        return new Cancellable() {
            @Override
            public void cancel()
            {
                cancelled.set(true);
                request.cancel();
            }
        };
    }

    public interface LogoutCallback
    {
        void onComplete();
        void onCancel();
        void onError(String message);
    }

    /**
     * The stored session is posted to the logout endpoint. Local login state is not cleared here.
     */
    public Cancellable logout(final LogoutCallback callback)
    {
        delayBackgroundUpdate();

        final AtomicBoolean cancelled = new AtomicBoolean(false);

        final HttpRequest request = new HttpRequest(
                30000,
                100,
                "logout",
                cancelled);

        String base = appConfig.getUrl(50);
        final String url = base + "/v4/api/member/logout";

        request.postData = TextUtil.toBytes(
                "solvolor_session="+ Uri.encode(accountData.solvolorSession));
        request.postForm = true;

        new AsyncTask<Void, Void, LoginSessionInfo>() {
            @Override
            protected LoginSessionInfo doInBackground(Void... unused)
            {
                byte[] data = request.fetch(url);
                return LoginSessionInfo.parseResponse(request, data);
            }

            @Override
            protected void onPostExecute(LoginSessionInfo res)
            {
                if(cancelled.get()){
                    callback.onCancel();
                    return;
                }

                if(res == null){
                    res = LoginSessionInfo.error(-1, "内部エラー");
                }

                // Any status from 100 to 499 counts as complete, so a 400 still calls onComplete.
                // A 500 or the -1 internal error goes to onError.
                if(res.status >= 100 && res.status < 500){
                    callback.onComplete();
                }else{
                    callback.onError(res.errorMessage);
                }
            }
        }.execute();

        return new Cancellable() {
            @Override
            public void cancel()
            {
                cancelled.set(true);
                request.cancel();
            }
        };
    }

    public interface LoginCallback
    {
        void onSuccess(LoginSessionInfo loginSessionInfo);
        void onFailure(LoginSessionInfo loginSessionInfo);
        void onCancel();
    }

    /**
     * This posts to the same refresh endpoint as the background worker but reports to the callback
     * instead of updating the session. It returns a handle that can cancel it.
     */
    public Cancellable startSessionUpdate(final LoginCallback callback)
    {
        delayBackgroundUpdate();

        if(verbose){
            log.debug("startSessionUpdate: session=%s", maskSecret(accountData.solvolorSession));
        }

        final AtomicBoolean cancelled = new AtomicBoolean(false);

        final HttpRequest request = new HttpRequest(
                30000,
                10,
                "login",
                cancelled);

        String base = appConfig.getUrl(50);
        final String url = base + "/v4/api/member/session_refresh";

        request.postForm = true;
        request.postData = TextUtil.toBytes(
                "solvolor_session="+ Uri.encode(accountData.solvolorSession));

        new AsyncTask<Void, Void, LoginSessionInfo>() {
            @Override
            protected LoginSessionInfo doInBackground(Void... unused)
            {
                byte[] data = request.fetch(url);
                return LoginSessionInfo.parseResponse(request, data);
            }

            @Override
            protected void onPostExecute(LoginSessionInfo info)
            {
                if(cancelled.get()){
                    log.debug("startSessionUpdate: onPostExecute: cancelled.");
                    callback.onCancel();
                    return;
                }

                if(info == null){
                    info = LoginSessionInfo.error(-1, "内部エラー");
                }

                if(verbose){
                    log.debug("startSessionUpdate: onPostExecute: status=%s,cause=%s,message=%s,error_message=%s",
                            info.status, info.cause, info.message, info.errorMessage);
                }
                if(verbose){
                    String json = info.rawJson;
                    // The token is replaced in the raw JSON before logging, so the verbose log
                    // never shows it.
                    if(json != null && info.solvolorSession != null){
                        json = json.replace(info.solvolorSession, maskSecret(info.solvolorSession));
                    }
                    log.debug(
                            "startSessionUpdate: onPostExecute: json=%s",
                            json);
                }

                if(info.solvolorSession != null){
                    callback.onSuccess(info);
                }else{
                    callback.onFailure(info);
                }
            }
        }.execute();

        return new Cancellable() {
            @Override
            public void cancel()
            {
                cancelled.set(true);
                request.cancel();
            }
        };
    }
}
