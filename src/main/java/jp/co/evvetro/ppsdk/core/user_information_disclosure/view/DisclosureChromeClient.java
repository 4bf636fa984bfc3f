/*
 * Copies each page title the web view reports into the hosting screen's action bar.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

public final class DisclosureChromeClient extends WebChromeClient {
    public final PP3CUserInformationDisclosureWebViewActivity activity;

    public DisclosureChromeClient(final PP3CUserInformationDisclosureWebViewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(final WebView webView, final String title) {
        super.onReceivedTitle(webView, title);

        // A null title leaves the current bar text unchanged.
        if (title == null){
            return;
        }
        ActionBar ab = activity.getSupportActionBar();
        // The action bar can be absent, for instance under a theme without one, so a null bar is
        // skipped.
        if (ab != null) {
            ab.setTitle(title);
        }
    }
}
