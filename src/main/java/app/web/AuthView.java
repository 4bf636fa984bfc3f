/*
 * Hosts a WebView page for sign-in and exposes app data to its JavaScript through a bridge object,
 * while relaying the host activity's resume and pause to the WebView. Each loadUrl or loadData
 * call records the expected origin, and onPageStarted records the origin actually being shown. The
 * bridge releases the auth token only when those two origins match. A script the page registers is
 * re-run after every resume, pause, hide or load, so the page can ask isPageShown again. Link
 * clicks either stay in the view or go to the callback, depending on openExternalBrowser.
 */
package app.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import android.util.Base64;

import app.feed.SolvolorManager;
import app.feed.TextFormatter;
import app.meta.SolvolorMeta;
import app.obnotor.Prefecture;
import app.obnotor.Station;
import jp.solvolor.LibUtil.LoginCallback;
import jp.solvolor.LibUtil.TextUtil;

/**
 * A WebView with the app's JavaScript bridge, following the host activity's resume and pause
 * (the newer form of LibClient.ui_helper.WebViewWrapper).
 */
public class AuthView {
    private static final String TAG = "AuthView";

    /**
     * Receives the page title after each load, the page's close request, and links that are to be
     * opened outside this view.
     */
    public interface AuthCallback {
        void onPageLoaded(String title);

        void onClosed();

        void onOpenUrl(String url);
    }

    private final LoginCallback env;
    private final WebView wv;
    private final String name;
    private final AuthCallback callback;

    /**
     * The view argument is cast to WebView, so passing any other View throws ClassCastException.
     * The constructor registers a lifecycle listener that stays attached until destroy is called.
     */
    public AuthView(LoginCallback env, SolvolorManager solvolor, SolvolorMeta meta, boolean openExternalBrowser, View wv,
            String name, AuthCallback callback) {
        this.env = env;
        this.callback = callback;
        this.wv = (WebView) wv;
        this.name = name;
        started = false;
        WebSettings ws = this.wv.getSettings();
        ws.setJavaScriptEnabled(true);

        this.wv.addJavascriptInterface(new SolvolorJSObject(solvolor, meta), "radikoappinfo");
        this.wv.setWebViewClient(makeWVC(openExternalBrowser));
        env.appLifecycle.add(activity_listener);
    }

    /**
     * Set from page JavaScript and cleared on every load, so a script registered by one page is
     * never run on the next page.
     */
    private String script_page_state_changed;
    /**
     * Both origins are written on the UI thread and read by bridge methods, which WebView calls on
     * its own background thread; volatile keeps those reads current.
     */
    private volatile String trusted_origin;
    private volatile String page_origin;
    public boolean started;
    private boolean bResume = true;
    private volatile boolean bOverlay_closing = false;

    public void destroy() {
        this.env.appLifecycle.remove(activity_listener);
    }

    public WebView getWebView() {
        return this.wv;
    }

    private final LoginCallback.LifecycleListener activity_listener = new LoginCallback.LifecycleListener() {

        @Override
        public void onResume() {
            bResume = true;
            try {
                // WebView.onResume is invoked through reflection, and any failure is only logged,
                // so a missing method never stops the state update below.
                WebView.class.getMethod("onResume").invoke(wv);
            } catch (Throwable ex) {
                String st = ex.getMessage();
                if (st != null)
                    Log.d(TAG, st);
            }
            checkPageStateUpdate("onResume");
        }

        @Override
        public void onPause() {
            bResume = false;
            try {
                WebView.class.getMethod("onPause").invoke(wv);
            } catch (Throwable ex) {
                String st = ex.getMessage();
                if (st != null)
                    Log.d(TAG, st);
            }
            checkPageStateUpdate("onPause");
        }
    };

    /**
     * Runs the page's registered script, if one is set, by handing it to WebView.loadUrl. An empty
     * or null script does nothing.
     */
    private void checkPageStateUpdate(String action) {
        Log.d(TAG, String.format("bResume=%s,hasContent=%s,name=%s,action=%s",
                bResume, started, name, action));
        String script = script_page_state_changed;
        if (script != null && script.length() != 0)
            wv.loadUrl(script);
    }

    public void hide() {
        started = false;
        checkPageStateUpdate("hide");
    }

    public void loadUrl(String url) {
        started = true;
        script_page_state_changed = null;
        // The expected origin must be set before loading, because onPageStarted sets page_origin
        // and getDevice compares the two.
        trusted_origin = origin_of(url);
        wv.loadUrl(url);
        wv.clearHistory();
        checkPageStateUpdate("showPage");
    }

    /**
     * The expected origin here is "data", since origin_of falls back to the scheme when there is
     * no host.
     */
    public void loadData(String html, String mime) {
        started = true;
        script_page_state_changed = null;
        trusted_origin = origin_of("data:");
        wv.clearHistory();
		/*
		 * loadData 使うときは data URL の文字コードはたぶん無視される('ed〜など％エンコードする)。
		 * なので base64にして mime部分に文字コード付加する。
		 */
        wv.loadData(Base64.encodeToString(TextUtil.encodeUTF8(html), Base64.NO_WRAP), mime + ";charset=UTF-8", "base64");
        checkPageStateUpdate("setContent");
    }

