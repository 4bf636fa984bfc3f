/*
 * Shows fourteen day rows around the player's elapsed time (seven past days, today and six future
 * days), optionally preceded by an "all" row. It marks the date passed in as selected and marks
 * the day that matches the current play position. onViewCreated reads the arguments into fields,
 * onViewStateRestored builds the rows from them, and onResume refreshes the play-position marker,
 * which is also refreshed on player events 201–203 while the fragment is resumed. A tap stores the
 * chosen value in the static clickedDate and pops back. The caller then reads that value through
 * consumePendingDate, passing the same id it gave newInstance.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obnotor.ProgramTime;
import app.feed.StatusCodeNames;
import jp.solvolor.LibUtil.ViewUpdater;

public class DateSelectFragment extends BaseFragment {
    boolean blueTheme;
    LinearLayout dateContainer;
    String selectedDateText; // formatted selected date, or null for "all"
    /**
     * Static and shared by every instance: holds the caller id given to the latest newInstance
     * until consumePendingDate clears it to 0.
     */
    static long pendingDate;
    /**
     * Static: Long.MIN_VALUE while nothing is chosen, 0 when "all" is tapped, otherwise the
     * millisecond value of the tapped day row.
     */
    static long clickedDate;
    boolean showAll;

    /**
     * Each call resets both static fields, so only the most recently created picker's result can
     * be consumed, and an earlier caller's id no longer matches.
     */
    public static DateSelectFragment newInstance(String title, boolean isBlue, long selectedDate, boolean showAll, long replaceId) {
        // The caller's id is kept statically and checked again in consumePendingDate
        pendingDate = replaceId;
        // No date chosen yet
        clickedDate = Long.MIN_VALUE;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("is_blue", isBlue);
        args.putLong("selected_date", selectedDate);
        args.putBoolean("show_all", showAll);
        DateSelectFragment f = new DateSelectFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Returns the chosen date once for the matching caller id.
     */
    public static long consumePendingDate(long defaultReplaceId) {
        // Only a positive id matches, so a replaceId of 0 or below can never be consumed. Example:
        // after newInstance(..., 42) and a tap, consumePendingDate(42) returns the tapped value
        // and a second call returns Long.MIN_VALUE because pendingDate is now 0. If no row was
        // tapped, the first call still clears pendingDate and returns Long.MIN_VALUE.
        if (pendingDate > 0 && pendingDate == defaultReplaceId) {
            pendingDate = 0;
            return clickedDate;
        }
        return Long.MIN_VALUE; // sentinel: no selection
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.program_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        blueTheme = args.getBoolean("is_blue");
        long selDate = args.getLong("selected_date");
        // A selected date of 0 or below leaves selectedDateText null, which marks the "all" row as
        // selected and no day row.
        selectedDateText = (selDate > 0) ? ProgramTime.formatYmdMillis(selDate) : null;
        showAll = args.getBoolean("show_all");

        String title = args.getString("title");
        HeaderViews.bindHeader(delegate, view, blueTheme, title, 4);
        view.findViewById(R.id.ProgramHistory_HeaderBackground).setBackgroundColor(blueTheme ? 0xFFE9F8FC : 0xFFFDF2F2);
        dateContainer = (LinearLayout) view.findViewById(R.id.ProgramHistory_DateContainer);
        // hide footer
        view.findViewById(R.id.ProgramHistory_Footer).setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added only when a controller exists; onPause removes it under the same
        // check, so the two calls stay paired.
        if (delegate.getController() != null) {
            delegate.getController().addListener(playerListener);
        }
        // onViewStateRestored runs before onResume, so the rows and their tags already exist when
        // the markers are refreshed here.
        updateHighlight();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (delegate.getController() != null) {
            delegate.getController().removeListener(playerListener);
        }
    }

    final StatusCodeNames playerListener = new StatusCodeNames() {
        @Override
        public void onEvent(int event) {
            // Events that arrive while viewCreated is false are ignored, and codes other than 201,
            // 202 and 203 fall through the switch unhandled.
            if (!viewCreated) return;
            switch (event) {
                case 201:
                case 202:
                case 203:
                    updateHighlight();
                    break;
            }
        }
    };

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The list is rebuilt from the fields read in onViewCreated, each time view state is
        // restored.
        buildDateList();
    }

    /**
     * Returns null when there is no controller or the play position is 0 or below; a null result
     * matches no row tag, so every current-day marker is hidden.
     */
    private String currentDateText() {
        if (delegate.getController() == null) return null;
        long seekMs = delegate.getController().getRecorder().getPlayPosition();
        if (seekMs <= 0) return null;
        return ProgramTime.formatYmdMillis(seekMs);
    }

    private void buildDateList() {
        if (delegate.getActivity() == null) return;
        // Clearing first keeps a rebuild from appending a second copy of the rows; the leading
        // divider sits above the first row.
        dateContainer.removeAllViews();
        dateContainer.addView(createDivider());

        if (showAll) {
            int layout = blueTheme ? R.layout.program_history_date : R.layout.program_history_date_normal;
            View item = delegate.getLayoutInflater2().inflate(layout, dateContainer, false);
            dateContainer.addView(item);
            dateContainer.addView(createDivider());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedDate = 0; // sentinel for "all"
                    goBack();
                }
            });
            TextView label = (TextView) item.findViewById(R.id.ItemLabel);
            label.setText("すべて");
            label.setTextColor(0xFF333333);
            // The "all" row's current-day view gets no tag, so updateHighlight skips it and it
            // stays hidden.
            item.findViewById(R.id.ProgramHistory_Selected).setVisibility(selectedDateText == null ? View.VISIBLE : View.GONE);
            item.findViewById(R.id.ProgramHistory_Current).setVisibility(View.GONE);
        }

        // Offsets are whole days of 86400000 ms from this time; for i = -7 the row is for now
        // minus 604800000 ms.
        long now = delegate.getPlayerState().getElapsedTime();
        for (int i = -7; i < 7; i++) {
            long date = now + i * 86400000L;
            int layout;
            // Today uses a theme-specific layout, future days use program_history_date and past
            // days use program_history_date_normal.
            if (i == 0) {
                layout = blueTheme ? R.layout.program_history_date_today_blue : R.layout.program_history_date_today;
            } else if (i > 0) {
                layout = R.layout.program_history_date;
            } else {
                layout = R.layout.program_history_date_normal;
            }

            View item = delegate.getLayoutInflater2().inflate(layout, dateContainer, false);
            // Only non-today rows get their check image swapped for the theme; the today layouts
            // keep their own image.
            if (i != 0) {
                ((ImageView) item.findViewById(R.id.ProgramHistory_Selected)).setImageResource(blueTheme ? R.drawable.date_check_blue : R.drawable.date_check);
            }
            dateContainer.addView(item);
            dateContainer.addView(createDivider());

            // Today's row returns the exact current time, while every other row returns the start
            // of that day's broadcast day as computed by broadcastDayStart.
            final long target = (i == 0) ? date : ProgramTime.broadcastDayStart(date);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedDate = target;
                    goBack();
                }
            });

            TextView label = (TextView) item.findViewById(R.id.ItemLabel);
            label.setText(ProgramTime.formatDisplayDate(date, true));
            // Past labels get one colour and future labels another; today's label keeps the colour
            // from its layout.
            if (i < 0) label.setTextColor(0xFFE73C64);
            if (i > 0) label.setTextColor(0xFF00A7E9);

            String ymd = ProgramTime.formatYmdMillis(date);
            // Selection compares formatted date strings, so any time within the same formatted day
            // matches; a null selectedDateText matches no day row.
            item.findViewById(R.id.ProgramHistory_Selected).setVisibility(ymd.equals(selectedDateText) ? View.VISIBLE : View.GONE);
            // Store formatted date for highlight update
            item.findViewById(R.id.ProgramHistory_Current).setTag(ymd);
        }
    }

    private void updateHighlight() {
        final String current = currentDateText();
        // Only views whose id is ProgramHistory_Current and that carry a String tag are changed;
        // the marker is visible only when its tag equals the current play-position date.
        ViewUpdater.forEachView(dateContainer, new ViewUpdater.ViewVisitor() {
            @Override
            public void visit(View view) {
                if (view.getId() != R.id.ProgramHistory_Current) return;
                String tag = (String) view.getTag();
                if (tag != null) {
                    view.setVisibility(tag.equals(current) ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    void goBack() {
        // With no activity attached the tap stores clickedDate but the screen stays open.
        if (delegate.getActivity() != null) {
            delegate.getActivity().popBackStack(5);
        }
    }

    View createDivider() {
        View divider = new View(delegate.getActivity());
        // Each divider spans the full width and is half a density-independent pixel high,
        // converted to pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, delegate.dipToPixels(0.5f));
        divider.setLayoutParams(lp);
        divider.setBackgroundColor(blueTheme ? 0xFF7FB8CF : 0xFFDF9DAD);
        return divider;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Header click listeners are cleared while the view still exists, before the superclass
        // tears it down.
        View v = getView();
        if (v != null) {
            HeaderViews.clearClickListeners(v);
        }
        super.onDestroyView();
    }
}
