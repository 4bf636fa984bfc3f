/*
 * Builds the top screen: a paged program list plus a rotating banner fed by the station_select XML
 * feed of the current area. onViewStateRestored resets state and starts a FeedLoader whose
 * StationSelectTask parses the feed and delivers a channel into setPrograms, which seeds
 * rotate_task. rotate_task reposts itself on the delegate's handler, and each time the rotation
 * time passes it picks the next entry, sizes the banner from the screen width, logs changes and
 * loads the image, stopping whenever the fragment is not resumed. The banner collapses or expands
 * with a height animation on tap or swipe of the toggle, and the hidden flag is saved to the cache
 * on pause and restored on resume. As a PlayerHost it reports the list position kept in
 * single-slot arrays that survive saved state.
 */
package jp.solvolor.Player;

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

import app.obnotor.Prefecture;
import app.obnotor.RegionGroup;
import app.feed.XmlFeedParser;
import app.feed.ImageDownloader;
import jp.solvolor.LibUtil.ViewUpdater;
import jp.solvolor.LibUtil.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import jp.galdenia.view.FlickLinearLayout;

import live.program.loader.ProgramTracker;
import live.program.loader.StationMap;

import org.xml.sax.SAXException;

public class TopFragment extends BaseFragment implements PlayerHost,View.OnClickListener
{
	/**
	 * The station_id argument is later looked up in the area's station list to pick the list's
	 * initial position.
	 */
	public static TopFragment newInstance(String station_id)
	{
		Bundle args = new Bundle();
		args.putString( "station_id", station_id );
		TopFragment f = new TopFragment();
		f.setArguments( args );
		return f;
	}
	
	@Override public RegionGroup.RegionList getCurrentProgram(){ return null; }
	@Override public boolean isLive(){ return true; }
	/**
	 * Writes into slot 0 of the scroll arrays, so it relies on them having been restored in
	 * onCreate or created in onViewCreated.
	 */
	@Override public void updateProgress( int detail, int pos, int y )
	{
		scroll_pos[0] = pos;
		scroll_y[ 0 ] = y;
	}
	
	/**
	 * Single-slot arrays so inner objects can update them; Integer.MAX_VALUE in either slot means
	 * no position is known yet and makes getStation choose one.
	 */
	int[] scroll_y;
	int[] scroll_pos;
	
	Prefecture station;

	boolean banner_hidden;
	/**
	 * True while a height animation runs, so rotateBanner leaves the frame height alone instead of
	 * fighting the animation.
	 */
	boolean banner_animating;
	ImageButton ad_banner;
	View toggle_button;
	View banner_frame;
	/**
	 * Computed from the screen width in rotateBanner; while it is still 0 the hide and show paths
	 * skip both animation and height setting.
	 */
	int banner_height;
	View banner_container;
	HeaderController adController;
    
    final Random random = new Random();
	/**
	 * An empty channel clears the banner. Otherwise rotation continues after the current program:
	 * if its evidenceId is found at i the next index is i+1 (found at 2 gives 3), else -1 means a
	 * random start. next_rotate_time is reset only when nothing is shown, so a visible banner
	 * keeps its remaining time.
	 */
	private void setPrograms(XmlFeedParser.FeedChannel news)
	{
		if( news.size() == 0 )
		{
			clearBanner();
			return;
		}
		
		programs = news;
		if( null == current_program )
		{
			program_index = -1;
			next_rotate_time = 0;
		}
		else
		{
			program_index = -1;
			int c = news.size();
			for( int i =0 ; i < c  ; ++i )
			{
				XmlFeedParser story = (XmlFeedParser) news.get( i );
				if( story.evidenceId != null && story.evidenceId.equals( current_program.evidenceId ) )
				{
					program_index = i+1;
					break;
				}
	        }
		}
		
		// run() rotates immediately only when next_rotate_time has passed; otherwise it just
		// schedules the next check.
		rotate_task.run();
	}
	
	
	FeedLoader feed_loader;
	FeedLoader.EntryList feed_task_list;

	
	PageProgramList programList;
	/**
	 * Keeps feed_task_list, unlike resetState, so startFeedLoader can resume the same feed after a
	 * pause.
	 */
	private void stopFeedLoader()
	{
		if( feed_loader !=null )
		{
			feed_loader.stop( log, "pauseFeedLoader" );
			feed_loader = null;
		}
		delegate.handler.removeCallbacks( rotate_task );
	}
	private void startFeedLoader()
	{
		// Starts a loader only when none is live and a task list exists, so the loader started by
		// restartFeedLoader is not duplicated on the following resume.
		if( (feed_loader == null || feed_loader.cancelled.get() ) && feed_task_list != null )
		{
			feed_loader = new FeedLoader( delegate, log, feed_task_list );
			feed_loader.start();
			rotate_task.run();
		}
	}

