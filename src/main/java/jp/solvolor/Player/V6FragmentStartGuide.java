/*
 * Runs a swipeable start guide of six image pages, with a page indicator, a next button and an
 * optional start button on the last page. onViewCreated builds the pager from pageImageIds. Each
 * page is bound by an ImagePage holder, which loads its bitmap at the stored screen width and
 * recycles it on unbind. Both buttons log whether the last page was reached and then pop the back
 * stack; isAbnormalStateIgnored logs the same way. While the fragment is resumed, an image
 * listener redraws the pager's image views when a load finishes.
 */
package jp.solvolor.Player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.feed.ImageDownloader;
import jp.solvolor.LibUtil.ThreadUtil;
import jp.solvolor.LibUtil.ViewUpdater;

import jp.solvolor.Player.view.PageIndicatorStartGuide;
import jp.solvolor.Player.view.PagerAdapterBase;

public class V6FragmentStartGuide extends BaseFragment
        implements View.OnClickListener
{
    /**
     * Ids that get this fragment as click listener in onViewCreated and lose it in onDestroyView.
     */
    static final int[] nextButtonIds = {
            ViewIds.guideNextButton,
    };

    /**
     * One guide page per entry. The length also sets the indicator's page count and the 1-based
     * page number (6) that counts as complete.
     */
    static final int[] pageImageIds = {
            ResIds.startGuide1,
            ResIds.startGuide2,
            ResIds.startGuide3,
            ResIds.startGuide4,
            ResIds.startGuide5,
            ResIds.startGuide6,
    };

    ViewPager pager;
    PageIndicatorStartGuide indicator;
    StartGuidePagerAdapter adapter;
    /**
     * Display width in pixels, set in onViewCreated and read by ImagePage when it loads bitmaps.
     */
    int screenWidth;
    /**
     * Copied from the "show_start_button" argument; it allows the start button on the last page.
     */
    boolean showStartButton;

    /**
     * Runs when an image finishes loading. While the fragment is resumed, it walks every view
     * under the pager and has ActCustomSchema.lifecycle display each ImageView from its tag.
     */
    final ImageDownloader.ImageListener imageRefreshListener = new ImageDownloader.ImageListener() {
        @Override
        public void onImageLoaded() {
            if (!isResumed()) return;
            ViewUpdater.forEachView(pager, new ViewUpdater.ViewVisitor(){
                @Override
                public void visit(View child) {
                    if (child instanceof  ImageView) {
                        ActCustomSchema.lifecycle.displayFromTag(
                                (ImageView) child);
                    }
                }
            });
        }
    };

    public static  V6FragmentStartGuide
        newInstance(boolean showStartButton)
    {
        Bundle args = new Bundle();
        args.putBoolean("show_start_button", showStartButton);

        V6FragmentStartGuide f = new V6FragmentStartGuide();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onClick(View v) {

        if (delegate.getActivity() == null) return;

        int id = v.getId();
        if (id == ViewIds.guideNextButton) {

            // Turns the 0-based pager position into a 1-based page number, or uses 1 when there is
            // no pager. On the third page, getCurrentItem() is 2, so logTutorialNonComplete(3) is
            // logged. On the sixth page idx equals 6, so completion is logged.
            int idx = (pager != null) ? pager.getCurrentItem() + 1 : 1;
            if (idx == pageImageIds.length) {
                delegate.getActivity().logTutorialComplete();
            } else {
                delegate.getActivity().logTutorialNonComplete(idx);
            }
            delegate.getActivity().popBackStack(1);

        } else if (id == ViewIds.guideStartButton) {

            // The start button is only visible on the last page, so it logs completion without
            // checking the position.
            delegate.getActivity().logTutorialComplete();
            delegate.getActivity().popBackStack(1);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(
                LayoutIds.fragmentStartGuide,
                container, false);
    }

    @Override
    public void onDestroyView() {

        View root = getView();
        if (root != null) {
            for (int id : nextButtonIds) {
                View child = root.findViewById(id);
                if (child != null)
                    child.setOnClickListener(null);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        ActCustomSchema.lifecycle.removeListener(imageRefreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActCustomSchema.lifecycle.addListener(imageRefreshListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an activity the pager is never set up, and pager and indicator stay null.
        if (delegate.getActivity() == null) return;

        pager = (ViewPager) view.findViewById(ViewIds.pager);
        indicator = (PageIndicatorStartGuide) view
                .findViewById(ViewIds.pageIndicator);

        showStartButton = getArguments()
                .getBoolean("show_start_button");

        adapter = new StartGuidePagerAdapter(delegate);

        // Pages are named page0 to page5 and share one layout; ImagePage binds each page by its
        // position.
        for (int i = 0, sz = pageImageIds.length; i < sz; i++) {
            adapter.addPage("page" + i, LayoutIds.startGuidePage,
                    ImagePage.class);
        }

        // The indicator starts on the first page and follows onPageSelected after that.
        indicator.setPages(0, pageImageIds.length);

        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                indicator.setPages(i, pageImageIds.length);
            }

        });


        int[] btnIds = nextButtonIds;
        for (int id : btnIds) {
            View child = view.findViewById(id);
            if (child != null)
                child.setOnClickListener(this);
        }

        // The next button is sized relative to the screen width.
        DisplayMetrics m = getResources().getDisplayMetrics();
        int sysSw = screenWidth = m.widthPixels;

        View btnStart = view.findViewById(ViewIds.guideNextButton);
        ViewGroup.LayoutParams lp = btnStart.getLayoutParams();
        // The button is square, with its side rounded to the nearest pixel. A 1080 px wide screen
        // gives 1080 * 0.14814815 + 0.5, which truncates to 160.
        lp.width = lp.height = (int) (sysSw * 0.14814815f + 0.5f);
        btnStart.setLayoutParams(lp);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    // Records how far the guide was read before handing over to the base class.
    @Override
    public boolean isAbnormalStateIgnored() {

        if (delegate.getActivity() == null)
            return  super.isAbnormalStateIgnored();

        // Uses the same 1-based rule as the next button, but an incomplete exit is logged as a
        // back event.
        int idx = (pager != null) ? pager.getCurrentItem() + 1 : 1;

        if (idx == pageImageIds.length) {
            delegate.getActivity().logTutorialComplete();
        } else {
            delegate.getActivity().logTutorialNonCompleteBack(idx);
        }

        return super.isAbnormalStateIgnored();
    }

    //---------

    public static class StartGuidePagerAdapter
            extends PagerAdapterBase
    {

        public StartGuidePagerAdapter(FragmentDelegate delegate) {
            super(delegate);
        }
    }

    //---------

    public static class ImagePage extends PagerAdapterBase.PageViewHolder {

        /**
         * Bitmap loaded for this page, kept so that onUnbind can recycle it.
         */
        Bitmap bitmap;
        ImageView imageView;
        View startButton;

        public ImagePage(FragmentDelegate host, View view) {
            super(host, view);
        }

        /**
         * Loads the image for this position from pageImageIds at the guide's screen width. The
         * start button is shown only when position is the last index (5) and the guide was created
         * with showStartButton; the guide handles its clicks. host.owner must be a
         * V6FragmentStartGuide.
         */
        @Override
        protected void onBind(int position, View view) {

            if (host.getActivity() == null) return;

            V6FragmentStartGuide guide
                    = (V6FragmentStartGuide) host.owner;

            imageView = (ImageView) view.findViewById(ViewIds.guideImage);
            startButton = view.findViewById(ViewIds.guideStartButton);

            Resources res = host.getActivity().getResources();
            bitmap = ThreadUtil.loadBitmap(res,
                    imageView, pageImageIds[position], guide.screenWidth);

            startButton.setVisibility(
                    (position == pageImageIds.length - 1
                            && guide.showStartButton)
                            ? View.VISIBLE
                            : View.GONE);
            startButton.setOnClickListener(guide);
        }

        /**
         * The drawable is cleared before recycling, so the ImageView no longer references the
         * bitmap. Setting bitmap to null makes a second unbind skip the recycle.
         */
        @Override
        protected void onUnbind(int position, View view) {
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

    }
}
