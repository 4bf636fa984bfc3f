/*
 * Drives the header player strip and floating footer buttons shared by a fragment's screens: the
 * Live, AreaFree and Timefree tab buttons, a collapsible player panel with play, stop, volume
 * slider, scrolling ticker and station thumbnail, and the close, search and menu buttons. The
 * owning fragment builds it from its root view, must call onResume and onPause to add and remove
 * the play event listener, the live program tracker callback and the volume poll, and calls
 * onDestroyView to detach click listeners. showPlayStatus is the central refresh: it reads the
 * player's PlayStatusReceiver, opens the panel, saves the last live or timeshift station to
 * SharedPreferences, and updates ticker, thumbnail and FM indicator. The tab buttons and the
 * thumbnail tap read those saved keys back to reopen the last station, and three inner helpers
 * slide the footer buttons out and back with an optional end callback.
 */
package jp.solvolor.Player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import jp.galdenia.view.TickerTextView2;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibClient.PlayStatusReceiver;
import jp.solvolor.LibClient.SolvolorEventListener;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.Player.drawable.VolumeProgressDrawable;
import jp.solvolor.Player.loader.CurrentProgramInfo;
import jp.solvolor.Player.loader.LiveProgramTracker;

/**
 * One instance per fragment view; it is the click listener for every header and footer button and
 * the change listener for the volume SeekBar, so onClick and onProgressChanged dispatch by view
 * id.
 */
