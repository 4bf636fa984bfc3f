/*
 * Drives the player header: three mode tabs, a volume slider bound to the music stream, a
 * scrolling ticker, a thumbnail with a color bar, record and user-control buttons, and three image
 * buttons that slide away before a screen opens. The constructor binds the views and applies the
 * initial mode. onResume registers for playback events and program-guide updates, and both feed
 * refreshState, which reads the recorder, saves the station now playing as the last live or
 * time-shift playback in shared preferences, and redraws the label, ticker, thumbnail and live
 * icon. Tapping the thumbnail replays from those saved keys, and the tabs fall back to them when
 * the HeaderInfoSource has no value; onPause undoes what onResume registers, and unbind drops the
 * view references.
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

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.obnotor.FmApi;
import app.obnotor.GuideParser;
import app.obnotor.PlayStopReason;
import app.feed.ListenLogger;
import app.feed.MediaTracker;
import app.feed.PlayStatusReceiver;
import app.feed.SolvolorManager;
import app.feed.StatusCodeNames;

import jp.galdenia.view.TickerTextView2;

import live.program.loader.ProgramTracker;
import live.program.loader.StationMap;

import app.ui.drawable.VolumeBarDrawable;

/**
 * Registered as the click listener for every header button and as the volume seek bar's change
 * listener, so onClick dispatches on the view id and onProgressChanged writes the stream volume.
 */
