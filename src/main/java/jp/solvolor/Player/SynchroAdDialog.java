/*
 * Shows a popup with a web page loaded from a URL through an AuthView, sized like the companion
 * banner popup, with a close button. Links the page asks to open go to the activity's openUrl.
 * Closing by button or back key ends in onDismiss, which destroys the web view controller and then
 * notifies the DismissListener.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.web.AuthView;

public class SynchroAdDialog
implements View.OnClickListener,
DialogInterface.OnDismissListener,
DialogInterface.OnCancelListener ,
AuthView.AuthCallback
{
public
interface DismissListener {
void onDismiss();
}
Dialog dialog;
AuthView webController;
ActCustomSchema activity;
DismissListener listener;

public static
Dialog show(
final ActCustomSchema activity , final String url, DismissListener listener )
{
SynchroAdDialog self = new SynchroAdDialog();
self.activity = activity;
self.listener = listener;

self.dialog = new Dialog( activity , DialogStyles.ad_popup );

self.dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

self.dialog.setCancelable( true );
// Touches outside do not close it, so only the close button or the back key do.
self.dialog.setCanceledOnTouchOutside( false );
self.dialog.setOnDismissListener( self );
self.dialog.setOnCancelListener( self );

final View root = activity.getLayoutInflater().inflate( LayoutIds.dlg_synchro_ad , null , false );

self.dialog.addContentView( root ,
new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );

self.webController = new AuthView(
activity.host,
activity.solvolorManager, activity.getSessionState() , true , root.findViewById( ViewIds.web_view ) ,
"synchroAd",
self);
self.webController.loadUrl( url );

root.findViewById( ViewIds.btn_close_ad ).setOnClickListener( self );

// Same sizing as the banner popup: with a 1000 px width the web area is 891 px high, plus 48dp.
final int width = activity.getResources().getDisplayMetrics().widthPixels
- activity.host.dp2px_int( 15f ) * 2;

// fixed aspect ratio for the web view area, plus 48dip
final int height =
(int) ( width / 1.122807f + 0.5f )
+ activity.host.dp2px_int( 48f );

final ViewGroup.LayoutParams lp = root.getLayoutParams();
lp.width = width;
lp.height = height;
root.setLayoutParams( lp );

self.dialog.getWindow().setLayout( width , height );

return self.dialog;
}

@Override
public void onCancel( final DialogInterface dialog )
{
}

@Override
public void onClick( final View v )
{
int viewId = v.getId();
if (viewId == ViewIds.btn_close_ad) {
dialog.dismiss();
}
}

@Override
public void onDismiss( final DialogInterface dialog )
{
// The controller is destroyed before the listener runs, so a listener must not expect the web view
// to still work.
webController.destroy();
listener.onDismiss();
}

@Override
public
void onOpenUrl( String url ) {
activity.openUrl(url);
}

@Override
public
void onPageLoaded( String url ) {

}

@Override
public
void onClosed() {

}

}
