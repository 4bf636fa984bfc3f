/*
 * Offers four buffer-length options, marks the one equal to the player's current playlist seconds,
 * and on a tap stores the new value through setRecordMode. bindOptions runs once in onViewCreated
 * and again after each change to move the check mark.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BufferTimeFragment extends BaseFragment implements View.OnClickListener {
    public static BufferTimeFragment newInstance() {
        Bundle bundle = new Bundle();

        BufferTimeFragment fragment = new BufferTimeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Flat pairs of value then option view id; both loops step by 2 and read index i + 1 for the
     * id.
     */
    static final int[] bufferOptions = {
            15, R.id.buffer_15,
            30, R.id.buffer_30,
            60, R.id.buffer_60,
            180, R.id.buffer_180,
    };

    /**
     * Reattaches the listener to every option each time it runs, and marks each option by
     * comparing its value with getPlaylistSeconds.
     */
    void bindOptions(View view, View.OnClickListener listener) {
        if (delegate.getController() == null)
            return;

        int bufferTime = delegate.getPlayerState().getPlaylistSeconds();
        boolean someCheecked = false;
        for (int i = 0; i < bufferOptions.length; i += 2) {
            int bufferValue = bufferOptions[i];
            int optionId = bufferOptions[i + 1];

            boolean checked = bufferValue == bufferTime;
            View child = view.findViewById(optionId);
            child.findViewById(R.id.buffer_check).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            if (checked)
                someCheecked = true;

            child.setOnClickListener(listener);
        }

        // stored value matches no option: fall back to 60 and bind again
        if (!someCheecked) {
            // The recursion stops on the next pass once getPlaylistSeconds reports 60, which
            // matches the 60 option.
            delegate.getController().setRecordMode(60);
            bindOptions(view, listener);
        }
    }

    //region [LifeCycle]
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_buffer_time, container, false);
    }

    @Override
    public void onDestroyView() {
        if (getView() != null)
            HeaderViews.clearClickListeners(getView());

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        logEvent("buffer");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeaderViews.bindHeader(delegate, view, true, "バッファ時間設定", 1);
        bindOptions(view, this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
    //endregion

    //region [interface]
    @Override
    public void onClick(View v) {
        if (delegate.getActivity() == null)
            return;

        // Only the option whose id matches the tapped view is handled. Tapping the option already
        // in effect changes nothing.
        int oldValue = delegate.getPlayerState().getPlaylistSeconds();
        for (int i = 0; i < bufferOptions.length; i += 2) {
            int bufferValue = bufferOptions[i];
            int optionId = bufferOptions[i + 1];

            if (optionId != v.getId())
                continue;

            if (oldValue != bufferValue) {
                delegate.getController().setRecordMode(bufferValue);
                // Rebinding moves the check mark to the newly stored value.
                bindOptions(getView(), this);
                break;
            } else
                break;
        }
    }
    //endregion
}
