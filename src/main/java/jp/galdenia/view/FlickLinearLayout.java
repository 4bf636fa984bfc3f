/*
 * LinearLayout that detects a flick through a small state machine that intercept handling and
 * touch handling share. DOWN arms a velocity tracker and records the start point. MOVE asks the
 * listener, using the offset from that point, whether to cancel or to start the flick. Once
 * flinging, UP computes the velocity and reports it through onFlick.
 */
package jp.galdenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

public class FlickLinearLayout extends LinearLayout {

	private static final int STATE_IDLE = 0;

	private static final int STATE_PRESSED = 1;

	private static final int STATE_FLING = 2;

	public static interface FlickListener{
		boolean shouldStartFlick(float x,float y);
		boolean shouldCancelFlick(float x,float y);
		void onFlick(float vx,float vy);
	}

	VelocityTracker velocityTracker = null;

	FlickListener listener;

	public FlickLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	int touchState =  STATE_IDLE;
	float downX,downY;

	private void recycleVelocityTracker(){
		if(velocityTracker != null){
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}


	/**
	 * forIntercept is true for calls from onInterceptTouchEvent, which steal events only once a
	 * fling is underway. From onTouchEvent every event is consumed, so later MOVE and UP events
	 * keep arriving.
	 */
	boolean handleTouchEvent(MotionEvent ev,boolean forIntercept){
		// 割り込み判定でなければイベントを消費する
		boolean ret = ! forIntercept;

		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			if(velocityTracker == null)
				velocityTracker = VelocityTracker.obtain();
			else
				velocityTracker.clear();

			touchState = STATE_PRESSED;
			downX = ev.getX();
			downY = ev.getY();
		 	break;

		case MotionEvent.ACTION_MOVE:
			// Without a listener the state stays PRESSED, so no flick ever starts. Cancel is
			// checked before start, so it wins when both return true.
			if( touchState == STATE_PRESSED && listener != null){
				float dx = ev.getX() - this.downX;
				float dy = ev.getY() - this.downY;
				if( listener.shouldCancelFlick(dx,dy)){
					touchState = STATE_IDLE;
					recycleVelocityTracker();
					break;
				}else if( ! listener.shouldStartFlick(dx,dy)){
					break;
				}
				touchState = STATE_FLING;
			}
			// Only movements from the start of the flick onward feed the tracker, so the measured
			// velocity ignores the movement before it.
			if( touchState == STATE_FLING ){
				velocityTracker.addMovement(ev);
				ret = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if( touchState == STATE_FLING){
				if(listener != null){
					// Units of 1000 give velocity in pixels per second.
					velocityTracker.computeCurrentVelocity(1000);

					int actionIndex = ev.getActionIndex();
					float vx = velocityTracker.getXVelocity(actionIndex);
					float vy = velocityTracker.getYVelocity(actionIndex);
					listener.onFlick(vx,vy);
				}

				recycleVelocityTracker();
				ret = true;
			}else{
				touchState = STATE_IDLE;
				recycleVelocityTracker();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			touchState = STATE_IDLE;
			recycleVelocityTracker();
			break;
		}
		return ret;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleTouchEvent(ev,true) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleTouchEvent(ev,false) || super.onTouchEvent(ev);
	}

	public void setCallback(FlickListener listener){
		this.listener = listener;
	}

}
