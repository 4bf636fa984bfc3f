/*
 * Shows a bottom sheet for sharing a program at a chosen playback position, with a time seek bar,
 * four skip buttons, a play/pause button and a fixed list of four share targets. create wires
 * every view to the instance, registers a player event listener and starts a one-second timer that
 * re-checks playback limits while the dialog is showing. Skip buttons and seek-bar drags both go
 * through changePosition, which clamps the position and forwards it to the callback only while
 * playback was started from this dialog. On dismissal the listener is removed and the callback
 * learns whether a share target was chosen.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.TimeFreeLimiterDB;
import jp.solvolor.LibClient.PlayStatusReceiver;
import jp.solvolor.LibClient.SolvolorEventListener;
import jp.solvolor.LibUtil.LogCategory;

public class V6DlgShareTarget implements View.OnClickListener,DialogInterface.OnDismissListener,DialogInterface.OnCancelListener,TimeSeekBar.OnSeekBarChangeListener{
	static final LogCategory log = new LogCategory("DlgShareTarget");

	/**
	 * Skip offsets in milliseconds that are added to the seek bar progress: five seconds and sixty
	 * seconds in each direction.
	 */
	private static final long REVERSE_SHORT_TIME = -5 * 1000L;
	private static final long FORWARD_SHORT_TIME = 5 * 1000L;
	private static final long REVERSE_LONG_TIME = -60 * 1000L;
	private static final long FORWARD_LONG_TIME = 60 * 1000L;

	public static V6DlgShareTarget create(SolvolorFragmentEnv env, boolean is_blue,boolean is_future
			,String aor_id
			,SolvolorStation station
			,SolvolorProgram.Item program,long playback_position
			,long time_limit
			,String reason_area_unmatch
			,Callback callback
	){
		V6DlgShareTarget obj = new V6DlgShareTarget();
		obj.env = env;
		obj.callback = callback;

		obj.is_blue = is_blue;
		obj.is_future = is_future;
		obj.program = program;
		obj.aor_id = aor_id;
		obj.station = station;

		obj.dialog = new Dialog(env.act(),R.style.ShareTargetDialogTheme);
		obj.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		obj.dialog.setCancelable(true);
		obj.dialog.setCanceledOnTouchOutside(true);
		// The dismiss handler unregisters play_listener; without it the listener added later in
		// create would stay registered with the player after the dialog closes.
		obj.dialog.setOnDismissListener(obj);
		obj.dialog.setOnCancelListener(obj);

		View content = env.getLayoutInflater().inflate(R.layout.v6_dlg_share_target, null,false);
		obj.dialog.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		obj.btnPlay = (ImageButton) content.findViewById(R.id.btnPlay);
		obj.btnPlay.setOnClickListener(obj);

		obj.btnCancel = content.findViewById(R.id.btnCancel);
		obj.btnCancel.setOnClickListener(obj);
		obj.btnCancel.setBackgroundResource( is_blue?R.drawable.state_button_bg_round17_blue:R.drawable.state_button_bg_round17_pink );

		ImageView ivReverseLong =	(ImageView)content.findViewById(R.id.btnReverseLong);
		ivReverseLong.setImageResource( is_blue?R.drawable.btn_live_60sec_reverse:R.drawable.btn_timefree_60sec_reverse);
		obj.llReverseLong = content.findViewById(R.id.llReverseLong);
		obj.llReverseLong.setOnClickListener(obj);
		
		ImageView ivReverseShort =	(ImageView)content.findViewById(R.id.btnReverseShort);
		ivReverseShort.setImageResource( is_blue?R.drawable.btn_live_5sec_reverse:R.drawable.btn_timefree_5sec_reverse );
		obj.llReverseShort = content.findViewById(R.id.llReverseShort);
		obj.llReverseShort.setOnClickListener(obj);
		
		ImageView ivForwardLong =	(ImageView)content.findViewById(R.id.btnForwardLong);
		ivForwardLong.setImageResource( is_blue?R.drawable.btn_live_60sec_forward:R.drawable.btn_timefree_60sec_forward);
		obj.llForwardLong = content.findViewById(R.id.llForwardLong);
		obj.llForwardLong.setOnClickListener(obj);

		ImageView ivForwardShort =	(ImageView)content.findViewById(R.id.btnForwardShort);
		ivForwardShort.setImageResource( is_blue? R.drawable.btn_live_5sec_forward : R.drawable.btn_timefree_5sec_forward);
		obj.llForwardShort = content.findViewById(R.id.llForwardShort);
		obj.llForwardShort.setOnClickListener(obj);

		// A non-empty reason marks an area mismatch, which makes updateLimiter hide the play and
		// skip controls whatever the other checks say.
		obj.hasAreaError = ! TextUtils.isEmpty(reason_area_unmatch);

		// シェア対象リスト
		LinearLayout llMenu = (LinearLayout) content.findViewById(R.id.llMenu);
		llMenu.removeAllViews();

		// Dividers go before the first row and after every row, giving five dividers for the four
		// targets.
		addMenuDivider(llMenu,env,is_blue);
		addMenuButton(llMenu, env, is_blue, R.drawable.share_line, "LINE",obj);
		addMenuDivider(llMenu,env,is_blue);
		addMenuButton(llMenu, env, is_blue, R.drawable.share_facebook, "Facebook",obj);
		addMenuDivider(llMenu,env,is_blue);
		addMenuButton(llMenu, env, is_blue, R.drawable.share_twitter, "Twitter",obj);
		addMenuDivider(llMenu,env,is_blue);
		addMenuButton(llMenu, env, is_blue, R.drawable.share_clip, "URLをコピー",obj);
		addMenuDivider(llMenu,env,is_blue);

		obj.seekbar = (TimeSeekBar)content.findViewById(R.id.seekbar);
		obj.seekbar.setColor(is_blue ? 0xff00a7e9 : 0xffe73c64 );
		// Positions on the bar are relative to program.time_start and run from 0 up to time_limit.
		obj.seekbar.setTimeRange( program.time_start,0,time_limit );
		obj.seekbar.setProgress( (int) playback_position );
		obj.seekbar.setOnSeekBarChangeListener(obj);

		obj.tvTimefreeLimiter = (TextView) content.findViewById(R.id.tvTimefreeLimiter);

		if( is_future ){
			// 未来番組の場合はシークバーと再生操作を隠す
			obj.seekbar.setProgress( 0L );
			obj.seekbar.setVisibility(View.GONE);
			obj.btnPlay.setVisibility(View.GONE);
			obj.llReverseLong.setVisibility(View.GONE);
			obj.llReverseShort.setVisibility(View.GONE);
			obj.llForwardLong.setVisibility(View.GONE);
			obj.llForwardShort.setVisibility(View.GONE);
			content.findViewById(R.id.tvShareTimeCaption).setVisibility(View.GONE);
		}

		// Sets the play icon before any player event arrives; is_playing_by_share_dialog is still
		// false here, so this shows the play icon.
		obj.showPlayStatus();

		env.getSolvolor().addEventListener(obj.play_listener );

		// The first check runs at once; the repeat posted one second later keeps itself going only
		// while updateLimiter returns true.
		obj.updateLimiter();
		env.handler.postDelayed(obj.proc_limiter_check,1000);

		obj.dialog.getWindow().setGravity(Gravity.BOTTOM);
		obj.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return obj;
	}

	private static void addMenuButton(LinearLayout llMenu,SolvolorFragmentEnv env,boolean is_blue,int icon_id,String text,View.OnClickListener on_click){
		View item = env.getLayoutInflater().inflate(R.layout.v6_btn_share_target,llMenu,false);
		item.setId( R.id.btnShare );
		// The drawable id doubles as the target identifier: onClick reads it back from the tag and
		// passes it as icon_id to onClickShareButton.
		item.setTag(icon_id);
		item.setOnClickListener(on_click);
		ImageView ivIcon = (ImageView) item.findViewById(R.id.ivIcon);
		ImageView ivArrow = (ImageView) item.findViewById(R.id.ivArrow);
		TextView tvText = (TextView) item.findViewById(R.id.tvText);
		ivIcon.setImageResource(icon_id);
		ivArrow.setImageResource( is_blue ? R.drawable.arrow_right_2854_blue : R.drawable.arrow_right_2854_pink );
		tvText.setText(text);
		llMenu.addView( item );
	}

	private static void addMenuDivider(LinearLayout llMenu,SolvolorFragmentEnv env,boolean is_blue){
		View viewSep = new View( env.act() );
		viewSep.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, env.dp2px_int(0.5f)));
		viewSep.setBackgroundColor(is_blue?0xff7fb8cf:0xffdf9dad);
		llMenu.addView(viewSep);
	}

	Dialog dialog;
	SolvolorFragmentEnv env;

	SolvolorProgram.Item program;
	SolvolorStation station;
	String aor_id;
	Callback callback;

	public interface Callback{
		void onDismiss(boolean bShared);
		void onClickShareButton(String aor_id,SolvolorProgram.Item program_info,long playback_position,int icon_id);
		void onClickPlayButton(SolvolorProgram.Item program_info,long playback_position,boolean is_playing_start);
		void onSeekByUser(SolvolorProgram.Item program_info,long playback_position);
	}

	boolean is_blue;
	boolean is_future;

	View btnCancel;

	ImageButton btnPlay;
	View llReverseLong;
	View llReverseShort;
	View llForwardLong;
	View llForwardShort;
	boolean hasAreaError;

	TimeSeekBar seekbar;
	TextView tvTimefreeLimiter;
	boolean bFromUser;
	
	/**
	 * True while playback was started from this dialog; it picks the play or pause icon, decides
	 * whether the next play tap asks to start, and gates seek callbacks.
	 */
	boolean is_playing_by_share_dialog;
	public void onPlayStart(boolean is_playing_by_share_dialog){
		this.is_playing_by_share_dialog = is_playing_by_share_dialog;
		showPlayStatus();
	}
	
	/**
	 * In the playing case the icon turns to pause only when the player's station matches the
	 * program's station, the stream time lies in [program start, program end) and the player
	 * reports playing. Otherwise the flag is cleared so the next tap asks to start again. While
	 * the stream time update is 0 or less, the icon is left unchanged.
	 */
	void showPlayStatus(){
		if( ! is_playing_by_share_dialog ){
			btnPlay.setImageResource( is_blue?R.drawable.share_play_blue: R.drawable.share_play_pink );
		}else{
			PlayStatusReceiver ps = env.getSolvolor().getPlayStatus();
			long stream_time = ps.getValidStreamTime();
			if( ps.getStreamTimeUpdate() <= 0 ){
				log.d("showPlayStatus: skip by stream_time_update");
				return;
			}
			
			SolvolorStation station = ps.getStation();
			boolean bStationMatch = ( station != null && program.station_id.equals( station.id ) );
			boolean bTimeMatch = ps.getProgramStart() <= stream_time && stream_time < ps.getProgramEnd();
			boolean isPlayingProgram = bStationMatch && bTimeMatch && ps.isPlaying();
			
			if( isPlayingProgram ){
				btnPlay.setImageResource( is_blue?R.drawable.share_pause_blue:R.drawable.share_pause_pink );
			}else{
				btnPlay.setImageResource(is_blue ? R.drawable.share_play_blue : R.drawable.share_play_pink);
				log.d("showPlayStatus: isPlayingProgram=false. reset is_playing_by_share_dialog...");
				is_playing_by_share_dialog = false;
			}
		}
	}
	
	@Override
	public void onProgressChanged(TimeSeekBar seek_bar, long progress, boolean bFromUser) {
		// Remembers whether the latest change came from a drag, so release reacts only to user
		// moves and not to setProgress calls from code.
		this.bFromUser = bFromUser;
	}

	@Override
	public void onStopTrackingTouch(TimeSeekBar seek_bar) {
		if( bFromUser ){
			bFromUser = false;
			// An offset of 0 only clamps the dragged position into range and reports it if
			// playback was started here.
			changePosition(seek_bar,0);
		}
	}

	@Override
	public void onStartTrackingTouch(TimeSeekBar seek_bar) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		env.getSolvolor().removeEventListener(play_listener);
		callback.onDismiss(bShared);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.btnCancel:
			dialog.dismiss();
			break;
		case R.id.btnPlay:
			// The third argument is true when playback was not started here, asking the caller to
			// start; false asks it to stop.
			callback.onClickPlayButton(program,seekbar.getProgress(),!is_playing_by_share_dialog);
			break;
		case R.id.btnShare:
			// Set before dismiss so the onDismiss callback reports the share; cancel, back and
			// outside taps leave it false.
			this.bShared = true;
			dialog.dismiss();
			callback.onClickShareButton(aor_id, program, seekbar.getProgress(), (Integer) v.getTag());
			break;
		case R.id.llReverseLong:
			changePosition(seekbar,REVERSE_LONG_TIME );
			break;
		case R.id.llReverseShort:
			changePosition(seekbar,REVERSE_SHORT_TIME );
			break;
		case R.id.llForwardLong:
			changePosition(seekbar,FORWARD_LONG_TIME );
			break;
		case R.id.llForwardShort:
			changePosition(seekbar,FORWARD_SHORT_TIME);
			break;
		}
	}

	boolean bShared=false;
	private void changePosition(TimeSeekBar seek_bar,long ms) {
		// The latest allowed position is one minute behind the player's pseudo time. With pseudo
		// time 10 minutes after program start, max_pos is 540000, so a +60000 skip from 530000
		// gives 590000, which is clamped to 540000. A -5000 skip from 3000 is clamped to 0. A
		// program that started less than a minute ago gets max_pos 0.
		long release = env.getPlayStatus().getPseudoTime() - 60000 ;
		long max_pos = release - program.time_start;
		if( max_pos < 0) max_pos = 0;
		long new_pos = seek_bar.getProgress() + ms;
		if( new_pos > max_pos ) new_pos = max_pos;
		else if( new_pos < 0 ) new_pos = 0;
		seek_bar.setProgress(new_pos);
		
		if( is_playing_by_share_dialog ){
			callback.onSeekByUser(program,new_pos);
		}
	}
	
	final Runnable proc_limiter_check = new Runnable(){
		@Override
		public void run() {
			// Removes any queued copy first so at most one check is pending; once the dialog stops
			// showing, the chain ends.
			V6DlgShareTarget.this.env.handler.removeCallbacks(proc_limiter_check);
			if( dialog.isShowing() ){
				if( updateLimiter()){
					env.handler.postDelayed(proc_limiter_check,1000);
				}
			}
		}
	};

	/**
	 * Returns true only for a non-future, non-blue program, which is the one case that needs the
	 * periodic recheck. Blue programs always show play and skip controls. Otherwise play is shown
	 * only while the limiter entry has remaining time and its available time is still ahead of
	 * now. With no entry, both values are Long.MAX_VALUE and play stays visible.
	 */
	boolean updateLimiter() {
		boolean is_limited;
		boolean bShowTime;
		boolean bShow;
		if( ! is_future && program != null ){
			bShowTime = true;

			if( is_blue ){
				bShow = true;
				is_limited = false;
			}else{
				TimeFreeLimiterDB.Entry x = App1.ui_backend.timefree_limiter_db.getEntry(station.id,program.time_start,program.time_end);
				long remaining;
				if( x == null ){
					remaining = Long.MAX_VALUE;
					
				}else{
					remaining = x.remaining_time;
				}
				
				long available;
				if( x == null ){
					available = Long.MAX_VALUE;
				}else{
					available = env.getSolvolor().getTimefreeLimiterAvailable( x.listen_start, program.time_start );
				}
				// Milliseconds left until the available time; zero or less hides the play button
				// on this tick.
				long restored_limiter_remaining = available - System.currentTimeMillis() ;
				is_limited = true ;
				bShow = (remaining > 0 && restored_limiter_remaining > 0);
			}

		}else{
			// Future programs and a null program hide the play and skip controls and end the timer
			// chain.
			bShowTime = bShow = is_limited =false;
		}
		
		if( hasAreaError ){
			bShowTime = bShow = false;
		}
		
		btnPlay.setVisibility(bShow?View.VISIBLE:View.GONE);
		llReverseLong.setVisibility(bShowTime?View.VISIBLE:View.GONE);
		llReverseShort.setVisibility(bShowTime?View.VISIBLE:View.GONE);
		llForwardLong.setVisibility(bShowTime?View.VISIBLE:View.GONE);
		llForwardShort.setVisibility(bShowTime?View.VISIBLE:View.GONE);
		return is_limited;
	}

	final SolvolorEventListener play_listener = new SolvolorEventListener(){
		@Override
		public void onEvent(int event) {
			// These three event codes refresh the play icon; all other events are ignored.
			switch(event){
			case 201:
			case 202:
			case 203:
				showPlayStatus();
			}
		}
	};

}
