package jp.solvolor.LibClient.ui_helper;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibUtil.HelperEnvUI;
import jp.solvolor.LibUtil.LifeCycleListener;
import jp.solvolor.LibUtil.RkBase64;
import jp.solvolor.LibUtil.TextUtil;

public class WebViewWrapper {
    private static final String TAG = "WebViewWrapper";

    public interface Callback {
        void updateTitle(String title);

        void onRequestClosing();

        void openBrowser(String url);
    }

    private final HelperEnvUI env;
    private final WebView wv;
    private final String name;
    private final Callback callback;

    public WebViewWrapper(HelperEnvUI env, SolvolorManager solvolor, SolvolorMeta meta, boolean openExternalBrowser, View wv,
            String name, Callback callback) {
        this.env = env;
        this.callback = callback;
        this.wv = (WebView) wv;
        this.name = name;
        hasContent = false;
        WebSettings ws = this.wv.getSettings();
        ws.setJavaScriptEnabled(true);

        this.wv.addJavascriptInterface(new SolvolorJSObject(solvolor, meta), "radikoappinfo");
        this.wv.setWebViewClient(makeWVC(openExternalBrowser));
        env.lifecycle_manager.add(activity_listener);
    }

    private String script_page_state_changed;
    public boolean hasContent;
    private boolean bResume = true;
    private volatile boolean bOverlay_closing = false;

    public void dispose() {
        this.env.lifecycle_manager.remove(activity_listener);
    }

    public WebView getView() {
        return this.wv;
    }

    private final LifeCycleListener activity_listener = new LifeCycleListener() {

        @Override
        public void onResume() {
            bResume = true;
            try {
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

    private void checkPageStateUpdate(String action) {
        Log.d(TAG, String.format("bResume=%s,hasContent=%s,name=%s,action=%s",
                bResume, hasContent, name, action));
        String script = script_page_state_changed;
        if (script != null && script.length() != 0)
            wv.loadUrl(script);
    }

    public void hide() {
        hasContent = false;
        checkPageStateUpdate("hide");
    }

    public void showPage(String url) {
        hasContent = true;
        script_page_state_changed = null;
        wv.loadUrl(url);
        wv.clearHistory();
        checkPageStateUpdate("showPage");
    }

    public void setContent(String html, String mime) {
        hasContent = true;
        script_page_state_changed = null;
        wv.clearHistory();
		/*
		 * loadData 使うときは data URL の文字コードはたぶん無視される('ed〜など％エンコードする)。
		 * なので base64にして mime部分に文字コード付加する。
		 */
        wv.loadData(RkBase64.encodeBytes(TextUtil.encodeUTF8(html)), mime + ";charset=UTF-8", "base64");
        checkPageStateUpdate("setContent");
    }

    private WebViewClient makeWVC(final boolean openExternalBrowser) {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (callback != null)
                    callback.updateTitle(view.getTitle());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                String cur = view.getUrl();

                String base = remove_url_fragment(url);
                String txt = remove_url_fragment(cur);
                if (base.equals(txt))
                    return false;

                if (!openExternalBrowser)
                    return false;
                try {
                    String p = Uri.parse(url).getPath();
                    if (p != null && p.toLowerCase().endsWith(".pdf")) {
                        env.confirm(null,
                                url + " はPDFファイルのようです。ブラウザによってはダウンロードが行われるかもしれません。開きますか？",
                                true, new Runnable() {

                                    @Override
                                    public void run() {
                                        callback.openBrowser(url);
                                    }
                                }, null);

                        return true;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                callback.openBrowser(url);
                return true;
            }
        };
    }

    private static String remove_url_fragment(String url) {
        if (url != null) {
            int hp = url.indexOf('#');
            if (hp != -1)
                return url.substring(0, hp);
        }
        return url;
    }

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
            callback.onRequestClosing();
        }

        @JavascriptInterface
        public String getDevice() {
            return solvolor.getAppType();
        }

        @JavascriptInterface
        public String getDeviceName() {
            return meta.getDeviceName();
        }

        @JavascriptInterface
        public String getAreaID() {
            SolvolorArea lc = solvolor.getLocalArea();
            return lc != null ? lc.id : "OUT";
        }

        @JavascriptInterface
        public String getStationID() {
            SolvolorStation sta = solvolor.getPlayStatus().getStation();
            return sta != null ? sta.id : "OUT";
        }

        @JavascriptInterface
        public String getUserID() {
            return meta.getInstallID();
        }

        @JavascriptInterface
        public String getDelay() {
            return Integer.toString((solvolor.getPlayStatus().getDelay() + 500) / 1000);
        }

        @JavascriptInterface
        public String getAppID() {
            return meta.getAppID();
        }

        @JavascriptInterface
        public String getAppVersion() {
            return DataUtil.getVersionName(env.context());
        }

        @JavascriptInterface
        public String getExtraHeader() {
            ArrayList<String> ary = solvolor.getAppHeader();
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
                    bResume, hasContent, name));
            if (hasContent && bResume && wv.getVisibility() == View.VISIBLE)
                return "YES";
            return "NO";
        }

        @JavascriptInterface
        public void setPageStateScript(String script) {
            script_page_state_changed = script;
        }
    }
}
