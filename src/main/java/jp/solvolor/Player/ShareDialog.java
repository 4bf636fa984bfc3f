/*
 * Shows a bottom-sheet dialog for sharing a program at a chosen position: a seek bar with
 * one-minute and five-second jump buttons, a play/pause button and a list of share targets.
 * newInstance() builds everything, registers a player listener and starts a one-second polling
 * loop that shows or hides controls from the entry found in the session's timefreeStore; the
 * caller shows the returned dialog. Seek and play actions go to the ShareDialogListener, and the
 * playingByShare flag decides the play/pause icon and whether seeks are forwarded. Dismissal
 * unregisters the player listener and reports whether a share target was chosen.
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

import app.obnotor.GuideParser;
import app.obnotor.Station;
import app.obnotor.TimeFreeLimiterStore;
import app.feed.PlayStatusReceiver;
import app.feed.StatusCodeNames;
import jp.solvolor.LibUtil.Logger;
import jp.galdenia.view.TimeSeekBar;

public
class ShareDialog
implements
View.OnClickListener ,
DialogInterface.OnDismissListener ,
DialogInterface.OnCancelListener ,
TimeSeekBar.OnSeekBarChangeListener
{

static final Logger LOG = new Logger( "DlgShareTarget" );

public
interface ShareDialogListener
{
void onShare( String url , GuideParser.ProgramItem prog , long progress , int type );

void onShareProgress( GuideParser.ProgramItem prog , long progress , boolean isDlg );

void onSeek( GuideParser.ProgramItem prog , long progress );

void onPlayingByShareChanged( boolean b );
}

ShareDialogListener listener;
FragmentDelegate context;
Station station;
boolean disabled;
boolean blue;
boolean unavailable;
GuideParser.ProgramItem program;
String shareUrl;
Dialog dialog;
TimeSeekBar seekBar;
View closeButton , rewind1MinButton , rewind5SecButton , forward1MinButton ,
forward5SecButton;
ImageButton shareButton;
TextView timeText;

/**
 * シェア機能からの再生中か？
 */
boolean playingByShare;

/**
 * ユーザによるSeek操作の結果シークバーの位置変更が発生しており、
 * 変更後の位置をまだコンポーネントに適用してないならtrue
 */
boolean seekPending;

/**
 * Set only when a share target row is tapped, and reported to the listener from onDismiss.
 */
boolean shared = false;

/**
 * Seeks relative to the bar, clamping to 0 and to an upper bound of the player's elapsed time
 * minus one minute minus the program start; for example, if getElapsedTime() is startMillis +
 * 1,800,000 the bound is 1,740,000, so a +60000 jump from 1,720,000 lands on 1,740,000. The
 * listener hears of the new position only while playingByShare is set.
 */
private
void seekBy( final TimeSeekBar seekbar , final long value )
{
// Without a player state there is no bound to clamp against, so the seek is dropped.
if( context.getPlayerState() == null ) return;
long progress1 = context.getPlayerState().getElapsedTime()
- 60000
- program.startMillis;
// Early in a program the bound is negative and is raised to 0, so every seek then lands at 0.
if( progress1 < 0 ) progress1 = 0;

final long progress0 = seekbar.getProgress();
long newValue = progress0 + value;
if( newValue > progress1 ) newValue = progress1;
else if( newValue < 0 ) newValue = 0;

seekbar.setProgress( newValue );

if( playingByShare ) listener.onSeek( program , newValue );
}

private static
void addShareTarget( LinearLayout content , FragmentDelegate context , boolean blue ,
int icon , String name , View.OnClickListener listener )
{
// Every target row gets the same id; its tag holds the icon resource id, which onClick passes on
// as the share type.
View cell = context.getLayoutInflater2().inflate( LayoutIds.cell_share_target , content , false );
cell.setId( ViewIds.cell_target );
cell.setTag( icon );
cell.setOnClickListener( listener );

ImageView iv = (ImageView) cell.findViewById( ViewIds.iv_icon );
ImageView arrow = (ImageView) cell.findViewById( ViewIds.iv_arrow );
TextView tv = (TextView) cell.findViewById( ViewIds.tv_name );

iv.setImageResource( icon );
arrow.setImageResource( blue ? DrawableIds.arrow_blue : DrawableIds.arrow );
tv.setText( name );

content.addView( cell );
}

