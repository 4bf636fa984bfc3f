/*
 * Shows program search results split into a past list and a future list, each a pull-to-refresh
 * list paged 50 rows at a time from the same search endpoint. The saved query string in the
 * arguments is extended per list with a filter, paging and auth fields, posted on a background
 * task, parsed, and merged into that list's result object, which its adapter reads directly. When
 * the view is restored without both results, both first pages are loaded in one task; otherwise
 * the saved scroll positions are reapplied. A newly appended page is held back by the adapter's
 * row limit and revealed after the refresh animation ends, followed by a short scroll. Tapping the
 * suggested keyword in the header pops the back stack and adds a new search fragment for that
 * keyword.
 */
package jp.solvolor.Player;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.obnotor.ApiEndpoints;
import app.obnotor.ObnoTorInfo;
import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;
import app.feed.ImageDownloader;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.solvolor.LibUtil.TextUtil;

import jp.solvolor.LibUtil.ViewUpdater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.Player.view.TextViewMultilineEllipsize;

import jp.solvolor.LibUtil.HttpRequest;

public class V6FragmentSearchResult extends BaseFragment
                                 implements View.OnClickListener,
                                            AdapterView.OnItemClickListener
{
    //==========================================================
    //  定数

    static final int[] CLICK_IDS = {};


    //==========================================================
    //  メンバ変数

    int thumbWidth;
    /**
     * Thumbnail size in pixels, set in onViewCreated: the width is 0.4025 of the screen width and
     * the height keeps a 1.6 ratio, so a 1080-pixel-wide display gives 435 by 272. Row holders
     * read these when they are built, and the scroll after a page load moves 1.5 thumbnail
     * heights.
     */
    int thumbHeight;
    /**
     * Station logo size: the height is 25 dp through dipToPixels and the width follows a 172:40
     * ratio, so a height of 75 pixels gives a width of 323.
     */
    int rowIconWidth;
    int rowIconHeight;
    /**
     * Scroll position of the past list, as the first visible row and its top offset. It is saved
     * before another page loads or when the view is destroyed, and reapplied in
     * onViewStateRestored. The second pair does the same for the future list.
     */
    int firstListPosition;
    int firstListOffset;
    int secondListPosition;
    int secondListOffset;

    /**
     * Color scheme flag copied from the is_blue argument; it picks the background color and the
     * style of the suggestion link.
     */
    boolean isBlue;
    int selectedTab = 2;    // 1: 過去の番組, 2: 今後の番組

    TextView resultCountText;
    TextView suisengoText;
    Button pastTab;
    Button futureTab;
    View dividerTop;
    View dividerMiddle;
    View dividerBottom;
    PullToRefreshListView pastList;
    PullToRefreshListView futureList;
    SearchResultAdapter pastAdapter;
    SearchResultAdapter futureAdapter;
    /**
     * Accumulated results per list. Null means that list has no first page loaded, which makes
     * onViewStateRestored reload both lists. Later pages are appended into the same object the
     * adapter holds.
     */
    GuideParser.SearchResult pastResult;
    GuideParser.SearchResult futureResult;

    /**
     * Registered in onResume and removed in onPause. When an image finishes downloading, each
     * thumbnail ImageView currently in the past list is redrawn from its tag, so rows bound before
     * the image arrived pick it up. The isResumed check keeps it from touching the list outside
     * the resumed state.
     */
    final ImageDownloader.ImageListener pastImageListener = new ImageDownloader.ImageListener() {
        @Override
        public void onImageLoaded() {
            if (!isResumed()) { return; }

            ViewUpdater.forEachView(pastList.getRefreshableView(), new ViewUpdater.ViewVisitor() {
                @Override
                public void visit(View view) {
                    if (view.getId() == ViewIds.thumbnail && view instanceof ImageView) {
                        ActCustomSchema.lifecycle.displayFromTag((ImageView)view);
                    }
                }
            });
        }
    };
    /**
     * Same as pastImageListener, but walks the future list.
     */
    final ImageDownloader.ImageListener futureImageListener = new ImageDownloader.ImageListener() {
        @Override
        public void onImageLoaded() {
            if (!isResumed()) { return; }

            ViewUpdater.forEachView(futureList.getRefreshableView(), new ViewUpdater.ViewVisitor() {
                @Override
                public void visit(View view) {
                    if (view.getId() == ViewIds.thumbnail && view instanceof ImageView) {
                        ActCustomSchema.lifecycle.displayFromTag((ImageView)view);
                    }
                }
            });
        }
    };

    /**
     * Passed to onRefreshComplete for the past list. After the pull indicator has scrolled away,
     * it lifts the row limit set by showResult so the appended page appears. It then scrolls down
     * by 1.5 thumbnail heights over 333 ms; with thumbHeight 272 that is 408 pixels.
     */
    final PullToRefreshBase.OnSmoothScrollFinishedListener pastScrollFinished = new PullToRefreshBase.OnSmoothScrollFinishedListener() {
        @Override
        public void onSmoothScrollFinished() {
            pastAdapter.highlightPosition = -1;
            pastAdapter.notifyDataSetChanged();
            ((ListView)pastList.getRefreshableView()).smoothScrollBy(
                    (int)(thumbHeight * 1.5 + 0.5), 333);
        }
    };
    /**
     * Future-list counterpart of pastScrollFinished, using the same scroll distance and duration.
     */
    final PullToRefreshBase.OnSmoothScrollFinishedListener futureScrollFinished = new PullToRefreshBase.OnSmoothScrollFinishedListener() {
        @Override
        public void onSmoothScrollFinished() {
            futureAdapter.highlightPosition = -1;
            futureAdapter.notifyDataSetChanged();
            ((ListView)futureList.getRefreshableView()).smoothScrollBy(
                    (int)(thumbHeight * 1.5 + 0.5), 333);
        }
    };

    //==========================================================
    //  内部処理
    private void searchKeyword(String keyword) {
        // Rewrites the current query for the suggested keyword: the leading key value is replaced
        // with the URL-encoded keyword, action_id is set to 2 and action_rank is dropped. For
        // keyword xyz, key=abc&action_id=1&action_rank=3 becomes key=xyz&action_id=2. The key
        // pattern is anchored at the start, so it only changes a key that comes first.
        Bundle args = getArguments();
        boolean is_blue = args.getBoolean("is_blue");
        boolean show_sarani = args.getBoolean("show_sarani");
        String query_params = args.getString("query_params");

        if (delegate.getActivity() == null) { return; }

        // Without saved query params there is nothing to rewrite, so no new search is started.
        if (query_params != null) {
            query_params = query_params.replaceFirst("^key=[^&]+", "key=" + Uri.encode(keyword));
            query_params = query_params.replaceFirst("&action_id=[^&]+", "&action_id=2");
            query_params = query_params.replaceFirst("&action_rank=[^&]+", "");
        }
        else{
            return;
        }

        // The back stack is popped with the same argument that isAbnormalStateIgnored uses. Only
        // then is the new fragment added, carrying the same color and sarani flags.
        ActCustomSchema act = delegate.getActivity();
        act.popBackStack(5);
        V6FragmentSearchResult fragment = V6FragmentSearchResult.newInstance(is_blue, show_sarani, query_params);
        act.addFragment(fragment, 3);
    }


    /**
     * Factory that stores the two flags and the raw query string in the arguments. The other
     * methods read them from there, and fragment arguments survive recreation of the fragment.
     */
    public static V6FragmentSearchResult newInstance(boolean is_blue, boolean show_sarani, String query_params) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_blue", is_blue);
        bundle.putBoolean("show_sarani", show_sarani);
        bundle.putString("query_params", query_params);

        V6FragmentSearchResult fragment = new V6FragmentSearchResult();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the UTF-8 POST body for one list page, or returns null when the controller or the
     * saved query is missing. Mode 1 adds filter=past and prefixes uid with past_; any other mode
     * adds filter=future_only. For pages after the first, action_id becomes 0 and action_rank is
     * removed. For example, page 1 of key=abc&action_id=1&action_rank=3 becomes
     * key=abc&action_id=0&filter=past before the app, auth, area and paging fields are appended.
     */
    private byte[] buildPostContent(int page_idx, int row_limit, int mode) {
        if (delegate.getController() == null) { return null; }

        String postContent;
        ObnoTorInfo authInfo = delegate.getController().getDataStore();
        ApiEndpoints endpoints = delegate.getController().getTimeFormatter();
        String key = getArguments().getString("query_params");

        if (TextUtils.isEmpty(key)) {
            return null;
        }
        postContent = key + "&filter=" + (mode == 1?"past":"future_only");

        if (page_idx > 0) {
            log.debug("getPostContent: action_id=0 replace.");
            postContent = postContent.replaceFirst("&action_id=[^&]+", "&action_id=0");
            postContent = postContent.replaceFirst("&action_rank=[^&]+", "");
        }

        postContent += "&app_id="     + Uri.encode(endpoints.getAppId())
                + "&uid="         + (mode == 1?"past_":"")
                                  + Uri.encode(endpoints.getOsVersion())
                + "&token="       + Uri.encode(authInfo.getAuthToken())
                + "&cur_area_id=" + Uri.encode(authInfo.getArea().id)
                + "&page_idx="    + page_idx
                + "&row_limit="   + row_limit;

        // トークンはログに出さない
        log.debug("getPostContent: %s", postContent.replaceFirst("&token=[^&]*", "&token=***"));
        return TextUtil.encodeUTF8(postContent);
    }


    /**
     * Chooses the initial tab from the start_day in the query. It picks the past tab (1) when that
     * date is before today, comparing year, then month, then day. Otherwise it keeps the future
     * tab (2), including when there is no start_day or it fails to parse. A parse that yields null
     * is printed; other errors leave the default. It ends by applying the tab to the views, so the
     * tab buttons must already be found.
     */
    private void resolveSelectedTab() {
        selectedTab = 2;

        Bundle args = getArguments();
        String key = args.getString("query_params");

        // Only digits and hyphens are captured, matching the yyyy-MM-dd pattern parsed below.
        Matcher matcher = Pattern.compile("start_day=([0-9-]+)").matcher(key);
        if (matcher.find()) {
            String start_day = matcher.group(1);
            if (start_day != null && start_day.length() > 0) {
                SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
                try {
                    Calendar startCal = Calendar.getInstance();
                    Date date = DATE_FMT.parse(start_day);
                    if (date == null) {
                        throw new NullPointerException("can't parse start day");
                    }
                    startCal.setTime(date);
                    Calendar todayCal = Calendar.getInstance();

                    if (startCal.get(Calendar.YEAR) < todayCal.get(Calendar.YEAR)) {
                        selectedTab = 1;
                    }
                    else if (startCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
                        if (startCal.get(Calendar.MONTH) < todayCal.get(Calendar.MONTH)) {
                            selectedTab = 1;
                        }
                        else if (startCal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)) {
                            if (startCal.get(Calendar.DATE) < todayCal.get(Calendar.DATE)) {
                                selectedTab = 1;
                            }
                        }
                    }
                }
                catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                catch (Throwable ex) {
                    // ignore
                }
            }
        }

        updateTabs();
    }

    /**
     * Applies one fetched page to the list for mode (1 past, otherwise future). A first page
     * becomes the list's result object and is handed to its adapter. A later page is appended into
     * the existing object, its count and page index are updated, and the adapter is limited to the
     * old row count until the scroll-finished listener lifts it. For example, 50 loaded rows plus
     * 50 new ones give highlightPosition 50.
     */
    private void showResult(GuideParser.SearchResult newResult, int mode) {
        boolean hasMore;
        PullToRefreshBase listView;
        GuideParser.SearchResult result;
        final SearchResultAdapter adapter;
        PullToRefreshBase.OnSmoothScrollFinishedListener onSmoothScrollFinishedListener;
        if (mode == 1) {
            listView = pastList;
            result = pastResult;
            adapter = pastAdapter;
            onSmoothScrollFinishedListener = pastScrollFinished;
        }
        else {
            listView = futureList;
            result = futureResult;
            adapter = futureAdapter;
            onSmoothScrollFinishedListener = futureScrollFinished;
        }

        // The refresh indicator is completed before any checks, so it stops even when the page is
        // an error.
        listView.onRefreshComplete(onSmoothScrollFinishedListener);

        // A null page is reported as a data error, and a page whose query is set is reported as a
        // communication error with that text. In either case the list keeps the rows it already
        // has.
        if (newResult == null) {
            delegate.sendStatus(true, "データエラー");
            return;
        }
        else if (newResult.query != null) {
            delegate.sendStatus(true, "通信エラー:" + newResult.query);
            return;
        }
        log.debug("showResult:page=%d", newResult.pageIdx);

        if (result == null) {
            adapter.highlightPosition = -1;
            result = newResult;
        }
        else {
            result.resultCount = newResult.resultCount;
            result.pageIdx = newResult.pageIdx;
            result.addAll(newResult);
            adapter.highlightPosition = result.size() - newResult.size();
        }

        // Only a first page needs storing in the field and the adapter; later pages already live
        // in the object both of them point to.
        if (mode == 1) {
            if (pastResult == null) {
                pastResult = result;
                pastAdapter.setResults(result);
            }
        }
        else {
            if (futureResult == null) {
                futureResult = result;
                futureAdapter.setResults(result);
            }
        }

        // More pages exist while the server's total exceeds the loaded rows. A total of 120 with
        // 100 loaded enables pulling from the end; with 120 loaded, pulling is disabled.
        hasMore = result.resultCount > result.size();
        listView.setMode(hasMore ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.DISABLED);
        if (hasMore) {
            ILoadingLayout loading = listView.getLoadingLayoutProxy(false, true);
            loading.setLastUpdatedLabel("このまま引っ張ると続きを表示します");
            loading.setPullLabel("このまま引っ張ると続きを表示します");
            loading.setRefreshingLabel("このまま引っ張ると続きを表示します");
            loading.setReleaseLabel("このまま引っ張ると続きを表示します");
            loading.setLoadingDrawable(ContextCompat.getDrawable(delegate.getActivity(), ResIds.ptr_loading));
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * Handles the two-page result of loadBothPages, with index 0 for past and index 1 for future.
     * Both pages are checked before either is shown, so a failure in one leaves both lists empty.
     * A list with fewer than two entries is ignored silently. The header is refreshed only after
     * both result fields are set, since updateHeader needs both.
     */
    private void showResults(List results) {
        if (results == null || results.size() < 2) { return;}
        else if (((GuideParser.SearchResult)results.get(0)) == null || ((GuideParser.SearchResult)results.get(1)) == null) {
            delegate.sendStatus(true, "データエラー");
            return;
        }
        else if (((GuideParser.SearchResult)results.get(0)).query != null) {
            delegate.sendStatus(true, "通信エラー:" + ((GuideParser.SearchResult)results.get(0)).query);
            return;
        }
        else if (((GuideParser.SearchResult)results.get(1)).query != null) {
            delegate.sendStatus(true, "通信エラー:" + ((GuideParser.SearchResult)results.get(1)).query);
            return;
        }

        showResult((GuideParser.SearchResult)results.get(0), 1);
        showResult((GuideParser.SearchResult)results.get(1), 2);

        updateHeader();
    }


    /**
     * Styles both tab buttons and the three dividers for selectedTab, and shows only that tab's
     * list. Padding is set after the backgrounds because setBackgroundResource can replace a
     * view's padding with the drawable's.
     */
    private void updateTabs() {
        futureTab.setBackgroundResource(selectedTab == 2 ? ResIds.tab_future_on : ResIds.tab_future_off);

        switch (selectedTab) {
            case 1:
                pastTab.setBackgroundResource(ResIds.tab_past_on);
                pastTab.setTextColor(0xFF000000);
                futureTab.setBackgroundResource(ResIds.tab_future_off);
                futureTab.setTextColor(0xFF00A7E9);
                dividerTop.setBackgroundResource(ResIds.tab_divider_past);
                dividerMiddle.setBackgroundResource(ResIds.tab_divider_past);
                dividerBottom.setBackgroundResource(ResIds.tab_divider_past);
                pastList.setVisibility(View.VISIBLE);
                futureList.setVisibility(View.GONE);
                break;

            case 2:
                pastTab.setBackgroundResource(ResIds.tab_past_off);
                pastTab.setTextColor(0xFFE73C64);
                futureTab.setBackgroundResource(ResIds.tab_future_on);
                futureTab.setTextColor(0xFF000000);
                dividerTop.setBackgroundResource(ResIds.tab_divider_future);
                dividerMiddle.setBackgroundResource(ResIds.tab_divider_future);
                dividerBottom.setBackgroundResource(ResIds.tab_divider_future);
                pastList.setVisibility(View.GONE);
                futureList.setVisibility(View.VISIBLE);
                break;
        }

        pastTab.setPadding(delegate.dipToPixels(15.25f), delegate.dipToPixels(8.0f), delegate.dipToPixels(9.5f), delegate.dipToPixels(3.0f));
        futureTab.setPadding(delegate.dipToPixels(15.25f), delegate.dipToPixels(8.0f), delegate.dipToPixels(9.5f), delegate.dipToPixels(3.0f));
    }

    /**
     * Loads one page for one list in the background, behind a cancellable spinner dialog. A later
     * page first saves the scroll position. Page 0 clears that list's result and saved position,
     * so showResult treats the reply as a fresh first page. Cancelling the dialog cancels the
     * task. A reply is applied only while the fragment still has an activity and a view.
     */
    private void loadPage(final int pageIdx, final int mode) {
        if (delegate.getActivity() == null) { return; }

        if      (pageIdx > 0)                       { saveScrollPosition(mode); }
        else if (mode == 1)                         { pastResult   = null; pastAdapter  .notifyDataSetChanged(); firstListPosition = 0; firstListOffset = 0; }
        else                                        { futureResult = null; futureAdapter.notifyDataSetChanged(); secondListPosition = 0; secondListOffset = 0; }

        // Both loaders post to the same path and ask for 50 rows per page, and the page index is
        // sent alongside.
        final String url = delegate.getConfig().getUrl(50) + "/v3/api/program/search";
        final byte[] postBody = buildPostContent(pageIdx, 50, mode);
        final ProgressDialog progress = new ProgressDialog(delegate.getActivity());

        final AsyncTask<Void, Void, GuideParser.SearchResult> task = new AsyncTask<Void, Void, GuideParser.SearchResult>() {
            // The abort callback gives the request a way to check whether the task has been
            // cancelled.
            final HttpRequest request = new HttpRequest(30000, 10, "search", this::isAborted);

            boolean isAborted() { return isCancelled(); }

            @Override
            protected GuideParser.SearchResult doInBackground(Void... voids) {
                request.postBody = postBody;
                byte[] data = request.execute(url);
                // When no data comes back, the failure is wrapped in a SearchResult built from the
                // request error instead of returning null.
                if (data == null) {
                    return new GuideParser.SearchResult(request.error);
                }
                return GuideParser.parseSearch(data, log);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                progress.dismiss();
                if (!isResumed()) { return; }
                if (mode == 1) {
                    pastList.onRefreshComplete(pastScrollFinished);
                }
                else {
                    futureList.onRefreshComplete(futureScrollFinished);
                }
            }

            @Override
            protected void onPostExecute(GuideParser.SearchResult result) {
                super.onPostExecute(result);
                progress.dismiss();

                // Results arriving after the view is gone or the fragment has detached are dropped;
                // the next restore reloads both lists because the results were cleared or never set.
                if (delegate.getActivity() == null || getView() == null) { return; }
                showResult(result, mode);
            }
        };

        progress.setIndeterminate(true);
        progress.setMessage("検索中");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
        delegate.showDialog(progress);

        task.execute();
    }


    /**
     * Reloads the first page of both lists in one task. Both results and saved positions are
     * cleared. The past and future requests then run one after another on the same request object,
     * with both bodies built before the task starts. The two results go into a list in that order
     * for showResults, which shows them only if both succeeded.
     */
    private void loadBothPages() {
        if (delegate.getActivity() == null) { return; }

        pastResult   = null; pastAdapter  .notifyDataSetChanged(); firstListPosition = 0; firstListOffset = 0;
        futureResult = null; futureAdapter.notifyDataSetChanged(); secondListPosition = 0; secondListOffset = 0;

        final String url = delegate.getConfig().getUrl(50) + "/v3/api/program/search";
        final byte[] postBody1 = buildPostContent(0, 50, 1);
        final byte[] postBody2 = buildPostContent(0, 50, 2);
        ProgressDialog progress = new ProgressDialog(delegate.getActivity());

        final AsyncTask<Void, Void, List> task = new AsyncTask<Void, Void, List>() {
            final HttpRequest request = new HttpRequest(30000, 10, "search", this::isAborted);

            boolean isAborted() { return isCancelled(); }

            @Override
            protected List doInBackground(Void... voids) {
                // Each page is added even on failure, so the list handed to showResults always
                // holds two entries.
                List results = new ArrayList();
                byte[] data;

                request.postBody = postBody1;
                data = request.execute(url);
                results.add(data == null ? new GuideParser.SearchResult(request.error) :
                                           GuideParser.parseSearch(data, log));

                request.postBody = postBody2;
                data = request.execute(url);
                results.add(data == null ? new GuideParser.SearchResult(request.error) :
                                           GuideParser.parseSearch(data, log));
                return results;
            }

            @Override
            protected void onCancelled() {
                // Cancelling stops the indicators on both lists, and neither result is applied.
                super.onCancelled();
                progress.dismiss();
                if (!isResumed()) { return; }
                pastList  .onRefreshComplete(pastScrollFinished);
                futureList.onRefreshComplete(futureScrollFinished);
            }

            @Override
            protected void onPostExecute(List results) {
                super.onPostExecute(results);
                progress.dismiss();

                if (delegate.getActivity() == null || getView() == null) { return; }
                showResults(results);
            }
        };

        progress.setIndeterminate(true);
        progress.setMessage("検索中");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
        delegate.showDialog(progress);

        task.execute();
    }


    // スクロール位置を退避する
    void saveScrollPosition(int mode) {
        // Records the first visible row and its pixel offset from the list top;
        // setSelectionFromTop later puts that row back at the same offset. With no children,
        // getChildAt(0) is null and the catch resets the position to the top.
        if (mode == 1) {
            if (pastList != null) {
                try {
                    ListView listView = (ListView)pastList.getRefreshableView();
                    firstListPosition = listView.getFirstVisiblePosition();
                    firstListOffset   = listView.getChildAt(0).getTop();
                }
                catch (Throwable ignored) { // ListView が空の場合など
                    firstListPosition = 0;
                    firstListOffset   = 0;
                }
            }
        }
        else {
            if (futureList != null) {
                try {
                    ListView listView = (ListView)futureList.getRefreshableView();
                    secondListPosition = listView.getFirstVisiblePosition();
                    secondListOffset   = listView.getChildAt(0).getTop();
                }
                catch (Throwable ignored) { // ListView が空の場合など
                    secondListPosition = 0;
                    secondListOffset   = 0;
                }
            }
        }
    }

    /**
     * Sets a pastel background chosen by isBlue; it does nothing before the view exists.
     */
    void updateBackground() {
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(isBlue ? 0xFFE9F8FC : 0xFFFDF2F2);
        }
    }

    /**
     * Fills the header from the loaded results and does nothing until both lists have one. The
     * query label is the first non-null of the past kakuchouList, the future kakuchouList, the
     * past keyList and the future keyList, joined by spaces, or ? if all are null. A label over 8
     * characters is cut to 8 plus an ellipsis, so abcdefghij shows as abcdefgh…. The count comes
     * from the selected tab's result, which is why tab clicks call this again.
     */
    void updateHeader() {
        if (pastResult == null || futureResult == null) { return; }

        String query = "?";
        if      (pastResult  .kakuchouList != null) { query = TextUtils.join(" ", pastResult  .kakuchouList); }
        else if (futureResult.kakuchouList != null) { query = TextUtils.join(" ", futureResult.kakuchouList); }
        else if (pastResult  .keyList      != null) { query = TextUtils.join(" ", pastResult  .keyList     ); }
        else if (futureResult.keyList      != null) { query = TextUtils.join(" ", futureResult.keyList     ); }

        if (query.length() > 8) { query = query.substring(0, 8) + "…"; }
        resultCountText.setText(String.format("%sの検索結果：%d件", query, (selectedTab == 1 ? pastResult : futureResult).resultCount));

        if (TextUtils.isEmpty(pastResult.suisengo) && TextUtils.isEmpty(futureResult.suisengo)) {
            suisengoText.setVisibility(View.GONE);
        }
        else {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append("もしかして：");
            int start = stringBuilder.length();
            // The past result's suisengo is preferred; the future one is used only when the past
            // one is empty.
            GuideParser.SearchResult result = TextUtils.isEmpty(pastResult.suisengo) ? futureResult : pastResult;
            final String keyword = result.suisengo;
            stringBuilder.append(keyword);
            int end = stringBuilder.length();

            // The span covers only the keyword, not the prefix, and tapping it starts a new search
            // through searchKeyword.
            stringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    searchKeyword(keyword);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new TextAppearanceSpan(getContext(), isBlue ? DialogStyles.suggest_link_blue : DialogStyles.suggest_link),
                                  start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            suisengoText.setVisibility(View.VISIBLE);
            suisengoText.setText(stringBuilder);
            // LinkMovementMethod is needed for the ClickableSpan to receive taps inside a
            // TextView.
            suisengoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    //==========================================================
    //  from OnItemClickListener - implements で宣言

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null for an out-of-range position, which the check below handles.
        // Programs with status past open the player with 6 and others with 5, together with the
        // station, its area from the controller and the start time.
        GuideParser.ProgramItem item = (GuideParser.ProgramItem)parent.getAdapter().getItem(position);
        if (delegate.getActivity() != null && item != null) {
            ProgramPlayerFragment fragment = ProgramPlayerFragment.newTimeShiftInstance(
                    "past".equals(item.status) ? 6 : 5,
                    item.stationId, delegate.getController().findAreaForStation(item.stationId, false), item.startMillis,
                    false, null);
            delegate.getActivity().addFragment(fragment, 1);
        }
    }


    //==========================================================
    //  from OnClickListener

    @Override
    public void onClick(View view) {
        // ListView 項目以外をタップした時の処理
        int id = view.getId();
        // Switching tabs also refreshes the header, whose count follows the selected tab.
        if (id == ViewIds.tab_past) {
            selectedTab = 1;
            updateTabs();
            updateHeader();
        }
        else if (id == ViewIds.tab_future) {
            selectedTab = 2;
            updateTabs();
            updateHeader();
        }
    }

    //==========================================================
    //  from Fragment - オーバーライドして使う

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_search_result, container, false);
    }

    @Override
    public void onDestroyView() {
        // Listeners are dropped before the view goes away. Scroll positions are saved only for
        // lists that have results, because onViewStateRestored reapplies them only when both
        // results exist. The result fields outlive the view, so a recreated view can show them
        // without reloading.
        View root = getView();
        if (root != null) {
            HeaderViews.clearClickListeners(root);

            for (int click_id : CLICK_IDS) {
                View view = root.findViewById(click_id);
                if (view != null) { view.setOnClickListener(null); }
            }
        }

        if (pastList != null && pastResult != null) {
            saveScrollPosition(1);
            pastList.setOnItemClickListener(null);
        }

        if (futureList != null && futureResult != null) {
            saveScrollPosition(2);
            futureList.setOnItemClickListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops thumbnail redraws while the fragment is not resumed; this pairs with the
        // registration in onResume.
        ActCustomSchema.lifecycle.removeListener(pastImageListener);
        ActCustomSchema.lifecycle.removeListener(futureImageListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        logEvent("search");

        // ImageDownloader コールバック登録
        ActCustomSchema.lifecycle.addListener(pastImageListener);
        ActCustomSchema.lifecycle.addListener(futureImageListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up the header, the tabs and both lists. The adapters are built on the current result
     * fields, which may still hold data from an earlier view of this fragment. Thumbnail and logo
     * sizes are computed here, before any row is inflated, because each row holder reads them when
     * it is created. The tab is chosen last, after its buttons are found.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isBlue = getArguments().getBoolean("is_blue");

        for (int click_id : CLICK_IDS) {
            View v = view.findViewById(click_id);
            if (v != null) { v.setOnClickListener(this); }
        }

        HeaderViews.bindHeader(delegate, view, isBlue, "検索", 5);

        pastTab      = view.findViewById(ViewIds.tab_past);
        pastTab.setOnClickListener(this);
        futureTab    = view.findViewById(ViewIds.tab_future);
        futureTab.setOnClickListener(this);
        dividerTop   = view.findViewById(ViewIds.divider_top);
        dividerMiddle= view.findViewById(ViewIds.divider_middle);
        dividerBottom= view.findViewById(ViewIds.divider_bottom);
        resultCountText=view.findViewById(ViewIds.result_count);
        suisengoText =   view.findViewById(ViewIds.suisengo);

        pastList   = view.findViewById(ViewIds.list_past);
        futureList = view.findViewById(ViewIds.list_future);

        pastList.setOnRefreshListener(    new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // A pull on the past list loads the page after the last loaded one, or page 0 when
                // nothing is loaded.
                loadPage(pastResult == null ? 0 : pastResult.pageIdx + 1, 1 );
            }
        });
        pastList.setAdapter(pastAdapter = new SearchResultAdapter(pastResult));
        pastList.setOnItemClickListener(this);
        ListView listView = pastList.getRefreshableView();
        listView.setFooterDividersEnabled(true);
        listView.setDivider(new ColorDrawable(0xFFB8B8B8));
        listView.setDividerHeight(delegate.dipToPixels(0.5f));


        futureList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                loadPage(futureResult == null ? 0 : futureResult.pageIdx + 1, 2);
            }
        });
        futureList.setAdapter(futureAdapter = new SearchResultAdapter(futureResult));
        futureList.setOnItemClickListener(this);
        listView = futureList.getRefreshableView();
        listView.setFooterDividersEnabled(true);
        listView.setDivider(new ColorDrawable(0xFFB8B8B8));
        listView.setDividerHeight(delegate.dipToPixels(0.5f));

        thumbWidth  = (int)(delegate.displayMetrics.widthPixels * 0.4025f + 0.5f);
        thumbHeight = (int)(thumbWidth / 1.6f + 0.5f);   // アスペクト比 1.6
        rowIconWidth = (int)((rowIconHeight = delegate.dipToPixels(25.0f)) * 172.0f / 40.0f + 0.5f);     // 高さ 25dp, 172:40

        resolveSelectedTab();
    }

    /**
     * Runs after onViewCreated. It shows the sarani view only when the argument asks for it, and
     * clears any pending row limit so all loaded rows show. If either list lacks a result, both
     * first pages are fetched; otherwise the saved scroll positions are put back and the header is
     * rebuilt.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Bundle args = getArguments();
        getView().findViewById(ViewIds.sarani).setVisibility(
                (args != null && args.getBoolean("show_sarani")) ? View.VISIBLE : View.GONE);

        // 背景色更新
        updateBackground();

        pastAdapter  .highlightPosition = -1;
        pastAdapter  .notifyDataSetChanged();
        futureAdapter.highlightPosition = -1;
        futureAdapter.notifyDataSetChanged();

        if (pastResult == null || futureResult == null) {
            loadBothPages();
        }
        else {
            // ListView の current position を復元する
            ((ListView)pastList  .getRefreshableView()).setSelectionFromTop(firstListPosition, firstListOffset);
            ((ListView)futureList.getRefreshableView()).setSelectionFromTop(secondListPosition, secondListOffset);
            updateHeader();
        }
    }


    //==========================================================
    //  BaseFragment のコールバックメソッド

    @Override
    public boolean isAbnormalStateIgnored() {
        // When an activity exists, it pops the back stack and reports the abnormal state as
        // handled; without an activity it returns false.
        if (delegate.getActivity() == null) { return false; }
        else {
            delegate.getActivity().popBackStack(5);
            return true;
        }
    }


    //==========================================================
    //  内部クラス
    static class SearchListViewHolder {
        final TextViewMultilineEllipsize titleText;
        final ImageView logoImage;
        final TextView timeText;
        final ImageView thumbnail;
        final View itemView;

        /**
         * A holder is created once per inflated row and stored as the row's tag, which getView
         * reads back when the row is recycled. It sizes the logo and, in the image layout only,
         * the thumbnail from the owning fragment's computed sizes; the no-image layout has no
         * thumbnail view, hence the null check. The delegate's owner must be this fragment type
         * for the cast to succeed.
         */
        public SearchListViewHolder(FragmentDelegate delegate, View view) {
            view.setTag(this);  // 再利用を識別するため、自分自身をViewのタグに入れておく
            itemView = view;

            thumbnail = view.findViewById(ViewIds.thumbnail);
            logoImage = view.findViewById(ViewIds.station_logo);
            titleText = view.findViewById(ViewIds.title);
            timeText  = view.findViewById(ViewIds.time);

            V6FragmentSearchResult parent = (V6FragmentSearchResult)delegate.owner;
            ViewGroup.LayoutParams layoutParams = logoImage.getLayoutParams();
            layoutParams.width  = parent.rowIconWidth;
            layoutParams.height = parent.rowIconHeight;
            if (thumbnail != null) {
                layoutParams        = thumbnail.getLayoutParams();
                layoutParams.width  = parent.thumbWidth;
                layoutParams.height = parent.thumbHeight;
            }
        }

        public void bind(FragmentDelegate delegate, View view, GuideParser.ProgramItem item) {
            if (item == null) return;
            // Binding is skipped while there is no activity or no small thumbnail cache, leaving
            // the recycled row's previous content in place.
            if (delegate == null || delegate.getActivity() == null || delegate.getActivity().thumbnailCacheSmall == null) { return; }

            // Status future gets its own row background and fallback logo drawable; every other
            // status uses the default ones.
            boolean isFuture = "future".equals(item.status);
            view.setBackgroundResource(isFuture ? ResIds.search_item_bg_future : ResIds.search_item_bg);

            // 放送局ロゴ
            Bitmap logoBitmap = (Bitmap)delegate.getActivity().thumbnailCacheSmall.get(item.stationId);
            // A missing cached logo clears the image, so a recycled row does not keep another
            // station's logo.
            if (logoBitmap == null) { logoImage.setImageDrawable(null); }
            else { logoImage.setImageBitmap(logoBitmap); }

             // テキストセット
            titleText.setText(item.title);
            ProgramTime.FormattedRange time = ProgramTime.formatTimeRange(item.startMillis, item.endMillis, 4);
            timeText.setText(String.format("%s %s-%s", time.label, time.startTime, time.endTime));

            // Only the image layout has a thumbnail. The download is handed to the shared loader
            // with a status-dependent placeholder, and the image listeners above refresh these
            // views after a download.
            if (thumbnail != null) {
                ActCustomSchema.lifecycle.display(thumbnail,
                        item.imageUrl, delegate.getActivity().getLogoDrawable(isFuture));
            }
        }
    }   /// ~内部クラス - SearchListViewHolder

    /**
     * Holds the SearchResult by reference, so rows that showResult appends appear on the next
     * notifyDataSetChanged.
     */
    class SearchResultAdapter extends BaseAdapter {
        GuideParser.SearchResult results;
        int highlightPosition;  // 0 以上なら表示件数をこの位置までに制限する

        public SearchResultAdapter(GuideParser.SearchResult items) {
            results = items;
            highlightPosition = -1;
        }

        public void setResults(GuideParser.SearchResult items) { results = items; }

        /**
         * Two row layouts: type 0 for items with an image URL, and type 1 for missing items or
         * empty URLs. The list only recycles rows of the same type, so a holder always matches its
         * layout.
         */
        @Override public int    getViewTypeCount() { return 2; }
        @Override public int    getItemViewType(int position) {
            GuideParser.ProgramItem item = (GuideParser.ProgramItem)getItem(position);
            return (item == null || TextUtils.isEmpty(item.imageUrl)) ? 1 : 0;
        }
        /**
         * The row limit applies only while it lies between 0 and the loaded size. With 100 rows, a
         * highlightPosition of 50 shows 50 rows and -1 shows all 100.
         */
        @Override public int    getCount() {
            return results == null ? 0 : (highlightPosition >= 0 && highlightPosition <= results.size()) ?
                    highlightPosition : results.size();
        }
        @Override public long   getItemId(int position) { return 0; }
        /**
         * Out-of-range positions give null rather than throwing, and onItemClick and getView both
         * check for that.
         */
        @Override public Object getItem(int position)   {
            return results == null || position < 0 || position >= results.size() ? null : results.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            SearchListViewHolder vh;
            // A recycled row already carries its holder as its tag, set by the
            // SearchListViewHolder constructor.
            if (view != null) { vh = (SearchListViewHolder)view.getTag(); }
            else {
                view = delegate.getLayoutInflater2().inflate(getItemViewType(position) == 1 ? LayoutIds.search_result_item_no_image : LayoutIds.search_result_item,
                            viewGroup, false);
                vh = new SearchListViewHolder(delegate, view);
            }

            GuideParser.ProgramItem item = (GuideParser.ProgramItem)getItem(position);
            if (item != null) {
                vh.bind(delegate, view, item);
            }
            return view;
        }
    }   /// ~内部クラス - SearchResultAdapter
}
