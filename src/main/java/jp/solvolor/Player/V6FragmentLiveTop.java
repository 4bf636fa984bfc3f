/*
 * Runs the live top screen: a header player, a program list for the local area, and a banner strip
 * that rotates through entries from a station-select feed reloaded in the background. onCreate
 * restores the scroll arrays, onViewCreated binds views and builds the list page, and
 * onViewStateRestored resets the banner and starts a fresh feed loader; onResume and onPause then
 * resume or pause that loader and persist the banner's hidden flag. Each parsed feed goes through
 * FeedTaskCM.postBackground into banner_update, which drives proc_banner_rotate, a handler
 * runnable that reposts itself and swaps banners every rotate_sec. setBannerHidden collapses or
 * expands the banner container by animating its height.
 */
package jp.solvolor.Player;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.Random;

import jp.galdenia.view.FlickLinearLayout;
import jp.galdenia.view.ViewGroupTraverser;
import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorRegion;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibClient.ImageDownloader;
import jp.solvolor.LibClient.SolvolorStationSelectFeed;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.loader.CurrentProgramInfo;
import jp.solvolor.Player.loader.LiveProgramTracker;

@SuppressWarnings("WeakerAccess")
// バナーのクローズによるジェスチャー検出
@SuppressLint("ClickableViewAccessibility")
public class V6FragmentLiveTop extends SolvolorFragmentBase
	implements V6PageAreaFree.Callback, View.OnClickListener
{
    
	/**
	 * Argument read only in onViewCreated, on first view creation, to choose the station the list
	 * initially shows.
	 */
	static final String ARG_STATION_ID = "station_id";
	/**
	 * Keys for the scroll arrays, written in onSaveInstanceState and read back in onCreate.
	 */
	static final String STATE_SCROLL_Y = "scroll_y";
	static final String STATE_SCROLL_POS = "scroll_pos";
	
	// ファクトリ
	public static V6FragmentLiveTop create(String station_id){
		// The station id is kept in the arguments Bundle, so it is still there when the fragment
		// is recreated.
		Bundle args = new Bundle();
		args.putString(ARG_STATION_ID,station_id);
		V6FragmentLiveTop frag = new V6FragmentLiveTop();
		frag.setArguments(args);
		return frag;
	}
	
	@Override public SolvolorRegion.List AreaFreePage_getRegionList(){
		return null;
	}
	@Override public boolean AreaFreePage_isLocal(){
		return true;
	}
	@Override public boolean AreaFreePage_is_blue(){
		return true;
	}
	
	@Override
	public void onResume(){
		//noinspection deprecation
		super.onResume();
		
		trackState("top");
		header_player.onResume();
		// Registered here and removed in onPause, so finished downloads refresh the list and
		// banner only while the screen is visible.
		ActCustomSchema.image_downloader.addCallback(image_callback);
		
		resumeFeedLoader();
		
		if(! env.getSolvolor().pref().getBoolean("start_guide_finish",false)){
			// スタートガイド
			env.handler.post(new Runnable(){
				@Override public void run(){
					// The posted runnable can run after the fragment has paused, so it checks
					// again before recording the flag and pushing the guide page.
					if(! isResumed()) return;
					// The flag is committed before the guide is pushed, so the guide is pushed at
					// most once per stored preference.
					env.getSolvolor()
						.pref().edit().putBoolean("start_guide_finish",true).commit();
					env.act().page_push(V6FragmentStartGuide.create(true), 1);
				}
			});
		}
		// Restores the saved hidden state without animation; when the banner is shown and a list
		// is loaded, this reruns the rotation at once.
		setBannerHidden( env.getSolvolor().pref().getBoolean("live_top_banner_hidden",false),false );
	}
	
	@Override
	public void onPause(){
		super.onPause();
		header_player.onPause();
		pauseFeedLoader();
		ActCustomSchema.image_downloader.removeCallback(image_callback);

		// Saved on every pause so the next onResume restores the same state.
		env.getSolvolor().pref().edit().putBoolean("live_top_banner_hidden",banner_hidden).commit();
	}
	
	/**
	 * With animation, hiding shrinks flBanner's height from banner_height to 0 over 333 ms and
	 * then sets it GONE; showing grows it from 0 back up. For example, with banner_height 162,
	 * hiding at progress 0.5 gives a height of 81.
	 */
	private void setBannerHidden(boolean hidden,boolean bAnimation){
		log.d("setBannerHidden :%s",hidden);
		boolean bOldValue = banner_hidden;
		banner_hidden=hidden;
		// flBannerの表示を更新
		{
			flBanner.clearAnimation();
			if(hidden){
				// banner_height is still 0 until showNextBanner has laid out a banner, so there is
				// nothing to collapse and the view is hidden at once.
				if(bAnimation && banner_height>0){
					// While this flag is set, showNextBanner leaves flBanner's size alone, so
					// animation frames are not overwritten.
					banner_animation_progress=true;
					flBanner.setVisibility(View.VISIBLE);
					Animation animation = new Animation(){
						// Captured when the animation is created, so the frames use the height
						// from the start of the animation even if banner_height changes meanwhile.
						final int max_height = banner_height;
						@Override protected void applyTransformation( float I, Transformation t ){
							ViewGroup.LayoutParams lp = flBanner.getLayoutParams();
							lp.height= (int)(max_height * (1.0f-I) );
							flBanner.setLayoutParams( lp );
						}
					};
					animation.setAnimationListener( new Animation.AnimationListener(){
						@Override public void onAnimationStart( Animation animation ){
						}
						@Override public void onAnimationEnd( Animation animation ){
							flBanner.setVisibility(View.GONE);
							banner_animation_progress=false;
						}
						@Override public void onAnimationRepeat( Animation animation ){
						}
					} );
					animation.setDuration(333);
					flBanner.startAnimation( animation );
				}else{
					banner_animation_progress=false;
					flBanner.setVisibility(View.GONE);
				}
			}else{
				// 表示状態は更新する
				if(banner_list == null || banner_list.isEmpty()){
					// まだ表示できるようにならない
				}else if( bOldValue || !bAnimation ){
					// 前回非表示だったか、アニメーションなし…
					// タイマー条件を変えて次のバナー設定を表示を更新
					banner_next  = -1;
					// Setting the next index to -1 and the rotate time to 0 makes the rotation
					// pick a random banner immediately. bBusyBannerHidden stops showNextBanner
					// from making flBanner visible, so the code below keeps control of visibility.
					time_banner_rotate = 0;
					banner_feed = null;
					bBusyBannerHidden=true;
					proc_banner_rotate.run();
					bBusyBannerHidden=false;
				}
				if( ! bAnimation ){
					// アニメなし
					flBanner.setVisibility(View.VISIBLE);
					banner_animation_progress=false;
					// A height of 0 means no banner has been measured yet, so the layout height is
					// left as it is.
					if( banner_height > 0 ){
						ViewGroup.LayoutParams lp = flBanner.getLayoutParams();
						lp.height = banner_height;
						flBanner.setLayoutParams( lp );
					}
				}else{
					// アニメあり
					banner_animation_progress=true;
					Animation animation = new Animation(){
						final int max_height = banner_height;
						@Override protected void applyTransformation( float I, Transformation t ){
							ViewGroup.LayoutParams lp = flBanner.getLayoutParams();
							lp.height= (int)(max_height * I );
							flBanner.setLayoutParams( lp );
						}
					};
					animation.setAnimationListener( new Animation.AnimationListener(){
						@Override public void onAnimationStart( Animation animation ){
							// Made visible when the animation starts, so the grow from height 0
							// can be seen.
							flBanner.setVisibility(View.VISIBLE);
						}
						@Override public void onAnimationEnd( Animation animation ){
							banner_animation_progress=false;
							// Reapplies banner_height at the end because showNextBanner skipped
							// flBanner while the animation ran and may have changed the height.
							if( banner_height > 0 ){
								ViewGroup.LayoutParams lp = flBanner.getLayoutParams();
								lp.height = banner_height;
								flBanner.setLayoutParams( lp );
							}
						}
						@Override public void onAnimationRepeat( Animation animation ){
						}
					} );
					animation.setDuration(333);
					flBanner.startAnimation( animation );
				}
			}
		}
	}
	
	V6HeaderPlayer header_player;
	@Override
	public void onClick( View v ){
		switch( v.getId() ){
		case R.id.btnBanner:
			banner_click();
			break;
		case R.id.ibBannerTab:
			setBannerHidden( !banner_hidden,true);
			break;
		}
	}
	@Override
	public void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );
		
		// The page is asked to store its scroll position before the arrays are copied into
		// outState.
		if( page != null ) page.saveScrollPos();
		if( scroll_y != null )
			outState.putIntArray(STATE_SCROLL_Y, scroll_y);
		if( scroll_pos != null )
			outState.putIntArray(STATE_SCROLL_POS, scroll_pos);
		
	}
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		// Restored arrays are non-null, so onViewCreated skips choosing the initial station.
		if( savedInstanceState != null ){
			scroll_y = savedInstanceState.getIntArray( STATE_SCROLL_Y );
			scroll_pos = savedInstanceState.getIntArray( STATE_SCROLL_POS );
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		return inflater.inflate( R.layout.v6_frag_live_top, container, false );
	}
	View vBannerBorder;
	ImageButton btnBanner;
	View ibBannerTab;
	View flBanner;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ){
		super.onViewCreated( view, savedInstanceState );
		vBannerBorder = view.findViewById( R.id.vBannerBorder );
		btnBanner = view.findViewById( R.id.btnBanner );
		ibBannerTab = view.findViewById( R.id.ibBannerTab );
		flBanner   = view.findViewById( R.id.flBanner );
		
		btnBanner.setOnClickListener( this );
		// 全体のフリッキング
		FlickLinearLayout llFlicker = view.findViewById( R.id.llFlicker );
		llFlicker.setCallback( new FlickLinearLayout.Callback(){
			final float flick_start_max_y = env.dp2px(  8 );
			final float flick_start_min_x = env.dp2px(  8 );

			// A fling starts once the horizontal movement reaches 8 dp and fails once the vertical
			// movement goes past 8 dp.
			@Override public boolean checkFlingStart( float dx, float dy ){
				return Math.abs(dx) >= flick_start_min_x;
			}
			@Override public boolean checkFlingFailed( float dx, float dy ){
				return Math.abs(dy) > flick_start_max_y;
			}
			@Override public void onFlingEnd( float dx, float dy ){
			}
		} );
		

		header_player = new V6HeaderPlayer( env, view, true,true, 1, new V6HeaderPlayer.Callback() );
		area = env.getSolvolor().getLocalArea();
		page = new V6PageAreaFree.PageProgramList( env, view );
		// Runs on first creation only. The one-element arrays use MAX_VALUE to mean nothing is
		// saved, which makes AreaFreePage_loadScrollPos choose the station.
		if( scroll_y == null ){
			scroll_y = new int[1];
			scroll_pos = new int[1];
			
			for(int i=0;i<scroll_y.length;++i){
				scroll_pos[i] = Integer.MAX_VALUE;
			}
			initial_selection_station = Integer.MAX_VALUE;
			SolvolorStation.List station_list = env.getSolvolor().getStationList( area.id );
			int select = station_list.findStationIndex( getArguments().getString(ARG_STATION_ID) );
			// An id that is not found gives -1 and leaves MAX_VALUE in place, so loadScrollPos
			// falls back to a random station.
			if( select != - 1 )
				initial_selection_station = select;
		}
		// A failure while creating the page is printed and ignored, so the tracker callback and
		// the banner tab gestures are still set up.
		try{
			page.onPageCreate( 0, view );
		}catch( Throwable ex ){
			ex.printStackTrace();
		}
		
		env.act().program_now_tracker.addCallback( program_callback );
		// On the banner tab, a single tap toggles the banner, a fling up shows it and a fling down
		// hides it, each with animation.
		ibBannerTab.setOnTouchListener(new View.OnTouchListener(){
			final GestureDetector gd = new GestureDetector(
				getActivity()
				,new BannerCloseGestureDetector(
					env.dp2px( 24 )
					,new BannerCloseGestureDetector.Callback(){
						@Override public void onSingleTapUp(){
							setBannerHidden( ! banner_hidden ,true);
						}
						@Override public void onFlingUp(){
							setBannerHidden( false ,true);
						}
						@Override public void onFlingDown(){
							setBannerHidden( true ,true);
						}
					}
				)
			);
			
			@Override
			public boolean onTouch( View view,MotionEvent event ){
				return gd.onTouchEvent( event );
			}
		});
	}
	
	@Override public void onViewStateRestored( Bundle savedInstanceState ){
		super.onViewStateRestored( savedInstanceState );
		// Clears the banner and any old loader, then starts a new feed state. A loader started
		// here is still running at onResume, so resumeFeedLoader returns early.
		resetFeedLoader();
		restartFeedLoader();
	}

	
	@Override
	public void onDestroyView(){
		header_player.onDestroyView( getView() );
		// Unregisters what onViewCreated registered, so the tracker no longer calls back into a
		// destroyed view.
		env.act().program_now_tracker.removeCallback( program_callback );
		if( btnBanner != null ){
			btnBanner.setOnClickListener( null );
		}
		if( ibBannerTab != null )
			ibBannerTab.setOnTouchListener(null);
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	SolvolorArea area;
	V6PageAreaFree.PageProgramList page;
	final LiveProgramTracker.Callback2 program_callback = new LiveProgramTracker.Callback2(){
		@Override
		public void showCurrentProgram( CurrentProgramInfo program_info, int hour ){
			// has_view guards against updates that arrive after the view is gone. The stored info
			// is what the page reads through AreaFreePage_getProgramInfo.
			if(!has_view) return;
			V6FragmentLiveTop.this.program_info = program_info;
			page.updateCurrentProgram();
		}
	};
	@Override
	public CurrentProgramInfo AreaFreePage_getProgramInfo(){
		return program_info;
	}
	@Override
	public void AreaFreePage_saveScrollPos( int index, int pos, int y ){
		// There is only one page, so only slot 0 is used and the index is ignored.
		scroll_pos[0] = pos;
		scroll_y[0] = y;
	}
	@Override
	public V6PageAreaFree.ScrollPos AreaFreePage_loadScrollPos( int index ){
		V6PageAreaFree.ScrollPos sp = new V6PageAreaFree.ScrollPos();
		sp.pos = scroll_pos[0];
		sp.y = scroll_y[0];
		// MAX_VALUE in either slot means nothing is saved. The position then becomes the station
		// from the arguments, or a random index below the station count, at the top of the list (y
		// 0).
		if(sp.y==Integer.MAX_VALUE || sp.pos==Integer.MAX_VALUE){
			SolvolorStation.List station_list = env.getSolvolor().getStationList( area.id );
			int max = station_list.size();
			int rnd = env.getRandom().nextInt(max);
			int sel =	initial_selection_station != Integer.MAX_VALUE ? initial_selection_station : rnd;
			sp.pos = sel;
			sp.y   = 0;
		}
		return sp;
	}
	
	int[] scroll_y;
	int[] scroll_pos;
	int initial_selection_station = Integer.MAX_VALUE;
	
	SolvolorStationSelectFeed.List banner_list;
	SolvolorStationSelectFeed banner_feed;
	/**
	 * Index of the next entry to show. -1 makes showNextBanner start from a random entry.
	 */
	int banner_next;
	/**
	 * Wall-clock time in milliseconds for the next rotation; 0 makes it due immediately.
	 */
	long time_banner_rotate;
	boolean banner_hidden;
	boolean banner_animation_progress;
	int banner_height;
	/**
	 * Hides every banner view and cancels the pending rotation. It is used for an empty feed and
	 * when the loader is reset.
	 */
	void banner_reset(){
		banner_list = null;
		banner_feed = null;
		banner_next  = -1;
		time_banner_rotate = 0;
		vBannerBorder.setVisibility( View.GONE );
		ibBannerTab.setVisibility( View.GONE );
		flBanner.setVisibility( View.GONE );
		btnBanner.setVisibility( View.GONE );
		btnBanner.setTag( null );
		btnBanner.setImageDrawable( null );
		env.handler.removeCallbacks( proc_banner_rotate );
	}
	
	/**
	 * Keeps the rotation in place across reloads. If the shown entry's evid is found at index i,
	 * the next entry is i+1, so with it at index 2 of 5 the next is 3. If it is not found, the
	 * next is random. The timer is kept, so a reload does not cut the current banner short.
	 */
	private void banner_update( SolvolorStationSelectFeed.List list ){
		if( list.size() == 0 ){
			banner_reset();
			return;
		}
		banner_list = list;
		if( banner_feed != null ){
			banner_next = -1;
			int size = list.size();
			for( int i= 0 ; i < size ;++i){
				SolvolorStationSelectFeed item = list.get(i);
				if( item.evid != null  && item.evid.equals( banner_feed.evid ) ){
					banner_next =  i + 1;
					break;
				}
			}
		}else{
			banner_next = -1;
			time_banner_rotate = 0;
		}
		proc_banner_rotate.run();
	}
	
	String banner_station_id;
	
	final Random random = new Random();
	
	boolean bBusyBannerHidden=false;
	
	final Runnable proc_banner_rotate = new Runnable(){
		
		@Override
		public void run(){
			// 多重起動のチェック
			env.handler.removeCallbacks(proc_banner_rotate);
			do{
				if(!has_view) break;
				if(!isResumed()) break;
				if(banner_list == null || banner_list.isEmpty()) break;
				
				long  remain_msec = time_banner_rotate - System.currentTimeMillis();
				if( remain_msec < 0 ){
					showNextBanner();
					// Recomputed after the swap so the next post waits the full rotate_sec instead
					// of firing again at once.
					remain_msec = time_banner_rotate - System.currentTimeMillis();
				}
				env.handler.postDelayed( proc_banner_rotate,remain_msec );
			}while(false);
		}
		private void showNextBanner(){
			if(banner_list == null || banner_list.isEmpty()) return;
			
			String prev_evid = (banner_feed==null ? null : banner_feed.evid);
			
			// -1 picks a random start, and an index past the end wraps, so 5 in a 5-entry list
			// becomes 0.
			if( banner_next < 0 ) banner_next  = random.nextInt( banner_list.size() );
			if(banner_next >= banner_list.size() ) banner_next = 0;
			
			banner_feed = banner_list.get( banner_next++ );
			banner_station_id = "select";
			
			time_banner_rotate = System.currentTimeMillis() + banner_list.rotate_sec * 1000L;
			
			int w = getResources().getDisplayMetrics().widthPixels;
			
			ViewGroup.LayoutParams lp = btnBanner.getLayoutParams();
			lp.width = w ;
			// The height is the width times 96/640, rounded. For a width of 1080 px this gives
			// 162.
			lp.height = banner_height = (int)( w / (640/96f ) + 0.5f );
			btnBanner.setLayoutParams( lp );
			
			
			// While setBannerHidden is animating, the container size is left to the animation.
			if( ! banner_animation_progress ){
				lp = flBanner.getLayoutParams();
				lp.width = w;
				lp.height = banner_height;
				flBanner.setLayoutParams( lp );
			}
			
			vBannerBorder.setVisibility( View.VISIBLE );
			ibBannerTab.setVisibility( View.VISIBLE );
			
			if( !banner_hidden && !bBusyBannerHidden )
				flBanner.setVisibility( View.VISIBLE );
			
			btnBanner.setVisibility( View.VISIBLE );
			btnBanner.setContentDescription( "広告バナー" );
			
			// 前回設定したものと違う
			if( banner_feed.evid != null && ! banner_feed.evid.equals( prev_evid ) ){
				if( ! banner_hidden ){
					// 非表示の間はビーコンを送らない
					env.getSolvolor().sendBeaconView( banner_station_id ,banner_feed.evid );
				}
			}

			// 画面の幅が480px以上でimg_largeが設定されている場合、大きい画像を選択する

			String image_url;
			// A width of 720 px with img_large set picks img_large; a width of 320 px always uses
			// img.
			if(w < 480 || TextUtils.isEmpty(banner_feed.img_large)){
				image_url = banner_feed.img;
			}else{
				image_url = banner_feed.img_large;
			}
			
			ActCustomSchema.image_downloader.bindImageView( btnBanner, image_url, null );
		}
	};
	
	
	private void banner_click(){
		// With no banner shown yet, a click does nothing. Otherwise it sends the click beacon
		// before opening the link.
		if( banner_feed != null ){
			env.getSolvolor().sendBeaconClick( banner_station_id, banner_feed.evid );
			env.act().open_browser( banner_feed.href );
		}
	}
	
	void resetFeedLoader(){
		// The old loader is joined asynchronously and dropped, so at most one loader remains
		// referenced.
		if( feed_loader != null ){
			feed_loader.joinASync( log,"resetFeedLoader" );
			feed_loader = null;
		}
		env.handler.removeCallbacks( proc_banner_rotate );
		banner_reset();
		feed_state = null;
	}
	void restartFeedLoader(){
		if( feed_loader != null ){
			feed_loader.joinASync( log,"restartFeedLoader" );
			feed_loader = null;
		}
		// Without an area, feed_state stays null, and resumeFeedLoader then starts nothing.
		if( area == null ){
			feed_state= null;
			log.d( "restartFeedLoader: area  is null" );
			return;
		}
		feed_state = new V6FeedLoader.FeedState();
		V6FeedLoader.FeedTask task = new FeedTaskCM();
		task.url =  String.format( "%s/v2/station_select/%s.xml",env.getMeta().getURL(51),area.id);
		feed_state.add( task );
		feed_loader = new V6FeedLoader( env, log, feed_state );
		feed_loader.start();
	}
	private void resumeFeedLoader(){
		// A live, uncancelled loader is kept as it is; only a missing or cancelled one is rebuilt
		// from the saved feed_state.
		if(feed_loader != null && !feed_loader.bCancelled.get() ) return;
		if( feed_state != null ){
			feed_loader = new V6FeedLoader(  env ,log ,feed_state);
			feed_loader.start();
			proc_banner_rotate.run();
		}
	}
	
	
	/**
	 * Keeps feed_state, so resumeFeedLoader can start again from it; only the loader and the
	 * pending rotation are stopped.
	 */
	private void pauseFeedLoader(){
		if( feed_loader != null ){
			feed_loader.joinASync( log,"pauseFeedLoader" );
			feed_loader = null;
		}
		env.handler.removeCallbacks( proc_banner_rotate );
	}
	
	V6FeedLoader feed_loader;
	V6FeedLoader.FeedState feed_state;
	/**
	 * Task for the banner feed: it waits 60000 ms after both success and failure. clone copies
	 * fields through copyFrom into a new FeedTaskCM.
	 */
	class FeedTaskCM extends V6FeedLoader.FeedTask{
		@Override public V6FeedLoader.FeedTask clone(){
			FeedTaskCM task = new FeedTaskCM();
			task.copyFrom(this);
			return task;
		}
		
		public FeedTaskCM(){
			wait_after_ok = ( wait_after_ng = 60000L );
		}
		@Override
		public Object parse( File file ) throws Throwable{
			return SolvolorStationSelectFeed.parseRoot( TextUtil.xml_document( file ), log ,60);
		}
		@Override
		public void postBackground( V6FeedLoader.FeedState feed_state, Object result ){
			// Stores the state handed back by the loader, so a later resume reuses it, then passes
			// the parsed list to banner_update.
			V6FragmentLiveTop.this.feed_state = feed_state;
			banner_update((SolvolorStationSelectFeed.List)result);
		}
	}
	final ImageDownloader.Callback image_callback = new ImageDownloader.Callback(){
		@Override
		public void onUpdate(){
			// Refreshes every ImageView with id ivProgram in the list, and then the banner image.
			if ( ! isResumed() ) return;
			ViewGroupTraverser.traverse(
				page.listView
				,new ViewGroupTraverser.Callback(){
					@Override
					public void onView( View v ){
						if( R.id.ivProgram == v.getId() && v instanceof ImageView){
							ActCustomSchema.image_downloader.updateImageView( (ImageView)v );
						}
					}
				}
			);
			ActCustomSchema.image_downloader.updateImageView( btnBanner );
		}
	};
	CurrentProgramInfo program_info;
	
}