private static
void addDivider( LinearLayout content , FragmentDelegate context , boolean blue )
{
View divider = new View( context.getActivity() );
divider.setLayoutParams(
new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
context.dipToPixels( 0.5f ) ) );
divider.setBackgroundColor( blue ? 0xff7fb8cf : 0xffdf9dad );
content.addView( divider );
}

public static
ShareDialog newInstance( final FragmentDelegate context , boolean blue , boolean unavailable ,
final String shareUrl , final Station station , final GuideParser.ProgramItem prog ,
final long progress , final long duration , String disabledMessage ,
final ShareDialogListener listener )
{
ShareDialog dlg = new ShareDialog();
dlg.context = context;
dlg.listener = listener;
dlg.blue = blue;
dlg.unavailable = unavailable;
dlg.program = prog;
dlg.shareUrl = shareUrl;
dlg.station = station;

dlg.dialog = new Dialog( context.getActivity() , DialogStyles.bottom_sheet );

dlg.dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

dlg.dialog.setCancelable( true );
dlg.dialog.setCanceledOnTouchOutside( true );
dlg.dialog.setOnDismissListener( dlg );
dlg.dialog.setOnCancelListener( dlg );

View root = context.getLayoutInflater2().inflate( LayoutIds.dlg_share , null , false );

dlg.dialog.addContentView( root ,
new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );

dlg.shareButton = root.findViewById( ViewIds.btn_play );
dlg.shareButton.setOnClickListener( dlg );

dlg.closeButton = root.findViewById( ViewIds.btn_close );
dlg.closeButton.setOnClickListener( dlg );
dlg.closeButton
.setBackgroundResource( blue ? DrawableIds.btn_close_bg_blue : DrawableIds.btn_close_bg );

((ImageView) root.findViewById( ViewIds.iv_rewind_1min ))
.setImageResource( blue ? DrawableIds.ic_rewind_1min_blue : DrawableIds.ic_rewind_1min );

dlg.rewind1MinButton = root.findViewById( ViewIds.btn_rewind_1min );
dlg.rewind1MinButton.setOnClickListener( dlg );
((ImageView) root.findViewById( ViewIds.iv_rewind_5sec ))
.setImageResource( blue ? DrawableIds.ic_rewind_5sec_blue : DrawableIds.ic_rewind_5sec );

dlg.rewind5SecButton = root.findViewById( ViewIds.btn_rewind_5sec );
dlg.rewind5SecButton.setOnClickListener( dlg );
((ImageView) root.findViewById( ViewIds.iv_forward_1min ))
.setImageResource( blue ? DrawableIds.ic_forward_1min_blue : DrawableIds.ic_forward_1min );

dlg.forward1MinButton = root.findViewById( ViewIds.btn_forward_1min );
dlg.forward1MinButton.setOnClickListener( dlg );
((ImageView) root.findViewById( ViewIds.iv_forward_5sec ))
.setImageResource( blue ? DrawableIds.ic_forward_5sec_blue : DrawableIds.ic_forward_5sec );

dlg.forward5SecButton = root.findViewById( ViewIds.btn_forward_5sec );
dlg.forward5SecButton.setOnClickListener( dlg );

// Any non-empty message hides the play and seek buttons in updateControls, whatever the other
// flags say.
dlg.disabled = !TextUtils.isEmpty( disabledMessage );

LinearLayout content = root.findViewById( ViewIds.ll_targets );
content.removeAllViews();
addDivider( content , context , blue );
addShareTarget( content , context , blue , DrawableIds.ic_share_line , "LINE" , dlg );
addDivider( content , context , blue );
addShareTarget( content , context , blue , DrawableIds.ic_share_facebook , "Facebook" , dlg );
addDivider( content , context , blue );
addShareTarget( content , context , blue , DrawableIds.ic_share_x , "X" , dlg );
addDivider( content , context , blue );
addShareTarget( content , context , blue , DrawableIds.ic_share_copy_url , "URL\u3092\u30b3\u30d4\u30fc" , dlg );
addDivider( content , context , blue );

dlg.seekBar = (TimeSeekBar) root.findViewById( ViewIds.seek_bar );
dlg.seekBar.setColor( blue ? 0xff00a7e9 : 0xffe73c64 );
dlg.seekBar.setRange( prog.startMillis , 0 , duration );
dlg.seekBar.setProgress( (int) progress );
dlg.seekBar.setOnSeekBarChangeListener( dlg );

dlg.timeText = root.findViewById( ViewIds.tv_time );

// An unavailable program hides the seek panel and all playback buttons and puts the bar back to 0.
if( unavailable )
{
	dlg.seekBar.setProgress( 0L );
	dlg.seekBar.setVisibility( View.GONE );
	dlg.shareButton.setVisibility( View.GONE );
	dlg.rewind1MinButton.setVisibility( View.GONE );
	dlg.rewind5SecButton.setVisibility( View.GONE );
	dlg.forward1MinButton.setVisibility( View.GONE );
	dlg.forward5SecButton.setVisibility( View.GONE );
	root.findViewById( ViewIds.seek_panel )
		.setVisibility( View.GONE );
}

// The icon state is set first, then the player listener is added so later status events refresh
// it, then visibility is computed; the first poll runs one second later and stops for good if the
// dialog is not showing by then.
dlg.updatePlayStatus();

context.getController().addListener( dlg.playerListener );

dlg.updateControls();

context.handler.postDelayed( dlg.progressUpdater , 1000 );

dlg.dialog.getWindow().setGravity( Gravity.BOTTOM );
dlg.dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT ,
ViewGroup.LayoutParams.WRAP_CONTENT );
return dlg;
}

