/*
 * Maps gestures to Callback: a single tap, or a vertical fling at or beyond fling_limit in either
 * direction. onDown, onScroll and the handled callbacks return true, so the gesture is consumed
 * and tracked to its end. Long press and show-press are ignored.
 */
package jp.solvolor.Player;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class BannerCloseGestureDetector implements GestureDetector.OnGestureListener {

	public BannerCloseGestureDetector(float fling_limit, Callback callback) {
		this.fling_limit = fling_limit;
		this.callback = callback;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		callback.onSingleTapUp();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Screen y grows downward, so upward flings have negative velocityY. With fling_limit
		// 1000, -1200 is up, 1200 is down, and 500 is neither.
		if (velocityY <= -fling_limit) callback.onFlingUp();
		else if (velocityY >= fling_limit) callback.onFlingDown();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	final float fling_limit;
	final BannerCloseGestureDetector.Callback callback;

	public interface Callback {
		/**
		 * タップされた。
		 */
		void onSingleTapUp();

		/**
		 * 上向きにフリックされた。
		 */
		void onFlingUp();

		/**
		 * 下向きにフリックされた。
		 */
		void onFlingDown();
	}
}
