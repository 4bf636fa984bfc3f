/*
 * Lets the user pick a station from an endlessly swiping pager. Page 0 lists the stations of the
 * controller's current area, and each later page shows one region group from the session info.
 * Each page is a Page holder whose grid uses a StationGridAdapter: it draws logos through
 * StationViewHolder and sends taps back to playStation, which decides how playback is dispatched.
 * lastStationId marks the live station; refreshLiveStation updates it on resume and on player
 * events 201 and 203, then refreshes the pages. The selected page survives view recreation through
 * pageIndex and the "page_idx" saved-state key.
 */
package jp.solvolor.Player;

import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.LiveTopPagerStrip;
import androidx.viewpager.widget.ViewPager;

import app.obnotor.FmApi;
import app.obnotor.Prefecture;
import app.obnotor.RegionGroup;
import app.obnotor.Station;
import app.feed.PlayStatusReceiver;
import app.feed.StatusCodeNames;

import jp.solvolor.LibUtil.ThreadUtil;
import jp.solvolor.Player.view.PagerAdapterBase;

public class V6FragmentStationSelect extends BaseFragment {

    /**
     * Grey filter for logos: each colour channel becomes 0.1495 R + 0.2935 G + 0.057 B + 128, and
     * alpha is kept. The weights sum to 0.5, so black becomes grey 128 and white gives 255.5,
     * which clamps to 255, for a washed-out look.
     */
    static final
    ColorMatrixColorFilter stationColorFilter
            = new ColorMatrixColorFilter(new float[]{
            0.1495f, 0.2935f, 0.057f, 0, 128,
            0.1495f, 0.2935f, 0.057f, 0, 128,
            0.1495f, 0.2935f, 0.057f, 0, 128,
            0,       0,       0,      1, 0
    });

    ViewPager pager;
    LiveTopPagerStrip pagerStrip;
    StationPagerAdapter stationPagerAdapter;

    /**
     * Current area and its station list, read in onViewCreated. They fill page 0 and are used to
     * check whether a regional station also belongs to the current area.
     */
    Prefecture headerStation;
    Station.StationList headerPrograms;
    /**
     * Region groups for pages 1 onward: page n shows stationGroups.get(n - 1).
     */
    RegionGroup.RegionList stationGroups;

    /**
     * Id of the station drawn with the selected frame. It is compared with the live or cached
     * station before pages are refreshed.
     */
    String lastStationId;

    final StatusCodeNames playerListener
            = new StatusCodeNames()
    {
        @Override
        public void onEvent(int code) {

            if (code == 201
                    || code == 203)
            {
                refreshLiveStation();
            }
        }
    };

    public static V6FragmentStationSelect newInstance() {

        Bundle bundle = new Bundle();

        V6FragmentStationSelect f = new V6FragmentStationSelect();
        f.setArguments(bundle);

        return f;
    }

    /**
     * Last known real page, or -1 for none. It is restored in onCreate, updated in onDestroyView
     * and used as the default when the view is rebuilt.
     */
    int pageIndex = -1;

    /**
     * Static bridge that lets the grid adapter reach this fragment's private playStation.
     */
    static void selectStation(V6FragmentStationSelect frag,
                              int idx, Station station) {
        frag.playStation(idx, station);
    }

    /**
     * A null station does nothing. Page 0 plays as type 1 with the current area id. On a regional
     * page, an analog-only antenna plays as type 2 with the region id. Otherwise the station plays
     * as type 1 if headerPrograms contains it; if not, a dialog is shown and popBackStack is
     * called with 1 and then 6 instead of playing.
     */
    private void playStation(int pageIdx, Station station) {

        if (delegate.getActivity() == null) return;

        if (station != null) {
            if (pageIdx == 0) {
                delegate.getActivity()
                        .dispatchPlay(1,
                                station.stationId,
                                headerStation.id,
                                true);
            } else {

                RegionGroup region = stationGroups.get(pageIdx - 1);

                if (FmApi
                        .isOnlyAnalogAntenna(delegate.appContext))
                {
                    delegate.getActivity()
                            .dispatchPlay(2,
                                    station.stationId,
                                    region.id,
                                    true);
                } else {

                    Station chk = headerPrograms.findById(station.stationId);
                    if (chk != null) {
                        delegate.getActivity()
                                .dispatchPlay(1,
                                        station.stationId,
                                        headerStation.id,
                                        true);
                    } else {

                        ActCustomSchema act = delegate.getActivity();

                        delegate.showDialog(SchemaDialog.createDialog(act));

                        act.popBackStack(1);
                        act.popBackStack(6);
                    }
                }
            }
        }
    }

