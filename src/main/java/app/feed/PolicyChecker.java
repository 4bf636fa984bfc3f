/*
 * Downloads the policy page on a background thread and reads the date from its date meta tag. It
 * compares that date with the date stored when the user last agreed, to set agreeState.
 * policyState is 0 before a check, 1 after a failed download and 2 after a completed download. The
 * state can be restored from JSON in the constructor and saved with toJson, so a finished check is
 * not repeated. The listener is posted to the handler after every attempt, whether it succeeded or
 * failed.
 */
package app.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.obnotor.ApiEndpoints;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.Preferences;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyChecker {

    private static final Logger log = new Logger("PolicyChecker");
    private final PolicyListener listener;

    private final Context context;
    private final Handler handler;
    private final Preferences prefs;

    public final String policyUrl;

    /**
     * These public fields are written by the fetch thread and read after onPolicyChecked is
     * delivered.
     */
    public int policyState = 0;
    private String policyDate = "";
    public boolean agreeState = false;
    /**
     * Shared with HttpRequest so that cancel() can abort a request already in progress.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public interface PolicyListener {
        public void onPolicyChecked();
    }

    PolicyChecker(
            Context context,
            Handler handler,
            ApiEndpoints settings,
            Preferences prefs,
            PolicyListener listener,
            JSONObject inputJson
    ) {
        this.context = context;
        this.handler = handler;
        this.prefs = prefs;
        this.listener = listener;
        this.policyUrl = (settings.getUrl(50)
                + "/rg/policy/index.html");

        //将“规约”和“用户协议”的信息从储存恢复。.
        if (inputJson != null) {
            policyState = inputJson.optInt("policyState", policyState);
            policyDate = inputJson.optString("policyDate", policyDate);
            agreeState = inputJson.optBoolean("agreeState", agreeState);
        }

        // Only state 0 starts a fetch. A restored state of 1 or 2 does not retry.
        if (policyState == 0) {
            //尚未检查时启动。.
            startCheck();
        }
    }

    //启动。.
    private void startCheck() {
        new Thread(
                () -> fetchPolicy()
        ).start();

    }

    //取消。.
    public void cancel() {
        cancelled.set(true);
    }

    //规约文章取得thread。.
    private void fetchPolicy() {
        try {
            //从指定的URL取得规约。.
            //正进行的请求可以取消。.
            log.debug("load start. url=%s", policyUrl);
            HttpRequest request = new HttpRequest(
                    30 * 1000, 4,
                    "PolicyChecker", cancelled);
            String cacheName = "policy_checker_cache";
            //取得失败的情况下将返回null。.
            File file = request.getFile(
                    context.getFileStreamPath(cacheName), new String[]{policyUrl}, null
            );
            // A failed download sets state 1 and returns. The outer finally still notifies the
            // listener.
            if (file == null) {
                log.error("getFile error: %s", request.lastError);
                policyState = 1;
                return;
            }

            //从更新日期判断是否已同意。.
            try {
                // Captures the content value of a meta tag whose name is "date". The attributes
                // must appear in that order and be double-quoted; letter case is ignored. For
                // example, content="X" gives "X".
                Pattern p = Pattern.compile(
                        "<meta\\s+name=\"date\"\\s+content=\"([^\"]+)",
                        Pattern.CASE_INSENSITIVE);
                String text = TextUtil.readText(file);
                text = TextUtil.normalizeText(text);
                // A null text becomes an empty string, so the matcher finds nothing instead of
                // throwing.
                if (text == null) {
                    text = "";
                }

                Matcher m = p.matcher(text);
                if (m.find()) {
                    String strDate = m.group(1);
                    if (strDate != null) {
                        log.debug("strDate=%s", strDate);
                        this.policyDate = strDate;
                        // A matching stored date sets agreeState. A differing date leaves it
                        // unchanged, so a value restored from JSON stays as it was.
                        if (strDate.equals(prefs.getString("KEY_TERM_UPDATE_DATE", ""))) {
                            agreeState = true;
                        }
                    }
                } else {
                    log.debug("meta date not match!!!");
                }
            } catch (Throwable e) {
                log.error("parse error");
                e.printStackTrace();
            } finally {
                // Set even when parsing fails or no date is found, because the download itself
                // succeeded.
                policyState = 2;
            }

        } finally {
            // Posting from the outer finally delivers the callback on the handler's thread on
            // every path, including exceptions.
            handler.post(listener::onPolicyChecked);

        }
    }

    public void onShow() {
    }

    public void onReject() {
    }

    public void agree() {
        //将同意记录到设置中。.
        agreeState = true;
        SharedPreferences.Editor edit = prefs.edit();
        // Stores whatever date the last fetch or restore produced, so a later fetch of the same
        // date counts as agreed. commit writes synchronously.
        edit.putString("KEY_TERM_UPDATE_DATE", policyDate);
        edit.commit();
    }

    //以JSON对象返回状态。.
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("policyState", policyState);
        json.putOpt("policyDate", policyDate);
        json.putOpt("agreeState", agreeState);
        return json;
    }
}
