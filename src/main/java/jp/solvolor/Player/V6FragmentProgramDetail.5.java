package jp.solvolor.Player;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.text.HtmlCompat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.galdenia.view.TimeSeekBar;
import jp.galdenia.view.ViewGroupTraverser;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.PlayStartOptions;
import jp.solvolor.LibClient.PlayStatusReceiver;
import jp.solvolor.LibClient.SolvolorFeed;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibClient.RadioWeb;
import jp.solvolor.Player.helper.ShareInfo;

public class V6FragmentProgramDetail extends SolvolorFragmentBase implements
	View.OnClickListener
	, TimeSeekBar.OnSeekBarChangeListener
{
	static final Pattern reTopicsTime = Pattern.compile( "(\\d+:\\d+)" );
	boolean is_blue;
	View buffer_indicator_inner;
	TimeSeekBar seekbar;
	TextView tvTime;
	LinearLayout llDetailMenu;
	LinearLayout llTopics;
	boolean is_live;
	boolean is_future;
	SolvolorProgram.Item showing_program;
	long program_start; // epoch millsec.
	long program_end;
	long program_duration;
	SolvolorStation station;
	SolvolorManager.AreaOrRegion aor;
	boolean is_stopper_set = false;
	boolean TS_playing_current_strict;
	long mStreamTimeUpdate;
	boolean mIsCurrentStream;

	final Runnable proc_updateSeekbar;
	final Runnable proc_error_to_stop;
	final Runnable proc_error_to_live;
	final V6DlgShareTarget.Callback share_dialog_listener;

	public static class PlayRestriction {
		public final int type;
		public final String msg;

		PlayRestriction( int type, String msg ){
			this.type = type;
			this.msg = msg;
		}
	}

	private void setBufferIndicator( float traction ){
		traction = Math.max( 0f, Math.min( 1.0f, traction ) );
		float density = getResources().getDisplayMetrics().widthPixels;
		int new_width = (int) ( traction * density + 0.5f );

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buffer_indicator_inner.getLayoutParams();
		if( lp.width != new_width ){
			lp.width = new_width;
			buffer_indicator_inner.setLayoutParams( lp );
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private void btnPlay_click(){
		if( ! is_live ){
			if( showing_program == null ){
				log.d( "btnPlay_click: showing_program is null" );
				return;
			}
			if( TS_playing_current_strict ){
				log.d( "btnPlay_click: TS_playing_current=false. stop playing.." );
				env.getSolvolor().play_stop( PlayStopReason.UserControl );
				return;
			}else{
				long seek = program_start + seekbar.getProgress();
				if( seek >= program_end - 15000L ){
					seek = program_start;
				}
				TS_startPlaying( seek, false, false );
			}
		}else{
			if( station == null ){
				log.d( "btnPlay_click: missing station" );
				return;
			}
			if( Live_isPlayingCurrentStation() ){
				log.d( "(bPlay)play_stop" );
				env.getSolvolor().play_stop( PlayStopReason.UserControl );
				return;
			}else{
				log.d( "(bPlay)playLive start" );
				playLive( null, false );
			}
		}
		env.act().showCampaignDialog( station.id, "image_before_simul_play" );

		// セクションID = image_before_simul_play : 再生ボタンタップ時

	}

	private void TS_seekTo( long seek, long original, boolean set_progress, boolean from_share_dialog ){
		if( showing_program == null ){
			log.d( "TS_seekTo: missing showing_program" );
			return;
		}

		long new_seek = clipLong( program_start, program_end, seek );
		if( set_progress || TS_playing_current_strict ){
			if( ! from_share_dialog && new_seek > program_end - 15000 ){
				log.d( "TS_seekTo: cannot seek: seek position too young" );
				// 再生終了と同じなので番組を新たに再生
				new PlayStartOptions( env.getSolvolor(), getAreaOrRegionId(), station )
					.timeshift( program_start, program_end, new_seek )
					.dummyStopReason( PlayStopReason.UserControl )
					.start();

			}else{
				boolean resume_ok = TS_startPlaying( new_seek, true, from_share_dialog );
				if( ! resume_ok ){
					log.d( "TS_seekTo: failed to TS_startPlaying!!" );
					if( ! from_share_dialog && original != 0L ) seekbar.setProgress( original - program_start );
					return;
				}else{
					log.d( "TS_seekTo: success to TS_startPlaying" );
				}
			}
		}
		if( ! from_share_dialog ){
			long new_progress = new_seek - program_start;
			if( seekbar.getProgress() != new_progress ){
				log.d( "TS_seekTo: set seekbar progress to %s", new_progress );
				seekbar.setProgress( new_progress );
			}
		}
	}

	private boolean TS_startPlaying( long seek_time, boolean from_seek, boolean from_share_dialog ){
		env.handler.removeCallbacks( proc_updateSeekbar );
		SolvolorProgram.Item showing_program = this.showing_program;
		if( showing_program == null ) return false;

		boolean live_share = from_share_dialog && is_live;

		// 番組開始からバッファ分が経過するまでは再生できない
		long wait = showing_program.time_start + 60000L + env.getPlayStatus().getBufferDuration() * 1000L
			- System.currentTimeMillis();
		if( wait > 0L ){
			env.show_toast( true, String.format( "この番組を聴けるのはおよそ%s後です"
				, wait >= 86400000L ? String.format( "%s日", wait / 86400000L )
				: wait >= 3600000L ? String.format( "%s時間", wait / 3600000L )
				: wait >= 60000L ? String.format( "%s分", wait / 60000L )
				: String.format( "%s秒", wait / 1000L )
			) );
			return false;
		}

		log.d( "TS_startPlaying: st id=%s,tf=%s,af=%s. pg t=%s,in_ng=%s,out_ng=%s"
			, station.id, station.timefree, station.areafree
			, SolvolorTime.formatEPGTimeSpec( this.showing_program.time_start )
			, this.showing_program.ts_in_ng
			, this.showing_program.ts_out_ng
		);

		PlayRestriction ng = getAreaErrorMessage( true );
		if( ng != null && ( ng.type != 2 || ! from_seek ) ){
			if( from_seek ){
				if( ng.type == 3 ){
					env.handler.post( proc_error_to_live );
				}else if( ng.type == 4 || ng.type == 1 ){
					recovery_seek_time = seek_time;
					env.handler.post( proc_error_to_stop );
				}
			}
			env.show_toast( true, ng.msg );
			return false;
		}

		int flags = ( from_share_dialog ? 1 : 0 ) | ( live_share ? 2 : 0 );
		recovery_seek_time = 0L;

		if( "share_url_processed1".equals( share_url ) ){
			share_url = "share_url_processed2";
			ShareInfo.sendSharePlayBeacon( env.getSolvolor(), station.id, SolvolorTime.formatTSTimeSpec( seek_time ) );
		}

		new PlayStartOptions( env.getSolvolor(), getAreaOrRegionId(), station )
			.timeshift( program_start, program_end, seek_time )
			.addFlags( flags )
			.start();

		if( ! from_seek && ! from_share_dialog ){
			env.act().trackPlayStart( getAreaOrRegionId(), station, seek_time );
		}
		mStreamTimeUpdate = 0L;

		if( from_share_dialog ){
			V6DlgShareTarget share_dialog = this.share_dialog;
			if( share_dialog != null ) share_dialog.onPlayStart( true );
		}
		return true;
	}

	final View.OnClickListener program_info_opener;
	final RadioWeb.List events_list;
	final View.OnClickListener events_opener;
	final SolvolorFeed.List song_list;
	final View.OnClickListener song_opener;
	final SolvolorFeed.List timeline_list;
	final View.OnClickListener timeline_opener;
	final SolvolorFeed.List topics_list;

	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////

	String getAreaOrRegionId(){
		SolvolorManager.AreaOrRegion aor = this.aor;
		return aor == null ? null : aor.getAreaOrRegionId();
	}

	void playLive( SolvolorFmApi.FrequencyAndPlace place, boolean no_auto_fm ){
		if( station == null ){
			log.d( "missing station." );
			return;
		}

		boolean is_area_free = env.getSolvolor().getLoginState().isAreaFree();
		SolvolorStation.List local_stations = env.getSolvolor().getStationList( env.getSolvolor().getLocalArea().id );
		if( local_stations == null || local_stations.findStation( station.id ) == null ){
			// 地元以外の局
			if( ! station.areafree ){
				env.show_toast( false, "エリアフリー非対応局です" );
				return;
			}
			if( ! is_area_free ){
				env.show_dialog( DlgPremiumGuide.create( env.act() ) );
				return;
			}
		}

		String area_id = getAreaOrRegionId();
		if( area_id == null ){
			env.show_toast( false, "地域が不明です" );
			return;
		}

		PlayStartOptions options = new PlayStartOptions( env.getSolvolor(), area_id, station );
		if( place != null ) options.fmFrequencyPlace( place );
		if( no_auto_fm ) options.autoFmFrequency( false );
		options.start();

		env.act().trackPlayStart( area_id, station );
	}

	public boolean isPlayStatusModified(){
		return isClosingShareDialog || (
			share_dialog != null && modify_from_dialog
		);
	}

	boolean isClosingShareDialog;
	V6DlgShareTarget share_dialog;
	boolean modify_from_dialog;

	private void openShareTargetDialog(){
		if( showing_program == null ) return;
		{
			env.act().trackShare(
				getAreaOrRegionId(),
				station
				, is_live ? 0L : seekbar.getProgress() + showing_program.time_start
			);
		}

		modify_from_dialog = false;

		PlayStatusReceiver s = env.getPlayStatus();

		before_share_is_playing = s.isPlaying();
		before_share_station = s.getStation();
		if( before_share_station != null ){
			before_share_area_id = s.getAreaOrRegionId();
			if( s.isLive() ){
				before_share_seek_time = 0L;
			}else if( mIsCurrentStream ){
				before_share_seek_time = clipLong( program_start , program_end - 1 ,program_start + seekbar.getProgress() );
			}else{
				before_share_seek_time = s.getFallbackStreamTime();
			}
			before_share_program_start = s.isLive() ? 0L : s.getProgramStart();
			before_share_program_end = s.isLive() ? 0L : s.getProgramEnd();
			before_fm_frequency = s.isTimeShift() ? 0 : s.getFmFrequency();
			before_fm_place = s.isTimeShift() ? "" : s.getFmPlace();
		}
		// クリックされた放送局と現在の再生時刻を指定してダイアログ生成

		PlayRestriction ng = getAreaErrorMessage( true );

		long seekOffset;
		long duration;
		if( is_live ){
			seekOffset = System.currentTimeMillis() - this.showing_program.time_start;
			duration = this.showing_program.time_end - this.showing_program.time_start;
		}else{
			seekOffset = seekbar.getProgress();
			duration = this.program_duration;
		}
		share_dialog = V6DlgShareTarget.create(
			env
			, is_blue, is_future
			, aor.getAreaOrRegionId()
			, station
			, showing_program
			, seekOffset
			, duration
			, ng == null ? null : ng.msg
			, share_dialog_listener
		);

		env.act().show_dialog( share_dialog.dialog );
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	long recovery_seek_time;
	long before_share_seek_time;
	String before_share_area_id;
	boolean before_share_is_playing;
	SolvolorStation before_share_station;
	long before_share_program_start;
	long before_share_program_end;
	String before_fm_place;
	int before_fm_frequency;
	String share_url;

	public boolean isProgramFromShare( SolvolorStation s,long program_start, long program_end ){
		if( TextUtils.isEmpty( V6FragmentProgramDetail.this.share_url )
			|| s == null
			||  ! s.equals( V6FragmentProgramDetail.this.station )
			|| program_start != V6FragmentProgramDetail.this.program_start
			|| program_end != V6FragmentProgramDetail.this.program_end
		) return false;
		return true;
	}

	void stopAutoStopMode( String cause ){
		env.getSolvolor().setStopper( 0L );
		if( is_stopper_set ){
			is_stopper_set = false;
			log.d( "stopAutoStopMode: is_stopper_set=false. cause=%s", cause );
		}
	}

	public static long clipLong( long min, long max, long value ){
		return Math.max( min, Math.min( max, value ) );
	}

	public static String renderHTML( SolvolorProgram.Item item ){
		StringBuilder sb = new StringBuilder();
		sb.append( "<head>" );
		sb.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" );
		sb.append( "</head>" );
		sb.append( "<body style=\"padding:1eX\">" );
		if( item.title != null ){
			if( ! TextUtils.isEmpty( item.desc ) ){
				sb.append( "<font size=3>" );
				sb.append( DataUtil.font_taisaku( item.desc, true ) );
				sb.append( "</font><br><br>" );
			}
			if( ! TextUtils.isEmpty( item.info ) ){
				sb.append( "<font size=3>" );
				sb.append( DataUtil.font_taisaku( item.info, true ) );
				sb.append( "</font><br><br>" );
			}
		}else{
			sb.append( "<font size=3><b>現在放送中の番組情報はございません<b></font>" );
		}
		return sb.append( "</body>" ).toString();
	}

	public static String renderHTMLError( String error ){
		StringBuilder sb = new StringBuilder();
		sb.append( "<head>" );
		sb.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" );
		sb.append( "</head>" );
		sb.append( "<body style=\"padding:1eX\">" );
		if( error != null ){
			sb.append( DataUtil.font_taisaku( error, true ) );
		}
		return sb.append( "<br><p style=\"height:3em\"></p></body>" ).toString();
	}

	static String renderProgramDesc( SolvolorProgram.Item item  ){
		StringBuilder sb = new StringBuilder();
		if( item != null ){
			if( ! TextUtils.isEmpty( item.desc ) ){
				if( sb.length() > 0 ) sb.append( " " );
				sb.append( HtmlCompat.fromHtml( item.desc, 0 ).toString()
					.replaceAll( "[\\s　\\ufffc-\\uffff]+", " " )
					.trim()
				);
			}
			if(  ! TextUtils.isEmpty( item.info ) ){
				if( sb.length() > 0 ) sb.append( " " );
				sb.append( HtmlCompat.fromHtml( item.info, 0 ).toString()
					.replaceAll( "[\\s　\\ufffc-\\uffff]+", " " )
					.trim()
				);
			}
		}
		return sb.toString();
	}

	private void disposeDetailMenu(){
		if( llDetailMenu == null ) return;
		ViewGroupTraverser.traverse( llDetailMenu, new ViewGroupTraverser.Callback() {
			@Override public void onView( View v ){
				v.setOnClickListener( null );
			}
		} );
	}

	void updateDetailMenu(){
		if( llDetailMenu == null ) return;
		disposeDetailMenu();
		llDetailMenu.removeAllViews();

		if( is_live ){
			if( showing_program != null ){
				addMenuButton( true, R.drawable.detail_info_blue, "番組情報", renderProgramDesc( showing_program ), program_info_opener );
			}



			if( song_list.size() > 0 ){
				String sv = getCurrentSongText();
				addMenuButton( true, R.drawable.detail_song_blue, "オンエア曲", sv == null ? "" : sv, song_opener );
			}
			if( timeline_list.size() > 0 ){
				addMenuButton( true, R.drawable.detail_timeline_blue, "タイムライン", "出演者やリスナーのつぶやき", timeline_opener );
			}
			if( events_list.size() > 0 ){
				addMenuButton( true, R.drawable.detail_related_blue, "他の番組・イベント情報", "この放送局のおすすめ番組、おすすめ情報", events_opener );
			}
		}else if( is_future ){
			if( showing_program != null ){
				addMenuButton( true, R.drawable.detail_info_blue, "番組情報", renderProgramDesc( showing_program ), program_info_opener );
			}
			if( events_list.size() > 0 ){
				addMenuButton( true, R.drawable.detail_related_blue, "他の番組・イベント情報", "この放送局のおすすめ番組、おすすめ情報", events_opener );
			}
		}else{
			if( showing_program != null ){
				addMenuButton( false, R.drawable.detail_info_pink, "番組情報", renderProgramDesc( showing_program ), program_info_opener );
			}

			if( song_list.size() > 0 ){
				String sv = getCurrentSongText();
				addMenuButton( false, R.drawable.detail_song_pink, "オンエア曲", sv == null ? "" : sv, song_opener );
			}
			if( events_list.size() > 0 ){
				addMenuButton( false, R.drawable.detail_related_pink, "他番組、イベント情報", "この放送局のおすすめ番組、おすすめ情報", events_opener );
			}
		}

		View line = new View( llDetailMenu.getContext() );
		line.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, env.dp2px_int( 0.5f + 63f ) ) );
		line.setBackgroundColor( is_blue ? 0xffE9F8FC : 0xffFDF2F2 );
		llDetailMenu.addView( line );
	}

	void addMenuButton( boolean is_blue, int icon_res, String title, String desc, View.OnClickListener listener ){
		try{
			View v = env.getLayoutInflater().inflate( R.layout.v6_lv_live_detail_menu, llDetailMenu, false );
			v.setOnClickListener( listener );
			ImageView iv = v.findViewById( R.id.ivIcon );
			TextView tvTitle = v.findViewById( R.id.tvTitle );
			TextView tvDesc = v.findViewById( R.id.tvDesc );
			View blinder  = v.findViewById( R.id.blinder );
			ImageView ivRight = v.findViewById( R.id.ivRight  );

			iv.setImageResource( icon_res );
			ivRight.setImageResource( is_blue ? R.drawable.arrow_right_2854_blue : R.drawable.arrow_right_2854_pink );
			tvTitle.setText( title );
			tvDesc.setText( desc );
			blinder.setVisibility( listener == null ? View.VISIBLE : View.GONE );
			llDetailMenu.addView( v );
			addMenuDivider( );
		}catch( NullPointerException ex ){
			ex.printStackTrace();
		}
	}

	void addMenuDivider( ){
		int h = env.dp2px_int( 0.5f );
		View line = new View( llDetailMenu.getContext() );
		line.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, h ) );
		line.setBackgroundColor( is_blue ? 0xff7FB8CF : 0xffDF9DAD );
		llDetailMenu.addView( line );
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	void updateTopics(){
		llTopics.removeAllViews();
		boolean first = true;
		for( SolvolorFeed feed : topics_list ){
			try{
				if( ! first ){
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT
						, env.dp2px_int( 0.5f )
					);
					View line = new View( env.act() );
					line.setLayoutParams( lp );
					line.setBackgroundColor( 0xffcccccc );
					llTopics.addView( line );
				}else{
					first = false;
				}

				View v = env.getLayoutInflater().inflate( R.layout.v6_lv_topics, llTopics, false );
				llTopics.addView( v );
				bindTopicItem( v, feed );
			}catch( NullPointerException ex ){
				ex.printStackTrace();
			}
		}
	}

	void bindTopicItem( View v, SolvolorFeed feed ){
		final String url = feed.href;
		v.setOnClickListener( new View.OnClickListener(){
			@Override public void onClick( View v ){
				openTopicsBrowser( url );
			}
		} );
		TextView tvTime = v.findViewById( R.id.tvTime );
		TextView tvTitle = v.findViewById( R.id.tvTitle );

		tvTitle.setText( DataUtil.font_taisaku( feed.desc, false ) );

		int color = is_blue ? R.drawable.topics_blue : R.drawable.topics_pink;
		tvTitle.setCompoundDrawablesWithIntrinsicBounds( color, 0, 0, 0 );
		tvTitle.setCompoundDrawablePadding( env.dp2px_int( 8f ) );

		if( feed.stamp == null ){
			tvTime.setText( "" );
		}else{
			Matcher m = reTopicsTime.matcher( feed.stamp );
			if( m != null && m.find() ){
				tvTime.setText( m.group( 1 ) );
			}else{
				tvTime.setText( "" );
			}
		}

	}

	String getCurrentSongText(){
		if( song_list.isEmpty() ) return null;
		if( ! is_live ){
			long current = program_start + seekbar.getProgress();
			for( int i = 0, ie = song_list.size(); i < ie; ++i ){
				long start = SolvolorTime.parseFeedStamp( song_list.get( i ).stamp );
				long end = ( i + 1 < ie ) ? SolvolorTime.parseFeedStamp( song_list.get( i + 1 ).stamp ) : Long.MAX_VALUE;
				if( current >= start && current < end ) return song_list.get( i ).title;
			}
		}
		return song_list.get( 0 ).title;
	}

}
