/*
 * Shows a horizontally paged, endlessly wrapping list of stations for one area, where each page
 * holds one broadcast day of programs for that station. It serves as a live timetable and, when
 * the instance is not a TimeTableFragment, as a time-free catalogue. The fragment resolves an
 * area, a station and a target time from saved state, arguments, stored preferences or the player.
 * loadPages then builds the station list and a ProgramPagerAdapter whose PageProgramList pages
 * fetch programs through the activity's session helper. Changing the date, by a picker or by
 * pulling past a list end, goes through setTargetTime, which marks every ScrollState stale and
 * reloads the bound pages. While resumed, listeners and a two-second timer keep rows redrawn and
 * listening limits refreshed.
 */
package jp.solvolor.Player;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.viewpager.widget.TimeShiftTopPagerStrip;
import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.solvolor.Player.view.PagerAdapterBase;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;

import live.program.loader.LoadListener;
import live.program.loader.LoadRequest;
import live.program.loader.LoadResult;
import live.program.loader.ProgramTracker;
import live.program.loader.StationMap;
import live.program.loader.StationProgramLoader;

import jp.solvolor.LibUtil.Logger;

import app.feed.SolvolorManager;
import app.feed.StatusCodeNames;

import app.obnotor.TimeFreeLimiterStore.EntryList;
import app.obnotor.TimeFreeLimiterStore.ProgramRecord;
import app.obnotor.Prefecture;
import app.obnotor.GuideParser.ProgramItem;
import app.obnotor.GuideParser.ProgramList;
import app.obnotor.GuideParser.StationPrograms;
import app.obnotor.ProgramTime;
import app.obnotor.Station;
import app.obnotor.Station.StationList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V6FragmentTimeTableBase extends BaseFragment {
    /**
     * True when this instance is a TimeTableFragment. It is set in onViewCreated and picks
     * timetable or time-free preference keys, colors, resources and click behavior everywhere
     * else.
     */
    boolean isTimeTable;
    HeaderController header;
    /**
     * Wall-clock time at which a picker was last opened. It is passed to the picker and later to
     * takePendingResult and consumePendingDate, so only results of that opening are taken. It is
     * saved in the instance state so the match survives recreation.
     */
    long pickerOpenTime;
    /**
     * Station id remembered across view destruction. onDestroyView and the saved state fill it
     * from the current page, and onViewStateRestored looks the station up from it.
     */
    String id;
    ProgramPagerAdapter pagerAdapter;
    Prefecture area;
    ViewPager pager;
    StationList pages;
    TimeShiftTopPagerStrip timeShiftTopStrip;
    /**
     * Per-page scroll positions, indexed by the page's real station index. getScrollState grows
     * the list on demand, and every PageProgramList reads and writes it.
     */
    final ArrayList<ScrollState> scrollPositions = new ArrayList<>();
    /**
     * Time in milliseconds whose broadcast day every page shows. Zero or negative means unset, and
     * onViewStateRestored replaces it.
     */
    long targetTime = 0;
    /**
     * Redraws all bound program lists when the activity's program tracker reports a change, but
     * only while the fragment's view exists.
     */
    final ProgramTracker.Callback dataListener = new ProgramTracker.Callback() {
        @Override
        public void onProgramUpdated(StationMap stationMap, int i) {
            if (V6FragmentTimeTableBase.this.viewCreated) {
                V6FragmentTimeTableBase.this.pagerAdapter.notifyPagesChanged();
            }
        }
    };
    /**
     * Only event codes 201, 202 and 203 redraw the bound lists; every other code is ignored.
     */
    final StatusCodeNames eventListener = new StatusCodeNames() {
        @Override
        public void onEvent(int i) {
            if (V6FragmentTimeTableBase.this.viewCreated) {
                switch (i) {
                    case 201:
                    case 202:
                    case 203:
                        V6FragmentTimeTableBase.this.pagerAdapter.notifyPagesChanged();
                        return;
                }
            }
        }
    };
    /**
     * Removing its own pending post first keeps at most one copy queued. While resumed, it
     * refreshes listening limits on every page and reposts itself every 2000 ms. After onPause the
     * chain stops at its next run.
     */
    final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            V6FragmentTimeTableBase.this.delegate.handler.removeCallbacks(V6FragmentTimeTableBase.this.periodicRefresh);
            if (V6FragmentTimeTableBase.this.isResumed()) {
                V6FragmentTimeTableBase.this.pagerAdapter.refreshPrices();
                V6FragmentTimeTableBase.this.delegate.handler.postDelayed(V6FragmentTimeTableBase.this.periodicRefresh, 2000L);
            }
        }
    };

    /**
     * Static entry point that PageProgramList's pull handlers use to reach the private
     * setTargetTime.
     */
    static void applyTargetTime(V6FragmentTimeTableBase base, long time) {
        base.setTargetTime(time);
    }

    /**
     * Builds the arguments bundle that onViewStateRestored reads on first initialization; the
     * three keys must stay in step with that method.
     */
    public static Bundle createArguments(String str, String str2, long j) {
        Bundle bundle = new Bundle();
        ActCustomSchema.log.debug("encodeArguments: %s,%s,%s", Long.valueOf(j), str, str2);
        bundle.putString("area_id", str);
        bundle.putString("station_id", str2);
        bundle.putLong("target_time", j);
        return bundle;
    }

    /**
     * States are marked stale before reloading, so each page scrolls to the program covering the
     * new time when its load finishes, instead of restoring its old position. Only pages the
     * adapter currently holds reload here; the others load when they are next bound.
     */
    private void setTargetTime(long j) {
        this.targetTime = j;
        markScrollStatesStale();
        this.pagerAdapter.reloadPages();
    }

    /**
     * Parses a JSON array of ScrollState objects and skips entries that are not objects. If the
     * text does not parse, the constructor throws before clear, so the existing states stay and
     * the error is only printed.
     */
    void restoreScrollStates(String str) {
        try {
            JSONArray jSONArray = new JSONArray(str);
            this.scrollPositions.clear();
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject optJSONObject = jSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    this.scrollPositions.add(ScrollState.fromJson(optJSONObject));
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns null when serialization fails, and onSaveInstanceState then leaves the scroll key
     * out.
     */
    String serializeScrollStates() {
        try {
            JSONArray jSONArray = new JSONArray();
            for (ScrollState scrollState : this.scrollPositions) {
                jSONArray.put(scrollState.toJson());
            }
            return jSONArray.toString();
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Scans programs in order for the first one whose end time is after the target time. Example:
     * programs ending at 05:00, 06:00 and 07:00 with a 05:30 target stop at index 1 and return 2.
     * A target past all programs returns size, which with the header offset points at the last
     * program. An empty list gives 0.
     */
    public int findTargetPageIndex(ProgramList programList) {
        long j = this.targetTime;
        int size = programList.size();
        if (size == 0) {
            return 0;
        }
        for (int i = 0; i < size; i++) {
            if (j < ((ProgramItem) programList.get(i)).endMillis) {
                // list positions are offset by one for the header row
                return i + 1;
            }
        }
        return size;
    }

    /**
     * The pager wraps endlessly, so its item index is reduced modulo the station count. Returns
     * null before a pager or any station exists.
     */
    Station getCurrentPage() {
        StationList stationList;
        if (this.pager == null || (stationList = this.pages) == null || stationList.isEmpty()) {
            return null;
        }
        return (Station) this.pages.get(this.pager.getCurrentItem() % this.pages.size());
    }

    /**
     * Takes the area chosen in the area picker opened at pickerOpenTime. Only a different area
     * rebuilds the pages, and it does so with no preferred station, so a random station is shown.
     */
    void refreshArea() {
        Prefecture takePendingResult = AreaListFragment.takePendingResult(this.pickerOpenTime);
        if (takePendingResult != null && !takePendingResult.id.equals(this.area.id)) {
            this.area = takePendingResult;
            markScrollStatesStale();
            loadPages(null);
        }
    }

    /**
     * A non-positive value means no date was picked for this opening, and the target time is left
     * as it is.
     */
    void applyPickerTime() {
        long a2 = DateSelectFragment.consumePendingDate(this.pickerOpenTime);
        if (a2 > 0) {
            setTargetTime(a2);
        }
    }

    /**
     * A stale state tells its page to ignore the saved position and jump to the target program on
     * the next load. saveScrollPosition also refuses to overwrite a stale state.
     */
    void markScrollStatesStale() {
        Iterator<ScrollState> it = this.scrollPositions.iterator();
        while (it.hasNext()) {
            it.next().stale = true;
        }
    }

    /**
     * Rebuilds the station list and pager adapter for the current area and target time, and
     * selects the station with the given id when it can be placed. Nothing happens while no
     * activity is attached.
     */
    void loadPages(String str) {
        if (this.delegate.getActivity() == null) {
            return;
        }
        Logger logger = log;
        Object[] objArr = new Object[3];
        objArr[0] = ProgramTime.formatTimeOfDay(this.targetTime);
        objArr[1] = this.area == null ? null : this.area.id;
        objArr[2] = str;
        logger.debug("load_pages: target_time=%s,area=%s,station=%s (before adjust)", objArr);
        // dayStart is the start of today's broadcast day by the player's clock; 604800000 ms is
        // seven days.
        long dayStart = ProgramTime.broadcastDayStart(this.delegate.getPlayerState().getElapsedTime());
        long j = dayStart - 604800000L;
        long j2 = dayStart + 604800000L;
        long j3 = this.targetTime;
        // keep the target time within one week before and after today
        if (j3 >= j) {
            // A target before the window keeps j at dayStart minus seven days. A target at or
            // after dayStart plus seven days becomes the last millisecond inside the window,
            // dayStart + 604799999. Example: a target ten days ahead ends one millisecond short of
            // seven days ahead.
            if (j3 >= j2) {
                j = dayStart + 604799999L;
            } else {
                j = j3;
            }
        }
        this.targetTime = j;
        // Without a valid account, the area is reset to the controller's current area, and the
        // station search below never switches area.
        boolean hasRecord = this.delegate.getController().getLoginState().isAccountValid();
        if (this.area == null || !hasRecord) {
            this.area = this.delegate.getController().getCurrentArea();
        }
        // Stations of the user's current area; a station that is not area-free is kept only if it
        // appears here.
        StationList areaData = this.delegate.getController().getAreaData(this.delegate.getController().getCurrentArea().id);
        int i2;
        // Repeats only while a requested station is missing from this area's pages, the account is
        // valid and another area carrying it is found. Each pass rebuilds pages from scratch for
        // this.area.
        while (true) {
            log.debug("load_pages:area=%s", this.area.id);
            this.pages = new StationList();
            Iterator<Station> it = this.delegate.getController().getAreaData(this.area.id).iterator();
            while (it.hasNext()) {
                Station next = it.next();
                // Skips a station when time-free mode is on and it is not time-free, or when it is
                // not area-free and is missing from the current area's stations.
                if (!this.isTimeTable && !next.timeFree || !next.areaFree && areaData.findById(next.stationId) == null) {
                    continue;
                }
                this.pages.add(next);
            }
            // A random page is the default selection. It is kept when no station id was requested
            // or the station cannot be placed.
            i2 = this.delegate.getRandom().nextInt(this.pages.size());
            if (str == null) {
                break;
            }
            int indexOfId = this.pages.indexOfId(str);
            if (indexOfId != -1) {
                i2 = indexOfId;
                break;
            }
            if (!hasRecord) {
                break;
            }
            // Looks up an area that carries the requested station, passing whether time-free mode
            // is on. On success the loop repeats with that area.
            String findAreaForStation = this.delegate.getController().findAreaForStation(str, !this.isTimeTable);
            if (findAreaForStation == null) {
                break;
            }
            this.area = Prefecture.findById(findAreaForStation);
        }
        this.pagerAdapter = new ProgramPagerAdapter(this.delegate);
        // With infinite set, item indices are reduced modulo the page count elsewhere, as in
        // getCurrentPage.
        this.pagerAdapter.infinite = true;
        Iterator<Station> it2 = this.pages.iterator();
        while (it2.hasNext()) {
            this.pagerAdapter.addPage(it2.next().stationId, LayoutIds.page_program_list, PageProgramList.class);
        }
        int size = this.pages.size();
        this.pager.setAdapter(this.pagerAdapter);
        // Starts near the middle of the index range at a multiple of size, so swiping works in
        // both directions and the item maps back to station i2. Example: size 5 and i2 2 give
        // 1073741820 + 2, and 1073741822 % 5 is 2.
        this.pager.setCurrentItem(((1073741823 / size) * size) + (i2 % size));
    }

    /**
     * Clamps the index to 0..300, then appends fresh states (position -1, not stale) until that
     * index exists. Callers always get a non-null state, and the list never grows past 301
     * entries.
     */
    ScrollState getScrollState(int i) {
        int max = Math.max(0, Math.min(i, 300));
        while (max >= this.scrollPositions.size()) {
            this.scrollPositions.add(new ScrollState());
        }
        return this.scrollPositions.get(max);
    }

    /**
     * Records the opening time before creating the picker, so refreshArea can match the picker's
     * later result.
     */
    void showTimeTablePicker() {
        this.pickerOpenTime = System.currentTimeMillis();
        if (this.delegate.getActivity() != null) {
            this.delegate.getActivity().addFragment(AreaListFragment.newInstance(this.isTimeTable, this.area.id, this.pickerOpenTime), 3);
        }
    }

    /**
     * Opens the date picker seeded with the current target time; applyPickerTime consumes the
     * result on resume.
     */
    void showDateChangePicker() {
        this.pickerOpenTime = System.currentTimeMillis();
        if (this.delegate.getActivity() != null) {
            this.delegate.getActivity().addFragment(DateSelectFragment.newInstance("日付変更", this.isTimeTable, this.targetTime, false, this.pickerOpenTime), 3);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            String string = bundle.getString("scroll");
            if (string != null) {
                restoreScrollStates(string);
            }
            this.targetTime = bundle.getLong("target_time");
            this.id = bundle.getString("station_id");
            this.area = Prefecture.findById(bundle.getString("area_id"));
            this.pickerOpenTime = bundle.getLong("time_picker_open");
            Logger logger = log;
            Object[] objArr = new Object[3];
            objArr[0] = ProgramTime.formatTimeOfDay(this.targetTime);
            objArr[1] = this.area == null ? null : this.area.id;
            objArr[2] = this.id;
            logger.debug("onCreate: restore target_time=%s,area=%s,station=%s", objArr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(LayoutIds.fragment_time_table, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // Detaches the pager and clears its adapter so its pages unbind, then drops the pager
        // reference.
        super.onDestroy();
        if (this.pager != null) {
            detachView(this.pager);
            this.pager.setAdapter(null);
            this.pager = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Remembers the shown station before the view goes away, so a reused fragment reopens on
        // it.
        this.header.unbind(getView());
        Station currentPage = getCurrentPage();
        if (currentPage != null) {
            this.id = currentPage.stationId;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Unregisters both listeners added in onResume. It then stores the last area, station and
        // date under mode-specific keys, but only when pages are loaded and a target time is set.
        // The fallbacks in onViewStateRestored start from these values next time.
        super.onPause();
        if (this.delegate.getActivity() == null) {
            return;
        }
        this.header.onPause();
        this.delegate.getController().removeListener(this.eventListener);
        this.delegate.getActivity().programList.removeCallback(this.dataListener);
        if (this.area != null && this.pages != null && this.pages.size() > 0 && this.pager != null && this.pagerAdapter != null && this.pagerAdapter.getRealCount() > 0 && this.targetTime > 0) {
            SharedPreferences.Editor edit = this.delegate.getController().getCache().edit();
            // commit writes the preferences synchronously before returning.
            edit.putString(this.isTimeTable ? "timetable_last_area_id" : "timefree_last_area_id", this.area.id).putString(this.isTimeTable ? "timetable_last_station_id" : "timefree_last_station_id", getCurrentPage().stationId).putLong(this.isTimeTable ? "timetable_last_date" : "timefree_last_date", this.targetTime).commit();
        }
    }

    @Override
    public void onResume() {
        // refreshArea runs before applyPickerTime because it may rebuild the adapter; a picked
        // date then reloads the new adapter's pages. The first periodic refresh runs after 500 ms.
        super.onResume();
        if (this.delegate.getActivity() == null) {
            return;
        }
        this.header.onResume();
        refreshArea();
        applyPickerTime();
        this.delegate.getController().addListener(this.eventListener);
        this.delegate.getActivity().programList.addCallback(this.dataListener);
        this.pagerAdapter.notifyPagesChanged();
        this.delegate.handler.postDelayed(this.periodicRefresh, 500L);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Page scroll positions are saved first so the serialized states are current. The station
        // falls back to id when no page is current.
        super.onSaveInstanceState(bundle);
        if (this.pagerAdapter != null) {
            this.pagerAdapter.saveScrollPositions();
        }
        String serializeScrollStates = serializeScrollStates();
        if (serializeScrollStates != null) {
            bundle.putString("scroll", serializeScrollStates);
        }
        if (this.area != null) {
            bundle.putString("area_id", this.area.id);
        }
        Station currentPage = getCurrentPage();
        bundle.putString("station_id", currentPage != null ? currentPage.stationId : this.id);
        bundle.putLong("target_time", this.targetTime);
        bundle.putLong("time_picker_open", this.pickerOpenTime);
        Logger logger = log;
        Object[] objArr = new Object[3];
        objArr[0] = ProgramTime.formatTimeOfDay(this.targetTime);
        objArr[1] = this.area == null ? null : this.area.id;
        objArr[2] = currentPage != null ? currentPage.stationId : this.id;
        logger.debug("onSaveInstanceState: target_time=%s,area=%s,station=%s", objArr);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The mode is decided by type here, before the header is built, so everything created
        // afterwards sees the right value.
        super.onViewCreated(view, bundle);
        this.isTimeTable = this instanceof TimeTableFragment;
        // The header info source reports the current station for live use. Only in time-free mode
        // does it report the area, target time and station for time-shift use; in timetable mode
        // those return null or 0.
        this.header = new HeaderController(this.delegate, view, this.isTimeTable, this.isTimeTable, this.isTimeTable ? 4 : 3, new HeaderController.HeaderInfoSource() {
            @Override
            public String getLiveStationId() {
                Station currentPage = V6FragmentTimeTableBase.this.getCurrentPage();
                if (currentPage == null) {
                    return null;
                }
                return currentPage.stationId;
            }

            @Override
            public String getTimeshiftAreaId() {
                if (V6FragmentTimeTableBase.this.isTimeTable) {
                    return null;
                }
                return V6FragmentTimeTableBase.this.area.id;
            }

            @Override
            public long getTimeshiftSeekTime() {
                if (V6FragmentTimeTableBase.this.isTimeTable) {
                    return 0L;
                }
                return V6FragmentTimeTableBase.this.targetTime;
            }

            @Override
            public String getTimeshiftStationId() {
                if (V6FragmentTimeTableBase.this.isTimeTable) {
                    return null;
                }
                Station currentPage = V6FragmentTimeTableBase.this.getCurrentPage();
                if (currentPage != null) {
                    return currentPage.stationId;
                }
                return null;
            }
        });
        this.pager = (ViewPager) view.findViewById(ViewIds.view_pager);
        this.timeShiftTopStrip = (TimeShiftTopPagerStrip) view.findViewById(ViewIds.pager_strip);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        // Takes area, station and target time from one of three sources: the saved bundle when
        // recreated, the arguments on first initialization, or the fields kept by a reused
        // fragment. Any value still missing falls back to the stored last values for this mode,
        // then to the controller's current area and the recorder's time and station. loadPages
        // then builds the pages.
        super.onViewStateRestored(bundle);
        if (this.delegate.getActivity() == null) {
            return;
        }
        this.timeShiftTopStrip.setBackgroundColor(-1);
        this.timeShiftTopStrip.setDrawFullUnderline(true);
        this.timeShiftTopStrip.setTabIndicatorColor(this.isTimeTable ? -16734231 : -1622940);
        this.timeShiftTopStrip.setIndicatorImage(ContextCompat.getDrawable(this.delegate.getActivity(), this.isTimeTable ? ResIds.strip_indicator_timetable : ResIds.strip_indicator_timefree), false);
        // Strip tab images come from the activity's small thumbnail cache by key; null is returned
        // once the activity is gone.
        this.timeShiftTopStrip.setImageCallback(new TimeShiftTopPagerStrip.ImageCallback() {
            @Override
            public Bitmap getImage(String str) {
                if (V6FragmentTimeTableBase.this.delegate.getActivity() == null) {
                    return null;
                }
                return (Bitmap) V6FragmentTimeTableBase.this.delegate.getActivity().thumbnailCacheSmall.get(str);
            }
        });
        SharedPreferences cache = this.delegate.getController().getCache();
        SolvolorManager controller = this.delegate.getController();
        Station station;
        if (bundle != null) {
            station = controller.findStation(this.id);
            Logger logger = log;
            Object[] objArr = new Object[3];
            objArr[0] = ProgramTime.formatTimeOfDay(this.targetTime);
            objArr[1] = this.area == null ? null : this.area.id;
            objArr[2] = station != null ? station.stationId : null;
            logger.debug("onViewStateRestored: target_time=%s,area=%s,station=%s from saved state", objArr);
        } else if (this.firstInitialize) {
            Object[] objArr2 = new Object[3];
            Bundle arguments = getArguments();
            Logger logger2 = log;
            objArr2[0] = Long.valueOf(arguments.getLong("target_time", -1L));
            objArr2[1] = arguments.getString("area_id");
            objArr2[2] = arguments.getString("station_id");
            logger2.debug("args=%s,%s,%s", objArr2);
            // A missing target_time argument yields -1, which the fallbacks below replace.
            this.targetTime = arguments.getLong("target_time", -1L);
            this.area = Prefecture.findById(arguments.getString("area_id"));
            station = controller.findStation(arguments.getString("station_id"));
            Logger logger3 = log;
            Object[] objArr3 = new Object[3];
            objArr3[0] = ProgramTime.formatTimeOfDay(this.targetTime);
            objArr3[1] = this.area == null ? null : this.area.id;
            objArr3[2] = station != null ? station.stationId : null;
            logger3.debug("onViewStateRestored: target_time=%s,area=%s,station=%s from argument", objArr3);
        } else {
            station = controller.findStation(this.id);
            Logger logger4 = log;
            Object[] objArr4 = new Object[3];
            objArr4[0] = ProgramTime.formatTimeOfDay(this.targetTime);
            objArr4[1] = this.area == null ? null : this.area.id;
            objArr4[2] = station != null ? station.stationId : null;
            logger4.debug("onViewStateRestored: target_time=%s,area=%s,station=%s (reuse fragment)", objArr4);
        }
        // Non-positive covers both the unset 0 and the -1 default used above.
        if (this.targetTime <= 0) {
            this.targetTime = cache.getLong(this.isTimeTable ? "timetable_last_date" : "timefree_last_date", -1L);
        }
        if (this.targetTime <= 0) {
            this.targetTime = controller.getRecorder().getElapsedTime();
        }
        if (this.area == null) {
            this.area = Prefecture.findById(cache.getString(this.isTimeTable ? "timetable_last_area_id" : "timefree_last_area_id", null));
        }
        if (this.area == null) {
            this.area = controller.getCurrentArea();
        }
        if (station == null) {
            station = controller.findStation(cache.getString(this.isTimeTable ? "timetable_last_station_id" : "timefree_last_station_id", null));
        }
        if (station == null) {
            station = controller.getRecorder().getStation();
        }
        // Passing null lets loadPages pick a random station.
        loadPages(station != null ? station.stationId : null);
    }

    /**
     * Extends PagerAdapterBase and forwards fragment-wide actions to every page holder it
     * currently keeps; holders of other types are skipped.
     */
    static class ProgramPagerAdapter extends PagerAdapterBase {
        public ProgramPagerAdapter(FragmentDelegate playerHost) {
            super(playerHost);
        }

        /**
         * Each held page cancels any request in flight and reloads for the fragment's current
         * target time.
         */
        public void reloadPages() {
            int size = this.holders.size();
            for (int i = 0; i < size; i++) {
                PagerAdapterBase.PageViewHolder page = (PagerAdapterBase.PageViewHolder) this.holders.valueAt(i);
                if (page instanceof PageProgramList) {
                    ((PageProgramList) page).loadPrograms();
                }
            }
        }

        /**
         * Called before saving instance state, so each page writes its list position into the
         * shared states.
         */
        public void saveScrollPositions() {
            int size = this.holders.size();
            for (int i = 0; i < size; i++) {
                PagerAdapterBase.PageViewHolder page = (PagerAdapterBase.PageViewHolder) this.holders.valueAt(i);
                if (page instanceof PageProgramList) {
                    ((PageProgramList) page).saveScrollPosition();
                }
            }
        }

        public void notifyPagesChanged() {
            int size = this.holders.size();
            for (int i = 0; i < size; i++) {
                PagerAdapterBase.PageViewHolder page = (PagerAdapterBase.PageViewHolder) this.holders.valueAt(i);
                if (page instanceof PageProgramList) {
                    ((PageProgramList) page).notifyDataChanged();
                }
            }
        }

        public void refreshPrices() {
            int size = this.holders.size();
            for (int i = 0; i < size; i++) {
                PagerAdapterBase.PageViewHolder page = (PagerAdapterBase.PageViewHolder) this.holders.valueAt(i);
                if (page instanceof PageProgramList) {
                    ((PageProgramList) page).refreshPrices();
                }
            }
        }
    }

    /**
     * One pager page: a pull-to-refresh list of one station's programs for the target day, with
     * date and area buttons. A message view is shown while loading or after a failure. Pulling
     * past either end moves the fragment's target time by one broadcast day.
     */
    public static class PageProgramList extends PagerAdapterBase.PageViewHolder implements AdapterView.OnItemClickListener, View.OnClickListener {
        final Button dateChangeButton;
        final V6FragmentTimeTableBase fragment;
        final PullToRefreshListView listView;
        ProgramListAdapter listAdapter;
        final TextView messageView;
        /**
         * Real station index set in onBind; it is also the key into the fragment's scroll states.
         */
        int pagePosition;
        /**
         * Request currently in flight. It is cancelled before a new one starts, so an older day's
         * result cannot overwrite the list.
         */
        LoadRequest loadRequest;
        final Button timePickerButton;
        Station station;

        public PageProgramList(FragmentDelegate playerHost, View view) {
            super(playerHost, view);
            this.messageView = (TextView) view.findViewById(ViewIds.tv_message);
            this.listView = (PullToRefreshListView) view.findViewById(ViewIds.list_view);
            this.dateChangeButton = (Button) view.findViewById(ViewIds.btn_date);
            this.timePickerButton = (Button) view.findViewById(ViewIds.btn_area);
            this.fragment = (V6FragmentTimeTableBase) playerHost.owner;
            this.listView.setOnItemClickListener(this);
            ListView listView = (ListView) this.listView.getRefreshableView();
            listView.setFooterDividersEnabled(true);
            listView.setDivider(new ColorDrawable(-4671304));
            listView.setDividerHeight(playerHost.dipToPixels(0.5f));
            this.dateChangeButton.setOnClickListener(this);
            this.timePickerButton.setOnClickListener(this);
            this.dateChangeButton.setBackgroundResource(((V6FragmentTimeTableBase) playerHost.owner).isTimeTable ? ResIds.btn_bg_timetable : ResIds.btn_bg_timefree);
            this.timePickerButton.setBackgroundResource(((V6FragmentTimeTableBase) playerHost.owner).isTimeTable ? ResIds.btn_bg_timetable : ResIds.btn_bg_timefree);
            // The area button shows the fragment's area name, so the area must be set before pages
            // are created.
            this.timePickerButton.setText(((V6FragmentTimeTableBase) playerHost.owner).area.name);
            this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                @Override
                public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
                    // The 100 ms delay lets the refresh gesture finish. The list is marked
                    // complete before the new date reloads every page.
                    PageProgramList.this.host.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PageProgramList.this.listView.onRefreshComplete(null);
                            // The start of the current broadcast day plus 86400000 ms, one day, is
                            // the next day's start.
                            V6FragmentTimeTableBase.applyTargetTime(PageProgramList.this.fragment, ProgramTime.broadcastDayStart(PageProgramList.this.fragment.targetTime) + 86400000L);
                        }
                    }, 100L);
                }

                @Override
                public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
                    PageProgramList.this.host.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PageProgramList.this.listView.onRefreshComplete(null);
                            // One millisecond before the current broadcast day's start falls
                            // inside the previous day, which loadPrograms then shows.
                            V6FragmentTimeTableBase.applyTargetTime(PageProgramList.this.fragment, ProgramTime.broadcastDayStart(PageProgramList.this.fragment.targetTime) - 1L);
                        }
                    }, 100L);
                }
            });
        }

        @Override
        protected void onBind(int i, View view) {
            // Position i indexes the fragment's station list directly. A fresh adapter per bind
            // keeps the previous station's programs from showing.
            this.pagePosition = i;
            this.station = (Station) this.fragment.pages.get(i);
            if (this.host.getActivity() == null) {
                return;
            }
            this.listAdapter = new ProgramListAdapter(this.host, i);
            this.listView.setAdapter(this.listAdapter);
            loadPrograms();
        }

        @Override
        protected void onUnbind(int i, View view) {
            // The scroll position is stored before the adapter is removed, because afterwards the
            // list has no rows to measure.
            saveScrollPosition();
            this.listView.setOnItemClickListener(null);
            this.listView.setAdapter(null);
            this.host.owner.detachView(this.listView);
        }

        /**
         * Skipped for stale states, so a pending jump to the target program is kept. The first
         * visible row and its top offset let onLoaded restore the exact pixel position. If no row
         * exists, the exception is caught and the state stays unchanged.
         */
        public void saveScrollPosition() {
            try {
                ListView listView = (ListView) this.listView.getRefreshableView();
                ScrollState scrollState = this.fragment.getScrollState(this.pagePosition);
                if (scrollState.stale) {
                    return;
                }
                scrollState.position = listView.getFirstVisiblePosition();
                scrollState.offsetY = listView.getChildAt(0).getTop();
            } catch (Throwable th) {
            }
        }

        /**
         * Hides the list and shows the text; 8 and 0 are View.GONE and View.VISIBLE.
         */
        void showMessage(String str) {
            this.listView.setVisibility(8);
            this.messageView.setVisibility(0);
            this.messageView.setText(str);
        }

        void loadPrograms() {
            if (this.host.getActivity() == null) {
                return;
            }
            if (this.loadRequest != null) {
                this.loadRequest.cancel();
                this.loadRequest = null;
            }
            // Only a visible list with rows has a position worth saving; otherwise the loading
            // message is showing.
            if (this.listView.getVisibility() == 0 && this.listAdapter.getCount() >= 1) {
                saveScrollPosition();
            }
            // Both values are broadcast-day starts, so the comparisons below work in whole days.
            long broadcastDayStart = ProgramTime.broadcastDayStart(this.host.getPlayerState().getElapsedTime());
            long broadcastDayStart2 = ProgramTime.broadcastDayStart(this.fragment.targetTime);
            // pulling is allowed only while the previous or next day stays within one week of today
            boolean z2 = broadcastDayStart - 604800000L < broadcastDayStart2;
            boolean z3 = broadcastDayStart2 + 86400000L < broadcastDayStart + 604800000L;
            // Bit 1 allows pulling from the start (previous day) and bit 2 from the end (next
            // day). Example: with the target on today, both tests pass and i is 3, BOTH. Six days
            // ahead, the next day would reach seven days, so i is 1 and only the start pull works.
            int i = (z2 ? 1 : 0) + (z3 ? 2 : 0);
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        if (i == 3) {
                            this.listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } else {
                        this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }
                } else {
                    this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            } else {
                this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
            // The start layout gets the previous-day texts and drawable, and the end layout the
            // next-day ones; every label state shows the same text.
            ILoadingLayout startLabels = this.listView.getLoadingLayoutProxy(true, false);
            startLabels.setLastUpdatedLabel("このまま引っ張ると前日の番組表を表示します");
            startLabels.setPullLabel("このまま引っ張ると前日の番組表を表示します");
            startLabels.setRefreshingLabel("このまま引っ張ると前日の番組表を表示します");
            startLabels.setReleaseLabel("このまま引っ張ると前日の番組表を表示します");
            startLabels.setLoadingDrawable(ContextCompat.getDrawable(this.host.getActivity(), ResIds.pull_prev_day));
            ILoadingLayout endLabels = this.listView.getLoadingLayoutProxy(false, true);
            endLabels.setLastUpdatedLabel("このまま引っ張ると翌日の番組表を表示します");
            endLabels.setPullLabel("このまま引っ張ると翌日の番組表を表示します");
            endLabels.setRefreshingLabel("このまま引っ張ると翌日の番組表を表示します");
            endLabels.setReleaseLabel("このまま引っ張ると翌日の番組表を表示します");
            endLabels.setLoadingDrawable(ContextCompat.getDrawable(this.host.getActivity(), ResIds.pull_next_day));
            // The list stays hidden behind this message until onLoaded succeeds.
            showMessage("読み込み中");
            this.dateChangeButton.setText(ProgramTime.formatDisplayDate(this.fragment.targetTime, true));
            this.loadRequest = this.host.getActivity().sessionHelper.loadStation(this.station.stationId, this.fragment.targetTime, new LoadListener() {
                @Override
                public void onLoaded(LoadResult loadResult) {
                    // Results that arrive after the page is destroyed or the fragment's view is
                    // gone are dropped.
                    if (PageProgramList.this.isDestroyed() || !PageProgramList.this.fragment.viewCreated) {
                        return;
                    }
                    StationPrograms extractStationData = StationProgramLoader.extractStationData(loadResult);
                    if (extractStationData == null) {
                        PageProgramList.this.showMessage("番組情報の読み込みに失敗");
                        return;
                    }
                    PageProgramList.this.listAdapter.setPrograms(extractStationData);
                    PageProgramList.this.listView.setVisibility(0);
                    PageProgramList.this.messageView.setVisibility(8);
                    ListView listView = (ListView) PageProgramList.this.listView.getRefreshableView();
                    ScrollState scrollState = PageProgramList.this.fragment.getScrollState(PageProgramList.this.pagePosition);
                    // A stale or never-saved state (position -1) scrolls to the program covering
                    // the target time and clears the stale flag. Otherwise the saved row and
                    // offset are restored.
                    if (scrollState.stale || scrollState.position < 0) {
                        scrollState.stale = false;
                        listView.setSelectionFromTop(PageProgramList.this.fragment.findTargetPageIndex(PageProgramList.this.listAdapter.programs), 0);
                    } else {
                        listView.setSelectionFromTop(scrollState.position, scrollState.offsetY);
                    }
                }

                @Override
                public void onError(int i) {
                    if (PageProgramList.this.isDestroyed() || !PageProgramList.this.fragment.viewCreated) {
                        return;
                    }
                    PageProgramList.this.showMessage("番組情報の読み込みに失敗");
                }
            });
        }

        public void notifyDataChanged() {
            if (this.listAdapter != null) {
                this.listAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Failures while refreshing limits, such as before any adapter exists, are printed and
         * ignored, so the periodic timer keeps running.
         */
        public void refreshPrices() {
            try {
                this.listAdapter.refreshPrices();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == ViewIds.btn_date) {
                ((V6FragmentTimeTableBase) this.host.owner).showDateChangePicker();
            } else if (view.getId() == ViewIds.btn_area) {
                ((V6FragmentTimeTableBase) this.host.owner).showTimeTablePicker();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            // Position i is shifted by one for the list's header row, and an out-of-range position
            // yields null and does nothing. In timetable mode, a program airing now by the
            // recorder's clock starts live playback. Any other program opens its time-shift detail
            // at its start time.
            ProgramItem programItem = (ProgramItem) this.listAdapter.getItem(i - 1);
            if (this.host.getActivity() == null || programItem == null) {
                return;
            }
            boolean z = ((V6FragmentTimeTableBase) this.host.owner).isTimeTable;
            long x = this.host.getController().getRecorder().getElapsedTime();
            if (z && programItem.startMillis <= x && x < programItem.endMillis) {
                this.host.getActivity().dispatchPlay(13, this.station.stationId, ((V6FragmentTimeTableBase) this.host.owner).area.id, true);
            } else {
                this.host.getActivity().openTimeShiftDetail(z ? 12 : 3, this.station.stationId, ((V6FragmentTimeTableBase) this.host.owner).area.id, programItem.startMillis, false, null);
            }
        }
    }

    /**
     * Saved scroll state of one page: stale forces a jump to the target program, position -1 means
     * nothing is saved, and offsetY is the first visible row's top in pixels.
     */
    static class ScrollState {
        boolean stale;
        int offsetY;
        int position = -1;

        ScrollState() {
        }

        /**
         * Keys missing from the object keep the defaults: not stale, position -1, offset 0.
         */
        static ScrollState fromJson(JSONObject object) {
            ScrollState scrollState = new ScrollState();
            scrollState.stale = object.optBoolean("i", scrollState.stale);
            scrollState.position = object.optInt("p", scrollState.position);
            scrollState.offsetY = object.optInt("y", scrollState.offsetY);
            return scrollState;
        }

        /**
         * Writes the same short keys that fromJson reads; the two must stay in step.
         */
        JSONObject toJson() throws JSONException {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("i", stale);
            jSONObject.put("p", position);
            jSONObject.put("y", offsetY);
            return jSONObject;
        }
    }

    /**
     * Caches one program row's views and fills them from a ProgramItem. If the layout has a
     * thumbnail, it is sized from the adapter.
     */
    static class ListItemViewHolder {
        final ImageView thumbnailView;
        final ImageView playingView;
        final ImageView listenLimitView;
        final TextViewMultilineEllipsize titleView;
        final TextView performerView;
        final TextView timeView;
        final ProgramListAdapter adapter;

        public ListItemViewHolder(ProgramListAdapter programListAdapter, View view) {
            view.setTag(this);
            this.thumbnailView = (ImageView) view.findViewById(ViewIds.iv_thumbnail);
            this.playingView = (ImageView) view.findViewById(ViewIds.iv_playing);
            this.listenLimitView = (ImageView) view.findViewById(ViewIds.iv_listen_limit);
            this.titleView = (TextViewMultilineEllipsize) view.findViewById(ViewIds.tv_title);
            this.performerView = (TextView) view.findViewById(ViewIds.tv_performer);
            this.timeView = (TextView) view.findViewById(ViewIds.tv_time);
            this.adapter = programListAdapter;
            if (this.thumbnailView != null) {
                ViewGroup.LayoutParams layoutParams = this.thumbnailView.getLayoutParams();
                layoutParams.width = programListAdapter.itemWidth;
                layoutParams.height = programListAdapter.itemHeight;
                this.thumbnailView.setLayoutParams(layoutParams);
            }
            // Rows are at least as tall as the thumbnail, even when it is hidden.
            view.setMinimumHeight(programListAdapter.itemHeight);
        }

        /**
         * Styles the row by whether the program is on air, past or future by the player's clock.
         * It shows a playing mark when the player is on this program, and a listening-limit icon
         * when a time-free entry exists for its time range.
         */
        public void bind(FragmentDelegate playerHost, ProgramItem programItem, EntryList entryList, View view) {
            if (playerHost.getActivity() == null) {
                return;
            }
            long x = playerHost.getPlayerState().getElapsedTime();
            int i;
            // Start is inclusive and end exclusive: a program ending at 06:00 counts as past at
            // exactly 06:00.
            if (programItem.startMillis <= x && x < programItem.endMillis) {
                i = 1;
            } else {
                i = 0;
            }
            view.setBackgroundResource(i != 0 ? ((V6FragmentTimeTableBase) playerHost.owner).isTimeTable ? ResIds.bg_item_on_air_timetable : ResIds.bg_item_on_air_timefree : x >= programItem.endMillis ? ResIds.bg_item_past : ResIds.bg_item_future);
            this.titleView.configureWithTypeface(2, 14.0f, i != 0 ? -1 : -13421773, 3, Typeface.DEFAULT_BOLD);
            this.performerView.setTextColor(i != 0 ? -1 : -13421773);
            this.timeView.setTextColor(i != 0 ? -1 : -13421773);
            if (!playerHost.getPlayerState().isPlayingProgram(programItem, programItem.startMillis, programItem.endMillis)) {
                this.playingView.setVisibility(8);
            } else {
                this.playingView.setVisibility(0);
                this.playingView.setImageResource(i != 0 ? ResIds.ic_playing_on_air : x >= programItem.endMillis ? ResIds.ic_playing_past : ResIds.ic_playing_future);
            }
            // remainingTime is multiplied by 1000, treating it as seconds. The second limit is the
            // computed end time minus now. Long.MAX_VALUE marks a missing entry, which hides the
            // icon.
            ProgramRecord findEntry = entryList.findEntry(programItem.startMillis, programItem.endMillis);
            long j = findEntry == null ? Long.MAX_VALUE : findEntry.remainingTime * 1000L;
            long j2;
            if (findEntry == null) {
                j2 = Long.MAX_VALUE;
            } else {
                j2 = playerHost.getController().computeEndTime(findEntry.listenStart, programItem.startMillis) - System.currentTimeMillis();
            }
            if (j2 == Long.MAX_VALUE) {
                this.listenLimitView.setVisibility(8);
            } else {
                // Either limit reaching zero or below shows the expired icon.
                boolean expired = j <= 0 || j2 <= 0;
                this.listenLimitView.setVisibility(0);
                this.listenLimitView.setImageResource(expired ? ResIds.ic_listen_expired : ResIds.ic_listen_available);
                this.listenLimitView.setColorFilter(i != 0 ? -1 : x >= programItem.endMillis ? -1622940 : -16734231, PorterDuff.Mode.SRC_IN);
            }
            this.titleView.setText(programItem.title);
            this.performerView.setText(programItem.performer);
            // startTimeS and endTimeS are read as four digits, hours then minutes; for example
            // 0530 and 0700 become 05:30～07:00.
            this.timeView.setText(programItem.startTimeS.substring(0, 2) + ":" + programItem.startTimeS.substring(2, 4) + "～" + programItem.endTimeS.substring(0, 2) + ":" + programItem.endTimeS.substring(2, 4));
            if (this.thumbnailView != null) {
                // Rows without an image URL hide the thumbnail and stop here.
                if (TextUtils.isEmpty(programItem.imageUrl)) {
                    this.thumbnailView.setVisibility(8);
                    return;
                }
                this.thumbnailView.setVisibility(0);
                ActCustomSchema.lifecycle.display(this.thumbnailView, programItem.imageUrl, null);
            }
        }
    }

    /**
     * Holds one station's programs for a day and the time-free entries for that station and date,
     * and builds rows through ListItemViewHolder.
     */
    static class ProgramListAdapter extends BaseAdapter {
        EntryList entries;
        final ProgramList programs = new ProgramList();
        final FragmentDelegate pagerContext;
        final int position;
        final LayoutInflater inflater;
        final V6FragmentTimeTableBase fragment;
        final int itemWidth;
        final int itemHeight;

        public ProgramListAdapter(FragmentDelegate playerHost, int i) {
            this.pagerContext = playerHost;
            this.position = i;
            this.inflater = playerHost.getActivity().getLayoutInflater();
            this.fragment = (V6FragmentTimeTableBase) playerHost.owner;
            // Thumbnail width is 40.25% of the screen width, rounded, and the height keeps a 1.6
            // ratio. Example: a 1080 px screen gives 435 wide and 272 high.
            this.itemWidth = (int) ((playerHost.displayMetrics.widthPixels * 0.4025f) + 0.5f);
            this.itemHeight = (int) ((this.itemWidth / 1.6f) + 0.5f);
        }

        /**
         * Copies the programs into the adapter's own list and loads the matching time-free entries
         * by station and date before redrawing.
         */
        public void setPrograms(StationPrograms stationPrograms) {
            this.programs.clear();
            this.programs.addAll(stationPrograms);
            this.entries = App1.session.timefreeStore.loadDay(stationPrograms.stationId, stationPrograms.date);
            notifyDataSetChanged();
        }

        /**
         * Reloads entries for the same station and date only after programs have been set; before
         * that nothing happens.
         */
        public void refreshPrices() {
            if (this.programs.size() > 0 && this.entries != null) {
                this.entries = App1.session.timefreeStore.loadDay(this.entries.stationId, this.entries.date);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return this.programs.size();
        }

        @Override
        public Object getItem(int i) {
            // Out-of-range positions, including -1 from onItemClick's header offset, return null.
            if (i < 0 || i >= this.programs.size()) {
                return null;
            }
            return this.programs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0L;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ProgramItem programItem = (ProgramItem) getItem(i);
            ListItemViewHolder listItemViewHolder;
            // Recycled rows carry their holder as a tag, so only new rows are inflated.
            if (view != null) {
                listItemViewHolder = (ListItemViewHolder) view.getTag();
            } else {
                view = this.inflater.inflate(LayoutIds.item_program, viewGroup, false);
                listItemViewHolder = new ListItemViewHolder(this, view);
                view.setTag(listItemViewHolder);
            }
            listItemViewHolder.bind(this.pagerContext, programItem, this.entries, view);
            return view;
        }
    }
}
