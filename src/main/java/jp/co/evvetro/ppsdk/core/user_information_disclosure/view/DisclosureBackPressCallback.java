/*
 * Sends each back press to the web view screen's own finish routine instead of the default back
 * handling.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view;

import androidx.activity.OnBackPressedCallback;

public final class DisclosureBackPressCallback extends OnBackPressedCallback {
    public final PP3CUserInformationDisclosureWebViewActivity activity;

    public DisclosureBackPressCallback(final PP3CUserInformationDisclosureWebViewActivity activity) {
        // Passing true registers the callback already enabled, so it intercepts back presses right
        // away.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.screenFinish();
    }
}
