package jp.co.evvetro.ppsdk.core.user_information_disclosure.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureLauncher;

import kotlin.jvm.functions.Function0;

/**
 * Shows the disclosure page under the URL path given as "INTENT_KEY_HTML_URL_PATH" (the light or
 * dark page, after the device's night mode). Pull to refresh reloads it; back or a call from the
 * page's script closes the screen.
 */
public class PP3CUserInformationDisclosureWebViewActivity extends AppCompatActivity {
    /** Name under which the page's script reaches DisclosureJavaScriptBridge. */
    static final String JS_BRIDGE_NAME = "ppsdk";

    /** DisclosureWebViewClient stops its spinner when a page has loaded. */
    public SwipeRefreshLayout mSwipeRefresh;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String urlPath = getIntent().getStringExtra("INTENT_KEY_HTML_URL_PATH");
        final boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new DisclosureWebViewClient(this));
        webView.setWebChromeClient(new DisclosureChromeClient(this));
        webView.addJavascriptInterface(new DisclosureJavaScriptBridge(this), JS_BRIDGE_NAME);

        mSwipeRefresh = new SwipeRefreshLayout(this);
        mSwipeRefresh.addView(webView);
        mSwipeRefresh.setOnRefreshListener(webView::reload);
        setContentView(mSwipeRefresh);

        getOnBackPressedDispatcher().addCallback(this, new DisclosureBackPressCallback(this));

        mSwipeRefresh.setRefreshing(true);
        webView.loadUrl(urlPath + (night ? "/darkmode.html" : "/lightmode.html"));
    }

    /**
     * Closes the screen and runs the callback given to showUserInformationDisclosure once, on the
     * main thread (the page's script calls in on the WebView's bridge thread).
     */
    public void screenFinish() {
        runOnUiThread(() -> {
            finish();
            final Function0 callback = DisclosureLauncher.pendingCallback;
            DisclosureLauncher.pendingCallback = null;
            if (callback != null) {
                callback.invoke();
            }
        });
    }
}
