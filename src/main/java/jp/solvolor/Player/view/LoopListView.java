/*
 * Shows a vertical list that wraps around endlessly by recycling a small pool of child views.
 * onLayout sizes the pool to the view height plus slack. updateChildScroll maps the scroll
 * position to a row number for each child, places the child and has the Callback bind it to an
 * item found by wrapping that row modulo the item count. Touch handling turns vertical drags into
 * scrollTo calls, which re-place the children. On release, the fling velocity goes to a Runnable
 * that keeps scrolling on the view's Handler until the velocity decays.
 */
package jp.solvolor.Player.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import jp.solvolor.Player.R;

public class LoopListView extends ViewGroup{
	static final boolean DEBUG = false;
	static final boolean ENABLE_CHILD_ANIMATION = false;
	static final String TAG = "LoopListView";
	/**
	 * Supplies views and data; getItemCount receives the current pool size, and a result of zero
	 * or less leaves children unbound.
	 */
	public interface Callback {
		/** 個別データのViewを生成 */
		public View createChildView(ViewGroup parent);
		/** データ個数を返す */
		public int getItemCount(int parent_item_count);
		/** Viewにデータを流し込む */
		public void bindViewData(ViewGroup parent,View child,int child_index,int data_index);
	}
	Callback callback;

	final DecelerateInterpolator dec_interpolator = new DecelerateInterpolator();
    /**
     * Row height in pixels from 128 dp; at density 2 that is 256 px.
     */
    int child_height;
    int child_margin_h;
    /**
     * Distance between the tops of adjacent rows; row n is placed at n times this value.
     */
    int child_interval;