    //--------

    static class StationPagerAdapter extends PagerAdapterBase {

        public StationPagerAdapter(FragmentDelegate delegate) {
            super(delegate);
        }

        // Redraws every bound page, e.g. after the current station changed.
        public void refreshPages() {

            // Holders that are not Page are skipped. A Page is refreshed by notifying its grid
            // adapter, which rebinds the visible cells and so redraws the selected frame.
            int size = holders.size();
            for (int i = 0; i < size; i++) {

                PageViewHolder holder = holders.valueAt(i);
                if (holder instanceof Page) {
                    Page page = (Page) holder;
                    page.refresh();
                }
            }
        }
    }

    //--------


    int currentPageIndex() {

        // The pager is infinite, so the raw item is reduced modulo the real page count (the groups
        // plus page 0). With 3 groups and item 1073741822, 1073741822 % 4 gives page 2, the second
        // region. -1 means no index can be computed yet.
        if (pager == null) return -1;
        if (stationGroups == null) return -1;
        if (stationGroups.isEmpty()) return -1;

        int size = stationGroups.size() + 1;
        return pager.getCurrentItem() % size;
    }

    /**
     * Chooses the station to highlight. During time-free playback, or when there is no station, it
     * falls back to the cached "header_last_live_station_id", and a null cache leaves the
     * highlight unchanged. Pages are refreshed only when the id changes, and stationPagerAdapter
     * must exist when it does.
     */
    void refreshLiveStation() {

        if (delegate.getController() == null) return;

        PlayStatusReceiver status = delegate.getController()
                .getRecorder();

        Station station = status.getStation();

        if (status.isTimeFree()
                || station == null) {

            String lastStationId2 = delegate.getController()
                    .getCache().getString("header_last_live_station_id", null);
            if (lastStationId2 != null
                    && !lastStationId2.equals(lastStationId)) {
                lastStationId = lastStationId2;
                stationPagerAdapter.refreshPages();
            }

        } else {

            if (!station.stationId.equals(lastStationId)) {
                lastStationId = station.stationId;
                stationPagerAdapter.refreshPages();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the page selected before the fragment was recreated; the value stays -1 when
        // the key is absent.
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState
                    .getInt("page_idx", pageIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(
                LayoutIds.fragmentStationSelect,
                container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is dropped and the pager detached once the fragment itself is destroyed, not
        // on every view teardown.
        if (pager != null) {
            pager.setAdapter(null);
            detachView(pager);
        }
    }

    @Override
    public void onDestroyView() {

        View root = getView();
        if (root != null) {

           HeaderViews.clearClickListeners(root);
        }

        // Remembers the real page before the view goes away, so a rebuilt view without saved state
        // reopens the same page.
        int currentPgIdx = currentPageIndex();
        if (currentPgIdx != -1) {
            pageIndex = currentPgIdx;
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (delegate.getController() != null) {
            delegate.getController().removeListener(playerListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (delegate.getController() != null) {
            delegate.getController().addListener(playerListener);
        }

        refreshLiveStation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the live page if there is one; when none can be computed, the remembered pageIndex
        // is saved instead.
        int currentPgIdx = currentPageIndex();
        outState.putInt("page_idx",
                          (currentPgIdx == -1) ? pageIndex : currentPgIdx);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an activity nothing is built, and pager, pagerStrip and the adapter stay null.
        if (delegate.getActivity() == null) return;

        HeaderViews.bindHeader(delegate, view, true, "選局", 1);

        stationGroups = delegate.getSessionInfo();
        // headerStation is used directly afterwards, so getCurrentArea must not return null here.
        headerStation = delegate.getController().getCurrentArea();
        headerPrograms = delegate.getController()
                    .getAreaData(headerStation.id);

        pager = (ViewPager) view.findViewById(ViewIds.pager);
        pagerStrip = (LiveTopPagerStrip) view.findViewById(ViewIds.pagerStrip);

        stationPagerAdapter = new StationPagerAdapter(delegate);
        stationPagerAdapter.infinite = true;

        // Page 0 is the current area, titled with its name. One page per region group follows, so
        // page indices are stationGroups indices shifted by one.
        stationPagerAdapter.addPage(headerStation.name,
                                    LayoutIds.stationSelectPage,
                                    Page.class);

        for (RegionGroup group : stationGroups) {
            stationPagerAdapter.addPage(group.name,
                                        LayoutIds.stationSelectPage,
                                        Page.class);
        }

        int realCount = stationPagerAdapter.getRealCount();

        // The default page is the saved "page_idx" (0 if missing) when restoring, otherwise the
        // remembered pageIndex. If that is -1, it is the region matching the recorder's station
        // area, or page 0 when none matches. For example, an area equal to stationGroups.get(2).id
        // selects page 3.
        int defPos = pageIndex;
        if (savedInstanceState != null) {
            defPos = savedInstanceState.getInt("page_idx");
        } else {

            if (defPos == -1) {

                //前回の再生エリアを選択させる.

                defPos = 0;

                String stationArea = delegate.getController()
                        .getRecorder().getStationArea();

                if (stationArea != null) {

                    for (int i = 0, sz = stationGroups.size(); i < sz; i++) {
                        RegionGroup group = stationGroups.get(i);
                        if (stationArea.equals(group.id)) {
                            defPos = i + 1;
                            break;
                        }
                    }
                }
            }
        }

        pager.setAdapter(stationPagerAdapter);
        // Starts at a multiple of realCount near 1073741823, so item % realCount equals defPos and
        // there is room to swipe backwards. With realCount 4 and defPos 2, this gives 268435455 *
        // 4 + 2 = 1073741822.
        pager.setCurrentItem(
                ((1073741823 / realCount) * realCount) + defPos % realCount);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (delegate.getActivity() == null) return;

        // The colours are ARGB values: opaque blue for the underline, indicator and text, on a
        // pale blue background.
        pagerStrip.setDrawFullUnderline(true);
        pagerStrip.setTabIndicatorColor(0xff00a7e9);
        pagerStrip.setTextColor(0xff00a7e9);
        pagerStrip.setIndicatorImage(
                ContextCompat.getDrawable(delegate.getActivity(), ResIds.pagerStripTab),
                false);
        pagerStrip.setBackgroundColor(0xffe2f4f9);
    }

    //--------

    public static class Page extends PagerAdapterBase.PageViewHolder {

        final V6FragmentStationSelect
                owner;

        final GridView gridView;
        StationGridAdapter stationAdapter;
        int position;

        public Page(FragmentDelegate host, View view) {
            super(host, view);

            owner = (V6FragmentStationSelect) host.owner;
            gridView = (GridView) view.findViewById(ViewIds.stationGrid);

            // Taps go to whichever grid adapter is currently bound, so a rebind that replaces the
            // station list needs no new listener.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView,
                                        View view, int pos, long id) {
                    stationAdapter.selectItem(pos);
                }
            });
        }

        /**
         * Page 0 reuses the current area's list. A regional page keeps only stations that are
         * area-free or that the controller can find; a region of five stations with two found and
         * one area-free shows three. Each bind builds a new grid adapter that records the
         * position, so taps know their page.
         */
        @Override
        protected void onBind(int position, View view) {

            this.position = position;

            if (host.getActivity() == null) return;

            Station.StationList list;

            if (position == 0) {
                list = owner.headerPrograms;
            } else {
                RegionGroup data = owner.stationGroups.get(position - 1);
                list = new Station.StationList();

                for (Station s : (Iterable<Station>) data.stations) {

                    if (s.areaFree
                            || host.getController().findStation(s.stationId) != null)
                    {
                        list.add(s);
                    }
                }
            }

            stationAdapter = new StationGridAdapter(host, position, list);
            gridView.setAdapter(stationAdapter);
        }

        @Override
        protected void onUnbind(int position, View view) {
            gridView.setOnItemClickListener(null);
            host.owner.detachView(gridView);
        }

        public void refresh() {
            if (stationAdapter != null) {
                stationAdapter.notifyDataSetChanged();
            }
        }

    }



    //--------

    static class StationViewHolder {

        final StationGridAdapter adapter;
        final ImageView logoView;

        /**
         * The item view is the logo ImageView itself, and it carries this holder in its tag so
         * getView can reuse it.
         */
        public StationViewHolder(StationGridAdapter gridAdapter, View view) {
            view.setTag(this);

            adapter = gridAdapter;
            logoView = (ImageView) view;
        }

        /**
         * Shows the cached small thumbnail for the station, or clears the logo when none is
         * cached; analog logos get the grey filter. The live station (lastStationId) gets the
         * selected frame as background, filtered the same way. Every other cell has its background
         * cleared, so a recycled view drops an old frame.
         */
        public void bind(Station info, boolean analog) {

            if (adapter.host.getActivity() == null) return;

            Bitmap bitmap = (Bitmap) adapter.host.getActivity()
                    .thumbnailCacheSmall.get(info.stationId);
            if (bitmap == null) {
                logoView.setImageDrawable(null);
            } else {
                logoView.setImageBitmap(bitmap);
                logoView.setColorFilter(analog
                        ? stationColorFilter : null);
            }

            if (info.stationId.equals(
                    adapter.owner.lastStationId))
            {
                logoView.setBackgroundResource(
                        ResIds.stationSelectedFrame);

                logoView.getBackground()
                        .setColorFilter(analog
                                ? stationColorFilter : null);

            } else {
                ThreadUtil.setBackground(
                        logoView, null);
            }
        }
    }

//----------

    static class StationGridAdapter extends BaseAdapter {

        final FragmentDelegate host;
        final V6FragmentStationSelect owner;
        final LayoutInflater inflater;
        final Station.StationList stations;

        final int position;
        final int itemWidth;
        final int itemHeight;

        public StationGridAdapter(FragmentDelegate host, int position, Station.StationList stations) {
            this.host = host;
            this.position = position;
            this.stations = stations;

            this.inflater = host.getActivity().getLayoutInflater();
            this.owner = (V6FragmentStationSelect) host.owner;

            itemWidth = host.dipToPixels(25f);
            itemHeight = (int) (itemWidth * 172f / 40f + 0.5f);
        }

        /**
         * Passes this grid's page position along so that playStation can tell page 0 from regional
         * pages.
         */
        public void selectItem(int i) {
            Station info = (Station) stations.get(i);
            V6FragmentStationSelect.selectStation(
                    this.owner, position, info);
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public Object getItem(int i) {
            return stations.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            StationViewHolder vh;
            // A recycled view already carries its holder in the tag; otherwise the item is
            // inflated and a new holder attached.
            if (view != null) {
                vh = (StationViewHolder) view.getTag();
            } else {
                view = host.getLayoutInflater2().inflate(
                        LayoutIds.stationGridItem,
                        viewGroup, false);

                vh = new StationViewHolder(this, view);
                view.setTag(vh);
            }

            Station info = (Station) stations.get(i);

            // Logos are greyed only on regional pages, and only when a controller exists and the
            // antenna is not analog-only. Page 0 is never greyed.
            boolean analog = (position != 0)
                    && host.getController() != null
                    && !FmApi.isOnlyAnalogAntenna(host.appContext);
            vh.bind(info, analog);

            return view;
        }
    }

}