@SuppressWarnings("WeakerAccess")
public class V6HeaderPlayer implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	//////////////////////////////////////////////////////////////////////
	@SuppressWarnings("unused")
	static final int THUMB_NONE = 0;
	/**
	 * Source shown in the header thumbnail, kept in thumb_mode: THUMB_LIVE and THUMB_TS pick which
	 * saved station thumbnail_click reopens, THUMB_NONE makes that tap do nothing. The value is
	 * also written to the header_thumb_mode preference whenever it changes.
	 */
	static final int THUMB_LIVE = 1;
	static final int THUMB_TS = 2;
	//////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////
	// 3モードボタン
	static final int MODE_LIVE = 1;
	/**
	 * Menu modes passed to setUIColor, which folds each into one of the three tab buttons to
	 * highlight; several search, recent, URL and timetable modes share the Timefree or Live tab.
	 */
	static final int MODE_AREAFREE = 2;
	static final int MODE_TIMEFREE = 3;
	static final int MODE_TIMETABLE = 4;
	static final int MODE_SEARCH_BLUE = 5;
	static final int MODE_SEARCH_PINK = 6;
	static final int MODE_RECENT_LIVE = 7;
	static final int MODE_RECENT_TIMESHIFT = 8;
	static final int MODE_URL_LIVE = 9;
	static final int MODE_URL_TIMEFREE = 10;
	static final int MODE_URL_AREAFREE = 11;
	static final int MODE_TIMETABLE_DETAIL_TIMEFREE = 12;
	static final int MODE_TIMETABLE_DETAIL_LIVE = 13;
	//////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////
	static boolean back_from_search;
	/**
	 * Static, so they survive across instances: a screen sets one before returning, and the next
	 * onResume reads it, clears it, and slides the matching footer button back in with animation.
	 */
	static boolean back_from_menu;
	/**
	 * Colour theme flag set by setUIColor; also handed to V6FragmentSearchForm.create when the
	 * search button opens the search page.
	 */
	boolean is_blue;
	//////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////
	public static class Callback {
		/**
		 * Hooks a fragment may override to tell the tab buttons which station, area and date to
		 * open; each default returns null or 0, which onClick treats as "no value" and replaces
		 * with the last station saved in preferences.
		 */
		@Nullable public String getLiveStationId() {
			return null;
		}

		@Nullable public String getTimefreeAreaId() {
			return null;
		}

		@Nullable public String getTimefreeStationId() {
			return null;
		}

		/**
		 * A value of 0 or less makes onClick use the player's pseudo time instead.
		 */
		public long getTimefreeDate() {
			return 0L;
		}
	}

	/**
	 * May be null; onClick then uses a default Callback or the saved preferences. Cleared in
	 * onDestroyView so the fragment is not held after its view is gone.
	 */
	Callback callback;

	final SolvolorFragmentEnv env;

	/**
	 * Background of the three-tab row; setUIColor paints it with the theme colour.
	 */
	@NonNull private final View ll3Mode;

	private final View llPlayer;
	private final Button btnHeaderTimefree;
	private final Button btnHeaderLive;
	private final Button btnHeaderAreaFree;
	private final SeekBar sbHeaderVolume;

	// プレイヤーパネル中のティッカー行。再生中に表示される
	private final View llHeaderTickerRow;
	private final TextView tvHeaderTickerMode;
	private final TickerTextView2 ttvHeaderTicker;
	private final ImageButton btnHeaderThumb; // 局ロゴを表示するボタン
	private final View vHeaderThumbColorBar; // サムネイルの色バー
	private final View btnHeaderStart;
	private final View btnHeaderStop;
	private final View btnHeaderVolume;

	// Footer Button
	@Nullable private final ImageButton btnFooterClose;
	@Nullable private final ImageButton btnFooterSearch;
	@Nullable private final ImageButton btnFooterMenu;

	// tuner
	private final ImageView ivHeaderFmStatus;

	/**
	 * Latest program listing from the live program tracker, set only while the fragment is
	 * resumed; null until the first callback, in which case the live ticker stays empty.
	 */
	private CurrentProgramInfo live_program_info;// 現在放送中の番組情報

	/**
	 * Must pair with onPause: registers the play listener and tracker callback, redraws the
	 * current status without animation, restores the footer buttons and restarts the volume poll,
	 * which stops at once if the slider is closed.
	 */
	public void onResume() {
		ttvHeaderTicker.invalidate();
		env.getSolvolor().addEventListener(play_listener);
		env.act().program_now_tracker.addCallback(program_callback);
		showPlayStatus(false);

		// Returning from the search page: slide the search button back in with animation;
		// otherwise show it at once, but only when the detail helper's buttons are not hidden.
		if(back_from_search) {
			back_from_search = false;
			footer_search_helper.hide(false, true, null);
		} else {
			if(! footer_detail_helper.isHidden()){
				footer_search_helper.hide(false, false, null);
			}
		}

		if(back_from_menu) {
			back_from_menu = false;
			footer_menu_helper.hide(false, true, null);
		} else {
			if(! footer_detail_helper.isHidden()){
				footer_menu_helper.hide(false, false, null);
			}
		}

		// Refreshes the slider position from the system volume and schedules the next poll only if
		// the slider is open.
		volume_checker.run();
	}

	/**
	 * Undoes everything onResume registered, so no status events, tracker callbacks or volume
	 * polls arrive while paused.
	 */
	public void onPause() {
		ttvHeaderTicker.invalidate();
		env.getSolvolor().removeEventListener(play_listener);
		env.act().program_now_tracker.removeCallback(program_callback);
		env.handler.removeCallbacks(volume_checker);
	}

	/**
	 * Only event ids 201, 202 and 203 trigger an animated refresh of the panel; every other id is
	 * ignored.
	 */
	private final SolvolorEventListener play_listener = new SolvolorEventListener() {

		@Override
		public void onEvent(final int event_id) {
			switch(event_id) {
			case 201:
			case 202:
			case 203:

				showPlayStatus(true);

				break;

			}
		}
	};

	private final LiveProgramTracker.Callback2 program_callback = new LiveProgramTracker.Callback2() {

		@Override public void showCurrentProgram(
				final CurrentProgramInfo live_program_info
				, int today
		){
			// Updates that arrive while the fragment is not resumed are dropped, and
			// live_program_info keeps its older value; onResume redraws the status anyway.
			if(! env.fragment.isResumed()) return;
			V6HeaderPlayer.this.live_program_info = live_program_info;
			showPlayStatus(true);
		}
	};

	private final VolumeProgressDrawable volume_progress_drawable;
	private final boolean has_close_button;

	/**
	 * Only touches from the user change the system volume, so the setProgress calls made by
	 * volume_checker do not write back. Progress is scaled to the stream's index range and
	 * rounded: with vol_max 15 and a bar max of 100, progress 50 gives 15*50/100 + 0.5 = 8.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser ){
			audio_manager.setStreamVolume(
				AudioManager.STREAM_MUSIC,
				(int)( ( (vol_max * progress) / (float)sbHeaderVolume.getMax()) + 0.5f ), 0);
		}
	}

	@Override public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override public void onStopTrackingTouch(SeekBar arg0) {
	}

	private final AudioManager audio_manager;
	private final int vol_max;
	private String ticker_text_last;
	/**
	 * Polls the music stream volume every 333 ms while the slider is open and moves the slider to
	 * match, so changes made with the hardware keys show up. Example: volume 8 of 15 with bar max
	 * 100 gives 8/15*100 + 0.5 = 53.8, set as 53.
	 */
	private final Runnable volume_checker = new Runnable() {
		@Override public void run() {
			// Drops any pending run first so repeated calls from onResume and volume_show keep a
			// single poll loop instead of stacking several.
			env.handler.removeCallbacks(volume_checker);
			// Once the slider is closed the loop ends here without rescheduling.
			if(! bVolumeOpen) return;
			env.handler.postDelayed(volume_checker, 333L);
			sbHeaderVolume.setProgress(
				(int)(
					audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)vol_max * sbHeaderVolume
						.getMax() + 0.5f)
			);
		}
	};

	//////////////////////////////////////////////////////////////////////

	@Override public void onClick(View v) {
		// Each tab button does nothing when its fragment is already on screen; the rest navigate,
		// control playback or toggle the volume slider.
		int id = v.getId();
		if(id == R.id.btnHeaderLive) {
			if(! (env.fragment instanceof V6FragmentLiveTop)) {
				String station_id = (callback != null) ? callback.getLiveStationId() : null;
				if(station_id == null) {
					// No station from the callback, so reopen the live station the header last
					// saved in showPlayStatus; may still be null.
					station_id = env.getSolvolor().pref().getString("header_last_live_station_id", null);
				}
				env.act().openLiveTop(station_id, 2, 2);
			}
		} else if(id == R.id.btnHeaderAreaFree) {
			if(! (env.fragment instanceof V6FragmentAreaFree)) {
				env.act().openAreaFreeTop(null, null, 2, 2);
			}
		} else if(id == R.id.btnHeaderTimefree) {
			if(! (env.fragment instanceof V6FragmentTimeFree)) {
				// A default Callback yields null ids and date 0, so each value below falls back to
				// the saved timeshift station and area or the current pseudo time.
				final Callback cb = (callback != null) ? callback : new Callback();
				String areaId = cb.getTimefreeAreaId();
				String stationId = cb.getTimefreeStationId();
				long date = cb.getTimefreeDate();
				if(areaId == null) {
					areaId = env.getSolvolor().pref().getString("header_last_timeshift_area_id", null);
				}
				if(stationId == null) {
					stationId = env.getSolvolor().pref().getString("header_last_timeshift_station_id", null);
				}
				if(date <= 0L) {
					date = env.getSolvolor().getPlayStatus().getPseudoTime();
				}
				env.act().openTimefreeTop(areaId, stationId, date, 2, 2);

				// キャンペーンチェック
				env.act().showCampaignDialog(stationId, "image_when_timefree_tab_tap");

			}
		} else if(id == R.id.btnFooterClose) {
			// The close button behaves exactly like the back key for the hosting fragment.
			env.fragment.handleBackPressed();

		} else if(id == R.id.btnFooterSearch) {
			// Taps while the button is already hidden are ignored; the search page is pushed only
			// after the slide-out animation ends, via the end callback.
			if(footer_search_helper.isHidden()) return;
			footer_search_helper.hide(true, true, new Runnable() {
				@Override public void run() {
					env.act().page_push(V6FragmentSearchForm.create(is_blue), 3);
				}
			});
		} else if(id == R.id.btnFooterMenu) {
			// Same pattern as search: ignore repeat taps, hide the menu button, then push the menu
			// page when the animation finishes.
			if(footer_menu_helper.isHidden()) return;
			footer_menu_helper.hide(true, true, new Runnable() {
				@Override public void run() {
					env.act().page_push(V6FragmentMenu.create(), 3);
				}
			});
		} else if(id == R.id.btnHeaderThumb) {
			thumbnail_click();
		} else if(id == R.id.btnHeaderVolume) {
			// Toggles the volume slider with animation; volume_show also starts or stops the poll.
			volume_show(!bVolumeOpen, true);
		} else if(id == R.id.btnHeaderStart) {
			SolvolorManager r = env.getSolvolor();
			try{
				PlayStatusReceiver play_status = r.getPlayStatus();
				// Restart and the reads of station, area and stream time for entry 0 happen while
				// holding the receiver's monitor; is_live, set by setUIColor, picks the live or
				// timefree restart and matching tracking call.
				synchronized (play_status) {
					if(is_live) {
						r.play_restart_live(0);
						env.act().trackPlayStart(
							play_status.getAreaOrRegionId(0)
							, play_status.getStation(0)
						);
					} else {
						r.play_restart_timefree(0);
						env.act().trackPlayStart(
							play_status.getAreaOrRegionId(0)
							, play_status.getStation(0)
							, play_status.getFallbackStreamTime(0)
						);
					}
				}
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		} else if(id == R.id.btnHeaderStop) {
			env.getSolvolor().play_stop(PlayStopReason.UserControl);
		}
	}

	/**
	 * Detaches this object from every button, drops the fragment callback and cancels the volume
	 * poll; the rootView argument is not read.
	 */
	public void onDestroyView(@Nullable android.view.View rootView) {
		if(btnHeaderTimefree != null) btnHeaderTimefree.setOnClickListener(null);
		if(btnHeaderLive != null) btnHeaderLive.setOnClickListener(null);
		if(btnHeaderAreaFree != null) btnHeaderAreaFree.setOnClickListener(null);
		if(btnHeaderStart != null) btnHeaderStart.setOnClickListener(null);
		if(btnHeaderStop != null) btnHeaderStop.setOnClickListener(null);
		if(btnHeaderVolume != null) btnHeaderVolume.setOnClickListener(null);
		if(btnHeaderThumb != null) btnHeaderThumb.setOnClickListener(null);
		if(btnFooterClose != null) btnFooterClose.setOnClickListener(null);
		if(btnFooterSearch != null) btnFooterSearch.setOnClickListener(null);
		if(btnFooterMenu != null) btnFooterMenu.setOnClickListener(null);
		this.callback = null;
		env.handler.removeCallbacks(volume_checker);
	}

	private final float ticker_scroll_speed;

	/**
	 * Fields must be looked up and listeners attached before the last two calls, because
	 * setUIColor and volume_show use the views, the drawable and the audio manager. The header
	 * views are expected in every layout, while the three footer buttons are optional and
	 * null-checked.
	 */
	public V6HeaderPlayer(
		final SolvolorFragmentEnv env_,
		final View root,
		final boolean is_live,
		final boolean is_blue,
		final int menu_mode,
		@Nullable Callback callback_
	){
		{
			env = env_;
			callback = callback_;
			// Ticker scroll speed of 50 dp converted to pixels, used whenever the ticker restarts
			// scrolling.
			ticker_scroll_speed = env.dp2px(50f);

			// ボタン類
			this.ll3Mode = root.findViewById(R.id.ll3Mode);
			this.llPlayer = root.findViewById(R.id.llPlayer);
			this.btnHeaderTimefree = root.findViewById(R.id.btnHeaderTimefree);
			this.btnHeaderLive = root.findViewById(R.id.btnHeaderLive);
			this.btnHeaderAreaFree = root.findViewById(R.id.btnHeaderAreaFree);
			sbHeaderVolume = root.findViewById(R.id.sbHeaderVolume);
			llHeaderTickerRow = root.findViewById(R.id.llHeaderTickerRow);
			tvHeaderTickerMode = root.findViewById(R.id.tvHeaderTickerMode);
			ttvHeaderTicker = root.findViewById(R.id.ttvHeaderTicker);

			btnHeaderThumb = root.findViewById(R.id.btnHeaderThumb);
			vHeaderThumbColorBar = root.findViewById(R.id.vHeaderThumbColorBar);
			this.btnHeaderStart = root.findViewById(R.id.btnHeaderStart);
			this.btnHeaderStop = root.findViewById(R.id.btnHeaderStop);
			this.btnHeaderVolume = root.findViewById(R.id.btnHeaderVolume);
			btnFooterClose = root.findViewById(R.id.btnFooterClose);
			btnFooterSearch = root.findViewById(R.id.btnFooterSearch);
			btnFooterMenu = root.findViewById(R.id.btnFooterMenu);

			ivHeaderFmStatus = root.findViewById(R.id.ivHeaderFmStatus);

			// volume bar
			float wa = env.dp2px_int(2);
			float wi = env.dp2px_int(6);

			// The slider draws with this custom progress drawable built from three dp sizes;
			// setUIColor later sets its colours.
			volume_progress_drawable = VolumeProgressDrawable.create(
				wa
				, wi
				, env.dp2px_int(3.5f)
			);

			sbHeaderVolume.setProgressDrawable(volume_progress_drawable);
			sbHeaderVolume.setThumb(ContextCompat.getDrawable(
				env.appContext,
				R.drawable.volume_thumb_dummy
			));

			// イベントハンドラ
			btnHeaderTimefree.setOnClickListener(this);
			btnHeaderLive.setOnClickListener(this);
			btnHeaderAreaFree.setOnClickListener(this);
			btnHeaderStart.setOnClickListener(this);
			btnHeaderStop.setOnClickListener(this);
			btnHeaderVolume.setOnClickListener(this);
			btnHeaderThumb.setOnClickListener(this);
			if(btnFooterClose != null) btnFooterClose.setOnClickListener(this);
			if(btnFooterSearch != null) btnFooterSearch.setOnClickListener(this);
			if(btnFooterMenu != null) btnFooterMenu.setOnClickListener(this);

			// The close button exists only on the program detail screen;
			// FooterDetailAnimationHelper also reads this flag to decide whether to animate it.
			this.has_close_button = env.fragment instanceof V6FragmentProgramDetail;
			if(btnFooterClose != null) btnFooterClose
				.setVisibility(has_close_button ? View.VISIBLE : View.GONE);

			sbHeaderVolume.setOnSeekBarChangeListener(this);

			// ボリュームスライダ
			audio_manager = (AudioManager) env.appContext.getSystemService(Context.AUDIO_SERVICE);
			// 最大音量を取得する
			vol_max = audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// Null means no ticker text has been shown yet, so the first showTicker call always
			// applies its text.
			ticker_text_last = null;

			// When the text has scrolled to its end the ticker is reset to offset 0, making it
			// loop; it animates only while the fragment is resumed.
			ttvHeaderTicker.setCallback(new TickerTextView2.Callback() {

				@Override
				public void onTextEnd() {
					ttvHeaderTicker.setScollX(0f,ticker_scroll_speed);
				}

				@Override
				public boolean allowAnimation() {
					return env.fragment.isResumed();
				}
			});
			// Fades the ticker's left and right edges over 15 dp with opaque black.
			ttvHeaderTicker.setHorizontalFade(0xFF000000, env.dp2px_int(15));

			// Applies theme and tab highlight, and leaves the volume slider collapsed without
			// animation.
			setUIColor(menu_mode, is_live, is_blue, null);
			volume_show(false, false);
		}
	}
	//////////////////////////////////////////////////////////////////////

	void setUIColor(final int menu_mode, final boolean is_live, final boolean is_blue, String station_id) {
		// Recolours the tab row, footer icons and volume bar for the blue or pink theme,
		// highlights the tab that fits menu_mode, and stores is_live and is_blue for later clicks
		// and refreshes.
		ll3Mode.setBackgroundColor((is_blue) ? 0xFF00A7E9 : 0xFFE73C64);
		final int mode_for_button;
		// Mode values with no case, such as MODE_URL_LIVE or MODE_URL_AREAFREE, pass through
		// unchanged, so none of the three buttons below matches and all are shown unselected. For
		// example MODE_SEARCH_PINK maps to MODE_TIMEFREE and selects the Timefree tab.
		switch(menu_mode) {
		default:
			mode_for_button = menu_mode;
			break;

		case MODE_LIVE:
			mode_for_button = MODE_LIVE;
			break;

		case MODE_AREAFREE:
			mode_for_button = MODE_AREAFREE;
			break;

		case MODE_TIMEFREE:
		case MODE_SEARCH_BLUE:
		case MODE_SEARCH_PINK:
		case MODE_RECENT_TIMESHIFT:
		case MODE_URL_TIMEFREE:
			mode_for_button = MODE_TIMEFREE;
			break;

		case MODE_TIMETABLE:
		case MODE_TIMETABLE_DETAIL_LIVE:
			mode_for_button = MODE_LIVE;
			break;

		case MODE_TIMETABLE_DETAIL_TIMEFREE:
			mode_for_button = MODE_TIMEFREE;
			break;

		case MODE_RECENT_LIVE:
			// ライブタブかエリアフリータブか?
			if(! env.getSolvolor().getLocalArea().id.equals(station_id)) {
				mode_for_button = MODE_AREAFREE;
			} else {
				mode_for_button = MODE_LIVE;
			}
			break;

		}

		{
			updateModeButton(btnHeaderLive, is_blue, (mode_for_button == MODE_LIVE));
			updateModeButton(btnHeaderAreaFree, is_blue, (mode_for_button == MODE_AREAFREE));
			updateModeButton(btnHeaderTimefree, is_blue, (mode_for_button == MODE_TIMEFREE || mode_for_button == MODE_RECENT_TIMESHIFT));
		}

		if(btnFooterClose != null) {
			btnFooterClose.setImageResource(is_blue
				? R.drawable.float_close_blue
				: R.drawable.float_close_pink
			);
		}
		if(btnFooterSearch != null) {
			btnFooterSearch.setImageResource(is_blue
				? R.drawable.float_search_blue
				: R.drawable.float_search_pink
			);
		}
		if(btnFooterMenu != null) {
			btnFooterMenu.setImageResource(is_blue
				? R.drawable.float_menu_blue
				: R.drawable.float_menu_pink
			);
		}

		// Same theme colour as the tab row; the white argument is the drawable's other colour.
		int bar_color = (is_blue)
			? 0xFF00A7E9:
			0xFFE73C64;

		volume_progress_drawable.setColor( Color.WHITE, bar_color );
		sbHeaderVolume.invalidate();
		{
			// Setting 0 and then the old value makes the bar's progress actually change, so the
			// recoloured drawable is redrawn at the current level.
			int v = sbHeaderVolume.getProgress();
			sbHeaderVolume.setProgress(0);
			sbHeaderVolume.setProgress(v);

			// Laying the bar out one pixel wider and then at its real bounds forces the SeekBar
			// through layout again with the new drawable.
			int l = sbHeaderVolume.getLeft();
			sbHeaderVolume.layout(
				l-1,
				sbHeaderVolume.getTop(),
				sbHeaderVolume.getRight(),
				sbHeaderVolume.getBottom()
			);
			sbHeaderVolume.layout(
				l,
				sbHeaderVolume.getTop(),
				sbHeaderVolume.getRight(),
				sbHeaderVolume.getBottom()
			);
		}

		// Stored before the refresh below because showPlayStatus picks the thumbnail with is_live.
		this.is_live = is_live;
		this.is_blue = is_blue;

		// Only refreshes when the activity is resumed; otherwise onResume does it later.
		if(env.act().is_resumed) {
			showPlayStatus(false);
		}
	}

	/**
	 * Selected tab gets the theme colour as text on the selected background; unselected tabs get
	 * white text on the normal background.
	 */
	private static void updateModeButton( Button b, boolean is_blue, boolean is_selected){
		if(is_selected) {
			b.setTextColor(is_blue ? 0xFF00A7E9 : 0xFFE73C64 );
			b.setBackgroundResource(R.drawable.state_button_bg_3mode_selected);
		} else {
			b.setTextColor(Color.WHITE);
			b.setBackgroundResource(R.drawable.state_button_bg_3mode);
		}
	}

	/**
	 * True while the volume slider is open; volume_checker stops rescheduling when it turns false.
	 */
	private boolean bVolumeOpen;

	//////////////////////////////////////////////////////////////////////

	private boolean is_live;
	/**
	 * Starts at THUMB_NONE; compared with its previous value in showPlayStatus so the preference
	 * is written only on change.
	 */
	private int thumb_mode = THUMB_NONE;

	void showPlayStatus(final boolean animate) {
		// Refreshes the whole panel from the current play status; animate controls whether panel
		// and ticker slide open. It returns early, changing nothing, when no station is set, when
		// bit 0 of the status flags is set, or while the detail screen is closing its share
		// dialog.
		final PlayStatusReceiver status = env.getSolvolor().getPlayStatus();
		if(status.getStation() == null) {
			return;
		}

		if(0 != (status.getFlags() & 1)) {
			return;
		}

		if(
			env.fragment instanceof V6FragmentProgramDetail
				&& ((V6FragmentProgramDetail) env.fragment).isClosingShareDialog
		) {
			return;
		}

		// Opens the panel only if it is still GONE; this method never closes it.
		panel_open(animate);
		
		final boolean is_playing = status.isPlaying();
		// Exactly one of play and stop is enabled at a time, following isPlaying.
		btnHeaderStart.setEnabled(! is_playing);
		btnHeaderStop.setEnabled(is_playing);


		final SharedPreferences pref = env.getSolvolor().pref();
		boolean changed = false;
		// Preference writes are collected in one editor and committed once at the end, and only if
		// some value differed from what was stored.
		final SharedPreferences.Editor editor = pref.edit();
		
		// For timeshift, the station, area and seek time are saved whenever any of them differs
		// from the stored values; on first use the stored strings are null, equals fails and all
		// three are written.
		if(status.isTimeShift()){
			// ラスト聞いた時間を記録しておく
			final String
				last_station = status.getStation().id
				,last_area = status.getAreaOrRegionId()
			;
			final long last_time = status.getFallbackStreamTime();
			if(
				!last_station.equals(
					pref.getString("header_last_timeshift_station_id", null)
				)
				|| !last_area.equals(
					pref.getString("header_last_timeshift_area_id", null)
				)
				|| last_time != pref.getLong("header_last_timeshift_time_seek", 0L)
			
			){
				editor
					.putString("header_last_timeshift_station_id", last_station)
					.putString("header_last_timeshift_area_id", last_area)
					.putLong("header_last_timeshift_time_seek", last_time)
				;
				changed = true;
			}
		}else{
	
			// ラスト聞いた局を記録しておく
			final String
				last_station = status.getStation().id
				,last_area = status.getAreaOrRegionId()
			;
			
			// For live, only station and area are compared and saved; the timefree keys stay
			// untouched, so both last stations are kept side by side.
			if(
				!last_station.equals(
					pref.getString("header_last_live_station_id", null)
				)
				|| !last_area.equals(
					pref.getString("header_last_live_area_id", null)
				)
			
			){
				editor
					.putString("header_last_live_station_id", last_station)
					.putString("header_last_live_area_id", last_area)
				;
				changed = true;
			}
		}

		//////////////////////////////////////////////////////////////////////
		// 情報部分

		if(! is_playing) {

			ticker_open(animate, false,status.isTimeShift());
			this.showTicker("");

		} else if(status.isTimeShift()) {
			ticker_open(animate, true,true);
			this.showTicker("この番組は過去に放送された番組であるため、ラジオCM含めラジオ番組の内容はすべて" +
				"過去のものになりますので、ご注意ください。");
		} else {
			final SolvolorProgram.Item current_program
				= (live_program_info == null) ? null : live_program_info.get(status.getStation().id);
			{
				ticker_open(animate, true, false);
			}

			if(current_program == null) {
				this.showTicker("");
			} else {
				String ticker_text = renderTickerText(current_program);
				this.showTicker(ticker_text);
			}
		}

		//////////////////////////////////////////////////////////////////////
		// サムネイル画像

		int old_thumb_mode = thumb_mode;
		// While playing, the thumbnail follows the playing station, with the pink bar for
		// timeshift and the blue bar for live.
		if(is_playing) {
			thumb_mode = status.isTimeShift() ? THUMB_TS : THUMB_LIVE;
			setThumbnail(status.getStation().id, (thumb_mode == THUMB_TS) ? 0xFFE73C64 : 0xFF00A7E9);
		} else {
			// ラスト聴取局をサムネ表示する
			ivHeaderFmStatus.setVisibility(View.GONE);
			final String
				live_station = pref.getString("header_last_live_station_id", null)
				, ts_station = pref.getString("header_last_timeshift_station_id", null)
			;
			// Nothing saved yet: blank image and no mode, so a thumbnail tap does nothing.
			if(live_station == null && ts_station == null) {
				thumb_mode = THUMB_NONE;
				setThumbnail(null, 0);
			} else {

				// Live wins when a live station is saved and either this screen is live or no
				// timeshift station exists. Example: both saved and is_live false gives the
				// timeshift thumbnail.
				if(live_station != null && (this.is_live || ts_station == null)) {
					thumb_mode = THUMB_LIVE;
					setThumbnail(live_station, 0xFF00A7E9);
				}else{
					thumb_mode = THUMB_TS;
					setThumbnail(ts_station, 0xFFE73C64);
				}
			}
		}
		// The mode change rides on the same editor commit as the station keys.
		if(old_thumb_mode != thumb_mode) {
			editor.putInt("header_thumb_mode", thumb_mode);
			changed = true;
		}
		if(changed){
			editor.commit();
		}

		// The FM status icon shows only for live playback with FM enabled, and overrides the GONE
		// set in the stopped branch above.
		final boolean pip_visible = status.isLive() && status.isFmEnabled();
		ivHeaderFmStatus.setVisibility(pip_visible ? View.VISIBLE : View.GONE);

	}

	private void setThumbnail(final String station_id, final int bar_color) {
		// The tuner id gets a fixed drawable; other ids use the activity's logo cache, and a
		// missing cache or missing logo clears the image. The colour bar is applied in every case.
		if(SolvolorFmApi.TUNER_STATION_ID.equals(station_id)) {
			btnHeaderThumb.setImageResource(R.drawable.menu_event_blue);
		} else if(station_id != null && env.act().station_logo_2 != null) {
			final Bitmap b = env.act().station_logo_2.get(station_id);
			btnHeaderThumb.setImageDrawable((b != null)
				? new BitmapDrawable(btnHeaderThumb.getResources(), b)
				: null);
		} else {
			btnHeaderThumb.setImageDrawable(null);
		}
		vHeaderThumbColorBar.setBackgroundColor(bar_color);
	}

	private void panel_open(boolean animate) {
		// A panel that is already visible, or mid-animation, is left alone, so repeated refreshes
		// do not restart the opening.
		if(llPlayer.getVisibility() != View.GONE) return;

		llPlayer.clearAnimation();
		llPlayer.setVisibility(View.VISIBLE);
		final LinearLayout.LayoutParams lp_panel
			= (LinearLayout.LayoutParams) llPlayer.getLayoutParams();
		final int height = env.dp2px_int(37);
		final int padding_lr = env.dp2px_int(15);
		if(! animate) {
			llPlayer.setPadding(padding_lr, 0, padding_lr, 0);
			lp_panel.height = height;
			llPlayer.setLayoutParams(lp_panel);
			llPlayer.requestLayout();
		} else {
			// Grows the panel from 0 to 37 dp while the negative top padding keeps its content
			// pinned to the bottom edge, so it appears to slide down. Example: height 74 px at
			// half time gives now 37 and top padding -37.
			final Animation anime = new Animation() {
				@Override protected void applyTransformation(
					float interpolatedTime,
					Transformation t
				) {
					int now = (int) ( height * interpolatedTime + 0.5f );
					llPlayer.setPadding(padding_lr, -(height - now), padding_lr, 0);
					lp_panel.height = now;
					llPlayer.setLayoutParams(lp_panel);
					llPlayer.requestLayout();
				}
			};
			anime.setDuration(333L);
			llPlayer.startAnimation(anime);
		}
	}

	private boolean ticker_shown = false;

	/**
	 * Shows or hides the ticker row, first setting the mode label text and pink or blue background
	 * when showing. Non-animated calls always apply the state; animated calls do nothing if the
	 * row is already in the requested state.
	 */
	private void ticker_open(boolean animate, boolean is_shown,boolean is_timefree ) {
		if(is_shown){

			tvHeaderTickerMode.setText(is_timefree ? "タイムフリー" : "ライブ");
			tvHeaderTickerMode.setBackgroundResource(
				is_timefree ?
					R.drawable.header_ticker_mode_bg_pink :
					R.drawable.header_ticker_mode_bg_blue );
			final int pad = env.dp2px_int(4);
			tvHeaderTickerMode.setPadding(pad,0,pad,0);
		}

		final View v = llHeaderTickerRow;
		// Non-animated path sets height and visibility directly, cancelling any running animation,
		// even when the state did not change.
		if(! animate) {
			this.ticker_shown = is_shown;
			v.clearAnimation();
			if(is_shown) {
				final ViewGroup.LayoutParams full_lp = v.getLayoutParams();
				full_lp.height = env.dp2px_int(21);
				v.setLayoutParams(full_lp);
			}
			v.setVisibility(is_shown ? View.VISIBLE : View.GONE);
			return;
		}

		if(this.ticker_shown == is_shown) return;
		this.ticker_shown = is_shown;
		v.clearAnimation();
		v.setVisibility(View.VISIBLE);
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		final int height = env.dp2px_int(21);
		final Animation anime;
		// Opening grows the row from 0 to 21 dp; closing shrinks it from 21 dp to 0 and hides it
		// at the end.
		if(is_shown) {
			anime = new Animation() {
				@Override protected void applyTransformation(
					float interpolatedTime,
					Transformation t
				) {
					lp.height = (int) ( height * interpolatedTime + 0.5f );
					v.setLayoutParams(lp);
					v.requestLayout();
				}
			};
			anime.setDuration(333L);
		} else {
			anime = new Animation() {
				@Override protected void applyTransformation(
					float interpolatedTime,
					Transformation t
				) {
					lp.height = (int) ( height * ( 1f - interpolatedTime ) + 0.5f );
					v.setLayoutParams(lp);
					v.requestLayout();
				}
			};
			anime.setDuration(333L);
			anime.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {
				}

				@Override public void onAnimationRepeat(Animation animation) {
				}

				@Override public void onAnimationEnd(Animation animation) {
					// Checked at the end because a later call may have reopened the row while it
					// was closing; only a still-closed row is set GONE.
					if(! V6HeaderPlayer.this.ticker_shown) {
						v.setVisibility(View.GONE);
					}
				}
			});
		}
		v.startAnimation(anime);

	}

	//////////////////////////////////////////////////////////////////////

	private void showTicker(@Nullable final String text) {
		// Null or text equal to the last shown text changes nothing, so repeated refreshes do not
		// restart the scroll. Empty text clears the ticker and starts no scroll.
		if(text == null || text.equals(ticker_text_last)) return;
		ticker_text_last = text;
		ttvHeaderTicker.clearSpanAll();
		if(! TextUtils.isEmpty(text)) {
			ttvHeaderTicker.addSpan(text, Color.WHITE, env.dp2px(10f), 0f, 0f);
			ttvHeaderTicker.setScollX(0f,ticker_scroll_speed);
		}
	}

	//////////////////////////////////////////////////////////////////////
	
	private static String renderTickerText(final SolvolorProgram.Item current_program) {
		
		
		final StringBuilder sb = new StringBuilder();
		if(current_program != null) {
			if(! TextUtils.isEmpty(current_program.title)) {
				sb.append(current_program.title);
				if(! TextUtils.isEmpty(current_program.desc)) {
					sb.append('　');
					sb.append(
						HtmlCompat.fromHtml(current_program.desc
							, HtmlCompat.FROM_HTML_MODE_LEGACY
						).toString().replaceAll("[\\s　\\ufffc-\\uffff]+", " ").trim()
					);
				}
				if(! TextUtils.isEmpty(current_program.info)) {
					sb.append('　');
					sb.append(
						HtmlCompat.fromHtml(current_program.info
							, HtmlCompat.FROM_HTML_MODE_LEGACY
						).toString().replaceAll("[\\s　\\ufffc-\\uffff]+", " ").trim()
					);
				}
			}
		}
		return sb.toString();
	}

	//////////////////////////////////////////////////////////////////////

	private void thumbnail_click() {
		// Reopens the station last shown in the thumbnail, using the keys written by
		// showPlayStatus; THUMB_NONE falls through and does nothing.
		SharedPreferences pref = env.getSolvolor().pref();

		switch(thumb_mode) {

		// ライブ画像をタップした場合の動作
		case THUMB_LIVE: {
			final String station_id = pref.getString("header_last_live_station_id", null);
			final String area_id = pref.getString("header_last_live_area_id", null);
			// Both ids must be saved; the tuner id opens the tuner page instead of a live detail
			// page.
			if(station_id != null && area_id != null){
				if(SolvolorFmApi.TUNER_STATION_ID.equals(station_id)) {
					// チューナーの場合はチューナー画面を開く
					env.act().page_push(V6FragmentTuner.create(null, null), 3);
				}else {
					env.act().openLiveDetail(7, station_id, area_id, false);
				}
			}

		}
		break;
		
		// タイムシフト画像をタップした場合の動作
		case THUMB_TS: {
			final String station_id = pref.getString("header_last_timeshift_station_id", null);
			final String area_id = pref.getString("header_last_timeshift_area_id", null);
			final long time = pref.getLong("header_last_timeshift_time_seek", 0L);
			// Nothing opens unless station, area and a nonzero seek time were all saved.
			if(station_id != null && area_id != null && time != 0L) {
				env.act().openTimeShiftDetail(8, station_id, area_id, time, false, null);
			}
		}
		break;

		}

	}

	//////////////////////////////////////////////////////////////////////

	private void volume_show(boolean bVolumeOpen, boolean animate) {
		// Opens or closes the volume slider, storing the new state first so volume_checker sees
		// it. Opening grows the height to 21 dp over 150 ms; closing shrinks it and sets GONE when
		// done.
		final ViewGroup.LayoutParams lp = sbHeaderVolume.getLayoutParams();
		final int h = env.dp2px_int(21);
		sbHeaderVolume.clearAnimation();
		this.bVolumeOpen = bVolumeOpen;
		if(bVolumeOpen) {
			// Syncing from the system volume first means the slider appears at the right level and
			// the poll loop starts.
			volume_checker.run();
			if(! animate) {
				sbHeaderVolume.setVisibility(View.VISIBLE);
				lp.height = h;
				sbHeaderVolume.setLayoutParams(lp);
				sbHeaderVolume.requestLayout();
			} else {
				Animation anime = new Animation() {
					@Override protected void applyTransformation(
						float interpolatedTime,
						Transformation t
					) {
						lp.height = (int) ( h * interpolatedTime + 0.5f );
						if(lp.height > 0) sbHeaderVolume.setVisibility(View.VISIBLE);
						sbHeaderVolume.setLayoutParams(lp);
						sbHeaderVolume.requestLayout();

					}
				};
				anime.setDuration(150L);
				sbHeaderVolume.startAnimation(anime);
			}
		} else {
			if(! animate) {
				// Non-animated close only sets GONE; the height is left as it was, and the next
				// open sets it again.
				sbHeaderVolume.setVisibility(View.GONE);
			} else {
				Animation anime = new Animation() {
					@Override protected void applyTransformation(
						float interpolatedTime,
						Transformation t
					) {
						lp.height = (int) ( h * ( 1f - interpolatedTime ) + 0.5f );
						if(lp.height > 0) sbHeaderVolume.setVisibility(View.VISIBLE);
						sbHeaderVolume.setLayoutParams(lp);
						sbHeaderVolume.requestLayout();
					}
				};
				anime.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden only once the shrink has finished, since the frames above keep it
						// visible while its height is above 0.
						sbHeaderVolume.setVisibility(View.GONE);
					}
				});
				anime.setDuration(150L);
				sbHeaderVolume.startAnimation(anime);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////

	class FooterDetailAnimationHelper {
		/**
		 * Moves the close (only when has_close_button is set), menu and search buttons together;
		 * only the search button's animation runs the end callback. They slide down by twice 51.5
		 * dp and fade.
		 */
		private boolean bHidden = false;

		boolean isHidden() {
			return bHidden;
		}

		/**
		 * A duration of 0 or less applies the final state immediately and runs the callback at
		 * once.
		 */
		public void hide(boolean bHidden, long duration, @Nullable Runnable anime_end_callback) {
			this.bHidden = bHidden;
			if(has_close_button) {
				hideSub(btnFooterClose, duration, null);
			}

			hideSub(btnFooterMenu, duration, null);
			hideSub(btnFooterSearch, duration, anime_end_callback);
		}

		private void hideSub(
			@SuppressWarnings("NullableProblems") @Nullable final View btn,
			final long duration,
			@Nullable final Runnable anime_end_callback
		) {
			// Missing footer buttons are skipped, and for a null button the callback never runs.
			if(btn == null) return;
			btn.clearAnimation();
			if(duration <= 0) {
				btn.setTranslationY(0f);
				btn.setAlpha(1f);
				btn.setVisibility(bHidden ? View.INVISIBLE : View.VISIBLE);
				if(anime_end_callback != null) {
					anime_end_callback.run();
				}
			} else {
				final float anime_y_max = 2 * env.dp2px(51.5f);
				final Animation anime = new Animation() {
					// Start and end values are fixed when the animation is created from the
					// current bHidden: hiding accelerates from 0 offset and full alpha to the far
					// offset and transparent; showing decelerates back.
					final float y_start = (bHidden) ? 0f : anime_y_max;
					final float y_end = (!bHidden) ? 0f : anime_y_max;
					final float a_start = (bHidden) ? 1f : 0f;
					final float a_end = (!bHidden) ? 1f : 0f;
					final Interpolator ip = (bHidden)
						? new AccelerateInterpolator()
						: new DecelerateInterpolator();

					@Override protected void applyTransformation(
						float p,
						Transformation t
					) {
						btn.setTranslationY(ip.getInterpolation(p) * (y_end - y_start) + y_start);
						btn.setAlpha(ip.getInterpolation(p) * (a_end - a_start) + a_start);
					}
				};
				anime.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {
					}

					@Override public void onAnimationRepeat(Animation animation) {
					}

					@Override public void onAnimationEnd(Animation animation) {
						btn.setVisibility(bHidden ? View.INVISIBLE : View.VISIBLE);
						if(anime_end_callback != null) {
							anime_end_callback.run();
						}
					}
				});
				anime.setDuration(duration);
				// Kept visible for the whole animation; the end listener then sets INVISIBLE or
				// VISIBLE from bHidden.
				btn.setVisibility(View.VISIBLE);
				btn.startAnimation(anime);
			}
		}
	}

	// 下部の検索ボタンを個別に隠す
	class FooterSearchAnimationHelper {
		/**
		 * Hides or shows only the search button, sliding it upward by eight times 51.5 dp;
		 * animated hide and show take 333 ms, and showing starts 333 ms late.
		 */
		private boolean bHidden = false;

		boolean isHidden() {
			return bHidden;
		}

		public void hide(boolean bHidden, boolean animate, @Nullable Runnable anime_end_callback) {
			// animate false gives duration 0, so hideSub applies the state and runs the callback
			// synchronously.
			final long duration = animate ? 333L : 0L;
			this.bHidden = bHidden;
			hideSub(btnFooterSearch, duration, anime_end_callback);
		}

		private void hideSub(@Nullable final View v, final long duration, @Nullable final Runnable anime_end_callback) {
			if(v == null) return;
			v.clearAnimation();
			if(duration <= 0) {
				v.setTranslationY(0f);
				v.setAlpha(1f);
				v.setVisibility(bHidden ? View.INVISIBLE : View.VISIBLE);
				if(anime_end_callback != null) {
					anime_end_callback.run();
				}
			} else {
				final float anime_y_max = -8 * env.dp2px(51.5f);
				final Animation a = new Animation() {
					final float y_start = (bHidden) ? 0f : anime_y_max;
					final float y_end = (!bHidden) ? 0f : anime_y_max;
					final float a_start = (bHidden) ? 1f : 0f;
					final float a_end = (!bHidden) ? 1f : 0f;
					final Interpolator ip = (bHidden)
						? new AccelerateInterpolator()
						: new DecelerateInterpolator();

					@Override protected void applyTransformation(
						float p,
						Transformation t
					) {
						v.setTranslationY(ip.getInterpolation(p) * (y_end - y_start) + y_start);
						v.setAlpha(ip.getInterpolation(p) * (a_end - a_start) + a_start);
					}
				};
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {
					}

					@Override public void onAnimationRepeat(Animation animation) {
					}

					@Override public void onAnimationEnd(Animation animation) {
						v.setVisibility(bHidden ? View.INVISIBLE : View.VISIBLE);
						if(anime_end_callback != null) {
							anime_end_callback.run();
						}
					}
				});
				a.setDuration(duration);
				// The button stays invisible during the 333 ms delay and only then starts sliding
				// back in.
				if(! bHidden) {
					// 表示時は少し遅らせて再生する
					v.setVisibility(View.INVISIBLE);
					env.handler.postDelayed(
						new Runnable() {
							@Override public void run() {
								v.setVisibility(View.VISIBLE);
								v.startAnimation(a);
							}
						}, 333L
					);
				} else {
					v.setVisibility(View.VISIBLE);
					v.startAnimation(a);
				}
			}
		}
	}

	/**
	 * Same behaviour as FooterSearchAnimationHelper, applied to the menu button.
	 */
	class FooterMenuAnimationHelper {
		private boolean bHidden = false;

		boolean isHidden() {
			return bHidden;
		}

		public void hide(boolean bHidden, boolean animate, @Nullable Runnable anime_end_callback) {
			final long duration = animate ? 333L : 0L;
			this.bHidden = bHidden;
			hideSub(btnFooterMenu, duration, anime_end_callback);
		}

		private void hideSub(@Nullable final View v, final long duration, @Nullable final Runnable anime_end_callback) {
			if(v == null) return;
			v.clearAnimation();
			if(duration <= 0) {
				v.setTranslationY(0f);
				v.setAlpha(1f);
				v.setVisibility(bHidden ? View.INVISIBLE : View.VISIBLE);
				if(anime_end_callback != null) {
					anime_end_callback.run();
				}
			} else {
				final float anime_y_max = -8 * env.dp2px(51.5f);
				final Animation a = new Animation() {
					final float y_start = (bHidden) ? 0f : anime_y_max;
					final float y_end = (!bHidden) ? 0f : anime_y_max;
					final float a_start = (bHidden) ? 1f : 0f;
					final float a_end = (!bHidden) ? 1f : 0f;
					final Interpolator ip = (bHidden)
						? new AccelerateInterpolator()
						: new DecelerateInterpolator();

					@Override protected void applyTransformation(
						float p,
						Transformation t
					) {
						v.setTranslationY(ip.getInterpolation(p) * (y_end - y_start) + y_start);
						v.setAlpha(ip.getInterpolation(p) * (a_end - a_start) + a_start);
					}
				};
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {
					}

					@Override public void onAnimationRepeat(Animation animation) {
					}

					@Override public void onAnimationEnd(Animation animation) {
						v.setVisibility(bHidden ? View.INVISIBLE : View.VISIBLE);
						if(anime_end_callback != null) {
							anime_end_callback.run();
						}
					}
				});
				a.setDuration(duration);
				if(! bHidden) {
					// 表示時は少し遅らせて再生する
					v.setVisibility(View.INVISIBLE);
					env.handler.postDelayed(
						new Runnable() {
							@Override public void run() {
								v.setVisibility(View.VISIBLE);
								v.startAnimation(a);
							}
						}, 333L
					);
				} else {
					v.setVisibility(View.VISIBLE);
					v.startAnimation(a);
				}
			}
		}
	}

	/**
	 * One helper per footer group, created with the object; onResume checks footer_detail_helper's
	 * hidden flag to decide whether search and menu are shown at once.
	 */
	final FooterDetailAnimationHelper footer_detail_helper = new FooterDetailAnimationHelper();
	private final FooterSearchAnimationHelper footer_search_helper = new FooterSearchAnimationHelper();
	private final FooterMenuAnimationHelper footer_menu_helper = new FooterMenuAnimationHelper();

}
