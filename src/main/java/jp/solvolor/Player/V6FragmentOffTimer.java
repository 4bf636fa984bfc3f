/*
 * Shows the off-timer choices as one row per duration plus a repeat toggle, and keeps their check
 * marks in step with the play status. btn_id_list pairs each duration in seconds with its row id.
 * updateBufferButton marks the row that matches the current duration and wires every row to
 * onClick, which stores the chosen duration or flips the repeat flag. While the fragment is
 * resumed it listens for player events, and event 202 triggers a redraw half a second later.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.solvolor.LibClient.SolvolorEventListener;

public class V6FragmentOffTimer extends SolvolorFragmentBase implements View.OnClickListener{
	public static V6FragmentOffTimer create() {
		Bundle args = new Bundle();

		// create instance
		V6FragmentOffTimer fragment = new V6FragmentOffTimer();
		fragment.setArguments(args);
		return fragment;
	}


	public V6FragmentOffTimer() {
		super();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// layout
		return inflater.inflate(R.layout.v6_frag_offtimer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		V6Styler.updateHeaderClose(env, view, true, "オフタイマー設定", 1);

		updateBufferButton(view, this);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}



	@Override
	public void onDestroyView() {
		if (getView() != null) {
			V6Styler.disposeHeaderClose(getView());
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		trackState("offtimer");

		env.getSolvolor().addEventListener(play_listener);
	}

	@Override
	public void onPause() {
		super.onPause();
		env.getSolvolor().removeEventListener(play_listener);
	}

	final SolvolorEventListener play_listener = new SolvolorEventListener() {
		@Override
		public void onEvent(int event) {
			if (!has_view) {
				return;
			}
			// off timer state changed
			if (event == 202) {
				// The redraw runs 500 ms later and reads getView() again, because the view may
				// have been destroyed during the wait.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						View v = getView();
						if (v == null) {
							return;
						}
						updateBufferButton(v,V6FragmentOffTimer.this);
					}
				}, 500);
			}
		}
	};

	/**
	 * Flat pairs of seconds and row id, read two entries at a time; for example 900 goes with the
	 * 15-minute row and 7200 with the 120-minute row.
	 */
	static final int[] btn_id_list = {
			0   ,   R.id.btnOfftimerOff,
			900 ,   R.id.btnOfftimer15,
			1800,   R.id.btnOfftimer30,
			3600,   R.id.btnOfftimer60,
			5400,   R.id.btnOfftimer90,
			7200,   R.id.btnOfftimer120,
	};

	void updateBufferButton(View v, View.OnClickListener c){
		int sel = env.getPlayStatus().getOffTimerDuration();

		boolean selected_some = false;

		for (int i=0;i<btn_id_list.length;i+=2) {
			int sec = btn_id_list[i];
			int btn_id = btn_id_list[i+1];

			// The durations are distinct, so at most one row matches; a duration not in the table,
			// such as 600, matches none.
			boolean ck = (sec == sel);
			View btn = v.findViewById(btn_id);
			btn.findViewById(R.id.checked).setVisibility(ck ? View.VISIBLE : View.INVISIBLE);
			if (ck) {
				selected_some = true;
			}
			btn.setOnClickListener(c);
		}

		// When no row matched, the duration is reset to 0 and the method runs again, so the redraw
		// is based on the reset value.
		if (!selected_some) {
			// reset offtimer
			env.getSolvolor().setOffTimerDuration(0);
			updateBufferButton(v, c);    // retry
		}


		{
			View vRep = v.findViewById(R.id.btnOfftimerRepeat);
			vRep.setOnClickListener(c);
			ImageView checked = (ImageView) vRep.findViewById(R.id.checked);
			// The repeat mark is taken from the play status, not from the current image.
			if (env.getPlayStatus().isOffTimerRepeat()) {
				checked.setImageResource(R.drawable.checked_6848_blue);
			}else{
				checked.setImageDrawable(null);
			}

		}

	}

	@Override
	public void onClick(View view) {
		// check button
		int id = view.getId();

		if (id == R.id.btnOfftimerRepeat) {
			ImageView ivCheck = (ImageView)view.findViewById(R.id.checked);
			// The repeat state is read from the check image itself: with no drawable, a click sets
			// the mark and turns repeat on, and the next click clears both.
			if (ivCheck.getDrawable() == null) {
				ivCheck.setImageResource(R.drawable.checked_6848_blue);
				env.getSolvolor().setOffTimerRepeat(true);
			}else{
				ivCheck.setImageDrawable(null);
				env.getSolvolor().setOffTimerRepeat(false);
			}
			return;
		}


		// The seconds paired with the clicked row's id are stored; an id that is not in the table
		// leaves the duration unchanged.
		for (int i=0;i<btn_id_list.length;i+=2) {
			int sec = btn_id_list[i];
			int btn_id = btn_id_list[i+1];

			if (btn_id == view.getId()) {
				env.getSolvolor().setOffTimerDuration(sec);
				break;
			}
		}

		// Redraws so the check mark moves to the row that was just chosen.
		updateBufferButton(getView(), this);
	}

}