@Override
public
void onSeekStart( TimeSeekBar seekbar )
{
}

@Override
public
void onProgressChanged( TimeSeekBar seekbar , long progress , boolean fromUser )
{
// A later change made by code rather than by the user clears the flag again, so onSeekEnd then
// skips the seek.
seekPending = fromUser;
}

public
void setPlayingByShare( boolean set )
{
playingByShare = set;
updatePlayStatus();
}

void updatePlayStatus()
{
if( !playingByShare )
{
shareButton
.setImageResource( blue ? DrawableIds.ic_play_blue : DrawableIds.ic_play );
}
else
{
PlayStatusReceiver pl = context.getController().getRecorder();
long currentTime = pl.getCurrentStreamTime();
// With no stream time update yet, both the icon and playingByShare are left as they are.
if( pl.getStreamTimeUpdate() <= 0 )
{
LOG.debug( "showPlayStatus: skip by stream_time_update" );
return;
}

Station st = pl.getStation();
boolean isPlayingStation =
st != null && program.stationId.equals( st.stationId );

boolean isProgramTimeRange = pl.getSpecProgramStart() <= currentTime &&
currentTime < pl.getSpecProgramEnd();

if( isPlayingStation && isProgramTimeRange && pl.isPlaying() )
{
shareButton
.setImageResource( blue ? DrawableIds.ic_pause_blue : DrawableIds.ic_pause );
} else
{
shareButton
.setImageResource( blue ? DrawableIds.ic_play_blue : DrawableIds.ic_play );
LOG.debug(
"showPlayStatus: isPlayingProgram=false. reset is_playing_by_share_dialog..." );
// Clearing the flag means later calls show the play icon without consulting the recorder, and
// seeks stop being forwarded until setPlayingByShare(true).
playingByShare = false;
}
}
}

@Override
public
void onSeekEnd( TimeSeekBar seekbar )
{
if( seekPending )
{
seekPending = false;
// A zero step applies the position the user dragged to, clamped by seekBy and forwarded when
// playingByShare is set.
seekBy( seekbar , 0 );
}
}

final Runnable progressUpdater = new Runnable()
{

@Override
public
void run()
{
context.handler.removeCallbacks( progressUpdater );
if( !dialog.isShowing() ) return;

if( updateControls() )
context.handler.postDelayed( progressUpdater , 1000 );
}

};

