/*
 * A horizontal seek bar view that draws a bar filled up to the current progress between
 * minProgress and maxProgress. Side labels show the elapsed and remaining durations, and the user
 * can drag to change the position. Touch-down opens a popup with the clock time of offset plus
 * progress. Moving past a slop box starts a drag, and its vertical distance picks one of six seek
 * levels: level 0 maps finger x straight onto the range, while higher levels move relative to the
 * drag anchor at finer scales. Drag positions are rounded to 5 seconds, clamped and reported to
 * the listener; up or cancel closes the popup.
 */
package jp.galdenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.obnotor.ProgramTime;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

import jp.solvolor.Player.LayoutIds;
import jp.solvolor.Player.ViewIds;

import app.beacon.CompanionBeacon;

public class TimeSeekBar extends View {
	/**
	 * onSeekStart fires when the popup opens on touch-down, onProgressChanged only from
	 * setProgressSnapped (always with fromUser true), and onSeekEnd only when an open popup is
	 * dismissed.
	 */
	public interface OnSeekBarChangeListener {
		void onSeekStart(TimeSeekBar tsb);
		
		void onProgressChanged(TimeSeekBar tsb, long progress,	boolean fromUser);

		void onSeekEnd(TimeSeekBar tsb);
	}
	
	public TimeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initDimensions();
	}
	
	static private float abs(float f){
		return f < 0 ? -f : f;
	}
	/**
	 * Returns t limited to [from, to]; max is applied last, so if from > to the result is from,
	 * e.g. clampLong(10, 5, 7) gives 10.
	 */
	private float clampFloat(float from, float to, float t){
		return Math.max(from, Math.min(t, to));
	}
	
	private int clampInt(int from, int to, int t){
		return Math.max(from, Math.min(t, to));
	}
	private long clampLong(long from, long to, long t){
		return Math.max(from, Math.min(t, to));
	}
	 
	/**
	 * Pixel sizes filled by initDimensions from dp values.
	 */
	int popupWidth;
	int popupYOffset;
	float density;
	int strokeWidth;
	int thinLineWidth;
	float largeMargin;
	float halfDensity;
	int markerHeight;
	int barHeight;
	int barStart;
	int barEndInset;

	int labelMargin;
	int textSize;
	
	private final Paint barPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Rect textBounds = new Rect();

	/**
	 * Always resets the touch state and drops popupText, but onSeekEnd fires only if a popup was
	 * open, so repeated calls report the end once.
	 */
	private void dismissPopup(){
		touchState=0;
		popupText = null;
		if(popup != null){
			popup.dismiss();
			popup = null;
			if(listener != null){
				listener.onSeekEnd(this);
			}
		}
	}

	/**
	 * Converts dp to pixels rounding half up, e.g. density 1.5 and 5.5dp give 8.25 + 0.5,
	 * truncated to 8.
	 */
	private int scaleRounded(float density, float baseDip){
		return (int)(baseDip * density + 0.5f);
	}
	/**
	 * Milliseconds to [-]HH:MM:SS with unwrapped hours, e.g. -3723000 gives "-01:02:03".
	 */
	private String formatDuration(long x){
		boolean sign = x < 0 ? true : false;
		
		if(x < 0){ x=-x; }
		return String.format("%s%02d:%02d:%02d", sign ? "-":"", x / 3600000, ((x / 60000) % 60), ((x / 1000) % 60) );
	}
	/**
	 * Clock time in ProgramTime.TOKYO_ZONE; e.g. 02:30:15 is read from 24 hours earlier (02:30:15
	 * the day before) and printed with 24 added, as 26:30:15.
	 */
	private String formatClockTime(long x){
		Calendar cc = Calendar.getInstance(ProgramTime.TOKYO_ZONE);
		cc.setTimeInMillis(x);
		int h = 0;
		// hours before 5 o'clock are shown as 24+ hours of the previous day
		if(cc.get(Calendar.HOUR_OF_DAY) < 5){
			h = 24;
			cc.setTimeInMillis(x - 24 * DateUtils.HOUR_IN_MILLIS);
		}
		return String.format("%d:%02d:%02d",h+ cc.get(Calendar.HOUR_OF_DAY),cc.get(Calendar.MINUTE),cc.get(Calendar.SECOND));
	}
	/**
	 * Progress captured when the seek level last changed; relative drags measure from it.
	 */
	long dragStartProgress;
	int seekLevel;
	long snapInterval;
	void cancelPendingUpdate(){
		this.getHandler().removeCallbacks(updateTask);
	}
	public long getProgress(){ return progress; }
	/**
	 * Fraction of the full-range pixel scale used by levels 1 to 5: 1/4, 1/16, 1/64, 1/256,
	 * 1/1024.
	 */
	float seekScale;
	
	/**
	 * 0 idle, 1 pressed within the slop box, 2 dragging.
	 */
	int touchState;
	float downX;
	float downY;
	long minProgress;
	long maxProgress;
	long progress;
	long offset;
	/**
	 * elapsedRealtime of the last snapped change, 0 when cleared; showPopupTask does nothing while
	 * it is 0.
	 */
	long lastChangeTime;
	
	int color;
	String disableText;

	/**
	 * Raw lists; moveActiveToPending moves every active entry to pending.
	 */
	final LinkedList activeEvents = new LinkedList();
	final LinkedList pendingEvents = new LinkedList();
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int viewWidth = this.getWidth();
		int viewHeight = this.getHeight();
		float barTop = (viewHeight-barHeight)/2f;
		float markerTop = (viewHeight-markerHeight)/2f;
		
		// Position is progress minus minProgress divided by the span; an empty or inverted range
		// draws the bar full.
		float t = maxProgress <= minProgress ? 1 : (float)(progress - minProgress) / (float)( maxProgress - minProgress);
		// E.g. width 400 with 56px insets gives a 288px track, so t = 0.5 puts the marker at x =
		// 200.
		float chartX = barStart + (float)(viewWidth - barStart - barEndInset) * t;
		
		barPaint.setStyle(Style.STROKE);
		barPaint.setStrokeWidth(strokeWidth);
		// Outline of the whole track, then fill up to chartX, then the thin marker line.
		canvas.drawRect(barStart,barTop , viewWidth-barEndInset, barTop + barHeight, barPaint);
		barPaint.setStyle(Style.FILL);
		canvas.drawRect(barStart, barTop, chartX, barTop + barHeight, barPaint);
		
		barPaint.setStyle(Style.STROKE);
		barPaint.setStrokeWidth(thinLineWidth);
		canvas.drawLine( chartX, markerTop, chartX, markerTop + markerHeight, barPaint);
		
		String ts;
		ts = disableText != null ? disableText : formatDuration( progress - minProgress  );
		{
			int n = ts.length();
			textPaint.getTextBounds( ts, 0 , n , textBounds);
			// Right-aligned so the text ends labelMargin before barStart; subtracting the bounds'
			// centerY centres it vertically on the view.
			canvas.drawText(ts, 0, n, barStart - labelMargin - textBounds.right, viewHeight/2-textBounds.centerY(), textPaint);
		}

		
		// progress - maxProgress is zero or negative, so the right label shows the remaining time
		// with a minus sign; disableText replaces both labels.
		ts = disableText != null ? disableText : formatDuration( progress - maxProgress );
		{
			int n = ts.length();
			textPaint.getTextBounds( ts, 0 , n , textBounds);
			canvas.drawText(ts, 0, n, viewWidth-barEndInset+labelMargin + textBounds.left, viewHeight/2-textBounds.centerY(), textPaint);
		}
	}
	void moveActiveToPending(){
		pendingEvents.addAll(activeEvents);
		activeEvents.clear();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While this static flag is set, touches are not consumed and any open interaction is
		// closed.
		if(CompanionBeacon.running) {
			if(touchState != 0) dismissPopup();
			return false;
		}

		switch (event.getActionMasked()) {
		// seekLevel -1 makes the first drag move always take a level and set the drag anchors;
		// after opening the popup the case falls through to move handling.
		case MotionEvent.ACTION_DOWN:
			touchState = 1;
			downX = event.getX();
			downY = event.getY();
			touchSlop = getResources().getDisplayMetrics().density * 8f;
			seekLevel = -1;
			this.moveActiveToPending();
			this.showPopup();
			// Called after showPopup so highlight and lastChangeTime are cleared and the new popup
			// text is drawn black.
			cancelShowPopup();
			//$FALL-THROUGH$
		case MotionEvent.ACTION_MOVE:
			switch(touchState){
			case 0:
				break;
				
			case 1:
				// Leaving the square of ±touchSlop around the down point switches to dragging,
				// which lasts until up or cancel.
				if( event.getX() >= downX + touchSlop
				||	event.getX() <  downX - touchSlop
				||	event.getY() >= downY + touchSlop
				||	event.getY() <  downY - touchSlop
				){
					touchState = 2;
				}
				break;
			}
			switch(touchState){
			case 0:
				break;
	
			case 1:
				break;
	
			case 2:
				{
					// vertical drag changes the seek level, higher levels seek more finely
					float dy = event.getY() - downY;
					// Below dragThreshold the level only gets clamped, so from -1 it becomes 0;
					// otherwise whole thresholds are added, e.g. threshold 60px, level 0 and dy
					// 130 give level 2, and dragging up lowers it.
					int lv = abs(dy) < dragThreshold  ? clampInt(0, 5, seekLevel) : clampInt(0, 5, (seekLevel + (int)( (dy) / dragThreshold)) );
					if(lv != seekLevel){
						// Re-anchoring x, y and dragStartProgress on a level change keeps the
						// position from jumping to the new scale.
						downY = event.getY();
						seekLevel = lv; 
						switch(lv){
						case 0:
							snapInterval = 5000; break;
						case 1:
							snapInterval = 5000; seekScale = 1f / (1 << 2);; break;
						case 2:
							snapInterval = 5000; seekScale = 1f / (1 << 4);; break;
						case 3:
							snapInterval = 5000; seekScale = 1f / (1 << 6);; break;
						case 4:
							snapInterval = 5000; seekScale = 1f / (1 << 8);; break;
						case 5:
							snapInterval = 5000; seekScale = 1f / (1 << 10); break;
						}
						downX = event.getX();
						dragStartProgress = progress;
					}
					
					int viewWidth = this.getWidth();
					float xFrom	= barStart;
					float xTo = viewWidth - barEndInset;
					
					
					float v = event.getX() - downX;
					// Progress per pixel of track, 0 when the track has no width.
					float scale = ( (xTo - xFrom) <= 0 ? 0f : (float)(maxProgress - minProgress) / (xTo - xFrom) );
					if(seekLevel <=0){
						// Absolute mode: e.g. range 0..3600000 on a track from 56 to 344, x = 200
						// gives fraction 0.5 and progress 1800000.
						dragTo(minProgress + (maxProgress - minProgress) * ( (xTo - xFrom) <= 0 ? 0f :clampFloat(0, 1, (event.getX() - xFrom) / (xTo - xFrom)) ), scale);
					}else{
						// Relative mode: with 12500 ms/px at level 2 (1/16), 781.25 ms/px, a 64px
						// move adds 50000 ms.
						dragTo(dragStartProgress + v * scale * seekScale, scale * seekScale);
					}
					updatePopupText();
				}
				break;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			cancelShowPopup();
			if(touchState != 0) dismissPopup();
			cancelPendingUpdate();
			break;
		}
		return true;
	}
	/**
	 * The long is clamped before snapping and clamped again inside setProgressSnapped, since
	 * rounding can pass an end.
	 */
	private void dragTo(float t, float velocity){
		this.velocity = velocity * 8 * density;
		long p = clampLong(minProgress,maxProgress, (long)t);
		this.cancelPendingUpdate();
		this.moveActiveToPending();
		this.setProgressSnapped(p);
	}
	
	public boolean isPopupShowing(){ return popup != null; }
	

	boolean highlighted;
	PopupWindow popup;
	TextView popupText;
	/**
	 * Runs only while the view is shown and a change time is recorded; it marks the popup
	 * highlighted so the text turns green.
	 */
	final Runnable showPopupTask = new Runnable() {
		@Override
		public void run() {
			
			if(!TimeSeekBar.this.isShown()){
				return;
			}
			if(lastChangeTime == 0) return;
			highlighted = true;
			if(popupText != null){
				updatePopupText();
			}
		}
	};

	/**
	 * Stops, moving events to pending, when the view is hidden or highlighted; otherwise reposts
	 * itself every 50 ms while activeEvents is not empty.
	 */
	final Runnable updateTask = new Runnable() {
		public void run() {
			float velocity = 0f;
			float distance = 0f;
			
			if(!TimeSeekBar.this.isShown()){
				moveActiveToPending();
				return;
			}
			if(TimeSeekBar.this.highlighted){
				moveActiveToPending();
				return;
			}
			
			SystemClock.elapsedRealtime();
			for(Iterator i = activeEvents.iterator();i.hasNext();){
				i.next();
			}
			if(activeEvents.size() > 0){
				if(velocity > 0)  setProgressSnapped((long)(distance / velocity));
				getHandler().postDelayed(updateTask, 50);
			}
		}
	};

	/**
	 * popupText must be non-null; green when highlighted, else black, with the clock time at twice
	 * the size.
	 */
	void updatePopupText(){
		if(highlighted){
			popupText.setTextColor(0xFF008000);
		}else{
			popupText.setTextColor(0xFF000000);
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(formatClockTime(offset + progress));
		RelativeSizeSpan rss = new RelativeSizeSpan(2);
		ssb.setSpan(rss, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		popupText.setText(ssb);
	}
	
	/**
	 * Notifies onSeekStart before inflating; showAsDropDown offsets from the view's bottom, so
	 * -64dp - height puts the popup 64dp above the view's top, centred using popupWidth.
	 */
	private void showPopup(){
		if(listener != null){
			listener.onSeekStart(this);
		}
		View popupView = LayoutInflater.from(this.getContext()).inflate(LayoutIds.timeSeekPopup, null);
		popupText = (TextView)popupView.findViewById(ViewIds.popupTimeText);
		updatePopupText();
		popupView.findViewById(ViewIds.popupFrame).getLayoutParams().width = this.getWidth();
		this.popup = new PopupWindow(this);
		this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.popup.setContentView(popupView);
		this.popup.setBackgroundDrawable(null);
		this.popup.showAsDropDown(this, this.getWidth() / 2 - popupWidth / 2, popupYOffset - this.getHeight());
	}
	float velocity;
	float touchSlop;

	/**
	 * Any throwable from removing the task is swallowed; clearing lastChangeTime makes a later
	 * showPopupTask run do nothing.
	 */
	void cancelShowPopup(){
		try{ getHandler().removeCallbacks(showPopupTask); }catch(Throwable tr){}
		this.highlighted = false;
		lastChangeTime = 0;
		if(popupText != null) updatePopupText();
	}
	private void initDimensions(){
		density = this.getResources().getDisplayMetrics().density;
		popupWidth = this.scaleRounded(density, 320);
		popupYOffset = -this.scaleRounded(density, 64);
		
		strokeWidth = this.scaleRounded(density, 0.5f);
		thinLineWidth = this.scaleRounded(density, 0.5f);
		markerHeight = this.scaleRounded(density, 16);
		barHeight = this.scaleRounded(density, 5.5f);
		
		barStart =  this.scaleRounded(density, 56);
		barEndInset =  this.scaleRounded(density, 56);
		
		labelMargin = this.scaleRounded(density, 6);
		textSize = this.scaleRounded(density, 10);

		dragThreshold = this.scaleRounded(density, 40);

		largeMargin = density * 24;
		halfDensity = density * 0.5f;
		
		barPaint.setAntiAlias(true);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextSize(textSize);
		this.textPaint.setColor(Color.BLACK);
	}
	int dragThreshold;
	/**
	 * maxProgress is assigned inside the expression before it bounds progress, so the range is at
	 * least one point, e.g. min 1000 and max 500 give max 1000 and progress 1000.
	 */
	public void setRange(long offset, long progressMin, long progressMax){
		this.dismissPopup();

		this.offset = offset;
		this.minProgress = progressMin;
		this.progress = this.clampLong(progressMin, this.maxProgress = clampLong(progressMin, Long.MAX_VALUE, progressMax), this.progress);
		cancelShowPopup();
		this.invalidate();
	}
	/**
	 * Not snapped and not reported through onProgressChanged.
	 */
	public void setProgress(long p){
		this.dismissPopup();
		this.progress = this.clampLong(minProgress, maxProgress,p);
		cancelShowPopup();
		this.invalidate();
	}
	
	OnSeekBarChangeListener listener; 

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}
	/**
	 * E.g. 12499 has remainder 2499 < 2500 and becomes 10000, while 12500 becomes 15000; the clamp
	 * keeps the result inside the range when rounding passes an end.
	 */
	void setProgressSnapped(long p){
		// round to the nearest multiple of 5 seconds
		{
			long interval = 5000;
			long imod = p % interval;
			p = imod >= interval / 2 ? p + (interval -  imod) : p - imod;
		}
		p = this.clampLong(minProgress, maxProgress, p);
		// The listener and redraw fire only when the snapped value differs.
		if(this.progress != p){
			progress = p;
			cancelShowPopup();
			lastChangeTime = SystemClock.elapsedRealtime();
			invalidate();
			updatePopupText();

			if(listener != null){
				listener.onProgressChanged(this, progress, true);
			}

		}
	}
	/**
	 * Only the bar colour changes; label text stays black.
	 */
	public void setColor(int value){
		color = value;
		barPaint.setColor(value);
		this.invalidate();
	}
	/**
	 * Non-null text replaces both labels; null restores the durations.
	 */
	public void setDisableText(String value){
		this.disableText = value;
		this.invalidate();
	}
	
}
