package jp.solvolor.Player;

import android.app.AlertDialog;
import android.graphics.drawable.InsetDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Calendar;
import jp.galdenia.view.FlickLinearLayout;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibBase.TimeFreeLimiterDB;
import jp.solvolor.LibClient.PlayStatusReceiver;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibClient.SolvolorPreRoll;
import jp.solvolor.LibUtil.HTTPClient;

public class V6FragmentProgramDetail extends SolvolorFragmentBase implements View.OnClickListener, TimeSeekBar.OnSeekBarChangeListener {
	private View mView;

	V6HeaderPlayer header_player;
	
	SolvolorProgram.Item showing_program;
	
	SolvolorStation station;
	SolvolorStation.List station_list;
	
	SolvolorManager.AreaOrRegion aor;
	
	ListView lvEvents;
	long target_time;
	
	int mode;
	
	boolean mIsPlaying;
	boolean mIsCurrentStream;
	long mStreamTime;
	long mStreamTimeUpdate;

	boolean is_live;
	boolean is_future;
	boolean is_blue;
	String share_url;
	long program_start;
	long program_end;
	
	LocalStationTask local_station_task;
	EventsAdapter events_adapter;
	SongAdapter song_adapter;
	TimelineAdapter timeline_adapter;
	
	FlickLinearLayout llFlicker;
	ScrollView scrollView;
	View btnWebSite;
	TextView tvWebSiteURL;
	View llAreaError;
	
	InsetDrawable inset_pause_blue;
	InsetDrawable inset_pause_pink;
	InsetDrawable inset_play_blue;
	InsetDrawable inset_play_pink;
	
	final Runnable proc_updateSeekbar;

	boolean preroll_checked = false;

	long jacket_next_show = 0;
	SolvolorPreRoll next_jacket_item;
	