final StatusCodeNames playerListener = new StatusCodeNames()
{
@Override
public
void onEvent( int code )
{
// Events arriving after the delegate has lost its activity are ignored; codes 201 to 203 each
// refresh the play/pause icon.
if( context.getActivity() == null ) return;

switch( code )
{
case 201:
case 202:
case 203:
updatePlayStatus();
break;

}

}
};

/**
 * Returns true while the controls have to be refreshed again later.
 */
boolean updateControls()
{
long remain_ts;
long release_ts;

// 有効無効をコントロールする
boolean live;
boolean button_enable;
boolean needUpdate;

// Three cases: nothing usable hides all buttons and stops polling, the blue theme shows them
// without polling, and otherwise the session's timefreeStore entry decides and polling continues.
if( unavailable || context.getController() == null || program == null )
{
live = button_enable = needUpdate = false;
}
else if( blue )
{
live = button_enable = true;
needUpdate = false;
}
else
{
TimeFreeLimiterStore.ProgramRecord timefree_record = App1.session.timefreeStore
.findEntry( station.stationId , program.startMillis , program.endMillis );

// No entry means no limit: remain_ts becomes Long.MAX_VALUE and release_ts Long.MAX_VALUE minus
// the current time, so the share button stays visible. With an entry whose computed end is 5000 ms
// ahead, release_ts is 5000 and the button shows until that time passes.
remain_ts = timefree_record == null ? Long.MAX_VALUE : timefree_record.remainingTime;

release_ts = ( timefree_record != null
? context.getController().computeEndTime( timefree_record.listenStart , program.startMillis )
: Long.MAX_VALUE ) - System.currentTimeMillis();

// 共有ボタン
button_enable = remain_ts > 0 && release_ts > 0;

live = true;
needUpdate = true;
}

// Overrides visibility but not needUpdate, so in the third case polling continues while the
// buttons stay hidden.
if( disabled )
{
live = false;
button_enable = false;
}

shareButton.setVisibility( button_enable ? View.VISIBLE : View.GONE );
rewind1MinButton.setVisibility( live ? View.VISIBLE : View.GONE );
rewind5SecButton.setVisibility( live ? View.VISIBLE : View.GONE );
forward1MinButton.setVisibility( live ? View.VISIBLE : View.GONE );
forward5SecButton.setVisibility( live ? View.VISIBLE : View.GONE );

return needUpdate;
}

@Override
public
void onCancel( DialogInterface dialog )
{
dialog.dismiss();
}

@Override
public
void onClick( View v )
{
int viewId = v.getId();
if( viewId == ViewIds.btn_close )
{
dialog.dismiss();
}
else if( viewId == ViewIds.btn_play )
{
listener.onShareProgress(
program , seekBar.getProgress() , !playingByShare );
}
else if( viewId == ViewIds.cell_target )
{
// Set before dismissing so that onDismiss, which reports this flag, sees it; the listener gets the
// boxed icon id stored in the row's tag as the share type.
shared = true;
dialog.dismiss();
listener.onShare( shareUrl , program , seekBar.getProgress() ,
(Integer) v.getTag() );
}
else if( viewId == ViewIds.btn_rewind_1min )
{
// Jumps are in milliseconds: 60000 for a minute, 5000 for five seconds, negative to rewind.
seekBy( seekBar , -60000 );
}
else if( viewId == ViewIds.btn_rewind_5sec )
{
seekBy( seekBar , -5000 );
}
else if( viewId == ViewIds.btn_forward_1min )
{
seekBy( seekBar , 60000 );
}
else if( viewId == ViewIds.btn_forward_5sec )
{
seekBy( seekBar , 5000 );
}

}

@Override
public
void onDismiss( DialogInterface dialog )
{
// The controller can be gone by now, in which case removal is skipped; the polling loop needs no
// cleanup because it stops on its next run once the dialog is no longer showing.
if( context.getController() != null )
context.getController().removeListener( playerListener );
listener.onPlayingByShareChanged( shared );
}

};
