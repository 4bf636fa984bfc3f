/*
 * Turns GestureDetector callbacks into three events: vertical flings become next or previous, and
 * single taps become onSingleTap. Long presses and show-press do nothing, scrolls are consumed
 * without action, and horizontal fling velocity is ignored.
 */
package jp.solvolor.Player;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestureイベントを上下スワイプのイベントに変換する GestureDetector の Listener。
 */
public class SwipeGestureListener implements GestureDetector.OnGestureListener {

    public interface SwipeListener {
        void onSwipeNext();
        void onSwipePrevious();
        void onSingleTap();
    }

    final float velocityThreshold;
    final SwipeListener listener;

    public SwipeGestureListener(float velocityThreshold, SwipeListener listener) {
        this.velocityThreshold = velocityThreshold;
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true; // fling イベントを受け取るには true を返す必要がある
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        listener.onSingleTap();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returns true, which consumes the scroll without doing anything.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Screen y grows downward, so an upward fling has negative velocityY. With threshold 1000,
        // -1500 gives next, 800 gives nothing, and exactly 1000 gives previous because both bounds
        // are inclusive.
        if (velocityY <= -velocityThreshold) {
            // 上スワイプ
            listener.onSwipeNext();
        } else if (velocityY >= velocityThreshold) {
            // 下スワイプ
            listener.onSwipePrevious();
        }
        // Returns true even when the fling was too slow to trigger either swipe.
        return true;
    }
}