    /**
     * Builds the client that tracks the page origin, reports finished loads and decides which link
     * clicks leave the view.
     */
    private WebViewClient makeWVC(final boolean openExternalBrowser) {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                page_origin = origin_of(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (callback != null)
                    callback.onPageLoaded(view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Passes the newer request form to the String overload, so both API paths behave
                // the same.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                String cur = view.getUrl();

                // Example: moving from "a.html" to "a.html#top" gives the same base on both sides,
                // so the WebView handles it as an in-page jump.
                String base = remove_url_fragment(url);
                String txt = remove_url_fragment(cur);
                if (base.equals(txt))
                    return false;

                // When external opening is off, every navigation stays inside this WebView.
                if (!openExternalBrowser)
                    return false;
                try {
                    String p = Uri.parse(url).getPath();
                    // A path ending in .pdf, in any letter case, first asks the user; the method
                    // returns true whether or not they confirm, because the view never loads it
                    // itself.
                    if (p != null && p.toLowerCase().endsWith(".pdf")) {
                        env.showDialog(new AlertDialog.Builder(env.getActivity())
                                .setMessage(url + " はPDFファイルのようです。ブラウザによってはダウンロードが行われるかもしれません。開きますか？")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callback.onOpenUrl(url);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create());

                        return true;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                // Any other URL, or a PDF check that threw, is handed to the callback, and true
                // stops the WebView from loading it.
                callback.onOpenUrl(url);
                return true;
            }
        };
    }

    private static String origin_of(String url) {
        if (url == null)
            return null;
        Uri u = Uri.parse(url);
        // The host alone, so a redirect from http to https keeps the page trusted; a page
        // without a host (data:) goes by its scheme.
        String s = u.getHost() != null ? u.getHost() : u.getScheme();
        if (s == null)
            return null;
        return s.toLowerCase();
    }

    /**
     * Example: "p.html#sec" becomes "p.html"; null and URLs without '#' are returned unchanged.
     */
    private static String remove_url_fragment(String url) {
        if (url != null) {
            int hp = url.indexOf('#');
            if (hp != -1)
                return url.substring(0, hp);
        }
        return url;
    }

    /**
     * Registered in the constructor under the bridge name, so every public annotated method can be
     * called from page script.
     */
    class SolvolorJSObject {
        final SolvolorManager solvolor;
        final SolvolorMeta meta;

        SolvolorJSObject(SolvolorManager solvolor, SolvolorMeta meta) {
            this.solvolor = solvolor;
            this.meta = meta;
        }

        @JavascriptInterface
        public void setClosing() {
            bOverlay_closing = true;
            callback.onClosed();
        }

        @JavascriptInterface
        public String getDevice() {
            // Returns an empty string unless the page now shown came from the origin set by the
            // last load call.
            String t = trusted_origin;
            if (t == null || !t.equals(page_origin))
                return "";
            return solvolor.getAuthToken();
        }

        @JavascriptInterface
        public String getDeviceName() {
            return meta.getDeviceModel();
        }

        @JavascriptInterface
        public String getAreaID() {
            Prefecture lc = solvolor.getCurrentArea();
            // "OUT" stands in when no current area is known; getStationID uses the same value when
            // no station is set.
            return lc != null ? lc.id : "OUT";
        }

        @JavascriptInterface
        public String getStationID() {
            Station sta = solvolor.getRecorder().getStation();
            return sta != null ? sta.stationId : "OUT";
        }

        @JavascriptInterface
        public String getUserID() {
            return meta.getOsVersion();
        }

        @JavascriptInterface
        public String getDelay() {
            // Adding 500 before integer division rounds to the nearest thousand units: 1499 gives
            // 1, and 1500 gives 2.
            return Integer.toString((solvolor.getRecorder().getSubState() + 500) / 1000);
        }

        @JavascriptInterface
        public String getAppID() {
            return meta.getAppId();
        }

        @JavascriptInterface
        public String getAppVersion() {
            return TextFormatter.getAppVersion(env.getContext());
        }

        @JavascriptInterface
        public String getExtraHeader() {
            ArrayList<String> ary = solvolor.getStationList();
            // Joins the list with ':', for example ["A","B"] gives "A:B"; an empty list gives "".
            StringBuilder ar = new StringBuilder();
            for (String st : ary) {
                if (ar.length() > 0)
                    ar.append(':');
                ar.append(st);
            }
            return ar.toString();
        }

        @JavascriptInterface
        public String isPageShown() {
            Log.d(TAG, String.format("bResume=%s,hasContent=%s,name=%s,isPageShown",
                    bResume, started, name));
            // "YES" only when a page was loaded and not hidden, the activity is resumed, and the
            // WebView is visible.
            if (started && bResume && wv.getVisibility() == View.VISIBLE)
                return "YES";
            return "NO";
        }

        @JavascriptInterface
        public void setPageStateScript(String script) {
            // Stored until the next load call clears it; it runs again at each later state change.
            script_page_state_changed = script;
        }
    }
}
