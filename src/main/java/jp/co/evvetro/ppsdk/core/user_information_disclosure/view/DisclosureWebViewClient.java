/*
 * Keeps the disclosure web view from navigating by itself: each link the page follows goes to the
 * system as an ACTION_VIEW intent, which usually opens a browser or another app. When a page
 * finishes loading, it stops the screen's pull-to-refresh spinner. The error callbacks pass
 * through to the default WebViewClient behavior.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

public final class DisclosureWebViewClient extends WebViewClient {

    public final PP3CUserInformationDisclosureWebViewActivity activity;

    public DisclosureWebViewClient(final PP3CUserInformationDisclosureWebViewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
        // String.valueOf on a null Uri yields the text "null", so a null request still produces a
        // string that can be parsed.
        final String url = String.valueOf(request == null ? null : request.getUrl());
        try {
            if (null != view) {
                Context context = view.getContext();
                if (null != context) {
                    final Intent intent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.getMessage(); // nop
            // If starting the activity throws, for instance when no app handles the URI, false
            // lets the web view load the URL in place.
            return false;
        }
        // Returning true tells the web view not to load the URL itself, even when the view or
        // context was null and nothing was opened.
        return true;
    }

    /**
     * Same open-externally-or-fall-back logic for the callback that receives the URL as a string,
     * used on older Android versions.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        try {
            if (null != view) {
                Context context = view.getContext();
                if (null != context) {
                    final Intent intent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.getMessage(); // nop
            return false;
        }
        return true;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
       super.onPageFinished(view, url);

       // Assumes the activity has created mSwipeRefresh before any page finishes; the spinner is
       // cleared after every load, including reloads started by a swipe.
       SwipeRefreshLayout swipeRefresh = this.activity.mSwipeRefresh;
       swipeRefresh.setRefreshing(false);

    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (null != error) {
            error.getErrorCode();
        }
        Objects.toString(null == error ? null : error.getDescription());
    }

    @Override
    public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (null != errorResponse) {
            errorResponse.getStatusCode();
        }
        Objects.toString(null == errorResponse ? null : errorResponse.getData());

    }
}