	/**
	 * Resets all rotation state and hides every banner view; the views must already be bound by
	 * onViewCreated.
	 */
	void clearBanner()
	{
		programs = null;
		current_program = null;
		program_index = -1;
		next_rotate_time = 0;
		banner_container.setVisibility( View.GONE );
		toggle_button.setVisibility( View.GONE );
		banner_frame.setVisibility( View.GONE );
		ad_banner.setVisibility( View.GONE );
		ad_banner.setTag( null );
		ad_banner.setImageDrawable( null );
		delegate.handler.removeCallbacks( rotate_task );
	}
	
	/**
	 * True only during the forced rotation in setBannerHidden, so rotateBanner does not make the
	 * frame visible before setBannerHidden decides how to show it.
	 */
	boolean suspended = false;
	private void setBannerHidden( boolean hidden ,boolean animation )
	{
		log.debug("setBannerHidden :%s", hidden );
		
		
		boolean old_hidden = banner_hidden;
		this.banner_hidden  = hidden;
		banner_frame.clearAnimation();

		if( hidden )
		{
			// Shrinks the frame from h to 0 over 333 ms, e.g. h 96 at interpolatedTime 0.25 gives
			// 72, then sets it GONE; with no animation or no known height it goes GONE at once.
			if( animation && banner_height > 0 )
			{
				banner_animating = true;
				banner_frame.setVisibility(View.VISIBLE); 
				Animation anim = new Animation(){
					final int h = banner_height;
					
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						ViewGroup.LayoutParams lp = banner_frame.getLayoutParams();
						lp.height = (int)((1f-interpolatedTime)*h);
						banner_frame.setLayoutParams(lp);
					}
				};
				anim.setAnimationListener( new Animation.AnimationListener()
				{
					@Override public void onAnimationRepeat(Animation animation){}
					@Override public void onAnimationStart(Animation animation){}
					
					@Override public void onAnimationEnd(Animation animation)
					{
						banner_frame.setVisibility(View.GONE);
						banner_animating = false;
					}
				} );
				anim.setDuration( 333 );
				banner_frame.startAnimation(anim);
			}
			else
			{
				banner_animating = false;
				banner_frame.setVisibility(View.GONE);
			}
		}
		else
		{
			if( programs != null && ! programs.isEmpty() )
			{
				// When showing from a hidden state, or without animation, the index, time and
				// current program are cleared so rotate_task picks a random entry right away.
				if(old_hidden || !animation )
				{
					// インデックスを戻してローテーションを促す
					program_index = -1;
					next_rotate_time = 0;
					current_program = null;
					suspended = true;
					rotate_task.run();
					suspended = false;
				}
			}
			
			// Without animation the frame jumps straight to full height; with animation it grows
			// from 0 to h over 333 ms.
			if( ! animation )
			{
				banner_frame.setVisibility(View.VISIBLE);
				banner_animating = false;
				if( banner_height > 0 )
				{
					ViewGroup.LayoutParams lp = banner_frame.getLayoutParams();
					lp.height = banner_height;
					banner_frame.setLayoutParams(lp);
				}
			}
			else
			{
				banner_animating = true;
				Animation anim = new Animation(){
					final int h = banner_height;
					
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						ViewGroup.LayoutParams lp = banner_frame.getLayoutParams();
						lp.height = (int)(h * interpolatedTime);
						banner_frame.setLayoutParams(lp);
					}
				};
				anim.setAnimationListener( new Animation.AnimationListener()
				{
					@Override public void onAnimationRepeat(Animation animation){}
					@Override public void onAnimationStart(Animation animation)
					{
						banner_frame.setVisibility(View.VISIBLE);
					}
					
					@Override public void onAnimationEnd(Animation animation)
					{
						banner_animating = false;
						// Sets the full height explicitly once growth ends, using the latest
						// banner_height, which may have changed during the animation.
						if( banner_height > 0 )
						{
							ViewGroup.LayoutParams lp = banner_frame.getLayoutParams();
							lp.height = banner_height;
							banner_frame.setLayoutParams(lp);
						}
					}
				} );
				anim.setDuration( 333 );
				banner_frame.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Unlike stopFeedLoader this also drops the task list, so nothing restarts until
	 * restartFeedLoader builds a new one.
	 */
	void resetState()
	{
		if( feed_loader !=null )
		{
			feed_loader.stop( log, "resetFeedLoader" );
			feed_loader = null;
		}
		delegate.handler.removeCallbacks( rotate_task );
		clearBanner();
		feed_task_list = null;
	}
	/**
	 * Builds a one-task list for the current station, with the URL
	 * "<base>/v2/station_select/<station id>.xml", where base comes from config entry 51. Without
	 * an activity or station the list stays null and no loader runs.
	 */
	void restartFeedLoader()
	{
		if( feed_loader !=null )
		{
			feed_loader.stop( log, "restartFeedLoader" );
			feed_loader = null;
		}
		if( null == delegate.getActivity() || station == null )
		{
			feed_task_list = null;
			log.debug("restartFeedLoader: area  is null");
			return;
		}
		// station_select のフィードを読み込むタスクを生成する
		feed_task_list = new FeedLoader.EntryList();
		FeedLoader.Entry t = new StationSelectTask();
		t.url =String.format( "%s/v2/station_select/%s.xml", delegate.getConfig().getUrl( 51 ),station.id );
		feed_task_list.add( t );
		
		feed_loader = new FeedLoader( delegate, log, feed_task_list );
		feed_loader.start();
		
	}

	// バナー切替のタイミングで情報をログに記録する
	String ad_log_mode;
	
	
	// プログラム選択
	private void logProgramSelect()
	{
		// Stores the shown program's evidenceId under ad_log_mode, which rotateBanner sets to
		// "select", and then opens the program's link.
		if( delegate.getActivity() == null || current_program == null ) return;
		delegate.getController().setPreference( ad_log_mode, current_program.evidenceId );
		delegate.getActivity().openUrl( current_program.href );
	}
	
	
	/**
	 * Index of the entry to show next; -1 asks rotateBanner for a random start.
	 */
	int program_index;
	XmlFeedParser.FeedChannel programs;
	long next_rotate_time;
	XmlFeedParser current_program;
	
	final Runnable rotate_task = new Runnable()
	{
	    private void rotateBanner()
		{
			if( programs == null || programs.isEmpty() ) return;
			final String prev_story_id =(current_program == null ? null : current_program.evidenceId );
			// With 5 entries, -1 becomes a random 0 to 4, and an index of 5 after the last entry
			// wraps to 0; the post-increment leaves the index pointing at the following entry.
			if( program_index < 0 ) program_index = random.nextInt( programs.size() );
			if( program_index >= programs.size() ) program_index = 0;
			current_program = (XmlFeedParser) programs.get( program_index++ );
			ad_log_mode = "select";
			// A rotateSec of 10 schedules the next switch 10000 ms from now.
			next_rotate_time = System.currentTimeMillis() +( (long) programs.rotateSec * 1000 );
			
			
			
			int ca_width = getResources().getDisplayMetrics().widthPixels;
			
			ViewGroup.LayoutParams lp = ad_banner.getLayoutParams();
			lp.width = ca_width;
			// The height keeps a fixed ratio to the width, rounded to the nearest pixel, e.g. 1080
			// px wide gives 162.
			lp.height = banner_height  = (int) ( ca_width / 6.6666665F + 0.5F );
			ad_banner.setLayoutParams( lp );
			if( ! banner_animating )
			{
				lp = banner_frame.getLayoutParams();
				lp.width = ca_width;
				lp.height = banner_height;
				banner_frame.setLayoutParams( lp );
			}
			
			banner_container.setVisibility( View.VISIBLE );
			toggle_button.setVisibility( View.VISIBLE );

			if( ! banner_hidden && ! suspended ) banner_frame.setVisibility( View.VISIBLE );
			
			ad_banner.setVisibility( View.VISIBLE );
			ad_banner.setContentDescription( "広告バナー" );
			
			if( delegate.getController() != null ) // 広告に変化があったらログを記録する
			{
				// A view is logged only when the banner changes to a different non-null id while
				// the banner is shown.
				if( current_program.evidenceId != null && ! current_program.evidenceId.equals( prev_story_id ) )
				{
					if( ! banner_hidden )
					{
						delegate.getController().putPreference( ad_log_mode, current_program.evidenceId );
					}
				}
			}
			
			// イメージをロード
			String image_url = null;
			// The large image is used on screens at least 480 px wide, when the program has one.
			if( ca_width >=480  && !TextUtils.isEmpty( current_program.imgLarge ) )
			{
				image_url = current_program.imgLarge;
			}
			else
			{
				image_url = current_program.img;
			}
			
			ActCustomSchema.lifecycle.display( ad_banner, image_url, null );
		}
		
		@Override public void run()
		{
			// Removing pending posts first keeps at most one scheduled instance, whichever path
			// called run.
			delegate.handler.removeCallbacks( rotate_task );
			if( ! viewCreated || ! isResumed() ) return;

			if( programs == null || programs.isEmpty() ) return;
			
			// 次の切替時刻まで待つ
			long wait = next_rotate_time -System.currentTimeMillis();
			// If the time has not come, it waits the remainder, e.g. due in 4000 ms posts with
			// 4000; after rotating, the wait is the full interval.
			if( wait < 0 )
			{
				rotateBanner();
				wait = next_rotate_time -System.currentTimeMillis();
			}
			
			delegate.handler.postDelayed( rotate_task, wait );
		}
	};
	
	@Override public void onClick( View view )
	{
		int id = view.getId();
		if( id == ViewIds.ad_banner )
		{
			logProgramSelect();
		}
		else if( id == ViewIds.banner_toggle )
		{
			setBannerHidden( ! banner_hidden, true );
		}
	}

	/**
	 * Both refresh and retry happen every 60 seconds.
	 */
	class StationSelectTask extends FeedLoader.Entry
	{
		public StationSelectTask()
		{
			refreshInterval = 60 * 1000;
			retryInterval = 60 * 1000;
		}

		@Override public FeedLoader.Entry copy()
		{
			FeedLoader.Entry t = new StationSelectTask();
			t.copyFrom( this );
			return t;
		}

		@Override public Object parse( File shadowCacheFile )
			throws IOException, ParserConfigurationException, SAXException
		{
			// Passed to parseRoot as the program limit for the channel.
			int max_program = 60;
			try{
				return XmlFeedParser.parseRoot( TextUtil.parseXml( shadowCacheFile ), log, max_program );
			}catch( IOException | ParserConfigurationException | SAXException | RuntimeException ex ){
				throw ex;
			}catch( Exception ex ){
				throw new IOException( ex );
			}
		}
		
		@Override public Object clone(){ return copy(); }
		
		@Override public void deliver( FeedLoader.EntryList list, Object result )
		{
			// Keeps the delivered list so startFeedLoader can restart with it after a pause.
			feed_task_list = list;
			setPrograms( (XmlFeedParser.FeedChannel) result );
		}
	}
	

	// ライフサイクル

	@Override public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Restored arrays stop onViewCreated from creating fresh ones, so the saved list position
		// survives recreation.
		if( savedInstanceState != null )
		{
			scroll_y = savedInstanceState.getIntArray( "scroll_y" );
			scroll_pos = savedInstanceState.getIntArray( "scroll_pos" );
		}
	}
	
