/*
 * Exposes one method to page JavaScript through @JavascriptInterface; any call closes the web view
 * screen.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view;

import android.webkit.JavascriptInterface;

public final class DisclosureJavaScriptBridge {
    public final PP3CUserInformationDisclosureWebViewActivity activity;

    public DisclosureJavaScriptBridge(final PP3CUserInformationDisclosureWebViewActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The command string is ignored, so every call finishes the screen.
     */
    @JavascriptInterface
    public void doCommand(final String str) {
        activity.screenFinish();
    }
}