	/**
	 * Shows a jacket item no sooner than 5 seconds after the first call with bShow=true; while
	 * jacket_next_show is nonzero, further bShow=true calls do nothing, so the list is fetched
	 * once per show cycle.
	 */
	void updateJacket(boolean bShow) {
		if(bShow && jacket_next_show == 0) {
			log.d("jacket: start xml loading..");
			// Drops any show already queued before a new item is chosen, so a stale item cannot
			// fire.
			env.handler.removeCallbacks(proc_jacket_show);
			next_jacket_item = null;
			// 5秒の幅を設ける
			jacket_next_show = System.currentTimeMillis() + 5000;
			
			String url = env.getMeta().getURL(51)+"/jacket-list.xml";
			
			new AsyncTask<Void,Void,SolvolorPreRoll>(){
				// The client is given this task's cancel check, so cancelling the task stops the
				// download.
				final HTTPClient client = new HTTPClient(30000,10,"jacket",this::_isCancelled) ;
				boolean _isCancelled(){ return isCancelled(); }
				@Override protected SolvolorPreRoll doInBackground(Void... params) {
					try {
						byte[] data = client.getHTTP(url);
						if(data == null || data.length == 0) {
							log.e("updateJacket: missing data: %s",url);
						} else {
							SolvolorPreRoll.List list = SolvolorPreRoll.parse(data,log);
							if( list != null && list.size() > 0 ) {
								// One item is picked from the list by a random float, so repeated
								// showings can pick different items.
								SolvolorPreRoll result = list.chooseItem(env.getRandom().nextFloat());
								return result;
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override protected void onPostExecute(SolvolorPreRoll item) {
					// The fragment may have been paused while the download ran; posting then would
					// show a jacket on a hidden screen.
					if( ! isResumed() ) {
						log.d("jacket: onPostExecute: fragment not resumed.");
						return;
					}
					if( item == null ) {
						log.d("jacket: onPostExecute: missing SolvolorPreRoll item");
						return;
					}
					// updateJacket(false) may have cleared jacket_next_show while the download
					// ran; that cancel wins and the result is dropped.
					if(jacket_next_show <= 0 ) {
						log.d("jacket: onPostExecute: jacket_next_show is zero.");
						return;
					}
					log.d("jacket: onPostExecute: set trigger..");
					next_jacket_item = item;
					
					long now = System.currentTimeMillis();
					// Waits out whatever remains of the 5 second gap; if the download took longer,
					// the item is shown at once. Example: download done 2 s after start gives a
					// 3000 ms delay, after 7 s gives 0.
					long delay = jacket_next_show - now;
					if( delay < 0 ) delay = 0;
					env.handler.postDelayed(proc_jacket_show,delay);
				}
			}.execute();
		} else if( !bShow ) {
			log.d("jacket: onPostExecute: clear trigger.");
			env.handler.removeCallbacks(proc_jacket_show);
			jacket_next_show = 0;
			next_jacket_item = null;
		}
	}
	
	
	/** 放送局、エリアを変更してタイムシフトに復帰
	 */
	public void flickToTimeShift(
		int mode
		,String station_id
		,String area_or_region
		,long target_time
		,boolean bForceSeek
		, String caller,String share_url) {
		// Preroll state is reset only when it has not been checked yet, so a change of station
		// keeps an existing check.
		if(!preroll_checked) resetPrerollChecked();
		
		log.d("flickToTimeShift: mode=%s,station=%s,area_or_region=%s,target_time=%s,bForceSeek=%s,caller=%s"
				, mode,station_id,area_or_region,SolvolorTime.formatTSTimeSpec(target_time),bForceSeek,caller);

		resetFeedLoader();
		resetTimefreeLimiter();

		SolvolorManager solvolor = env.getSolvolor();
		// A null result means the area/region and station do not resolve; the user gets a dialog
		// and is sent to the timefree top instead.
		aor = solvolor.strictAreaOrRegion(area_or_region,station_id,1);
		if(aor == null){
			AlertDialog dialog = new AlertDialog.Builder(env.act())
				.setMessage("放送局の指定が無効です")
				.setCancelable(true)
				.setNegativeButton(R.string.close, null)
				.create();
			env.show_dialog(dialog);
			env.act().openTimefreeTop(null, null,0, 9,8);
			return;
		}
		
		station_list = aor.station_list;
		
		this.target_time = target_time;
		this.mode = mode;
		is_live = false;
		// A target time past the pseudo time counts as a future program; future programs use the
		// blue colour scheme.
		is_future = target_time > env.getPlayStatus().getPseudoTime();
		is_blue = is_future;
		this.share_url = share_url;

		setUIColor(mView);
		
		// The error panel shows a loading message until LocalStationTask fills in the program.
		showProgramError("番組情報の読み込み中");

		// 放送局がサポートされてるか
		if( ! chooseStationFromId(station_id) ) {
			env.show_toast(false,"放送局の指定が無効です");
			return;
		}
		
		// ローカル放送局の取得とタイムスタンプ
		local_station_task = new LocalStationTask(bForceSeek);
		local_station_task.execute();
	}

	void resetTimefreeLimiter() {
		env.handler.removeCallbacks(proc_update_limiter);
	}

	/**
	 * Opens a detail sub-page only after the footer has finished its 333 ms hide; returns without
	 * doing anything if there is no program, the page is already open, or the footer is already
	 * hidden.
	 */
	void openProgramDetailDelayed(final int sub_type) {
		if(showing_program==null) return;
		if( showing_sub == sub_type ) return;
		if( header_player.footer_detail_helper.isHidden() ) return;
		header_player.footer_detail_helper.hide(true,333, new Runnable(){
			@Override
			public void run() {
				openProgramDetail(sub_type);
			}});
	}
	
	int scroll_amount;

	
	
	int showing_sub=0;
	
	View llScrollInner;
	View panelProgramInfo;
	View rlTimelineHeader;
	View svProgramInfo;
	Button btnDetailBack;
	View flDetailContent;
	View llStationTime;
	
	int flDetailContent_height;
	int ivProgram_height;
	
	private void openProgramDetail(final int showing_sub) {
		closePerformerPopup();
		closeTopicsBrowser(false);

		if(showing_program==null) return;
		
		if(this.showing_sub == showing_sub) return;
		this.showing_sub = showing_sub;
		
		// Computed once on first open and cached: the flicker height minus two thirds of the
		// program image height, rounded. Example: 1200 - (600*0.667+0.5) = 1200 - 400 = 800.
		if(flDetailContent_height == 0 ) {
			int rest_height = llFlicker.getHeight() - (int)(ivProgram_height * 0.667f + 0.5f);
			flDetailContent_height = rest_height;
		}
		
		View mView = this.mView;
		// Cached on first open as 37.6% of the station/time row height, so later opens scroll to
		// the same offset.
		if( scroll_amount == 0 && mView != null  ) {
			scroll_amount = (int) ( llStationTime.getHeight() * 0.376f + 0.5f );
		}
		
		scrollView.smoothScrollTo(0, scroll_amount);
		
		// The web site button is shown only when a URL is set; the song page hides it again below.
		btnWebSite.setVisibility(TextUtils.isEmpty( tvWebSiteURL.getText() ) ? View.GONE:View.VISIBLE);

		switch(showing_sub) {
		case 1: // program
			rlTimelineHeader.setVisibility(View.GONE);
			panelProgramInfo.setVisibility(View.VISIBLE);
			lvEvents.setVisibility(View.GONE);
			// webサイトへの誘導残す
			svProgramInfo.scrollTo(0, 0);
			break;
		
		case 2: // event
			rlTimelineHeader.setVisibility(View.GONE);
			panelProgramInfo.setVisibility(View.GONE);
			lvEvents.setVisibility(View.VISIBLE);
			// Setting the adapter to null first makes the ListView rebuild its rows even when the
			// same adapter is set again.
			lvEvents.setAdapter(null);
			lvEvents.setAdapter(events_adapter);
			lvEvents.setOnItemClickListener(events_adapter);
			resetEventsScrollPosition();
			break;
			
		case 3: // timeline
			rlTimelineHeader.setVisibility(View.VISIBLE);
			panelProgramInfo.setVisibility(View.GONE);
			lvEvents.setVisibility(View.VISIBLE);
			lvEvents.setAdapter(null);
			lvEvents.setAdapter(timeline_adapter);
			lvEvents.setOnItemClickListener(null);
			resetEventsScrollPosition();
			proc_timeline_time.run();
			break;
		case 4: // song
			rlTimelineHeader.setVisibility(View.GONE);
			panelProgramInfo.setVisibility(View.GONE);
			lvEvents.setVisibility(View.VISIBLE);
			btnWebSite.setVisibility(View.GONE);
			lvEvents.setAdapter(null);
			lvEvents.setAdapter(song_adapter);
			lvEvents.setOnItemClickListener(song_adapter);
			resetEventsScrollPosition();
			break;
		}
		
		// The second smoothScrollTo in onAnimationEnd repeats the scroll after the layout has
		// changed height during the animation.
		header_player.footer_detail_helper.hide(true,0,null);
		llScrollInner.clearAnimation();
		Animation anim = new ScrollInnerAnimation(false);
		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {
				scrollView.smoothScrollTo(0, scroll_amount);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		llScrollInner.startAnimation(anim);

		btnDetailBack.clearAnimation();
		float f = ( env.metrics.widthPixels * 0.624f / 2 );
		// Right padding puts the back button at a quarter of 62.4% of the screen width, minus
		// 19.25dp. Example: width 1080 gives f=336.96 and padding 168 - dp2px(19.25).
		btnDetailBack.setPadding(0, 0, (int)( f / 2 + 0.5f - env.dp2px(19.25f) ), 0);
		
		Animation anim_alpha = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The parent layout is also requested each frame, so views placed around the
				// button follow its alpha change.
				btnDetailBack.setAlpha(interpolatedTime);
				btnDetailBack.requestLayout();
				btnDetailBack.getParent().requestLayout();
			}};
		anim_alpha.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {
				btnDetailBack.setAlpha(1);
				btnDetailBack.requestLayout();
				btnDetailBack.getParent().requestLayout();
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		anim_alpha.setDuration(333);
		btnDetailBack.setVisibility(View.VISIBLE);
		btnDetailBack.startAnimation(anim_alpha);

		Animation anim_scroll = new DetailContentAnimation(false);
		flDetailContent.startAnimation(anim_scroll);
	}
	
	/**
	 * Puts the detail area back to closed at once, with no animation, by setting its height to 0.
	 */
	private void resetProgramDetail() {
		showing_sub = 0;
		
		llScrollInner.clearAnimation();
		btnDetailBack.clearAnimation();
		
		btnDetailBack.setVisibility(View.GONE);
		
		flDetailContent.clearAnimation();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)flDetailContent.getLayoutParams();
		lp.height = 0;
		flDetailContent.setLayoutParams(lp);

		panelProgramInfo.setVisibility(View.GONE);
		
		lvEvents.setVisibility(View.GONE);
	}

	void closeProgramDetail(){
		// Works only on an open page; showing_sub is cleared first, so a second call during the
		// animation does nothing.
		if( showing_sub == 0 ) return;
		showing_sub = 0;
		
		log.d("closeProgramDetail 1");
		scrollView.smoothScrollTo(0, 0);
		
		// アニメーションをセット
		llScrollInner.clearAnimation();
		Animation anim_scroll = new ScrollInnerAnimation(true);
		llScrollInner.startAnimation(anim_scroll);
		
		btnDetailBack.clearAnimation();
		Animation anim_alpha = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				btnDetailBack.setAlpha(1-interpolatedTime);
				btnDetailBack.requestLayout();
				btnDetailBack.getParent().requestLayout();
				log.d("closeProgramDetail applyTransformation %s",interpolatedTime);
			}};
		anim_alpha.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {
				// The footer is shown again only after the back button has faded out.
				btnDetailBack.setVisibility(View.GONE);
				scrollView.smoothScrollTo(0, 0);
				log.d("closeProgramDetail animation end proc");
				header_player.footer_detail_helper.hide(false,333,null);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		anim_alpha.setDuration(333);
		btnDetailBack.setVisibility(View.VISIBLE);
		btnDetailBack.startAnimation(anim_alpha);
		log.d("closeProgramDetail startAnimation");
		
		flDetailContent.clearAnimation();
		Animation anima_detail = new DetailContentAnimation(true);
		flDetailContent.startAnimation(anima_detail);
	}
	
	// TS ストリーミング中のURIと現在のURIが一致するか
	boolean TS_playing_current;
	boolean TS_playing_current_strict;
	boolean previous_time_valid;
	
	/** 「ストリーミング中のURIと現在のURIが一致するか」を判定して可視状態を更新する
	 */
	void TS_updateStatusUI(boolean bDoUpdateJacket){
		if(showing_program==null) {
			log.d("TS_updateStatusUI: missing program information");
			TS_playing_current_strict = false;
			return;
		}
		boolean previous_TS_playing_current = TS_playing_current;
		
		PlayStatusReceiver playStatus = env.getPlayStatus();
		
		mIsPlaying = playStatus.isPlaying();
		if( ! mIsPlaying ) {
			TS_playing_current_strict = TS_playing_current = false;
			if(previous_TS_playing_current) {
				log.d("TS_updateStatusUI: TS_playing_current=false. cause=!mIsPlaying");
			}
		}
		long stream_time = playStatus.getFallbackStreamTime();
		long stream_time_update = playStatus.getStreamTimeUpdate();
		
		boolean time_valid =  (stream_time_update>0 &&  stream_time>0 );
		if(time_valid  != previous_time_valid) {
			previous_time_valid = time_valid;
			if(time_valid) {
				log.d("time valid. %s %s"
					,SolvolorTime.formatTSTimeSpec(stream_time)
					,SolvolorTime.formatTSTimeSpec(stream_time_update)
				);
			} else {
				log.d("time not valid.");
			}
		}
		
		// Stays 0 unless the stream is this program, so seekbar code can tell a live position from
		// a fallback.
		mStreamTimeUpdate = 0;
		
		if( ! time_valid  ) {
			// With no valid time, TS_playing_current and mIsCurrentStream keep their last values;
			// only the strict flag is cleared.
			TS_playing_current_strict = false;
		} else {
			
			SolvolorStation playing_station = playStatus.getStation();
			
			boolean cond1 = (playing_station!=null && station.id.equals(playing_station.id));
			boolean cond2 = (program_start <= stream_time && stream_time < program_end);
			
			mIsCurrentStream = cond1 && cond2;
			
			TS_playing_current = mIsPlaying && mIsCurrentStream;
			TS_playing_current_strict = TS_playing_current;
			if(TS_playing_current != previous_TS_playing_current) {
				log.d("TS_updateStatusUI: TS_playing_current=%s. cause=time_valid",TS_playing_current);
			}
			
			if( mIsCurrentStream ) {
				mStreamTime = stream_time;
				mStreamTimeUpdate =stream_time_update;
			} else {
				// When another stream plays, the seek position is pinned to the program end.
				mStreamTime = program_end;
			}
		}

		if(mIsCurrentStream) {
			proc_updateSeekbar.run();
		}
	}
	
	/**
	 * True when the station plays live, or when a timeshift of this station plays inside the shown
	 * program's half-open time range.
	 */
	boolean Live_isPlayingCurrentStation() {
		if( station == null ) return false;
		
		PlayStatusReceiver play_status = env.getPlayStatus();

		if( play_status.isPlayingLive( station.id ) ) {
			return true;
		} else if( showing_program != null 
			&& play_status.isPlaying()
			&& station.equals(play_status.getStation())
			) {
			long pseudo_time = play_status.getFallbackStreamTime();
			if(showing_program.time_start <= pseudo_time && pseudo_time < showing_program.time_end ) {
				return true;
			}
		}
		return false;
	}
	
	ImageButton btnPlay;
	TimeSeekBar seekbar;
	TextView tvTimefreeLimiter;
	TextView tvTimefreeAvailable;

	
	boolean updatePlayButton() {
		SolvolorManager solvolor = env.getSolvolor();
		long v_remaining;
		long v_available;
		long v_available_remaining;
		boolean bTimelimterOK;
		boolean bTimefreeProgram;
		
		// ボタンの設定
		boolean bEnablePlayButton;
		if( is_live ) {
			v_remaining = Long.MAX_VALUE;
			v_available = Long.MAX_VALUE;
			v_available_remaining = Long.MAX_VALUE;
			bTimelimterOK = true;
			bEnablePlayButton = true;
			bTimefreeProgram = false;
		} else if( ! is_future && showing_program != null ) {

			TimeFreeLimiterDB.Entry entry = App1.ui_backend.timefree_limiter_db.getEntry(station.id,showing_program.time_start,showing_program.time_end);
			// A program with no limiter entry has no limit; Long.MAX_VALUE also tells the limiter
			// UI below to hide.
			v_remaining = (entry == null ? Long.MAX_VALUE : entry.remaining_time);
			v_available = (entry == null ? Long.MAX_VALUE : solvolor.getTimefreeLimiterAvailable(entry.listen_start,showing_program.time_start));
			v_available_remaining = v_available - System.currentTimeMillis();
			
			// Play needs both listening time left and the listening deadline not yet passed.
			bTimelimterOK = v_remaining > 0 && v_available_remaining > 0;
			bEnablePlayButton = bTimelimterOK;
			bTimefreeProgram = true;
		} else {
			v_remaining = Long.MAX_VALUE;
			v_available = Long.MAX_VALUE;
			v_available_remaining = Long.MAX_VALUE;
			
			bTimelimterOK = false;
			bEnablePlayButton = false;
			bTimefreeProgram = false;
		}
		
		if( bEnablePlayButton && station != null ) {
			if(llAreaError.getVisibility() == View.VISIBLE) {
				bEnablePlayButton = false;
			}
			SolvolorStation.List local_station_list  = solvolor.getStationList(solvolor.getLocalArea().id);
			
			// Play is allowed only for stations in the local area list, or for area-free stations
			// while the login is area-free.
			boolean bLocalStation = 
				(local_station_list != null && local_station_list.findStation(station.id) != null)
				|| ( station.areafree && solvolor.getLoginState().isAreaFree() )
				;
			if( ! bLocalStation ) bEnablePlayButton = false;
		}
		
		// ボタンの可視状態
		btnPlay.setVisibility(!bEnablePlayButton  ? View.GONE : View.VISIBLE);

		// タイムリミットUI
		if(v_remaining == Long.MAX_VALUE) {
			tvTimefreeLimiter.setVisibility(View.INVISIBLE);
			tvTimefreeAvailable.setVisibility(View.INVISIBLE);
			tvTimefreeAvailable.setText("聴取可能時間");
			tvTimefreeLimiter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timefree_limit_4, 0, 0, 0); 
			tvTimefreeLimiter.setText("ご利用時間終了");
		} else {
			tvTimefreeLimiter.setVisibility(View.VISIBLE);
			
			tvTimefreeAvailable.setVisibility(View.VISIBLE);

			Calendar c= Calendar.getInstance(SolvolorTime.tz_tokyo);
			c.setTimeInMillis(v_available);
			int correction;
			// Times between 0:00 and 4:59 are shown as 24-28 o'clock on the day before, in Tokyo
			// time. Example: 02:30 on the 10th shows as 9th 26:30.
			if( c.get(Calendar.HOUR_OF_DAY) >= 5 ) {
				correction = 0;
			} else {
				c.setTimeInMillis(v_available - 86400000);
				correction = 24;
			}
			
			String tv_available_text = String.format(
				"聴取可能期限：%d年%d月%d日 %d:%02dまで"
				,c.get(Calendar.YEAR)
				,c.get(Calendar.MONTH)+1
				,c.get(Calendar.DAY_OF_MONTH)
				,correction + c.get(Calendar.HOUR_OF_DAY)
				,c.get(Calendar.MINUTE)
			);
			tvTimefreeAvailable.setText(tv_available_text);

			
			if( ! bTimelimterOK ) {
				tvTimefreeLimiter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timefree_limit_4, 0, 0, 0); 
				tvTimefreeLimiter.setText("ご利用時間終了");
			} else {
				tvTimefreeLimiter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timefree_limit_3, 0, 0, 0); 
				long remaining_ms1 = Math.min(v_remaining,v_available_remaining);
				// Rounds up to whole minutes, so any time left shows as at least 00:01. Example:
				// 61001 ms gives 2 minutes, "00:02".
				long remaining_min1 = (remaining_ms1 + 60000-1)/60000;
				tvTimefreeLimiter.setText(String.format("%02d:%02d",remaining_min1/60,remaining_min1%60));
			}
		}
		