	@Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( LayoutIds.fragment_top, container,false );
	}

	@Override public void onDestroyView(){
		adController.unbind(getView());
		
		if( delegate.getActivity() !=null && delegate.getActivity().programList != null )
		{
			delegate.getActivity().programList.removeCallback( this.programListener );
		}
		
		if( ad_banner != null )  ad_banner.setOnClickListener( null );
		if( toggle_button != null )  toggle_button.setOnTouchListener( null );
		super.onDestroyView();
	}
	
    @Override public void onDestroy(){
		super.onDestroy();
	}

	@Override public void onPause()
	{
		super.onPause();
		adController.onPause();
		
		stopFeedLoader();
		ActCustomSchema.lifecycle.removeListener(adViewListener);

		// commit writes synchronously, so the hidden flag is stored before the fragment goes
		// further into the background.
		if(delegate.getController()!=null) delegate.getController().getCache().edit().putBoolean( "live_top_banner_hidden", banner_hidden ).commit();
	}

	@Override public void onResume()
	{
		super.onResume();
		logEvent("top");
		
		adController.onResume();
		// Lets finished image downloads redraw the banner and program images; removed again in
		// onPause.
		ActCustomSchema.lifecycle.addListener(adViewListener);
		startFeedLoader();


		if( delegate.getController() != null )
		{
			// The first-run guide is shown once: the flag is written before the guide opens, and
			// posting lets onResume finish first.
			if( ! delegate.getController().getCache().getBoolean( "start_guide_finish", false ) )
			{
				delegate.handler.post( new Runnable(){
					@Override
					public void run()
					{
						if( delegate.getActivity() == null|| ! isResumed() ) return;
						delegate.getController().getCache().edit().putBoolean( "start_guide_finish", true ).commit();
						V6FragmentStartGuide f = V6FragmentStartGuide.newInstance(true);
						delegate.getActivity().addFragment(f,1);
					}
				});
			}
	
			// Restoring without animation also forces an immediate rotation when programs are
			// already loaded.
			setBannerHidden( delegate.getController().getCache().getBoolean( "live_top_banner_hidden", false ), false );
		}

	}

	/**
	 * Records the latest station map, which getAdController returns, and refreshes the program
	 * list, but only while the view exists.
	 */
	final ProgramTracker.Callback programListener = new ProgramTracker.Callback()
	{
		@Override public void onProgramUpdated( StationMap _station, int detail )
		{
			if( ! viewCreated ) return;
			currentPage = _station;
			programList.updateProgram();
		}
	};
    StationMap currentPage;
	
	/**
	 * Walks every view in the program list container and redisplays each program_image ImageView
	 * from its tag, then does the same for the banner.
	 */
	final ImageDownloader.ImageListener adViewListener = new ImageDownloader.ImageListener()
	{
		@Override
		public void onImageLoaded()
		{
			if( ! isResumed() ) return;
			ViewUpdater.forEachView( programList.container, new ViewUpdater.ViewVisitor(){
				
				@Override
				public void visit(View v)
				{
					if(ViewIds.program_image ==v.getId() && v instanceof ImageView )
					{
						ActCustomSchema.lifecycle.displayFromTag( (ImageView)v );
					}
				}
			});
			ActCustomSchema.lifecycle.displayFromTag( ad_banner );
		}
	};

	
	
	/**
	 * Integer.MAX_VALUE means the station_id argument matched no station.
	 */
	int initialPosition = Integer.MAX_VALUE;

	@Override public void onSaveInstanceState( Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if( programList != null ) programList.saveScrollState();
		// Each array is saved only when it exists.
		if( scroll_y !=null ) outState.putIntArray( "scroll_y", scroll_y );
		if( scroll_pos !=null ) outState.putIntArray( "scroll_pos", scroll_pos );
	}

	// ライフサイクル
	@Override public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view,savedInstanceState );
		if( null == delegate.getActivity() ) return;
		banner_container = view.findViewById( ViewIds.banner_container );
		ad_banner = (ImageButton) view.findViewById(ViewIds.ad_banner);
		toggle_button = view.findViewById( ViewIds.banner_toggle );
		banner_frame = view.findViewById( ViewIds.banner_frame );
		ad_banner.setOnClickListener(this);
		
		FlickLinearLayout f = (FlickLinearLayout) view.findViewById( ViewIds.flick_layout );
		f.setCallback( new FlickLinearLayout.FlickListener(){
			// A flick starts after 8 dp of horizontal movement and is cancelled once vertical
			// movement passes 8 dp; onFlick itself does nothing.
			final float y = delegate.dipToPixelsFloat(8);
			final float x = delegate.dipToPixelsFloat(8);
			
			@Override public boolean shouldStartFlick( float dx, float dy ){ return Math.abs(dx) >= x; }
			@Override public boolean shouldCancelFlick( float dx, float dy ){ return Math.abs(dy) > y; }
			@Override public void onFlick( float dx, float dy ){}
		});
		
		
		adController = new HeaderController(delegate,view,true,true,1,new HeaderController.HeaderInfoSource());
		station = delegate.getController().getCurrentArea();
		
		programList = new PageProgramList(delegate,view);
		
		// Fresh state only when nothing was restored: scroll_pos starts at MAX_VALUE (unknown) and
		// scroll_y at 0.
		if( scroll_y == null )
		{
			scroll_y = new int[ 1 ];
			scroll_pos = new int[ 1 ];
			for( int i = 0 ; i < scroll_y.length ; ++i ) scroll_pos[ i ] = Integer.MAX_VALUE;

			// 引数の station_id から初期位置を決める
			{
				initialPosition = Integer.MAX_VALUE;
				// indexOfId gives -1 for an unknown id, which leaves initialPosition at MAX_VALUE.
				int idx = delegate.getController().getAreaData( station.id ).indexOfId( getArguments().getString( "station_id" ) );
				if( idx != -1 ) initialPosition = idx;
			}
		}
		
		 try{
			 // A failure while binding the list is printed and ignored, so the banner and toggle
			 // setup below still runs.
			 programList.onBind( 0, view );
		 }catch(Throwable tr){
			 tr.printStackTrace();
		 }
		
		
		delegate.getActivity().programList.addCallback( this.programListener );

		toggle_button.setOnTouchListener( new View.OnTouchListener()
		{
			// Swipes need 24 dp of travel: next shows the banner, previous hides it, and a single
			// tap toggles it.
			final GestureDetector gestureDetector = new GestureDetector( getActivity(), new SwipeGestureListener(delegate.dipToPixelsFloat( 24 ), new SwipeGestureListener.SwipeListener( ){

				@Override public void onSwipeNext(){ setBannerHidden( false, true ); }
				@Override public void onSwipePrevious(){ setBannerHidden( true, true ); }
				@Override public void onSingleTap(){ setBannerHidden( ! banner_hidden, true ); }
			}) );
			
			@Override public boolean onTouch( View v, MotionEvent event )
			{
				return gestureDetector.onTouchEvent( event );
			}
		} );

	}
	
	@Override public void onViewStateRestored( Bundle savedInstanceState )
	{
		// onCreate -> onCreateView -> onActivityCreated -> onViewStateRestored -> onStart -> onResume
		super.onViewStateRestored( savedInstanceState );
		// Every view restore rebuilds the loader for the current station before onResume, whose
		// startFeedLoader then finds a live loader and does not start a second one.
		resetState();
		restartFeedLoader();
	}
	
	
	@Override
	public boolean isPlaying() 
	{
		return true;
	}

	@Override
	public IntPair getStation( int detail ) 
	{
		// Returns the saved position and offset; if either is unknown it uses initialPosition when
		// set, else a random index in the area list, with offset 0, e.g. initialPosition 3 gives
		// (3, 0).
		IntPair result = new IntPair();
		result.first = this.scroll_pos[ 0 ];
		result.second = this.scroll_y[ 0 ];
		if( delegate.getController() != null )
		{
			if( result.second == Integer.MAX_VALUE || result.first == Integer.MAX_VALUE )
			{
				AbstractCollection station_list = delegate.getController().getAreaData( station.id );
				int idx = delegate.getRandom().nextInt( station_list.size() );
				result.first = ( initialPosition != Integer.MAX_VALUE ? initialPosition : idx);
				result.second = 0;
			}
		}
		return result;
	}

	@Override
	public StationMap getAdController()
	{
		// Null until programListener receives its first update.
		return currentPage;
	}
}
