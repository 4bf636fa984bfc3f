/*
 * Shows the user's saved programs and saved songs in one ListView, with two tab buttons to switch
 * between them. onViewStateRestored queries two content providers, sorted newest first, and wraps
 * each cursor in its own CursorAdapter. The list holds a SwitchAdapter that forwards to whichever
 * adapter the selected tab picks, and updateTabs swaps it in. A DataSetObserver on the
 * SwitchAdapter shows or hides the empty-state text. Program rows show a schedule taken from a
 * linked alarm or from the broadcast time, and have alarm, open and search buttons; song rows
 * offer purchase links and deletion after a confirmation dialog.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;
import app.obnotor.Station;
import app.feed.FeedItem;
import app.feed.ImageDownloader;

import jp.solvolor.LibUtil.ViewUpdater;

import java.util.Calendar;

import jp.solvolor.Player.alarm.AlarmData;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;

import s1.AlarmCanceller;
import s1.SongStore;

public class V6FragmentMylist extends BaseFragment implements View.OnClickListener {
    Button programTabButton;
    Button songTabButton;
    ListView listView;
    TextView emptyView;

    /**
     * placeHolder is shown while song thumbnails load. The thumb and logo sizes are computed once
     * in onViewCreated and read by every program row holder through delegate.owner.
     */
    Drawable placeHolder;
    int thumbWidth, thumbHeight;
    int logoWidth, logoHeight;

    /**
     * Registered in onResume and removed in onPause. On each finished image load it walks the
     * list's visible views and redraws each thumb ImageView from its tag. The isResumed check
     * drops callbacks that arrive after the pause.
     */
    final ImageDownloader.ImageListener imageListener = new ImageDownloader.ImageListener() {
        @Override
        public void onImageLoaded() {
            if (!isResumed()) {
                return;
            }

            ViewUpdater.forEachView(listView, new ViewUpdater.ViewVisitor() {
                @Override
                public void visit(View v) {
                    int id = v.getId();

                    if (id == ViewIds.thumb && v instanceof ImageView) {
                        ActCustomSchema.lifecycle.displayFromTag((ImageView) v);
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        // Tab clicks set showingTab (0 is programs, 1 is songs) and then switch adapters through
        // updateTabs; any other id is ignored.
        int id = v.getId();

        if (id == ViewIds.tabProgram) {
            showingTab = 0;
            updateTabs();
        }else if (id == ViewIds.tabSong) {
            showingTab = 1;
            updateTabs();
        }
    }


    /**
     * The arguments bundle is empty; the fragment needs no parameters.
     */
    public static V6FragmentMylist newInstance() {
        Bundle args = new Bundle();

        V6FragmentMylist fragment = new V6FragmentMylist();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Created in onViewStateRestored rather than onViewCreated. The cursors they own are closed in
     * onDestroyView.
     */
    ProgramAdapter programAdapter;
    SongAdapter songAdapter;
    SwitchAdapter switchAdapter;

    /**
     * Survives recreation through onSaveInstanceState under EXTRA_SHOWING_TAB. Values other than 0
     * and 1 leave updateTabs' adapter switch untouched.
     */
    int showingTab = 0;

    @Override
    public boolean isAbnormalStateIgnored() {
        // Returns false with no activity; otherwise returns whatever popBackStack(6) reports, the
        // same 6 that bindHeader receives below.
        if (delegate.getActivity() == null) {
            return false;
        }

        return delegate.getActivity().popBackStack(6);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (delegate.getActivity() == null) {
            return;
        }

        programTabButton = (Button) view.findViewById(ViewIds.tabProgram);
        songTabButton = (Button) view.findViewById(ViewIds.tabSong);
        listView = (ListView) view.findViewById(ViewIds.list);
        emptyView = (TextView) view.findViewById(ViewIds.empty);

        // Adding 0.5 before the int cast rounds to nearest. For a 1080 px wide screen: 1080 ×
        // 0.305 = 329.4, giving 329 px wide, and 329 / 1.6 = 205.6, giving 206 px high.
        final float THUMBNAIL_WEIGHT = 0.305f;
        final float THUMBNAIL_RATIO = 1600 / 1000f;
        thumbWidth = (int) ((float) delegate.displayMetrics.widthPixels * THUMBNAIL_WEIGHT + 0.5f);
        thumbHeight = (int) ((float) thumbWidth / THUMBNAIL_RATIO + 0.5f);

        // logo aspect ratio is 172:40
        logoHeight = delegate.dipToPixels(25);
        // For example, a 25 dp height of 75 px gives 75 × 172 / 40 = 322.5, which rounds to 323 px
        // wide.
        logoWidth = (int) ((float) logoHeight * 172f / 40f + 0.5f);

        placeHolder = ContextCompat.getDrawable(delegate.getActivity(), ResIds.placeholder);
        
        HeaderViews.bindHeader(delegate, view, true, "マイリスト", 6);

        // A tab id missing from the layout is skipped. onDestroyView loops over the same ids to
        // clear the listeners.
        for (int id : tabIds) {
            View tab = view.findViewById(id);
            if (tab == null) {
                continue;
            }
            
            tab.setOnClickListener(this);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (delegate.getActivity() == null) {
            return;
        }

        // The "_id desc" order puts the most recently added entries at the top. Both cursors stay
        // open for the life of the view.
        Cursor programCursor = delegate.getActivity().getContentResolver().query(
            AlarmCanceller.Contract.CONTENT_URI,
            null,
            null,
            null,
            "_id desc"
        );

        programAdapter = new ProgramAdapter(delegate.getActivity(), programCursor, true);

        Cursor songCursor = delegate.getActivity().getContentResolver().query(
            SongStore.Contract.CONTENT_URI,
            null,
            null,
            null,
            "_id desc"
        );

        songAdapter = new SongAdapter(delegate.getActivity(), songCursor, true);

        // An empty 63.5 dp footer that cannot be selected adds blank space below the last row.
        View footer = new View(delegate.getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, delegate.dipToPixels(63.5f)));
        listView.addFooterView(footer, null, false);

        // The SwitchAdapter has no delegate yet, so its count is 0. Registering an observer does
        // not fire it, so onChanged is called by hand to put the empty view in a known state right
        // away.
        switchAdapter = new SwitchAdapter();
        listView.setAdapter(switchAdapter);
        switchAdapter.registerDataSetObserver(dataObserver);
        {
            dataObserver.onChanged();
        }

        listView.setFooterDividersEnabled(true);
        listView.setDivider(new ColorDrawable(0));
        listView.setDividerHeight(0);

        // The tab must be restored before updateTabs, which picks the matching adapter from it.
        if (savedInstanceState != null) {
            showingTab = savedInstanceState.getInt(EXTRA_SHOWING_TAB, showingTab);
        }

        // setDelegate inside updateTabs calls notifyDataSetChanged, which reaches dataObserver and
        // refreshes the empty text for the chosen tab.
        updateTabs();
    }

    private final static String EXTRA_SHOWING_TAB = "showing_tab";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_SHOWING_TAB, showingTab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentMylist, container, false);
    }

    @Override
    public void onDestroyView() {
        // Teardown clears click listeners, then detaches the observer and the delegate.
        // setDelegate(null) also unregisters the forwarding observer from the current cursor
        // adapter. Last, both cursors are closed. A failure in either close is printed and does
        // not stop the rest.
        View view = getView();
        if (view != null) {
            HeaderViews.clearClickListeners(view);

            for (int id : tabIds) {
                View tab = view.findViewById(id);
                if (tab == null) {
                    continue;
                }

                tab.setOnClickListener(null);
            }
        }

        switchAdapter.unregisterDataSetObserver(dataObserver);
        switchAdapter.setDelegate(null);

        try {
            programAdapter.getCursor().close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            songAdapter.getCursor().close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The image listener is added here and removed in onPause, so redraws happen only while
        // the list is visible. The manual onChanged refreshes the empty text after returning to
        // the screen.
        logEvent("mylist");

        ActCustomSchema.lifecycle.addListener(imageListener);

        dataObserver.onChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        ActCustomSchema.lifecycle.removeListener(imageListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Reads showingTab at call time, so the empty message always matches the tab that is showing.
     * When rows exist, the view is hidden and its text is reset to the loading message, which
     * onInvalidated also shows.
     */
    final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            if (switchAdapter.getCount() < 1) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(showingTab == 0 ? "マイリストに番組が登録されていません" : "マイリストに曲が登録されていません");
            } else {
                emptyView.setVisibility(View.GONE);
                emptyView.setText("読み込み中です…");
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();

            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("読み込み中です…");
        }
    };

    /**
     * newView inflates a program row and builds a holder that stores itself as the view's tag;
     * bindView reads it back, so every row passed to bindView must come from newView.
     */
    class ProgramAdapter extends CursorAdapter {
        public ProgramAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MylistProgramViewHolder holder = (MylistProgramViewHolder) view.getTag();
            holder.bind(delegate, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = delegate.getLayoutInflater2().inflate(LayoutIds.programRow, parent, false);
            new MylistProgramViewHolder(delegate, view);
            return view;
        }
    }

    /**
     * The constructor expects delegate.owner to be a V6FragmentMylist. It applies that fragment's
     * precomputed thumb and logo sizes, and gives the row a minimum height of thumbHeight so short
     * text still leaves room for the thumbnail.
     */
    static class MylistProgramViewHolder {
        public MylistProgramViewHolder(final FragmentDelegate delegate, View view) {
            view.setTag(this);

            thumb = (ImageView) view.findViewById(ViewIds.thumb);
            logo = (ImageView) view.findViewById(ViewIds.logo);
            titleView = (TextViewMultilineEllipsize) view.findViewById(ViewIds.mainText);
            scheduleView = (TextView) view.findViewById(ViewIds.date);
            searchButton = view.findViewById(ViewIds.search);
            alarmButton = view.findViewById(ViewIds.alarm);
            alarmIcon = (TextView) view.findViewById(ViewIds.alarmIcon);
            openButton = view.findViewById(ViewIds.open);

            V6FragmentMylist fragment = (V6FragmentMylist) delegate.owner;
            {
                ViewGroup.LayoutParams lp = thumb.getLayoutParams();
                lp.width = fragment.thumbWidth;
                lp.height = fragment.thumbHeight;
            }
            {
                ViewGroup.LayoutParams lp = logo.getLayoutParams();
                lp.width = fragment.logoWidth;
                lp.height = fragment.logoHeight;
            }

            View row = view.findViewById(ViewIds.row);
            row.setMinimumHeight(fragment.thumbHeight);
        }

        final ImageView thumb, logo;
        final TextViewMultilineEllipsize titleView;
        final TextView scheduleView;
        final View searchButton, alarmButton, openButton;
        final TextView alarmIcon;
        /**
         * One reader per holder, reused on every bind of this recycled row.
         */
        final AlarmCanceller.CursorReader cursorReader = new AlarmCanceller.CursorReader();

        /**
         * If the program cannot be read or the activity is gone, it returns before touching any
         * view, so the row keeps whatever it showed last.
         */
        public void bind(final FragmentDelegate delegate, Cursor cursor) {
            final GuideParser.ProgramItem program = AlarmCanceller.readProgram(cursor, cursorReader);
            final ActCustomSchema activity = delegate.getActivity();
            if (activity == null || program == null) {
                return;
            }
            V6FragmentMylist fragment = (V6FragmentMylist) delegate.owner;

            // The activity's logo drawable stands in until the program image loads.
            ActCustomSchema.lifecycle.display(thumb, program.imageUrl, activity.getLogoDrawable(true));

            // The station logo is looked up by stationId in the small thumbnail cache. A miss
            // clears the image so a recycled row does not show another station's logo.
            Bitmap logoBitmap = (Bitmap) activity.thumbnailCacheSmall.get(program.stationId);
            if (logoBitmap == null) {
                logo.setImageDrawable(null);
            } else {
                logo.setImageBitmap(logoBitmap);

            }
            titleView.setText(program.title);

            // Alarm text is used only when the program links to an alarm that exists and is
            // enabled. Otherwise schedule stays null and falls through to the broadcast time
            // range.
            String schedule = null;
            if (program.alarmId != -1L) {
                AlarmData alarm = AlarmData.findById(activity.getContentResolver(), program.alarmId);

                if (alarm != null && alarm.enabled) {
                    if (alarm.repeat != 0) {
                        StringBuilder sb = new StringBuilder();

                        // targetWday is a weekday bitmask in its low 7 bits, with bit 0 as Sunday.
                        // For example, bits 1 and 5 with hour 7 and minute 5 produce 毎週月金 7時05分.
                        // If no bit is set, the text says no weekday is chosen.
                        if ((alarm.targetWday & 0x7f) == 0) {
                            sb.append("曜日指定なし");
                        }else {
                            sb.append("毎週");

                            String wdays = "日月火水木金土";

                            for (int i = 0; i < 7; i++) {
                                int wday_i = (alarm.targetWday & (1 << i));
                                if (wday_i != 0) {
                                    sb
                                        .append(wdays.substring(i, i + 1));
                                }
                            }
                        }

                        sb
                            .append(String.format(" %d時%02d分", alarm.targetHour, alarm.targetMinute));

                        schedule = sb.toString();
                    } else {
                        // A one-time alarm builds a calendar at 12:00 of its target date, and only
                        // the date and weekday are read from it. DAY_OF_WEEK minus SUNDAY gives 0
                        // for Sunday, which indexes 日; the time shown comes from targetHour and
                        // targetMinute.
                        Calendar calendar = ProgramTime.buildBroadcastCalendar(alarm.targetYear, alarm.targetMonth, alarm.targetDay, 12, 0, 0, 0);

                        schedule = String.format("%d年%d月%d日(%c) %d時%02d分", calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH),
                            "日月火水木金土".charAt(calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY),
                            alarm.targetHour,
                            alarm.targetMinute);
                    }
                }
            }

            if (schedule == null) {
                // The fallback shows the label and start-end times that formatTimeRange derives
                // from the broadcast millis.
                ProgramTime.FormattedRange res = ProgramTime.formatTimeRange(program.startMillis, program.endMillis, 0);

                schedule = String.format("%s %s-%s", res.label, res.startTime, res.endTime);
            }

            scheduleView.setText(schedule);

            // Listeners are replaced on every bind because rows are recycled; each closure
            // captures this bind's program and fragment.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSearchProgram(fragment, program);
                }
            });

            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOpenProgram(fragment, program);
                }
            });

            alarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggleAlarm(fragment, program);
                }
            });

            // The icon state comes from the program row's own alarmId and alarmEnabled fields, not
            // from the AlarmData loaded above for the schedule.
            if (program.alarmId != -1L && program.alarmEnabled) {
                alarmIcon.setTextColor(0xFF00A7E9);
                alarmIcon.setCompoundDrawablesWithIntrinsicBounds(ResIds.alarmOnIcon, 0, 0, 0);
            } else {
                alarmIcon.setTextColor(0xFF838383);
                alarmIcon.setCompoundDrawablesWithIntrinsicBounds(ResIds.alarmOffIcon, 0, 0, 0);
            }
        }
    }

    /**
     * Forwards every call to the current delegate adapter and passes its change and invalidation
     * events on to its own observers. With no delegate it reports zero rows and one view type.
     */
    static class SwitchAdapter extends BaseAdapter {
        Adapter delegate;

        /**
         * Setting the same adapter again does nothing. Otherwise the forwarding observer moves
         * from the old delegate to the new one, and listeners are told the data changed.
         */
        void setDelegate(Adapter delegate) {
            if (this.delegate == delegate) {
                return;
            }

            if (this.delegate != null) {
                this.delegate.unregisterDataSetObserver(delegateObserver);
            }
            
            this.delegate = delegate;

            if (delegate != null) {
                this.delegate.registerDataSetObserver(delegateObserver);
            }

            notifyDataSetChanged();
        }

        final DataSetObserver delegateObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        @Override
        public int getCount() {
            return delegate == null ? 0 : delegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the delegate's range return null or 0 instead of passing the call
            // through.
            if (delegate == null || position < 0 || position >= delegate.getCount()) {
                return null;
            }

            return delegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            if (delegate == null || position < 0 || position >= delegate.getCount()) {
                return 0;
            }

            return delegate.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (delegate == null) {
                return 1;
            }

            if (position < 0 || position >= delegate.getCount()) {
                return delegate.getViewTypeCount();
            }

            return delegate.getItemViewType(position);
        }

        /**
         * ListView reads the view type count only when an adapter is set, which is why updateTabs
         * resets the adapter after changing the delegate.
         */
        @Override
        public int getViewTypeCount() {
            return delegate == null ? 1 : delegate.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (delegate == null || position < 0 || position >= delegate.getCount()) {
                return null;
            }

            return delegate.getView(position, convertView, parent);
        }
    }

    /**
     * Shared by onViewCreated and onDestroyView to attach and clear the tab click listeners.
     */
    static final int[] tabIds = new int[] {
        ViewIds.tabProgram,
        ViewIds.tabSong
    };

    void updateTabs() {
        // Selected and unselected backgrounds are chosen from showingTab. The padding is set again
        // afterwards because setting a background resource can replace the view's padding with the
        // drawable's padding.
        programTabButton.setBackgroundResource(showingTab == 0 ? ResIds.tabSelectedBackground : ResIds.tabBackground);
        songTabButton.setBackgroundResource(showingTab == 1 ? ResIds.tabSelectedBackground : ResIds.tabBackground);
        programTabButton.setPadding(delegate.dipToPixels(15.25f), delegate.dipToPixels(8), delegate.dipToPixels(9.5f), delegate.dipToPixels(3));
        songTabButton.setPadding(delegate.dipToPixels(15.25f), delegate.dipToPixels(8), delegate.dipToPixels(9.5f), delegate.dipToPixels(3));

        switch (showingTab) {
            case 0: {
                // It swaps only when the delegate differs. Setting the adapter to null and back
                // makes ListView re-read the view type count and drop recycled views from the
                // other row layout.
                if (switchAdapter.delegate != programAdapter) {
                    switchAdapter.setDelegate(programAdapter);
                    listView.setAdapter(null);
                    listView.setAdapter(switchAdapter);
                }
                break;
            }
            case 1: {
                if (switchAdapter.delegate != songAdapter) {
                    switchAdapter.setDelegate(songAdapter);
                    listView.setAdapter(null);
                    listView.setAdapter(switchAdapter);
                }
                break;
            }
        }
    }

    /**
     * Holders are static classes, so these static forwarders give their click listeners a route to
     * the fragment's private methods.
     */
    static void onToggleAlarm(V6FragmentMylist fragment, GuideParser.ProgramItem program) {
        fragment.toggleAlarm(program);
    }

    static void onOpenProgram(V6FragmentMylist fragment, GuideParser.ProgramItem program) {
        fragment.openProgram(program);
    }

    static void onSearchProgram(V6FragmentMylist fragment, GuideParser.ProgramItem program) {
        fragment.searchProgram(program);
    }

    static void onDeleteRequest(V6FragmentMylist fragment, FeedItem song) {
        fragment.confirmDelete(song);
    }

    /**
     * Enables when no alarm is linked or the linked one is off, and disables otherwise. An
     * existing alarm is loaded by id, or a new one is built from the program. The checks below can
     * show a warning and stop before anything is saved. On success the alarm is saved, its row id
     * is written back to the program, and the program is saved too.
     */
    private void toggleAlarm(GuideParser.ProgramItem program) {
        if (delegate.getActivity() == null) {
            return;
        }

        long now = System.currentTimeMillis();
        boolean toEnable;
        {
            toEnable = (program.alarmId == -1L) || (!program.alarmEnabled);
        }

        AlarmData alarm = program.alarmId != -1L ? AlarmData.findById(delegate.getActivity().getContentResolver(), program.alarmId) : null;
        if (alarm == null) {
            alarm = AlarmEditFragment.createAlarm(delegate, program, null);
        }

        {
            // repeat 0 is a one-time alarm
            if (alarm.repeat == 0) {
                long broadcastStart = alarm.getTriggerTime();

                // A one-time alarm cannot be enabled at a past time. For example, a trigger at
                // 10:00 checked at 10:05 gives the warning. Disabling skips this check.
                if (toEnable && broadcastStart <= now) {
                    showAlarmWarning(program, "通知する日時が過去のため、未来の日時に変更してください");
                    return;
                }
            } else {
                // A repeating alarm with no weekday bits shows the warning whichever way it is
                // being toggled.
                if ((alarm.targetWday & 0x7f) == 0) {
                    showAlarmWarning(program, "通知する日時または曜日を変更してください");
                    return;
                }
            }
        }

        alarm.enabled = toEnable;

        {
            program.alarmEnabled = toEnable;
            program.alarmId = alarm.save(delegate.getActivity());
        }

        AlarmCanceller.save(delegate.getActivity(), program);

        log.d("mylist alarm toggled. program=%s,alarm=%s,enabled=%s", program.dbId, alarm.rowId, toEnable);
    }

    private void openProgram(GuideParser.ProgramItem program) {
        if (delegate.getActivity() != null) {
            // Opens the alarm edit screen for this program, with no alarm passed.
            delegate.getActivity().addFragment(AlarmEditFragment.newInstance(program, null), 3);
        }
    }

    private void searchProgram(GuideParser.ProgramItem program) {
        if (delegate.getActivity() == null) {
            return;
        }

        // The title is trimmed, so a title of only spaces counts as empty and gives a status
        // message instead of a search.
        String title = program.title.trim();
        if (TextUtils.isEmpty(title)) {
            delegate.sendStatus(true, "タイトルが設定されていません");
            return;
        }

        // Title and station id are URI-encoded into a query string; for example, a title of
        // "Morning Show" becomes key=Morning%20Show.
        String params = "key=" + Uri.encode(title) + "&station_id=" + Uri.encode(program.stationId) + "&action_id=0";
        delegate.getActivity().addFragment(V6FragmentSearchResult.newInstance(true, false, params), 3);
    }

    /**
     * Handed to PurchaseDialog from song rows; it opens the chosen URL only if the activity is
     * still attached.
     */
    final PurchaseDialog.PurchaseListener searchListener = new PurchaseDialog.PurchaseListener() {
        @Override
        public void onPurchase(String url) {
            if (delegate.getActivity() != null) {
                delegate.getActivity().openUrl(url);
            }
        }
    };

    /**
     * The message shows the song title above the question. Only the positive button removes the
     * item from SongStore and posts a status message; cancel does nothing.
     */
    private void confirmDelete(final FeedItem item) {
        delegate.showDialog(new AlertDialog.Builder(delegate.getActivity())
            .setMessage(item.title + "\n" + "削除しますか？")
            .setNegativeButton(StringIds.cancel, null)
            .setPositiveButton(StringIds.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SongStore.delete(delegate.getActivity(), item);
                    delegate.sendStatus(false, "マイリストから削除しました");
                }
            })
            .create());
    }

    /**
     * Warnings from toggleAlarm use this dialog; OK opens the alarm edit screen for the same
     * program so the user can correct the date or weekdays.
     */
    private void showAlarmWarning(final GuideParser.ProgramItem program, String msg) {
        if (delegate.getActivity() == null) {
            return;
        }

        delegate.showDialog(new AlertDialog.Builder(delegate.getActivity())
            .setMessage(msg)
            .setNegativeButton(StringIds.cancel, null)
            .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOpenProgram(V6FragmentMylist.this, program);
                }
            })
            .create());
    }

    /**
     * Same holder-in-tag pattern as ProgramAdapter, using the song row layout.
     */
    class SongAdapter extends CursorAdapter {
        public SongAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SongViewHolder holder = (SongViewHolder) view.getTag();
            holder.bind(delegate, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = delegate.getLayoutInflater2().inflate(LayoutIds.songRow, parent, false);
            new SongViewHolder(view);
            return view;
        }
    }

    /**
     * Looks up the song row's views once and stores itself as the row's tag so bindView can reuse
     * them.
     */
    static class SongViewHolder {
        public SongViewHolder(View view) {
            view.setTag(this);

            thumb = (ImageView) view.findViewById(ViewIds.thumb);
            titleView = (TextView) view.findViewById(ViewIds.songTitle);
            subtitleView = (TextView) view.findViewById(ViewIds.mainText);
            dateView = (TextView) view.findViewById(ViewIds.date);
            stationView = (TextView) view.findViewById(ViewIds.station);
            playButton = view.findViewById(ViewIds.linkButton);
            linkLabel = (TextView) view.findViewById(ViewIds.link);
            deleteButton = view.findViewById(ViewIds.delete);
        }

        final ImageView thumb;
        final TextView titleView, subtitleView, dateView, stationView;
        final View playButton, deleteButton;
        final TextView linkLabel;
        final SongStore.Reader binder = new SongStore.Reader();

        /**
         * Returns without changes if the controller is missing or the cursor row cannot be read.
         * The title view shows the artist and the subtitle shows the song title.
         */
        public void bind(final FragmentDelegate delegate, Cursor cursor) {
            final FeedItem item = SongStore.readItem(binder, cursor);
            if (delegate.getController() == null || item == null) {
                return;
            }
            final V6FragmentMylist fragment = (V6FragmentMylist) delegate.owner;

            ActCustomSchema.lifecycle.display(thumb, item.image, fragment.placeHolder);

            titleView.setText(item.artist);
            subtitleView.setText(item.title);
            dateView.setText(ProgramTime.formatTimestampString(item.timestamp));
            Station station = delegate.getController().findStation(item.stationId);
            // The station name and a dash are added only when the station id resolves; otherwise
            // only the program title is shown.
            stationView.setText((station != null ? station.stationName + " - " : "") + item.programTitle);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteRequest(fragment, item);
                }
            });
            
            // With both link fields empty, the click listener is cleared and the link is drawn
            // greyed out. Otherwise a click opens the purchase dialog, with searchListener
            // receiving the chosen URL.
            if (TextUtils.isEmpty(item.amazon) && TextUtils.isEmpty(item.recochoku)) {
                playButton.setOnClickListener(null);
                linkLabel.setTextColor(0xFF838383);
                linkLabel.setCompoundDrawablesWithIntrinsicBounds(ResIds.linkDisabledIcon, 0, 0, 0);
            } else {
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment.delegate.getActivity() == null) {
                            return;
                        }
                        fragment.delegate.getActivity().showDialog(PurchaseDialog.show(fragment.delegate, true, item, fragment.searchListener));
                    }
                });
                linkLabel.setTextColor(0xFF00A7E9);
                linkLabel.setCompoundDrawablesWithIntrinsicBounds(ResIds.linkEnabledIcon, 0, 0, 0);
            }
        }
    }
}