public class HeaderController
implements View.OnClickListener
, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Supplies station, area and seek time for the tab buttons. These defaults return null or 0,
	 * which onClick treats as no value and replaces with the saved preferences or, for the seek
	 * time, with the recorder's elapsed time.
	 */
	public static class HeaderInfoSource{
		public String getLiveStationId(){
			return null;
		}
		public long getTimeshiftSeekTime(){
			return 0L;
		}
		public String getTimeshiftAreaId(){
			return null;
		}
		public String getTimeshiftStationId(){
			return null;
		}
	}
	
	/**
	 * Moves the rewind, menu and fast-forward buttons together. Here shown=true slides them down
	 * by 2 × 51.5 = 103dp while fading out and leaves them INVISIBLE; shown=false brings them back
	 * from that offset to full alpha and VISIBLE.
	 */
	class BottomPanelAnimator {

		private boolean shown = false;
		
		/**
		 * With a non-positive duration the view snaps to its resting offset and full alpha, only
		 * visibility follows the flag, and after runs at once; otherwise after runs from
		 * onAnimationEnd. Clearing any running animation first makes a new call replace the old
		 * motion rather than run alongside it.
		 */
		private void animateView(final View view, final long duration, final Runnable after){
			if(view == null) return;
			view.clearAnimation();
			if(duration <= 0L){
				view.setTranslationY(0f);
				view.setAlpha( 1f );
				view.setVisibility(shown ?View.INVISIBLE :View.VISIBLE);
				if(after != null) after.run();
				return;
			}
			float distance = host.dipToPixelsFloat(51.5f) * 2;
			Animation animation = new Animation(){
				// Endpoints are captured when the animation is built, so changing shown afterwards
				// does not reverse a running animation, although the end listener reads the flag
				// as it is when the animation finishes.
				final float fromY = shown ?0 :distance;
				final float toY = shown ?distance :0;

				final float fromAlpha = shown ?1 :0f;
				final float toAlpha = shown ?0f :1;

				// Accelerates when leaving and decelerates when arriving.
				final Interpolator interpolator = shown
					?new AccelerateInterpolator()
					:new DecelerateInterpolator();

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// translationY and alpha are set on the view itself rather than through the
					// Transformation, so the final offset and alpha remain after the animation
					// ends.
					view.setTranslationY(
						fromY + (toY- fromY)* interpolator.getInterpolation(interpolatedTime)
					);
					view.setAlpha(
							fromAlpha + (toAlpha - fromAlpha)* interpolator.getInterpolation(interpolatedTime)
						);
				}
			};
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override public void onAnimationEnd(Animation animation) {
					view.setVisibility( shown ?View.INVISIBLE :View.VISIBLE );
					if(after != null) after.run();
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationStart(Animation animation) {}
			});
			animation.setDuration(duration);
			// The view is made visible for the run even when hiding, because the end listener sets
			// the final visibility.
			view.setVisibility(View.VISIBLE);
			view.startAnimation( animation );
		}

		
		/**
		 * Only the fast-forward animation carries after, so it runs once; if that button is absent
		 * from the layout, animateView returns early and after never runs. Rewind is animated only
		 * when the owner is a ProgramPlayerFragment.
		 */
		public void showAll(boolean shown, long duration,Runnable after){
			this.shown = shown;
			if( isTimeshiftCapable() ){
				animateView(getRewindButton(),duration,null);
				
			}
			animateView(getMenuButton(),duration,null);
			animateView(getFastForwardButton(),duration,after);
		}
        boolean isShown(){
            return shown;
        }
	}
	
	/**
	 * Same motion as the bottom panel but for the fast-forward button alone, travelling upward by
	 * 8 × 51.5 = 412dp; bringing it back waits 333 ms before the slide starts.
	 */
	class LeftButtonAnimator {

		private boolean shown = false;
		
		private void animateView(final View view, final long duration, final Runnable after){
			if(view == null) return;
			view.clearAnimation();
			if(duration <= 0L){
				view.setTranslationY(0f);
				view.setAlpha( 1f );
				view.setVisibility(shown ?View.INVISIBLE :View.VISIBLE);
				if(after != null) after.run();
				return;
			}
			float distance = host.dipToPixelsFloat(51.5f) * -8;
			Animation animation = new Animation(){
				final float fromY = shown ?0 :distance;
				final float toY = shown ?distance :0;

				final float fromAlpha = shown ?1 :0f;
				final float toAlpha = shown ?0f :1;

				final Interpolator interpolator = shown
					?new AccelerateInterpolator()
					:new DecelerateInterpolator();

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					view.setTranslationY(
						fromY + (toY- fromY)* interpolator.getInterpolation(interpolatedTime)
					);
					view.setAlpha(
							fromAlpha + (toAlpha - fromAlpha)* interpolator.getInterpolation(interpolatedTime)
						);
				}
			};
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override public void onAnimationEnd(Animation animation) {
					view.setVisibility( shown ?View.INVISIBLE :View.VISIBLE );
					if(after != null) after.run();
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationStart(Animation animation) {}
			});
			animation.setDuration(duration);
			// On the return path the view stays INVISIBLE for 333 ms, then the posted runnable
			// starts the slide. It holds its own references to the view and animation instead of
			// reading the fields.
			if(!shown){
				view.setVisibility(View.INVISIBLE);
			final View targetView = view;
			final Animation targetAnimation = animation;
				host.handler.postDelayed(new Runnable(){
					@Override public void run() {
						targetView.setVisibility(View.VISIBLE);
						targetView.startAnimation( targetAnimation );
					}
				}, 333);
			}else{
				view.setVisibility(View.VISIBLE);
				view.startAnimation( animation );
			}
		}

		
		/**
		 * animated=false gives a duration of 0, which snaps the button to its end state and runs
		 * after immediately.
		 */
		public void showWithAnimation(boolean shown, boolean animated, Runnable after){
			long duration = animated ? 333 : 0;
			this.shown = shown;
			animateView(getFastForwardButton(),duration,after);
		}
        boolean isShown(){
            return shown;
        }
	}
	
	/**
	 * Mirror of LeftButtonAnimator for the menu button, with the same 412dp upward travel and the
	 * same 333 ms delay before returning.
	 */
	class RightButtonAnimator {

		private boolean shown = false;
		
		private void animateView(final View view, final long duration, final Runnable after){
			if(view == null) return;
			view.clearAnimation();
			if(duration <= 0L){
				view.setTranslationY(0f);
				view.setAlpha( 1f );
				view.setVisibility(shown ?View.INVISIBLE :View.VISIBLE);
				if(after != null) after.run();
				return;
			}
			float distance = host.dipToPixelsFloat(51.5f) * -8;
			Animation animation = new Animation(){
				final float fromY = shown ?0 :distance;
				final float toY = shown ?distance :0;

				final float fromAlpha = shown ?1 :0f;
				final float toAlpha = shown ?0f :1;

				final Interpolator interpolator = shown
					?new AccelerateInterpolator()
					:new DecelerateInterpolator();

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					view.setTranslationY(
						fromY + (toY- fromY)* interpolator.getInterpolation(interpolatedTime)
					);
					view.setAlpha(
							fromAlpha + (toAlpha - fromAlpha)* interpolator.getInterpolation(interpolatedTime)
						);
				}
			};
			animation.setAnimationListener(new Animation.AnimationListener(){
				@Override public void onAnimationEnd(Animation animation) {
					view.setVisibility( shown ?View.INVISIBLE :View.VISIBLE );
					if(after != null) after.run();
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationStart(Animation animation) {}
			});
			animation.setDuration(duration);
			if(!shown){
				view.setVisibility(View.INVISIBLE);
			final View targetView = view;
			final Animation targetAnimation = animation;
				host.handler.postDelayed(new Runnable(){
					@Override public void run() {
						targetView.setVisibility(View.VISIBLE);
						targetView.startAnimation( targetAnimation );
					}
				}, 333);
			}else{
				view.setVisibility(View.VISIBLE);
				view.startAnimation( animation );
			}
		}

		
		public void showWithAnimation(boolean shown, boolean animated, Runnable after){
			long duration = animated ? 333 : 0;
			this.shown = shown;
			animateView(getMenuButton(),duration,after);
		}
        boolean isShown(){
            return shown;
        }
	}

	
   /**
    * Reacts only to status codes 201, 202 and 203, each causing an animated refreshState; every
    * other code is ignored. Added in onResume and removed in onPause.
    */
   private final StatusCodeNames playbackListener = new StatusCodeNames(){
		@Override
		public void onEvent(int status){
			switch(status){
			case 201:
			case 202:
			case 203:
				refreshState(true);
				break;
			}
		}
	};

    /**
     * Stores the latest program map and refreshes only while the owning fragment is resumed.
     * Updates that arrive at other times are dropped entirely, so currentItem keeps the older map
     * until the next callback.
     */
    private final ProgramTracker.Callback stateListener = new ProgramTracker.Callback(){
        @Override public void onProgramUpdated(StationMap items, int type) {
            if(!host.owner.isResumed()) return;
            currentItem = items;
            refreshState(true);
        }
    };
    /**
     * Target visibility of the volume bar, set at the start of animateVolumeBar; volumeSyncTask
     * keeps polling only while it is true.
     */
    private boolean seekBarVisible;

    final FragmentDelegate host;
 
	HeaderInfoSource infoSource;
	/**
	 * Drops view references and listeners so the header no longer holds on to the layout. The
	 * volume poller is removed before the seek bar is nulled, because volumeSyncTask dereferences
	 * the bar. refreshState, applyMode and onResume use several of these views without null
	 * checks, so they must not run after this.
	 */
	public void unbind(View root){
		dividerView = null;
		progressPanel = null;
		subInfoView = null;
		modeLabel = null;
		tickerText = null;
		thumbnailButton = null;
		colorBar = null;
        liveIcon = null;
		if( volumeSeekBar != null ){
			host.handler.removeCallbacks( volumeSyncTask );
			volumeSeekBar.setProgressDrawable(null);
			volumeSeekBar.setThumb(null);
			volumeSeekBar = null;
		}
		if( timeshiftButton != null ){
			timeshiftButton.setOnClickListener(null);
			timeshiftButton = null;
		}
		if( liveButton != null ){
			liveButton.setOnClickListener(null);
			liveButton = null;
		}
		if( extraButton != null ){
			extraButton.setOnClickListener(null);
			extraButton = null;
		}
		if(recordButton != null){
			recordButton.setOnClickListener(null);
			recordButton = null;
		}
		if(userControlButton != null){
			userControlButton.setOnClickListener(null);
			userControlButton = null;
		}
		if(volumeToggle != null){
			volumeToggle.setOnClickListener(null);
			volumeToggle = null;
		}
		if( thumbnailButton != null ){
			thumbnailButton.setOnClickListener(null);
			thumbnailButton = null;
		}
        if(rewindButton != null){
            rewindButton.setOnClickListener(null);
            rewindButton = null;
        }
        if(fastForwardButton != null){
            fastForwardButton.setOnClickListener(null);
            fastForwardButton = null;
        }
        if(menuButton != null){
            menuButton.setOnClickListener(null);
            menuButton = null;
        }
		infoSource = null;
	}
	
	/**
	 * Its isShown state decides in onResume whether the side buttons are snapped back.
	 */
	final BottomPanelAnimator bottomFader = new BottomPanelAnimator();
    private final LeftButtonAnimator leftFader = new LeftButtonAnimator();
    private final RightButtonAnimator rightFader = new RightButtonAnimator();
	
	private View dividerView;
    private View progressPanel;
    private Button timeshiftButton;
    private Button liveButton;
    private Button extraButton;
    private SeekBar volumeSeekBar;
    private View subInfoView;
    private TextView modeLabel;
	private TickerTextView2 tickerText;
	private ImageButton thumbnailButton;
	private View colorBar;
	private View recordButton;
	private View userControlButton;
    private View volumeToggle;
    private ImageButton rewindButton;
    private ImageButton fastForwardButton;
    private ImageButton menuButton;
    private ImageView liveIcon;
	
    private	final VolumeBarDrawable progressDrawable;
	private final AudioManager audioManager;
    private final int maxVolume;
	
	/**
	 * The 50dp offset the ticker text starts from whenever a new title is set and after each
	 * scroll loop.
	 */
	private final float slideDistance;
	
	private final boolean timeshiftCapable;
	/**
	 * 0 when neither saved station exists, 1 for the live station and 2 for the time-shift
	 * playback. restoreLastPlayback acts on it, and refreshState persists changes as
	 * header_thumb_mode.
	 */
	private int headerMode = 0;
	/**
	 * Target state of the mode label, used to skip repeated animations and to keep a finished hide
	 * from overriding a later show.
	 */
	private boolean labelVisible = false;
    /**
     * Latest program map from the tracker, keyed by station id; null until the first update
     * arrives while resumed.
     */
    private StationMap currentItem;
	// ティッカーのテキストの変更を検出する
	private String lastTitle;
    /**
     * Chooses which saved station the thumbnail shows when both exist, and which download and
     * logging path the record button starts.
     */
    private boolean liveSelected;
    boolean lightTheme;

    
	/**
	 * Views other than rewind, fast-forward and menu are used without null checks, so the layout
	 * must contain them. applyMode comes after progressDrawable is assigned because it recolors
	 * it. The volume bar then starts collapsed without animation.
	 */
	public HeaderController(FragmentDelegate host, View root, boolean liveSelected
		, boolean lightTheme, int mode, HeaderInfoSource info
	) {
		this.host = host;
		this.infoSource = info;

        slideDistance = host.dipToPixelsFloat( 50f );
		
		
		dividerView = root.findViewById(R.id.header_divider);

        progressPanel = root.findViewById(R.id.progress_panel);

		timeshiftButton = (Button)root.findViewById(R.id.btn_timeshift);
        liveButton = (Button)root.findViewById(R.id.btn_live);
        extraButton = (Button)root.findViewById(R.id.btn_area);
		
		
        volumeSeekBar = (SeekBar)root.findViewById(R.id.volume_seek_bar);
		
		subInfoView = root.findViewById(R.id.sub_info);
		modeLabel = (TextView)root.findViewById(R.id.mode_label);
		tickerText = (TickerTextView2)root.findViewById(R.id.ticker);
		
		thumbnailButton = (ImageButton)root.findViewById(R.id.btn_thumbnail);

		colorBar = root.findViewById(R.id.color_bar);

		recordButton = root.findViewById(R.id.btn_record);
		userControlButton = root.findViewById(R.id.btn_user_control);
        volumeToggle = root.findViewById(R.id.btn_volume);

        rewindButton = (ImageButton)root.findViewById(R.id.btn_rewind);
        fastForwardButton = (ImageButton)root.findViewById(R.id.btn_fast_forward);
        menuButton = (ImageButton)root.findViewById(R.id.btn_menu);

        liveIcon = (ImageView)root.findViewById(R.id.live_icon);

        progressDrawable = VolumeBarDrawable.create(
			host.dipToPixels(2f),
			host.dipToPixels(6f),
			host.dipToPixels(3.5f)
		);
		
        volumeSeekBar.setProgressDrawable(progressDrawable);
        volumeSeekBar.setThumb( ContextCompat.getDrawable(host.appContext,R.drawable.volume_thumb));

        timeshiftButton.setOnClickListener(this);
        liveButton.setOnClickListener(this);
        extraButton.setOnClickListener(this);

        recordButton.setOnClickListener(this);
        userControlButton.setOnClickListener(this);
        volumeToggle.setOnClickListener(this);
        thumbnailButton.setOnClickListener(this);
        if(rewindButton != null) rewindButton.setOnClickListener(this);
        if(fastForwardButton != null) fastForwardButton.setOnClickListener(this);
        if(menuButton != null) menuButton.setOnClickListener(this);

		// The rewind button appears only when the owner is a ProgramPlayerFragment, and showAll
		// animates it only in that case.
		timeshiftCapable = (host.owner instanceof ProgramPlayerFragment);

        if(rewindButton != null) rewindButton.setVisibility(timeshiftCapable? View.VISIBLE : View.GONE);
		
        volumeSeekBar.setOnSeekBarChangeListener(this);
		
		audioManager = (AudioManager) host.appContext.getSystemService( Context.AUDIO_SERVICE );
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		lastTitle = null;

		// At each scroll loop the text jumps back to the 50dp offset instead of 0; shouldAnimate
		// stops scrolling while the owner fragment is not resumed.
		tickerText.setCallback(new TickerTextView2.TickerScrollListener(){
			@Override public void onScrollLoop() {
				if(getTickerText() != null){
					getTickerText().setScrollPosition(0f ,getSlideDistance() );						
				}
			}
            @Override public boolean shouldAnimate(){
                return host.owner.isResumed();
            }
		});
		tickerText.setFadeColor( Color.BLACK ,host.dipToPixels(15));
		
		// currentArea is null here, and String.equals(null) is false, so a mode of 7 resolves to
		// tab 2.
		applyMode( mode ,liveSelected, lightTheme , null );
		
		animateVolumeBar( false ,false );

	}
	
    /**
     * Shows or hides the seek bar by animating its layout height between 0 and 21dp over 150 ms.
     * Showing first runs volumeSyncTask, which starts polling because seekBarVisible is already
     * true, so the bar opens at the current volume. Example at 2 px/dp: full height 42px, halfway
     * (int)(0.5 + 42 × 0.5) = 21px.
     */
    private void animateVolumeBar(final boolean shown ,boolean animated ){
        final ViewGroup.LayoutParams lp = volumeSeekBar.getLayoutParams();
        final int new_height = host.dipToPixels( 21 );
		volumeSeekBar.clearAnimation();
		seekBarVisible = shown;
		if(shown ){
			volumeSyncTask.run();
			if( ! animated ){
                volumeSeekBar.setVisibility( View.VISIBLE );
                lp.height = new_height;
                volumeSeekBar.setLayoutParams( lp );
                volumeSeekBar.requestLayout();
			}else{
				Animation a = new Animation(){
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						lp.height = (int)( 0.5f +  new_height * interpolatedTime );
						if( lp.height > 0 ) getVolumeSeekBar().setVisibility( View.VISIBLE );
                        getVolumeSeekBar().setLayoutParams( lp );
                        getVolumeSeekBar().requestLayout();
                    }
                };
                a.setDuration( 150 );
                volumeSeekBar.startAnimation( a );
			}
		}else{
			// Hiding without animation only sets GONE and leaves the stored height as it is.
			if( ! animated ){
                volumeSeekBar.setVisibility( View.GONE );
			}else{
				Animation a = new Animation(){
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						lp.height = (int)( 0.5f +  new_height * (1f-interpolatedTime) );
						// The bar stays VISIBLE while it has height, and the end listener sets
						// GONE once the collapse finishes.
						if( lp.height > 0 ) getVolumeSeekBar().setVisibility( View.VISIBLE );
                        getVolumeSeekBar().setLayoutParams( lp );
                        getVolumeSeekBar().requestLayout();
                    }
                };
                a.setAnimationListener( new Animation.AnimationListener(){
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationEnd(Animation animation) {
                        getVolumeSeekBar().setVisibility( View.GONE );
                    }
					@Override public void onAnimationRepeat(Animation animation) {}
                });
                a.setDuration( 150 );
                volumeSeekBar.startAnimation( a );
			}
		}
	}


    /**
     * Runs only while the panel is GONE, so repeated refreshes do not restart it; it never hides
     * the panel. It grows to 37dp with 15dp side padding, and the top padding is the negative of
     * the missing height so the content slides down from above. At 2 px/dp new_height is 74; at
     * f=0.25 h=(int)(0.5+18.5)=19 and the top padding is -55.
     */
    private void showProgressPanel(boolean animated){
        if(progressPanel.getVisibility() != View.GONE) return;
        progressPanel.clearAnimation();
        progressPanel.setVisibility( View.VISIBLE );
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progressPanel.getLayoutParams();
        final int new_height = host.dipToPixels( 37 );
        final int new_padding = host.dipToPixels( 15 );

        if(!animated){
            progressPanel.setPadding(new_padding,0,new_padding,0);
            lp.height = new_height;
            progressPanel.setLayoutParams(lp);
            progressPanel.requestLayout();
            return;
        }

        // The panel is held here, as the animation may still run after unbind drops the field.
        final View panel = progressPanel;
        Animation a = new Animation(){
            @Override
            protected void applyTransformation(float f, Transformation t) {
                int h = (int)(0.5f +  new_height * f);
                panel.setPadding(new_padding,-(new_height-h),new_padding,0);
                lp.height = h;
                panel.setLayoutParams( lp );
                panel.requestLayout();
            }
        };

        a.setDuration( 333 );
        progressPanel.startAnimation( a );
    }
	
	/**
	 * Builds the ticker line from the title, description and info, joined with ideographic spaces.
	 * Each part after the title is converted from HTML to text, with runs of whitespace,
	 * ideographic spaces and code points U+FFFC to U+FFFF collapsed into one space. Title "News"
	 * with description "<b>Top</b>\n stories" gives "News", an ideographic space, then "Top
	 * stories". A null item or empty title yields "", which clears the ticker.
	 */
	static private String formatTitle(final GuideParser.ProgramItem pi ){
		final StringBuilder sb = new StringBuilder();
		if( pi != null && !TextUtils.isEmpty( pi.title ) ){
			sb.append( pi.title );
			if(!TextUtils.isEmpty( pi.description )){
				sb.append("\u3000");
				sb.append(HtmlCompat.fromHtml(pi.description,0).toString().replaceAll("[\\s\u3000\\ufffc-\\uffff]+"," ").trim());
			}
			if(!TextUtils.isEmpty( pi.info )){
				sb.append("\u3000");
				sb.append(HtmlCompat.fromHtml(pi.info,0).toString().replaceAll("[\\s\u3000\\ufffc-\\uffff]+"," ").trim());
			}
		}
		return sb.toString();
	}
		
	/**
	 * The FM tuner tag uses a fixed drawable. Otherwise the image comes from the activity's
	 * large-thumbnail cache, and a missing activity, tag, cache or entry leaves the button empty.
	 * The color bar is set in every case, so a color of 0 makes it fully transparent.
	 */
	private void setThumbnail(String tag ,int color){
		if(FmApi.TUNER_NAME.equals(tag)){
			thumbnailButton.setImageResource( R.drawable.fm_thumbnail );
		}else if( host.getActivity() == null
			|| tag == null
			|| host.getActivity().thumbnailCacheLarge == null
		){
	        thumbnailButton.setImageDrawable( null );
		}else{
	        Bitmap bitmap = (Bitmap) host.getActivity().thumbnailCacheLarge.get( tag );
	        thumbnailButton.setImageDrawable( 	bitmap != null
        	        ? new BitmapDrawable( thumbnailButton.getResources(),bitmap )
        	        : null
        	);
        }
        colorBar.setBackgroundColor( color );
	}
	/**
	 * null is ignored, and a title equal to the last one is skipped so the scroll does not restart
	 * on every refresh. An empty string clears the ticker; anything else becomes a single white
	 * item starting at the slide offset.
	 */
	private void setTickerText(String title){
		if( title != null && ! title.equals( lastTitle ) ){
			lastTitle = title;
			tickerText.clearItems();
			if( !TextUtils.isEmpty( title ) ){
				tickerText.addItem( title ,0xFFFFFFFF, host.dipToPixelsFloat(10) ,0f,0f );
				tickerText.setScrollPosition(0f ,slideDistance );
			}
		}
		
	}
	
	// サムネクリック時にヘッダにある情報で再生開始する
    private void restoreLastPlayback(){
        if( host.getActivity() == null ) return;
        SharedPreferences pref = host.getController().getCache();
		// Mode 1 needs both saved live ids: the FM tuner id opens the tuner screen and any other
		// station is played. Mode 2 also needs a non-zero saved seek time. Mode 0 does nothing.
		switch( headerMode ){
		case 1:
            {
                String station_id = pref.getString("header_last_live_station_id", null);
                String area_id = pref.getString("header_last_live_area_id", null);
                if (station_id != null && area_id != null) {
                    if (FmApi.TUNER_NAME.equals(station_id)) {
                        host.getActivity().addFragment(
                                FmTunerFragment.createFragment(null, null)
                                , 3
                        );
                    } else {
                        host.getActivity().dispatchPlay(
                                7,
                                station_id, area_id, false
                        );
                    }
                }
            }
			break;
		case 2:
            {
                String station_id = pref.getString("header_last_timeshift_station_id", null);
                String area_id = pref.getString("header_last_timeshift_area_id", null);
                long time_seek = pref.getLong("header_last_timeshift_time_seek", 0L);
                if (station_id != null && area_id != null && time_seek != 0L) {
                    host.getActivity().openTimeShiftDetail(
                            8,
                            station_id,
                            area_id, time_seek, false, null
                    );
                }
            }
			break;
		}
	}
		
	/**
	 * Without animation the label snaps, and shown restores the 21dp height a collapse may have
	 * left at 0. With animation, a call matching labelVisible is dropped, and a hide sets GONE at
	 * the end only if no later call has shown the label again. Text and background change only
	 * when showing.
	 */
	private void updateModeLabel(final boolean animated ,final boolean shown ,boolean timefree ){
		if(shown ){
			modeLabel.setText(
				( timefree ? "タイムフリー": "ライブ")
			);
			modeLabel.setBackgroundResource( timefree ? R.drawable.view_yellow :R.drawable.view_red );
            int padding = host.dipToPixels(4);
            modeLabel.setPadding(padding, 0,padding, 0);
		}
		
		final View target_view = subInfoView;
		if( ! animated ){
			labelVisible = shown;
			target_view.clearAnimation();
			if( shown ){
				final ViewGroup.LayoutParams full_lp = target_view.getLayoutParams();
				full_lp.height = host.dipToPixels( 21 );
				target_view.setLayoutParams( full_lp );
			}
			target_view.setVisibility( shown ? View.VISIBLE :View.GONE );
			return;
		}
		if( labelVisible == shown ) return;
		labelVisible = shown;

		target_view.clearAnimation();
		target_view.setVisibility(View.VISIBLE);
		
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)target_view.getLayoutParams();
        final int new_height = host.dipToPixels( 21 );
		
        Animation a = (shown) 
			?new Animation(){
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					lp.height = (int)( 0.5f +  new_height * interpolatedTime );
                    target_view.setLayoutParams( lp );
                    target_view.requestLayout();

                }
            }
			:new Animation(){
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					lp.height = (int)( 0.5f +  new_height * (1f -interpolatedTime) );
                    target_view.setLayoutParams( lp );
                    target_view.requestLayout();

                }
            };
        a.setDuration( 333  );

		if(!shown){
        	a.setAnimationListener( new Animation.AnimationListener(){
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					if( ! isLabelVisible() ) target_view.setVisibility( View.GONE );
				}
				@Override public void onAnimationRepeat(Animation animation) {}
			});
		}
        target_view.startAnimation( a );
	}

	/**
	 * Active tabs get the theme's accent text color and the selected background; inactive tabs get
	 * white text on the plain background. A null button is skipped.
	 */
	private static void styleButton(Button button, boolean lightTheme, boolean active) {
		if(button == null) return;
		if( active){
			button.setTextColor( lightTheme ? 0xFF00A7E9 : 0xFFE73C64 );
			button.setBackgroundResource( R.drawable.button_selected );
		}else{
			button.setTextColor( 0xFFFFFFFF );
			button.setBackgroundResource( R.drawable.button );
		}
	}
	
	/**
	 * Every branch needs the activity, so taps do nothing while detached. Each tab does nothing
	 * when the owner is already the screen it would open.
	 */
	@Override
	public void onClick(View v) {
		if(host.getActivity() == null) return;
		int id = v.getId();
		if( id == R.id.btn_live ){
			if( ! (host.owner instanceof TopFragment) ){
				String station_id = infoSource.getLiveStationId();
				if( station_id == null ){
					station_id = host.getController().getCache().getString("header_last_live_station_id",null);
				}
				host.getActivity().openLiveTop( station_id, 2, 2 );
			}
		}else if( id == R.id.btn_area ){
			if( ! (host.owner instanceof AreaPagerFragment) ){
				host.getActivity().openLiveFragment(
					null ,null, 2, 2
				);
			}
		}else if( id == R.id.btn_timeshift ){
			if( ! (host.owner instanceof TimeshiftFragment) ){
				String area_id = infoSource.getTimeshiftAreaId();
				String station_id = infoSource.getTimeshiftStationId();
				long time_seek = infoSource.getTimeshiftSeekTime();

				if( area_id == null ){
					area_id = host.getController().getCache().getString("header_last_timeshift_area_id",null);
				}
				if( station_id == null ){
					station_id = host.getController().getCache().getString("header_last_timeshift_station_id",null);
				}
				// A missing or non-positive seek time falls back to the recorder's elapsed time.
				if( time_seek <= 0L ){
					time_seek = host.getController().getRecorder().getElapsedTime();
				}
                if( host.getActivity() == null ) return;
                host.getActivity().openProgramArchive(
					area_id,
					station_id,
					time_seek,
					2,2
				);
                host.getActivity().showImageDialog(station_id,"image_when_timefree_tab_tap");
			}
		}else if( id == R.id.btn_rewind ){
			host.owner.isAbnormalStateIgnored();
		}else if( id == R.id.btn_fast_forward ){
			// The button slides away first and the search screen is added from the end callback;
			// taps are ignored while leftFader is shown. onResume animates the button back when
			// leftFadePending is set, and otherwise snaps it back unless the bottom panel is
			// hidden.
			if(! leftFader.isShown() ){
                leftFader.showWithAnimation(true,true,new Runnable(){
					@Override public void run() {
						host.getActivity().addFragment(
                                SearchFormFragment.newInstance(
                                        lightTheme
                                )
                                ,3
						);
					}
				});
			}
		}else if( id == R.id.btn_menu ){
            // Same sequence as fast-forward, using rightFader and the menu screen.
            if( ! rightFader.isShown()) {
                rightFader.showWithAnimation(true, true, new Runnable() {
					@Override public void run() {
						host.getActivity().addFragment(
                                V6FragmentMenu.newInstance()
                                ,3
						);
					}
				});
			}
		}else if( id == R.id.btn_thumbnail ){
			// サムネクリックで 前回重視で再生
			restoreLastPlayback();
		}else if( id == R.id.btn_volume ){
			// Toggles the bar from its target state, so a tap during an animation reverses it.
			animateVolumeBar( ! seekBarVisible ,true );
		}else if( id == R.id.btn_record ){
			// Enabled only while nothing is playing, as set in refreshState. All recorder reads
			// happen while the recorder's monitor is held. liveSelected picks the live download
			// with live-audience logging; otherwise the alternate download with time-free logging
			// runs. Any throwable is caught and printed so it does not propagate out of the click.
			SolvolorManager controller = host.getController();
			try{
				PlayStatusReceiver recorder = controller.getRecorder();
				synchronized(recorder){
					String control_station_id = recorder.getStationAreaByType(0);
					if(liveSelected) {
						MediaTracker.getInstance().onPlayChange( host.getController(), control_station_id ,recorder.getStation().stationId, null ,false );
						ListenLogger.getInstance().onPlayChange( host.getController(), control_station_id ,recorder.getStation().stationId, null, false);
						controller.startDownloadWithFallback( 0 );
						host.getActivity().logLiveAudience( control_station_id , recorder.getStationFor(0) );
					}else{
                        MediaTracker.getInstance().onPlayChange( host.getController(), control_station_id ,recorder.getStation().stationId ,null ,true );
                        ListenLogger.getInstance().onPlayChange( host.getController(), control_station_id ,recorder.getStation().stationId ,null, true );
                        controller.startDownloadWithFallbackAlt( 0 );
						host.getActivity().logTimeFreeAudience(
							control_station_id ,recorder.getStationFor(0)
							,recorder.getStreamTimeFor( 0 )
						);
					}
				}
			}catch(Throwable ex){ ex.printStackTrace();
			}
		}else if( id == R.id.btn_user_control ){
			host.getController().scheduleState(PlayStopReason.UserControl);
		}
	}

	/**
	 * Reschedules itself every 333 ms while the bar is visible and maps the stream volume onto the
	 * bar: volume 7 of 15 with a bar max of 100 gives (int)(0.5 + 7/15 × 100) = 47. Removing
	 * pending posts first keeps only one copy queued, however often run is called.
	 */
	private final Runnable volumeSyncTask = new Runnable(){
		@Override
		public void run() {
			host.handler.removeCallbacks(volumeSyncTask);
			if( isSeekBarVisible() ){
				host.handler.postDelayed(volumeSyncTask,333);
				getVolumeSeekBar().setProgress(
					(int)( 0.5f +
						(float)getAudioManager().getStreamVolume( AudioManager.STREAM_MUSIC ) / getMaxVolume()
					* getVolumeSeekBar().getMax() )
				);
			}
		}
	};
	
	/**
	 * Only user drags change the volume, so the poller's setProgress does not feed back into the
	 * stream. Progress 47 of 100 with 15 steps gives (int)(0.5 + 15 × 47/100) = 7, the nearest
	 * step; flags of 0 show no system volume UI.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
			audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC,
				(int)( 0.5f + ( maxVolume * progress ) / (float)volumeSeekBar.getMax() ),
				0
			);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Removes the playback and program listeners; registration ends here.
     */
    public void onPause(){
		tickerText.invalidate();
		// The poller stops even when detached; removing the listeners needs the activity and is
		// skipped without it.
		host.handler.removeCallbacks( volumeSyncTask );
        if( host.getActivity() == null ) return;
        host.getController().removeListener(playbackListener);
        host.getActivity().programList.removeCallback( stateListener );
    }

	/**
	 * Adds the listeners that onPause removes and redraws without animation. It then returns the
	 * side buttons: a pending flag animates that button back in and clears the flag; otherwise the
	 * button snaps back unless the bottom panel is hidden. The last line restarts volume polling
	 * if the bar is open.
	 */
	public void onResume(){
        if( host.getActivity() == null ) return;
		tickerText.invalidate();
        host.getController().addListener(playbackListener);
        host.getActivity().programList.addCallback(stateListener);

		refreshState(false);
		if( leftFadePending ){
			leftFadePending = false;
            leftFader.showWithAnimation(false,true,null);
		}else if( !bottomFader.isShown() ){
            leftFader.showWithAnimation(false,false,null);
        }
		if( rightFadePending ){
			rightFadePending = false;
            rightFader.showWithAnimation(false,true,null);
		}else if( !bottomFader.isShown() ){
            rightFader.showWithAnimation(false,false,null);
        }
		
		volumeSyncTask.run();
	}

	/**
	 * Static, so one flag is shared by all instances and outlives any single controller; onResume
	 * consumes it.
	 */
	static boolean leftFadePending;
    static boolean rightFadePending;

	/**
	 * 5, 6, 10 and 12 become 3, and 4 and 13 become 1. 7 becomes 1 only when currentArea equals
	 * the controller's current area id, else 2. Other values pass through, and 8 also lights the
	 * third tab. Tabs, side-button icons and the volume bar are restyled for the theme, and the
	 * refresh runs only while the activity is resumed.
	 */
	void applyMode(int modeType ,boolean liveSelected ,boolean lightTheme ,String currentArea){
		if( dividerView != null) dividerView.setBackgroundColor( lightTheme ? 0xFF00A7E9: 0xFFE73C64 );
		
		// 再生モードを選択状態にするタブの番号に変換する
		switch(modeType){
			case 5:
			case 6:
				modeType = 3;
				break;
			case 7:
				if( host.getController() != null
						&& host.getController().getCurrentArea().id.equals(currentArea)
				){
					modeType = 1;
				}else{
					modeType = 2;
				}
				break;
			case 4:
				modeType = 1;
				break;
			case 12:
				modeType = 3;
				break;
			case 13:
				modeType = 1;
				break;
			case 10:
				modeType = 3;
				break;
		}
		styleButton( liveButton ,lightTheme ,modeType == 1 );
		styleButton( extraButton ,lightTheme ,modeType == 2 );
		styleButton( timeshiftButton ,lightTheme ,modeType==3 || modeType==8 );
		if( rewindButton != null ) rewindButton.setImageResource( lightTheme ? R.drawable.skip_prev_timefree_green : R.drawable.skip_prev_timefree_blue );
		if( fastForwardButton != null ) fastForwardButton.setImageResource( lightTheme ? R.drawable.skip_next_timefree_green : R.drawable.skip_next_timefree_blue );
        if( menuButton != null ) menuButton.setImageResource( lightTheme ? R.drawable.app_menu_timefree_green : R.drawable.app_menu_timefree_blue );
		
		progressDrawable.setColors(
			0xFFFFFFFF,
			lightTheme ? 0xFF00A7E9 : 0xFFE73C64
		);
		volumeSeekBar.invalidate();
		// 色の変更を反映させるため進捗とレイアウトを一度ずらして戻す
		{
			int position = volumeSeekBar.getProgress();
			volumeSeekBar.setProgress(0);
			volumeSeekBar.setProgress(position);
			position = volumeSeekBar.getLeft();
			volumeSeekBar.layout(
					position-1,
					volumeSeekBar.getTop(),
					volumeSeekBar.getRight(),
					volumeSeekBar.getBottom()
			);
			volumeSeekBar.layout(
					position,
					volumeSeekBar.getTop(),
					volumeSeekBar.getRight(),
					volumeSeekBar.getBottom()
			);
			
		}
				
		this.liveSelected = liveSelected;
		this.lightTheme = lightTheme;
		
		if( host.getActivity() != null && host.getActivity ().isResumed ){
			refreshState(false);
		}
	}

    /**
     * Skips when no station is loaded, when bit 1 of the recorder flags is set, or while a
     * ProgramPlayerFragment owner has shareDismissing set. full_refresh is passed on as the
     * animation flag, so listener-driven refreshes animate and refreshes on resume or mode change
     * snap.
     */
    void refreshState( boolean full_refresh ){
        if( host.getActivity() == null ) return;
		PlayStatusReceiver controller = host.getController().getRecorder();

        {
            if(controller.getStation() == null){
                return;
            }else if((controller.getFlags() & 1) != 0) {
                return;
            }else if(host.owner instanceof ProgramPlayerFragment){
                ProgramPlayerFragment f = (ProgramPlayerFragment) host.owner;
                if( f.shareDismissing ) return;
            }
        }

        showProgressPanel( full_refresh);

		boolean live = controller.isPlaying();

        {
            // Record is enabled only while not playing, and user control only while playing.
            recordButton.setEnabled( ! live );
			userControlButton.setEnabled( live );
        }
		// Preference changes are collected in one editor and committed once at the end, only when
		// a key or the header mode changed.
		boolean isDirty = false;
		SharedPreferences pref = host.getController().getCache();
		SharedPreferences.Editor patch = pref.edit();
		// 再生中の局を前回の再生として保存する
		if( controller.isTimeFree() ){
			String station_id = controller.getStation().stationId;
			String area_id = controller.getStationArea();
			long time_seek = controller.getStreamTime();
			// On the first run the saved keys are null and String.equals(null) is false, so the
			// current station is always written then.
			if(! station_id.equals(pref.getString("header_last_timeshift_station_id",null))
				|| ! area_id.equals(pref.getString("header_last_timeshift_area_id",null))
				|| time_seek != pref.getLong("header_last_timeshift_time_seek",0L)
			){
				patch.putString("header_last_timeshift_station_id",station_id)
                    .putString("header_last_timeshift_area_id",area_id)
                    .putLong("header_last_timeshift_time_seek",time_seek)
				;
				isDirty = true;
			}
		}else {
			String station_id = controller.getStation().stationId;
			String area_id = controller.getStationArea();
			if(! station_id.equals(pref.getString("header_last_live_station_id",null))
				|| ! area_id.equals(pref.getString("header_last_live_area_id",null))
			){
				patch.putString("header_last_live_station_id", station_id)
                    .putString("header_last_live_area_id",area_id)
                ;
				isDirty = true;
			}
		}

        if( ! live ){
            updateModeLabel( full_refresh ,false ,controller.isTimeFree() );
			setTickerText( "" );
        }else if( controller.isTimeFree() ){
            updateModeLabel( full_refresh ,true ,true );
        	setTickerText(
				"この番組は過去に放送された番組であるため、ラジオCM含めラジオ番組の内容はすべて過去のものになりますので、ご注意ください。"
			);
        }else{
			// The live ticker uses the guide entry for this station; while currentItem is null or
			// has no entry, the ticker stays empty.
			GuideParser.ProgramItem cached = null;
            if( currentItem != null )
				cached = (GuideParser.ProgramItem) currentItem.get( controller.getStation().stationId );
            updateModeLabel( full_refresh ,true ,false );
            if( cached == null )
				setTickerText( "" );
			else
				 setTickerText( formatTitle(cached) );
        }
        // While playing, the mode follows the stream type; otherwise the saved live station wins
        // when liveSelected is set or no time-shift station is saved. Example: both saved and
        // liveSelected false gives mode 2 with the time-shift thumbnail.
        int old_headerMode = headerMode;
        if( live ){
			headerMode = controller.isTimeFree() ?2 :1;
			setThumbnail(
				controller.getStation().stationId
				,(headerMode==2?0xFFE73C64:0xFF00A7E9)
			);
        }else{
			liveIcon.setVisibility(View.GONE);
			String live_id =  pref.getString("header_last_live_station_id",null);
			String timeshift_id =  pref.getString("header_last_timeshift_station_id",null);
			if( live_id == null && timeshift_id == null ){
				headerMode = 0;
				setThumbnail( null ,0 );
			}else if( live_id != null && (liveSelected || timeshift_id==null) ){
				headerMode = 1;
				setThumbnail( live_id ,0xFF00A7E9 );
			}else{
				headerMode = 2;
				setThumbnail( timeshift_id ,0xFFE73C64 );
			}
        }
		// commit writes synchronously; a mode change is saved even when the station keys were
		// unchanged.
		if(old_headerMode != headerMode){
			patch.putInt("header_thumb_mode",headerMode);
			patch.commit();
		}else if(isDirty){
			patch.commit();
		}
        // The live icon needs both a live stream and online state; this replaces the GONE set
        // above when not playing.
        boolean liveIconShown =
            (controller.isLive() && controller.isOnline())
            ;
        liveIcon.setVisibility(liveIconShown ? View.VISIBLE : View.GONE);
	}
	
    
	/**
	 * These accessors read the fields at call time, so the animations, callbacks and poller see
	 * null after unbind; the ticker callback checks for that.
	 */
	private boolean isSeekBarVisible() {
		return seekBarVisible;
	}
	private AudioManager getAudioManager() {
		return audioManager;
	}
	private SeekBar getVolumeSeekBar() {
		return volumeSeekBar;
	}
	private ImageButton getRewindButton() {
		return rewindButton;
	}
	private ImageButton getFastForwardButton() {
		return fastForwardButton;
	}
	private ImageButton getMenuButton() {
		return menuButton;
	}
	private TickerTextView2 getTickerText() {
		return tickerText;
	}
	private View getProgressPanel() {
		return progressPanel;
	}
	private int getMaxVolume() {
		return maxVolume;
	}
	private float getSlideDistance() {
		return slideDistance;
	}
	private boolean isTimeshiftCapable() {
		return timeshiftCapable;
	}
	private boolean isLabelVisible() {
		return labelVisible;
	}

}
