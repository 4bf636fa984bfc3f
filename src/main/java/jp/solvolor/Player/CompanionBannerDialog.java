/*
 * Shows a popup with a banner image fetched from a URL and sends impression and click tracking
 * requests on background threads. show() stores the URLs, builds and sizes the dialog and starts
 * the image download. The caller then shows the returned Dialog, and its onShow callback sends
 * impression tracking once per show() call. Tapping the image opens the click URL through the
 * activity and then sends click tracking, and the close button dismisses.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.HttpRequest;

public class CompanionBannerDialog
	implements
	View.OnClickListener,
	DialogInterface.OnDismissListener,
	DialogInterface.OnCancelListener,
	DialogInterface.OnShowListener
{
	public interface BannerCallback
	{
	}
	
	private String clickUrl;
	private List impressionUrls;
	
	/**
	 * Set when the dialog was shown, so that the impression tracking is sent only once.
	 */
	private boolean shown;
	
	/**
	 * Impression tracking URL, requested after the impression URLs.
	 */
	private String impressionTrackUrl;
	
	/**
	 * Click tracking URL of the banner image.
	 */
	private String imageClickTrackUrl;
	
	ActCustomSchema activity;
	Dialog dialog;
	
	/**
	 * Static, so one flag is shared by all instances, image tasks and tracking requests; show()
	 * resets it, and while it is true a finished download is not applied to its view.
	 */
	private final static AtomicBoolean cancelled = new AtomicBoolean( false );
	
	public Dialog show(
		final ActCustomSchema activity ,
		final String imageurl ,
		final List impressionUrls ,
		final String clickUrl ,
		final String impressionTrackUrl ,
		final String imageClickTrackUrl ,
		final BannerCallback callback )
	{
		this.activity = activity;
		this.clickUrl = clickUrl;
		this.impressionTrackUrl = impressionTrackUrl;
		this.imageClickTrackUrl = imageClickTrackUrl;
		this.impressionUrls = impressionUrls;
		cancelled.set( false );
		
		dialog = new Dialog( activity , DialogStyles.ad_popup );
		
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setCancelable( true );
		dialog.setCanceledOnTouchOutside( false );
		dialog.setOnDismissListener( this );
		dialog.setOnCancelListener( this );
		dialog.setOnShowListener( this );
		
		final View root = activity.getLayoutInflater().inflate( LayoutIds.dlg_companion_banner , null , false );
		
		dialog.addContentView( root ,
			new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );
		
		final ImageView img = (ImageView) root.findViewById( ViewIds.iv_banner );
		
		// The image is fetched off the main thread, so the dialog can appear before the banner
		// does; on a read failure the view is given a null bitmap.
		new ImageLoadTask( img ).execute( new String[]{ imageurl } );
		
		img.setOnClickListener( this );
		
		root.findViewById( ViewIds.btn_close_ad ).setOnClickListener( this );
		
		// Width is the screen width minus a 15dp margin on each side, and height adds 48dp to the
		// image part; for example, with a 1000 px width the image part is (int)(1000 / 1.122807 +
		// 0.5) = (int)891.1 = 891 px.
		final int width = activity.getResources().getDisplayMetrics().widthPixels
			- activity.host.dp2px_int( 15f ) * 2;
		
		// fixed aspect ratio for the image area, plus 48dip
		final int height =
			(int) ( width / 1.122807f + 0.5f )
				+ activity.host.dp2px_int( 48f );
		
		final ViewGroup.LayoutParams lp = root.getLayoutParams();
		lp.width = width;
		lp.height = height;
		root.setLayoutParams( lp );
		
		dialog.getWindow().setLayout( width , height );
		
		shown = false;
		
		return dialog;
	}
	
	@Override
	public void onClick( final View v )
	{
		int viewId = v.getId();
		if( viewId == ViewIds.btn_close_ad )
		{
			dialog.dismiss();
		}
		else if( viewId == ViewIds.iv_banner )
		{
			activity.openUrl( clickUrl );
			sendClickTracking();
		}
	}
	
	@Override
	public void onDismiss( final DialogInterface dialog )
	{
	}
	
	@Override
	public void onCancel( final DialogInterface dialog )
	{
	}
	
	/**
	 * Static nested task that holds only its target view and reads the outer static cancelled flag
	 * before touching that view.
	 */
	private static
		class ImageLoadTask
		extends
		AsyncTask
	{
		private final ImageView imageView;
		
		ImageLoadTask( final ImageView imageView )
		{
			this.imageView = imageView;
		}
		
		protected Bitmap loadBitmap( final String... params )
		{
			try
			{
				return BitmapFactory.decodeStream( new URL( params[ 0 ] ).openStream() );
			}
			catch( final IOException e )
			{
				return null;
			}
		}
		
		protected void showBitmap( final Bitmap result )
		{
			if( !cancelled.get() )
				imageView.setImageBitmap( result );
		}
		
		@Override
		protected Object doInBackground( final Object[] args )
		{
			
			// The cast holds because execute() in show() receives the String[] itself as its
			// varargs array.
			return loadBitmap( (String[]) args );
		}
		
		@Override
		protected void onPostExecute( final Object result )
		{
			showBitmap( (Bitmap) result );
		}
		
	}
	
	/**
	 * Sends the click tracking of the banner (called from onClick).
	 */
	private void sendClickTracking()
	{
		// A new request object and thread are created per tap, and nothing is sent when the click
		// tracking URL is null; the supplier passed in reads the shared cancelled flag.
		final HttpRequest request =
			new HttpRequest( 30000 , 1 , "companion-banner" , () -> cancelled.get() );
		if( imageClickTrackUrl != null )
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					
					request.send( imageClickTrackUrl );
				}
			} ).start();
	}
	
	/**
	 * Logging of the banner displayed (called by listener onShow).
	 */
	private void sendImpressionTracking()
	{
		final HttpRequest request =
			new HttpRequest( 30000 , 1 , "companion-banner" , () -> cancelled.get() );
		if( impressionUrls != null )
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					// Impression URLs are sent in list order on one background thread, and the
					// impression track URL follows after the last of them.
					for( final Object impressionUrl : impressionUrls )
						request.send( (String) impressionUrl );
					request.send( impressionTrackUrl );
				}
			} ).start();
	};
	
	@Override
	public void onShow( final DialogInterface dialog )
	{
		// Guards against repeated show events, so impression tracking is sent at most once until
		// show() is called again.
		if( shown ) return;
		shown = true;
		sendImpressionTracking();
	}
}
