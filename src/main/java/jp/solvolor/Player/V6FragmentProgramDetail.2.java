package jp.solvolor.Player;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import jp.galdenia.view.FlickLinearLayout;
import jp.galdenia.view.TickerTextView2;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibBase.CompanionBannerData;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibClient.ui_helper.WebViewWrapper;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;

public class V6FragmentProgramDetail extends SolvolorFragmentBase
	implements View.OnClickListener
	, TimeSeekBar.OnSeekBarChangeListener
{
	TextView tvTime,tvFuture,tvAreaError;
	TextViewMultilineEllipsize tvPerformer;
	TextView tvError;
	ImageView ivStation,ivProgram;
	View llAreaError;
	View llProgramImage;
	View tvLogin,btnLogin;

	long target_time;
	long program_start;
	long program_end;
	boolean is_live;
	int mode;
	boolean banner_hidden;
	boolean disclaimer_closed;

	boolean TS_playing_current;
	SolvolorManager.AreaOrRegion aor;
	ImageView btnBanner;
	View btnComment;
	Button btnDetailBack;
	View btnFacebook;
	View btnLeft;
	ImageButton btnPlay;
	View btnRight;
	View btnTopicsBrowserBack;
	View btnTwitter;
	View btnWebSite;
	View buffer_indicator_inner;
	View buffer_indicator_outer;
	private BroadcastReceiver cmBroadcastReceiver;
	View flBanner;
	View flDetailContent;
	V6HeaderPlayer header_player;
	View ibBannerTab;
	InsetDrawable inset_pause_blue;
	InsetDrawable inset_pause_pink;
	InsetDrawable inset_play_blue;
	InsetDrawable inset_play_pink;
	int ivProgram_height;
	int ivProgram_width;
	long last_progress;
	LinearLayout llDetailMenu;
	FlickLinearLayout llFlicker;
	View llFmBar;
	View llNotError;
	View llScrollInner;
	View llStationTime;
	ListView lvEvents;
	View panelProgramInfo;
	View panelTopicsBrowser;
	View panelTopicsBrowserHeader;
	View rlTimelineHeader;
	ScrollView scrollView;
	TimeSeekBar seekbar;
	String share_url;
	SolvolorProgram.Item showing_program;
	SongAdapter song_adapter;
	SolvolorStation station;
	View svProgramInfo;
	TimelineAdapter timeline_adapter;
	String title_text_last;
	TextView tvTimefreeAvailable;
	TextView tvTimefreeLimiter;
	TextView tvTopicsBrowserTitle;
	TextView tvWebSiteURL;
	View vBannerBorder;
	View vTimelineHeaderBorder;
	View vWebSiteButtonBorder1;
	View vWebSiteButtonBorder2;
	boolean seek_by_user = false;
	boolean is_stopper_set = false;
	boolean preroll_checked = false;
	
	@Override public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// area_id,station
		{
			// A null id removes any stale key left in a reused bundle, so a restore reads null
			// instead of an older area.
			String area_id = getAreaOrRegionId();
			if(area_id == null){
				outState.remove("area_id");
			}else{
				outState.putString("area_id", area_id);
			}
		}
		if(station != null) outState.putString("station_id", station.id);
		
		// current playback position
		if(showing_program !=null){
			// While timeshift is showing, the seekbar offset is folded into target_time so a
			// restore resumes at the position the user reached, not the one the fragment opened
			// with.
			if(seekbar != null && ! is_live){
				// The result is held inside the program, from program_start up to program_end-1. A
				// progress past the end then restores onto the program's last millisecond rather
				// than the next program.
				target_time = clipLong(
					program_start
					, program_end-1
					, program_start + seekbar.getProgress()
				);
			}
		}
		
		// misc
		outState.putLong("target_time",target_time);
		outState.putInt("mode",mode);
		outState.putBoolean("is_live",is_live);
		if(share_url!=null) outState.putString("share_url",share_url);
		
		outState.putBoolean("is_stopper_set",is_stopper_set);
		outState.putBoolean("TS_playing_current",TS_playing_current);
		outState.putBoolean("preroll_checked",preroll_checked);
		outState.putBoolean("disclaimer_closed",disclaimer_closed);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v6_frag_program_detail, container, false);
	}
	
	private View mView;
	EventsAdapter events_adapter;
	
	float ticker_scroll_speed;
	TickerTextView2 tvProgramTitle;

	Button btnShare,btnMyList;
	WebViewWrapper wvTopicsBrowser;
	LinearLayout llTopics;
	WebViewWrapper wvwProgramDetail;
	ImageButton btnFmEnabled;
	ImageButton btnFmTuner;
	TextView tvFmStatus;
	
	@Override public void onViewCreated(View v,Bundle savedInstanceState){
		super.onViewCreated(v,savedInstanceState);
		
		// mode and is_live are read here, before the views are built, because V6HeaderPlayer takes
		// mode as it is built below. The other saved fields wait for onViewStateRestored.
		if(savedInstanceState!= null){
			mode = savedInstanceState.getInt("mode");
			is_live = savedInstanceState.getBoolean("is_live");
		}else if(is_first_initialize && getArguments() != null){
			mode = getArguments().getInt("mode",mode);
			is_live = getArguments().getBoolean("is_live",is_live);
		}
		
		mView = v;
		
		btnShare = (Button)v.findViewById(R.id.btnShare);
		btnMyList  = (Button)v.findViewById(R.id.btnMyList);
		
		btnLeft = v.findViewById(R.id.btnLeft);
		btnRight = v.findViewById(R.id.btnRight);
		
		btnDetailBack = (Button)v.findViewById(R.id.btnDetailBack);
		btnPlay = (ImageButton)v.findViewById(R.id.btnPlay);
		llScrollInner = v.findViewById(R.id.llScrollInner);
		vBannerBorder = v.findViewById(R.id.vBannerBorder);
		btnBanner = (ImageView)v.findViewById(R.id.btnBanner);
		ibBannerTab = v.findViewById(R.id.ibBannerTab);
		llStationTime = v.findViewById(R.id.llStationTime);

		llFmBar = v.findViewById(R.id.llFmBar);
		btnFmEnabled = (ImageButton)v.findViewById(R.id.btnFmEnabled);
		tvFmStatus = (TextView)v.findViewById(R.id.tvFmStatus);
		btnFmTuner = (ImageButton)v.findViewById(R.id.btnFmTuner);

		tvTime = (TextView)v.findViewById(R.id.tvTime);
		tvProgramTitle = (TickerTextView2)v.findViewById(R.id.tvProgramTitle);
		tvPerformer = (TextViewMultilineEllipsize)v.findViewById(R.id.tvPerformer);
		buffer_indicator_outer = v.findViewById(R.id.buffer_indicator_outer);
		buffer_indicator_inner = v.findViewById(R.id.buffer_indicator_inner);
		tvFuture = (TextView)v.findViewById(R.id.tvFuture);
		tvAreaError = (TextView)v.findViewById(R.id.tvAreaError);
		llAreaError = v.findViewById(R.id.llAreaError);
		tvLogin= v.findViewById(R.id.tvLogin);
		btnLogin= v.findViewById(R.id.btnLogin);

		ivStation = (ImageView)v.findViewById(R.id.ivStation);
		ivProgram = (ImageView)v.findViewById(R.id.ivProgram);
		llProgramImage = v.findViewById(R.id.llProgramImage);

		llFlicker = (FlickLinearLayout)v.findViewById(R.id.llFlicker);
		scrollView = (ScrollView)v.findViewById(R.id.scrollView);
		llDetailMenu = (LinearLayout)v.findViewById(R.id.llDetailMenu);
		flDetailContent = v.findViewById(R.id.flDetailContent);
		
		seekbar = (TimeSeekBar)v.findViewById(R.id.seekbar);
		llNotError = v.findViewById(R.id.llNotError);
		tvError = (TextView)v.findViewById(R.id.tvError);
		lvEvents = (ListView)v.findViewById(R.id.lvEvents);
		
		flDetailContent = v.findViewById(R.id.flDetailContent);
		
		rlTimelineHeader= v.findViewById(R.id.rlTimelineHeader);
		btnFacebook= v.findViewById(R.id.btnFacebook);
		btnTwitter= v.findViewById(R.id.btnTwitter);
		btnComment= v.findViewById(R.id.btnComment);
		vTimelineHeaderBorder= v.findViewById(R.id.vTimelineHeaderBorder);
		btnWebSite= v.findViewById(R.id.btnWebSite);
		tvWebSiteURL= (TextView)v.findViewById(R.id.tvWebSiteURL);
		
		flBanner= v.findViewById(R.id.flBanner);

		tvTimefreeAvailable= (TextView)v.findViewById(R.id.tvTimefreeAvailable);
		tvTimefreeLimiter= (TextView)v.findViewById(R.id.tvTimefreeLimiter);
		panelProgramInfo = v.findViewById(R.id.panelProgramInfo);
		svProgramInfo =     v.findViewById(R.id.svProgramInfo);
		vWebSiteButtonBorder1 =     v.findViewById(R.id.vWebSiteButtonBorder1);
		vWebSiteButtonBorder2 =     v.findViewById(R.id.vWebSiteButtonBorder2);
		
		llTopics = (LinearLayout)v.findViewById(R.id.llTopics);
		tvPerformer.setStyle(2, 10f, 0xff333333, Gravity.CENTER);
		
		panelTopicsBrowser = v.findViewById(R.id.panelTopicsBrowser);
		panelTopicsBrowserHeader = v.findViewById(R.id.panelTopicsBrowserHeader);
		tvTopicsBrowserTitle = (TextView)v.findViewById(R.id.tvTopicsBrowserTitle);
		btnTopicsBrowserBack = v.findViewById(R.id.btnTopicsBrowserBack);

		wvTopicsBrowser = new WebViewWrapper(env.act().env,env.getSolvolor(),env.getMeta(),false
		, v.findViewById(R.id.wvTopicsBrowser)
		, "topics_browser"
		, new WebViewWrapper.Callback() {
			@Override public void onRequestClosing() {
			}
			@Override public void openBrowser(String url) {
				env.act().open_browser(url);
			}
			@Override public void updateTitle(String title) {
				tvTopicsBrowserTitle.setText(title);	
			}
		});
		
		wvwProgramDetail = new WebViewWrapper(
			env.act().env
			, env.getSolvolor()
			, env.getMeta()
			,true
			, v.findViewById(R.id.wvwProgramDetail)
			,"program-detail"
			, new WebViewWrapper.Callback() {
				@Override public void onRequestClosing() {}
				@Override public void updateTitle(String s) {}
				@Override  public void openBrowser(String url) {env.act().open_browser(url); }
			});
		
		for( int id : btn_id_list ){
			View btn;
			btn = v.findViewById(id);
			if( null == btn) continue;
			btn.setOnClickListener(this);
		}
		
		// populate program image sizes
		ivProgram_width = (int)(0.5f + env.metrics.widthPixels * 0.5483f);
		ivProgram_height = (int)(0.5f+ivProgram_width / 1.6f);
		
		ViewGroup.LayoutParams lp;
		{
			lp = llProgramImage.getLayoutParams();
			lp.width = ivProgram_width;
			lp.height = ivProgram_height;
		}

		inset_play_blue = new InsetDrawable(ContextCompat.getDrawable(env.act(), R.drawable.detail_playstart_blue) ,0,0,0,0);
		inset_play_pink= new InsetDrawable(ContextCompat.getDrawable(env.act(), R.drawable.detail_playstart_pink) ,0,0,0,0);
		inset_pause_blue= new InsetDrawable(ContextCompat.getDrawable(env.act(), R.drawable.detail_pause_blue) ,0,0,0,0);
		inset_pause_pink= new InsetDrawable(ContextCompat.getDrawable(env.act(), R.drawable.detail_pause_pink) ,0,0,0,0);
		
		// populate list views
		events_adapter = new EventsAdapter();
		timeline_adapter = new TimelineAdapter();
		song_adapter = new SongAdapter();
		
		header_player = new V6HeaderPlayer(
			env
			,mView
			,true
			,true
			,mode
			, new V6HeaderPlayer.Callback() {
				@Override
				public String getLiveStationId() {
					return station != null ? station.id: null;
				}

				@Override
				public long getTimefreeDate() {
					// 0 stands for "no timefree date" while live. In timeshift the date is
					// target_time, so it follows the last saved or restored position.
					return is_live ? 0L :target_time;
				}

				@Override
				public String getTimefreeStationId() {
					return station != null ? station.id: null;
				}

				@Override
				public String getTimefreeAreaId() {
					return aor != null && aor.area != null ? aor.area.id :null;
				}
			}
		);
		
		// The ticker title scrolls at 50 dp per unit of its own timing, converted to pixels so the
		// speed matches across densities.
		ticker_scroll_speed = env.dp2px(50f);
		tvProgramTitle.setCallback(new TickerTextView2.Callback() {
			@Override
			public void onTextEnd() {
				tvProgramTitle.setScollX(0,ticker_scroll_speed);
			}
			
			@Override
			public boolean allowAnimation() {
				// The ticker animation runs only while the fragment is resumed, so a hidden detail
				// page does not keep redrawing.
				return isResumed();
			}
		});
		tvProgramTitle.setPin(true,1);
		
		// A flick is abandoned once the finger drifts more than 8 dp vertically, and recognised
		// once it moves at least 8 dp horizontally. This leaves vertical scrolling to the
		// ScrollView.
		final float flick_start_max_y = env.dp2px(8f);
		final float flick_start_min_x = env.dp2px(8f);
		final float flick_end_min_velocity_x = env.dp2px(750f);
		llFlicker.setCallback(new FlickLinearLayout.Callback(){
			@Override public boolean checkFlingFailed(float start_diff_x,float start_diff_y){
				boolean failed = Math.abs(start_diff_y) > flick_start_max_y;
				return failed;
			}
			@Override public boolean checkFlingStart(float start_diff_x,float start_diff_y){
				float a = Math.abs(start_diff_x);
				boolean matched = a >= flick_start_min_x ;
				if(a > 0) log.d("checkFlingStart %.2f %.2f %s", a, flick_start_min_x, matched);
				
				return matched;
			}
			@Override public void onFlingEnd(float velocity_x,float velocity_y){
				// Station flicks apply only to live playback. In timeshift a fling does nothing
				// here.
				if(is_live){
					// The fling counts only at 750 dp/s or more horizontally and at least 1.5
					// times its vertical speed. Diagonal swipes are ignored.
					if( Math.abs(velocity_x) >= flick_end_min_velocity_x
						&& Math.abs(velocity_x) >= Math.abs(velocity_y) * 1.5f
					){
						// 同じ時間帯から局間をフリック
						// (x<0なら右から左方向 ＝ 次の放送局)
						flick_station(velocity_x > 0 ? -1 : 1);
					}else{
						log.d("onFlingEnd: not flick %s,%s", velocity_x, velocity_y);
					}
				}
			}
		});
		
		title_text_last = null;
		
		// The banner tab uses a 24 dp threshold. Tap toggles the banner, fling up shows it, fling
		// down hides it.
		mView.findViewById(R.id.ibBannerTab).setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector gd = new GestureDetector(getActivity(),new BannerCloseGestureDetector(
				env.dp2px(24)
				,new BannerCloseGestureDetector.Callback() {
				@Override public void onSingleTapUp (){
					setBannerHidden(!banner_hidden,true);
				}
				@Override public void onFlingUp(){
					setBannerHidden(false,true);
				}
				@Override public void onFlingDown(){
					setBannerHidden(true,true);
				}
				
			}));
			@Override public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});
		
		cmBroadcastReceiver = new BroadcastReceiver(){
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action == null  ) return;
				// Companion banners are gated by the show_rpaa_banner config. Any value other than
				// "1", including missing, ignores both show and close broadcasts.
				String show_rpaa_banner = App1.ui_backend.area_auth.result.getConfig().get1("show_rpaa_banner");
				if( show_rpaa_banner == null || !show_rpaa_banner.equals("1") ) return;
				
				if(action.equals(env.getMeta().getShowCompanionBannerActionName())){
					CompanionBannerData data = CompanionBannerData.decodeBundle(intent.getBundleExtra("companion_banner_data"));
					// A banner appears only for live playback on a resumed fragment, and never
					// stacks on one already showing.
					if(data == null || ! isResumed() ) return;
					if( !is_live ) return;
					if( cmDialog != null &&cmDialog.isShowing() ) return;
					V6DlgCompanionBanner d = new V6DlgCompanionBanner();
					cmDialog = d.create(
						env.act()
						,data.imgUrl
						,data.imgTrackingUrls
						,data.imgLinkUrl
						,data.tetCreativeViewUrl
						,data.tetClickUrl
						,null
					);
					cmDialog.show();
				}else if(action.equals(env.getMeta().getCloseCompanionBannerActionName())){
					// cmDialog is cleared after dismissal so the next show broadcast is not
					// blocked by a dead dialog.
					if( cmDialog != null &&cmDialog.isShowing() ){
						cmDialog.dismiss();
						cmDialog  =null;
					}
				}
			}
		};
	}
	private Dialog cmDialog;

	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Program state is reset before restoring, so the flick calls below start from an empty
		// detail view.
		resetProgramDetail();
		
		boolean force_seek = false;
		String area_id;
		String program_url;
		if(savedInstanceState != null){
			log.d("restore from savedInstanceState");
			area_id = savedInstanceState.getString("area_id");
			// program_url holds the station id, saved under "station_id".
			program_url=savedInstanceState.getString("station_id");
			target_time=savedInstanceState.getLong("target_time",target_time);
			mode = savedInstanceState.getInt("mode",mode);
			is_live = savedInstanceState.getBoolean("is_live",is_live);
			share_url = savedInstanceState.getString("share_url");
			is_stopper_set =    savedInstanceState.getBoolean("is_stopper_set",  is_stopper_set);;
			TS_playing_current =savedInstanceState.getBoolean("TS_playing_current",TS_playing_current);
			preroll_checked =   savedInstanceState.getBoolean("preroll_checked",preroll_checked);
			disclaimer_closed = savedInstanceState.getBoolean("disclaimer_closed",disclaimer_closed);
		}else{
			Bundle arguments = getArguments();
			if(arguments == null) throw new RuntimeException("fragment arguments is null");
			
			// area_id
			if(aor!=null){
				area_id =  aor.getAreaOrRegionId();
			}else{
				log.d("read area_id from args.");
				area_id =  arguments.getString("area_id");
			}

			// station_id
			if(station != null){
				program_url = station.id;
			}else{
				log.d("read station_id from args.");
				program_url = arguments.getString("station_id");
			}
			
			// target_time
			if( target_time == 0){
				target_time = arguments.getLong("target_time", target_time);
				log.d("read target_time from args. %s",SolvolorTime.formatEPGTimeSpec(target_time));
			}
			
			// Playback flags and force_seek are taken from arguments only on the first initialize.
			// Later view rebuilds never re-trigger a forced seek.
			if( is_first_initialize){
				log.d("initialize is_stopper_set");
				is_stopper_set=false;
				TS_playing_current=false;
				force_seek = arguments.getBoolean("force_seek",false);
				share_url = arguments.getString("share_url");
			}
		}

		log.d("is_stopper_set=%s,TS_playing_current=%s",is_stopper_set,TS_playing_current);
		// flickToLive and flickToTimeShift may change is_stopper_set as a side effect. The value
		// from before the call is put back so a restore does not alter the stopper state.
		boolean old_is_stopper_set = is_stopper_set;
		
		if( is_live ){
			flickToLive(mode,program_url,area_id);
		}else{
			flickToTimeShift(mode,program_url,area_id,this.target_time,force_seek,"onViewStateRestored",share_url);
		}
		
		if( is_stopper_set != old_is_stopper_set ){
			is_stopper_set = old_is_stopper_set;
			log.d("restore is_stopper_set: %s" , is_stopper_set);
		}
		showCommentTarget(env.act().getCommentTarget());
		
		check_account();
	}

	@Override
	public void onProgressChanged(TimeSeekBar seek_bar, long progress, boolean fromUser) {
		// seek_by_user records whether any change during this touch came from the user. It is
		// reset at touch start and checked at touch end.
		if(fromUser) seek_by_user =true;
	}

	@Override
	public void onStartTrackingTouch(TimeSeekBar seek_bar) {
		// last_progress keeps the pre-drag offset, so the seek at release can pass the position it
		// started from.
		last_progress = seek_bar.getProgress();
		seek_by_user = false;
		// Parent layouts are told not to intercept touches while dragging, so horizontal drags on
		// the seekbar are not taken as station flicks or vertical scrolls.
		llFlicker.requestDisallowInterceptTouchEvent(true);
		scrollView.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onStopTrackingTouch(TimeSeekBar seek_bar) {
		llFlicker.requestDisallowInterceptTouchEvent(false);
		scrollView.requestDisallowInterceptTouchEvent(false);
		// A seek happens only when the user actually moved the bar. Offsets are converted to
		// absolute times by adding program_start.
		if( seek_by_user ) TS_seekTo(program_start + seek_bar.getProgress(),program_start + last_progress,false,false);
	}

}
