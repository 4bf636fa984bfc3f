/*
 * Builds a bottom-sheet dialog listing purchase links for a feed item, one row per non-empty link,
 * and hands the chosen link's URL to a listener. show() creates one PurchaseDialog that acts as
 * click listener for the close button and every row. The dark flag switches the close button
 * background, the arrows and the divider color. The caller shows the returned Dialog.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.feed.FeedItem;

public class PurchaseDialog
implements View.OnClickListener
{
public interface PurchaseListener
{
void onPurchase( String url );
}

FragmentDelegate context;
Dialog dialog;
View closeButton;
PurchaseListener listener;
boolean dark;

public static
Dialog show( final FragmentDelegate context , final boolean dark , final FeedItem item ,
PurchaseListener listener )
{
PurchaseDialog self = new PurchaseDialog();
self.context = context;
self.listener = listener;
self.dark = dark;

self.dialog = new Dialog( context.getActivity() , DialogStyles.bottom_sheet );

self.dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

self.dialog.setCancelable( true );
self.dialog.setCanceledOnTouchOutside( true );

View root = context.getLayoutInflater2().inflate( LayoutIds.dlg_purchase , null , false );

self.dialog.addContentView( root ,
new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );

self.closeButton = root.findViewById( ViewIds.btn_close );
self.closeButton.setOnClickListener( self );
self.closeButton
.setBackgroundResource( dark ? DrawableIds.btn_close_bg_blue : DrawableIds.btn_close_bg );

// The list is cleared and then filled in a fixed order, each row followed by a divider; if both
// links are empty the list stays empty and only the close button remains.
LinearLayout content = (LinearLayout) root.findViewById( ViewIds.ll_targets );
content.removeAllViews();

if( !TextUtils.isEmpty( item.recochoku ) )
{
addPurchaseOption( self , content , context , dark , DrawableIds.ic_recochoku ,
"\u30ec\u30b3\u30c1\u30e7\u30af\u3067\u8cfc\u5165" , item.recochoku );
addDivider( content , context , dark );
}
if( !TextUtils.isEmpty( item.amazon ) )
{
addPurchaseOption( self , content , context , dark , DrawableIds.ic_amazon ,
"Amazon\u3067\u8cfc\u5165" , item.amazon );
addDivider( content , context , dark );
}

// Anchored to the bottom of the screen at full width, with the height following the content.
self.dialog.getWindow().setGravity( Gravity.BOTTOM );
self.dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT ,
ViewGroup.LayoutParams.WRAP_CONTENT );
return self.dialog;
}

private static
void addPurchaseOption( PurchaseDialog self , LinearLayout content , FragmentDelegate context ,
boolean dark , int iconRes , String label , String url )
{
// Every row gets the same id, so onClick tells rows apart only through the URL stored as tag.
View cell = context.getLayoutInflater2().inflate( LayoutIds.cell_purchase , content , false );
cell.setId( ViewIds.cell_target );
cell.setTag( url );
cell.setOnClickListener( self );

ImageView iv = (ImageView) cell.findViewById( ViewIds.iv_icon );
ImageView arrow = (ImageView) cell.findViewById( ViewIds.iv_arrow );
TextView tv = (TextView) cell.findViewById( ViewIds.tv_name );

iv.setImageResource( iconRes );
arrow.setImageResource( dark ? DrawableIds.arrow_blue : DrawableIds.arrow );
tv.setText( label );

content.addView( cell );
}

private static
void addDivider( LinearLayout content , FragmentDelegate context , boolean dark )
{
View divider = new View( context.getActivity() );
divider.setLayoutParams(
new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
context.dipToPixels( 0.5f ) ) );
divider.setBackgroundColor( dark ? 0xff7fb8cf : 0xffdf9dad );
content.addView( divider );
}

@Override
public void onClick( View v )
{
int viewId = v.getId();
if( viewId == ViewIds.btn_close )
{
dialog.dismiss();
}
else if( viewId == ViewIds.cell_target )
{
// Dismissal is requested before the listener is called with the URL that addPurchaseOption stored
// as the row's tag.
dialog.dismiss();
listener.onPurchase( (String) v.getTag() );
}
}
}