		// シークバー可視設定
		if( is_live || ! bEnablePlayButton) {
			seekbar.setVisibility(View.GONE);
		} else {
			seekbar.setVisibility(View.VISIBLE);
		}
		
		return bTimefreeProgram;
	}
	
	/** 表示状態のチェック */
	void showPlayStatus( ) {
		// The play button state is updated first; the jacket and buffer indicator below depend on
		// whether this program is the one playing.
		updatePlayButton();
		
		showFmStatus();

		if( is_future ){
			setBufferIndicator(0f);
		} else {
			boolean bPlayCurrent;
			if(is_live) {
				bPlayCurrent = Live_isPlayingCurrentStation();
			} else {
				bPlayCurrent = TS_playing_current_strict;
			}
			log.d("showPlayStatus: bPlayCurrent=%s",bPlayCurrent);
			
			if(bPlayCurrent){
				// Jacket display runs only while this program plays; stopping clears any queued
				// showing.
				updateJacket(true);
	    		btnPlay.setImageDrawable(is_blue
	    			? this.inset_pause_blue
	    			: this.inset_pause_pink
	    		);

				setBufferIndicator( env.getSolvolor().getPlayStatus().getBufferRatio() );
			}else{
				updateJacket(false);
				btnPlay.setImageDrawable(is_blue
					? this.inset_play_blue
					: this.inset_play_pink
				);
				setBufferIndicator(0f);
			}
		}
	}
	

}