    public LoopListView(Context context) {
		super(context);
		init();
	}
	public LoopListView(Context context,AttributeSet attrs) {
		super(context, attrs);
        init();
	}
	public LoopListView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
        init();
	}

	/**
	 * Dropping all children makes the next layout create them again from the new callback.
	 */
	public void setCallback(Callback callback){
		this.callback = callback;
		removeAllViews();
		requestLayout();
	}
	void init(){
		float density = getResources().getDisplayMetrics().density;
		child_height = dp2px_int(density, 64*2);
		child_margin_h = dp2px_int(density, 0.5f);
		child_interval = child_height + child_margin_h;
		// Movement slop in pixels before a move counts as a drag; drag_start_y also scales the
		// fling stop and fling capture thresholds.
		drag_start_x  = dp2px_float(density, 8);
		drag_start_y = dp2px_float(density, 8);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
	}
	int mWidthMeasureSpec;
	int mHeightMeasureSpec;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int view_height = b - t;
		int view_width = r - l;
		// Covers the height plus about two rows of slack, so partly visible rows at both edges
		// have a child: height 1000 with interval 257 gives (1000+512)/257 = 5.
		int required_child_count = (view_height + (child_interval - 1)*2) / (child_interval);
		if(required_child_count <= 0)required_child_count = 1;
		boolean need_update_layout = false;

		//不要となったchildを消す
		int child_count = getChildCount();
		// Children are removed from the end, so the survivors keep their indexes.
		while(child_count > required_child_count){
			child_count--;
			removeViewAt(child_count);
			need_update_layout = true;
		}
		//不足しているchildを補う
		if(callback != null){
			// With no callback no children are created, so the view stays empty until setCallback.
			for( ; child_count < required_child_count ; child_count++ ){
				LayoutParams params = generateDefaultLayoutParams();
				params.width = LayoutParams.MATCH_PARENT;
				params.height = LayoutParams.MATCH_PARENT;
				View child = callback.createChildView(this);
				addViewInLayout(child, child_count, params);
				// Width and height are measured exactly.
				child.measure(view_width+MeasureSpec.EXACTLY, child_height+MeasureSpec.EXACTLY);
				need_update_layout  = true;
			}
		}
		// After a size change the existing children are measured again at the new width.
		if(changed){
			for(int i = 0 ; i < child_count ; i++){
				getChildAt(i).measure(view_width+MeasureSpec.EXACTLY, child_height+MeasureSpec.EXACTLY);
			}
			need_update_layout = true;
		}

		if(need_update_layout){
			// wake_all makes every child rebind and lay out again, even if its row is unchanged.
			updateChildScroll(0, true);
		}
	}

	@Override
	public void scrollTo(int x,int y){
		int old_y = getScrollY();
		super.scrollTo(x, y);
		// Every scroll, from touch or fling, re-places children; their placement depends only on
		// the current scroll.
		updateChildScroll(y - old_y, false);
	}

	void updateChildScroll(int delta_y,boolean wake_all){
		int scroll_y = getScrollY();


		final int child_count = getChildCount();
		if(child_count <= 0)return;
		int min_index;
		int base_index;
		//まずbase_indexまでの位置を決め、続いて個別Viewの位置を決める。

		//base_index: ScrollViewの中でYが一番小さい位置にいるchildIndex
		//base_index % child_count == 0

		if(scroll_y >= 0){
			// min_index is the row at the top edge, and base_index rounds it down to a multiple of
			// child_count: scroll 1300, interval 257, 5 children gives min 5 and base 5.
			min_index = scroll_y / child_interval;
			base_index = min_index - (min_index % child_count);
		}else{
			// Floor division for negative scroll: scroll -300 with interval 257 gives min
			// -((256+300)/257) = -2, and with 5 children base (1+1/5)*-5 = -5.
			min_index = -((child_interval -1 - scroll_y)/ child_interval );
			base_index = (1+(-min_index-1)/child_count)*-child_count;
		}
		int count = getChildCount();
		for(int i = 0 ; i < count ; i++){
			View v = getChildAt(i);
			if(v == null)continue;
			int data_index = base_index + i;
			// Slots above the top row move to the next cycle, so the pool covers min_index to
			// min_index+child_count-1: with base 5 and min 7, child 0 becomes row 10.
			if(data_index < min_index)data_index += child_count;
			Integer tagi = (Integer)v.getTag(R.string.looplistview_tag);
			// Only children whose row changed are bound and laid out again, so scrolling within
			// the same rows does no rebinding.
			if(wake_all || tagi==null || tagi != data_index){
				v.setTag(R.string.looplistview_tag,data_index);
				int parent_item_count = callback.getItemCount(child_count);
				if(parent_item_count <= 0){
					// Clearing the tag makes this child retry binding on the next pass.
					v.setTag(R.string.looplistview_tag,null);
					continue;
				}
				int bind_index;
				if(data_index >= 0){
					bind_index = data_index % parent_item_count;
				}else{
					// Floor modulo for negative rows: row -3 with 10 items gives -3 - (1+2/10)*-10
					// = 7.
					bind_index = data_index - (1+(-data_index-1)/parent_item_count)*-parent_item_count;
				}
				// The unbounded row goes in as child_index and the wrapped item as data_index.
				callback.bindViewData(this,v,data_index,bind_index);

				// Rows are laid out in scrolled coordinates, so the view's scroll offset moves
				// them on screen without another layout.
				int y = data_index * (child_height + child_margin_h);
				v.layout(0, y, 0+v.getMeasuredWidth(), y+v.getMeasuredHeight());
			}
		}
	}

	/**
	 * Each tick moves by velocity times elapsed seconds, then cuts the velocity by twice that step
	 * plus one, and repeats every 10 ms while the velocity is at least twice the slop: 3000 px/s
	 * over 10 ms moves 30 px and leaves 2939.
	 */
	final Runnable smooth_scroller = new Runnable(){
		@Override
		public void run() {
			if(!isShown())return;
			long cur_time = SystemClock.elapsedRealtime();
			long delta_time_msec = cur_time - smooth_last_time;
			smooth_last_time = cur_time;
			float delta = smooth_velocity * delta_time_msec / 1000f;
			smooth_length_sum += delta;

			// Position comes from the fling start plus the summed float distance, so fractions are
			// not lost to int truncation on each tick.
			scrollTo(getScrollX(), smooth_start_y + (int)(smooth_length_sum ));

			smooth_velocity -= (  delta*2+ (delta > 0 ? 1 : -1 )  );
			if(smooth_velocity >= drag_start_y*2 || smooth_velocity  <= -drag_start_y*2){
				getHandler().postDelayed(smooth_scroller, 10);
			}else{
				clearSmoothScroll();
			}
		}
	};


	/**
	 * WAIT ignores moves, DRAG_WAIT waits for the slop to be crossed, and DRAG_START_Y scrolls
	 * with the finger.
	 */
	int touch_mode = 0;
	final static int TOUCH_MODE_WAIT = 0;
	final static int TOUCH_MODE_DRAG_WAIT = 1;
	final static int TOUCH_MODE_DRAG_START_Y = 2;
	VelocityTracker velocity_tracker;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// Returning true once a vertical drag starts takes the gesture away from children.
		return handleTouchEvent(ev) || super.onInterceptTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		handleTouchEvent(ev);
		// Always true so the view keeps receiving the rest of the gesture.
		return true;
	}
	boolean handleTouchEvent(MotionEvent ev){
		boolean consume_event = false;
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			// A touch during a fast fling, above 20 times the slop per second, becomes a drag at
			// once and is kept from the children.
			consume_event = smooth_scrolling && (smooth_velocity >= 20*drag_start_y || smooth_velocity <= -20*drag_start_y);
			clearSmoothScroll();
			touch_start_x = ev.getX();
			touch_start_y = ev.getY();
			touch_start_scroll_y = getScrollY();
			touch_mode = consume_event ? TOUCH_MODE_DRAG_START_Y : TOUCH_MODE_DRAG_WAIT;
			if(velocity_tracker!=null){
				velocity_tracker.recycle();
				velocity_tracker = null;
			}
			velocity_tracker = VelocityTracker.obtain();
			break;
		case MotionEvent.ACTION_MOVE:
			if(velocity_tracker!=null && touch_mode != TOUCH_MODE_WAIT){
				velocity_tracker.addMovement(ev);
			}
			float delta_x = ev.getX() - touch_start_x;
			float delta_y = ev.getY() - touch_start_y;

			if(touch_mode == TOUCH_MODE_DRAG_WAIT){
				// Horizontal movement is checked first; crossing its slop gives up the gesture
				// before any vertical drag can start.
				if(delta_x > drag_start_x || delta_x < -drag_start_x){
					touch_mode = TOUCH_MODE_WAIT;
					if(velocity_tracker != null){
						velocity_tracker.recycle();
						velocity_tracker = null;
					}
				}else if(delta_y >= drag_start_y || delta_y <= -drag_start_y){
					touch_mode = TOUCH_MODE_DRAG_START_Y;
				}
			}
			if(touch_mode == TOUCH_MODE_DRAG_START_Y){
				consume_event = true;
                // Scroll follows the finger from the scroll at touch down; moving the finger down
                // lowers the scroll y.
                scrollTo(getScrollX(), (int)(touch_start_scroll_y - delta_y));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(touch_mode == TOUCH_MODE_DRAG_START_Y){
				consume_event = true;
				if(velocity_tracker != null){
					velocity_tracker.computeCurrentVelocity(1000);
					// Negated because an upward finger (negative y velocity) must raise the scroll
					// y.
					float vy = - velocity_tracker.getYVelocity();
					startSmoothScroll(vy);
				}
			}
			touch_mode = TOUCH_MODE_WAIT;
			if(velocity_tracker != null){
				velocity_tracker.recycle();
				velocity_tracker = null;
			}
			break;
		}
		return consume_event;
	}
	float touch_start_x;
	float touch_start_y;
	int touch_start_scroll_y;
	float drag_start_x;
	float drag_start_y;

	boolean smooth_scrolling = false;
	float smooth_velocity;
	float smooth_length_sum;
	int smooth_start_y;
	long smooth_last_time;
	private void startSmoothScroll(float velocity){
		smooth_scrolling= true;
		smooth_start_y = getScrollY();
		smooth_last_time = SystemClock.elapsedRealtime();
		smooth_velocity = velocity;
		smooth_length_sum = 0;
		getHandler().postDelayed(smooth_scroller, 10);
	}
	private void clearSmoothScroll(){
		smooth_scrolling = false;
		getHandler().removeCallbacks(smooth_scroller);
	}
    float dp2px_float(float density,float value){
        return density * value;
    }
    int dp2px_int(float density,float value){
        // Rounds to the nearest pixel: 0.5 dp at density 3 gives (int)(1.5+0.5) = 2.
        return (int)(density * value + 0.5f);
    }
}
