/*
 * Shows the player's off-timer choices as rows with check marks, and lets the user pick a duration
 * or switch repeat on and off. Each row's duration comes from the paired timerOptions table.
 * updateTimerButtons reads the current state from the delegate's player state and redraws the
 * rows, and onClick writes through the controller and then redraws. A player listener is added in
 * onResume and removed in onPause; it redraws half a second after event 202, so changes made
 * elsewhere appear. Steps that need the controller return early when the delegate has none.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.feed.StatusCodeNames;

public class OffTimerFragment extends BaseFragment
        implements View.OnClickListener
    {
        /**
         * Flat table of pairs: each even slot holds a duration in seconds and the next odd slot
         * holds the row's view id. 0 means off, and 1 * 60 * 60 + 30 * 60 is 5400 seconds. Loops
         * step by two, so the length must stay even.
         */
        static final int[] timerOptions = {
            0, ViewIds.offTimerOff,
            15 * 60, ViewIds.offTimer15,
            30 * 60, ViewIds.offTimer30,
            1 * 60 * 60, ViewIds.offTimer60,
            1 * 60 * 60 + 30 * 60, ViewIds.offTimer90,
            2 * 60 * 60, ViewIds.offTimer120,
    };

        /**
         * Redraws the rows when the player reports code 202 and ignores other codes. Nothing
         * happens before the view has been created.
         */
        final StatusCodeNames playerListener = new StatusCodeNames() {
            @Override
            public void onEvent(int code) {

                if (!viewCreated) return;

                if (code == 202) {

                    // The redraw runs 500 ms later and reads getView() again at that point,
                    // because the view may have been destroyed in between.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View root = getView();
                            if (root == null) return;
                            updateTimerButtons(root,
                                    OffTimerFragment.this);
                        }
                    }, 500);

                }
            }
        };

        public static OffTimerFragment newInstance() {

            Bundle bundle = new Bundle();

            OffTimerFragment f = new OffTimerFragment();
            f.setArguments(bundle);

            return f;
        }

        /**
         * Puts the check mark on the row whose seconds equal getOffTimer() and attaches l to every
         * row. Despite its name, checkedNothing becomes true when a row matched. If no row
         * matched, for example a state of 600 seconds, the timer offset is reset to 0 and the
         * method calls itself to redraw. That call relies on the state then reading a value listed
         * in the table.
         */
        void updateTimerButtons(View root, View.OnClickListener l) {

            if (delegate.getController() == null) return;

            int state = delegate.getPlayerState().getOffTimer();

            boolean checked;
            boolean checkedNothing = false;
            View row;
            for (int i = 0, sz = timerOptions.length; i < sz; i += 2) {

                int sec = timerOptions[i];
                int resId = timerOptions[i + 1];

                checked = (sec == state);

                row = root.findViewById(resId);

                row.findViewById(ViewIds.checkMark).setVisibility(checked
                        ? View.VISIBLE : View.INVISIBLE);

                if (checked) {
                    checkedNothing = true;
                }

                row.setOnClickListener(l);
            }

            if (!checkedNothing) {
                //hmm, cannot find a value
                delegate.getController().setTimerOffset(0);
                updateTimerButtons(root, l);
            }

            // The repeat row is not in the table; its check icon is set or cleared from
            // isOffTimerRepeat.
            row = root.findViewById(ViewIds.offTimerRepeat);
            row.setOnClickListener(l);

            ImageView chk = (ImageView) row.findViewById(ViewIds.checkMark);
            if (delegate.getPlayerState().isOffTimerRepeat()) {
                chk.setImageResource(ResIds.iconCheck);
            } else {
                chk.setImageDrawable(null);
            }

        }

        /**
         * On the repeat row, the icon shown decides the new value: no drawable means repeat is
         * off, so a tap sets the icon and calls setCaptureRepeat(true). On a duration row, the
         * matching table entry is sent as the offset, so tapping offTimer30 calls
         * setTimerOffset(1800). All rows are then redrawn from the player state.
         */
        @Override
        public void onClick(View v) {

            if (delegate.getController() == null) return;

            if (v.getId() == ViewIds.offTimerRepeat) {

                ImageView chk = (ImageView) v.findViewById(ViewIds.checkMark);

                if (chk.getDrawable() == null) {
                    chk.setImageResource(ResIds.iconCheck);
                    delegate.getController().setCaptureRepeat(true);
                } else {
                    chk.setImageDrawable(null);
                    delegate.getController().setCaptureRepeat(false);
                }
            } else {

                for (int i = 0, sz = timerOptions.length; i < sz; i += 2) {

                    int sec = timerOptions[i];
                    int resId = timerOptions[i + 1];

                    if (resId == v.getId()) {

                        delegate.getController().setTimerOffset(sec);
                        break;
                    }
                }

                updateTimerButtons(getView(), this);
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
                    LayoutIds.fragmentOffTimer,
                    container, false);
        }

        @Override
        public void onDestroyView() {

            // Header click listeners are dropped only while a view still exists.
            if (getView() != null) {

                HeaderViews.clearClickListeners(getView());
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

            // Registering here and unregistering in onPause keeps the listener attached only while
            // the fragment is resumed.
            if (delegate.getController() != null) {
                delegate.getController().addListener(playerListener);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Binds the shared header with this screen's title before the rows are first drawn.
            HeaderViews.bindHeader(delegate, view, true, "オフタイマー設定", 1);

            updateTimerButtons(view, this);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
        }
}
