/*
 * Hosts an endless ViewPager with one program-list page per region from the session info, and acts
 * as the PlayerHost those pages query. updateProgress stores a per-region position pair that
 * getStation reads back, falling back to a requested or random station when nothing has been
 * stored. onViewCreated builds the adapter, sizes the arrays and chooses the start page from saved
 * state, the kept page index, the cached last region or the region and station arguments. The
 * arrays and page index are saved in onSaveInstanceState and read back in onCreate. Program
 * updates and image loads refresh the visible pages.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.LiveTopPagerStrip;
import androidx.viewpager.widget.ViewPager;

import app.obnotor.RegionGroup;
import app.feed.ImageDownloader;
import jp.solvolor.Player.view.PagerAdapterBase;
import live.program.loader.ProgramTracker;
import live.program.loader.StationMap;
import jp.solvolor.LibUtil.ViewUpdater;

public class AreaPagerFragment extends BaseFragment implements PlayerHost {
    public static AreaPagerFragment newInstance(String regionId, String stationId) {
        Bundle bundle = new Bundle();
        bundle.putString("region_id", regionId);
        bundle.putString("station_id", stationId);

        AreaPagerFragment fragment = new AreaPagerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    ViewPager pager;
    LiveTopPagerStrip tabStrip;
    RegionGroup.RegionList regions;
    AreaPagerAdapter adapter;
    StationMap currentRegion;
    HeaderController controller;

    int[] scrollYs, scrollPositions;

    /**
     * The pager runs in infinite mode, so its item number is reduced modulo the region count. With
     * 5 regions the start item for region 2 is 1073741820 + 2, and 1073741822 % 5 gives 2.
     */
    RegionGroup getSelectedRegion() {
        if (pager != null && regions != null && !regions.isEmpty())
            return regions.get(pager.getCurrentItem() % regions.size());
        else
            return null;
    }

    /**
     * -1 means no pager or regions yet; callers then keep the previous pageIndex.
     */
    int getSelectedIndex() {
        if (pager != null && regions != null && !regions.isEmpty())
            return pager.getCurrentItem() % regions.size();
        else
            return -1;
    }

    @Override
    public RegionGroup.RegionList getCurrentProgram() {
        return regions;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    /**
     * position is a real region index in 0..pageCnt-1, not a pager item number.
     */
    @Override
    public void updateProgress(int position, int x, int y) {
        scrollPositions[position] = x;
        scrollYs[position] = y;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    /**
     * Integer.MAX_VALUE in either slot means nothing has been stored for this region. The first
     * value then becomes the requested stationIndex, but only when regionIdx is the requested
     * regionIndex; otherwise it is a random station index in that region. The second value becomes
     * 0.
     */
    @Override
    public IntPair getStation(int regionIdx) {
        IntPair pair = new IntPair();
        pair.first = scrollPositions[regionIdx];
        pair.second = scrollYs[regionIdx];
        if (pair.first == Integer.MAX_VALUE || pair.second == Integer.MAX_VALUE) {
            int defaultTarget = delegate.getRandom().nextInt(regions.get(regionIdx).stations.size());
            pair.first = (stationIndex == Integer.MAX_VALUE || regionIndex != regionIdx) ?
                    defaultTarget : stationIndex;
            pair.second = 0;
        }
        return pair;
    }

    @Override
    public StationMap getAdController() {
        return currentRegion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either array may come back null when its key is absent; onViewCreated reallocates both
        // when needed.
        if (savedInstanceState != null) {
            scrollYs = savedInstanceState.getIntArray("scroll_y");
            scrollPositions = savedInstanceState.getIntArray("scroll_POS");
            pageIndex = savedInstanceState.getInt("page_idx", pageIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_area_pager, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching the adapter in onDestroy releases the pages it still holds.
        if (pager != null) {
            pager.setAdapter(null);
            detachView(pager);
        }
    }

    @Override
    public void onDestroyView() {
        controller.unbind(getView());

        if (delegate.getActivity() != null && delegate.getActivity().programList != null)
            delegate.getActivity().programList.removeCallback(pageListener);

        // Keeps the current page so a new view on this same instance skips the start-page lookup,
        // which only runs while pageIndex is -1.
        int newIndex = getSelectedIndex();
        if (newIndex != -1)
            pageIndex = newIndex;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The header controller pauses here and resumes in onResume(); keep the pairing intact
        // when moving either call.
        controller.onPause();
        // Paired with addListener in onResume, so image events only reach a resumed fragment.
        ActCustomSchema.lifecycle.removeListener(visibilityListener);

        // commit() writes synchronously. Any Throwable is only printed, so a storage error does
        // not stop the pause.
        try {
            RegionGroup curRegion = getSelectedRegion();
            if (curRegion != null)
                delegate.getController().getCache().edit().putString("areafree_last_region_id", curRegion.id).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        logEvent("areafree");

        controller.onResume();
        ActCustomSchema.lifecycle.addListener(visibilityListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each program-list page is asked to save its scroll state before the arrays are written.
        if (adapter != null)
            adapter.pauseHolders();

        if (scrollYs != null)
            outState.putIntArray("scroll_y", scrollYs);
        if (scrollPositions != null)
            outState.putIntArray("scroll_POS", scrollPositions);

        int newIndex = getSelectedIndex();
        // Falls back to the kept pageIndex when the pager gives no selection.
        outState.putInt("page_idx", newIndex == -1 ? pageIndex : newIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (delegate.getActivity() == null)
            return;

        // A new header controller is built for each view; onPause, onResume and onDestroyView use
        // it.
        controller = new HeaderController(delegate, view, true, true, 2, new HeaderController.HeaderInfoSource());

        regions = delegate.getSessionInfo();

        pager = (ViewPager) view.findViewById(R.id.pager);

        tabStrip = (LiveTopPagerStrip) view.findViewById(R.id.tab_strip);

        // Adapter
        adapter = new AreaPagerAdapter(delegate);
        // One page per region; the real count is used below to size the arrays.
        adapter.infinite = true;

        for (RegionGroup group : regions)
            adapter.addPage(group.name, R.layout.page_areafree_programlist, PageProgramList.class);

        // Pages
        int pageCnt = adapter.getRealCount();
        // Reallocation happens only when there are no arrays or the region count changed. Every
        // slot starts at Integer.MAX_VALUE, the "not stored" mark that getStation checks.
        if (scrollYs == null || scrollYs.length != pageCnt) {
            scrollYs = new int[pageCnt];
            scrollPositions = new int[pageCnt];
            for (int i = 0; i < scrollYs.length; i++) {
                scrollYs[i] = Integer.MAX_VALUE;
                scrollPositions[i] = Integer.MAX_VALUE;
            }
        }

        //region Looking For Target Page
        int targetIdx = pageIndex;
        // With saved state the page comes from the bundle (0 if absent), and the argument target
        // is dropped, so region_id and station_id apply only on first creation.
        if (savedInstanceState != null) {
            targetIdx = savedInstanceState.getInt("page_idx");
            regionIndex = Integer.MAX_VALUE;
            stationIndex = Integer.MAX_VALUE;
        } else if (targetIdx == -1) {
            // A random region is the default, replaced by the last region id kept in the cache if
            // that region is still in the list.
            targetIdx = delegate.getRandom().nextInt(regions.size());
            String lastRegionId = delegate.getController().getCache().getString("areafree_last_region_id", null);
            for (int i = 0, size = regions.size(); i < size; i++) {
                if (regions.get(i).id.equals(lastRegionId)) {
                    targetIdx = i;
                    break;
                }
            }
            regionIndex = Integer.MAX_VALUE;
            stationIndex = Integer.MAX_VALUE;
            String stationId = getArguments().getString("station_id");
            String regionId = getArguments().getString("region_id");
            // A region argument with a station found in it targets both. A region alone selects
            // that page. A station not found in the given region leaves the page as chosen above.
            int index = regions.indexOfId(regionId);
            if (index != -1) {
                if (!TextUtils.isEmpty(stationId)) {
                    int index2 = regions.get(index).stations.indexOfId(stationId);
                    if (index2 != -1) {
                        targetIdx = index;
                        regionIndex = index;
                        stationIndex = index2;
                    }
                } else
                    targetIdx = index;
            }

            // The station is still unplaced: search the chosen page's region first, then every
            // region in order, taking the first match. If station "x" is only in region 3, page,
            // regionIndex and stationIndex all follow region 3.
            if (stationIndex == Integer.MAX_VALUE && !TextUtils.isEmpty(stationId)) {
                int index3 = regions.get(targetIdx).stations.indexOfId(stationId);
                if (index3 != -1) {
                    regionIndex = targetIdx;
                    stationIndex = index3;
                }

                if (stationIndex == Integer.MAX_VALUE) {
                    for (int i = 0, size = regions.size(); i < size; i++) {
                        index3 = regions.get(i).stations.indexOfId(stationId);
                        if (index3 != -1) {
                            regionIndex = i;
                            stationIndex = index3;
                            targetIdx = i;
                            break;
                        }
                    }
                }
            }
        }
        //endregion

        pager.setAdapter(adapter);
        // Start near the middle of the endless pager so that both directions can be scrolled
        pager.setCurrentItem((1073741823 / pageCnt * pageCnt) + (targetIdx % pageCnt));
        // Removed again in onDestroyView.
        delegate.getActivity().programList.addCallback(pageListener);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (delegate.getActivity() == null)
            return;

        // Styles the tab strip; the indicator is a drawable rather than a solid color.
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColor(0xff00a7e9);
        tabStrip.setTextColor(0xff00a7e9);
        // The indicator image is drawn by LiveTopPagerStrip.
        tabStrip.setIndicatorImage(ContextCompat.getDrawable(delegate.getActivity(), R.drawable.divider_horizontal_solvolor_solid), false);
        tabStrip.setBackgroundColor(0xffe2f4f9);
    }

    // Vars
    int pageIndex = -1;

    /**
     * Integer.MAX_VALUE means no requested station. getStation uses stationIndex only for the page
     * at regionIndex.
     */
    int regionIndex = Integer.MAX_VALUE, stationIndex = Integer.MAX_VALUE;

    /**
     * Ignored until the base class reports the view as created. Otherwise it keeps the StationMap
     * that getAdController returns and refreshes every program-list page.
     */
    final ProgramTracker.Callback pageListener = new ProgramTracker.Callback() {
        @Override
        public void onProgramUpdated(StationMap program, int index) {
            if (!viewCreated)
                return;

            currentRegion = program;
            adapter.resumeHolders();
        }
    };

    /**
     * After an image load, and only while resumed, walks the pager's view tree and redisplays each
     * station_logo ImageView from its tag.
     */
    final ImageDownloader.ImageListener visibilityListener = new ImageDownloader.ImageListener() {
        @Override
        public void onImageLoaded() {
            if (!isResumed())
                return;

            ViewUpdater.forEachView(pager, new ViewUpdater.ViewVisitor() {
                @Override
                public void visit(View view) {
                    if (R.id.station_logo == view.getId() && view instanceof ImageView)
                        ActCustomSchema.lifecycle.displayFromTag((ImageView) view);
                }
            });
        }
    };

    //region [PagerAdapter]
    static class AreaPagerAdapter extends PagerAdapterBase {
        public AreaPagerAdapter(FragmentDelegate delegate) {
            super(delegate);
        }

        /**
         * Only PageProgramList holders are touched; other holder types are skipped.
         */
        public void pauseHolders() {
            for (int i = 0, size = holders.size(); i < size; i++) {
                PageViewHolder holder = holders.valueAt(i);
                if (holder instanceof PageProgramList)
                    ((PageProgramList)holder).saveScrollState();
            }
        }

        /**
         * Counterpart of pauseHolders, run when the program list reports an update.
         */
        public void resumeHolders() {
            for (int i = 0, size = holders.size(); i < size; i++) {
                PageViewHolder holder = holders.valueAt(i);
                if (holder instanceof PageProgramList)
                    ((PageProgramList)holder).updateProgram();
            }
        }
    }
    //endregion
}
