/*
 * Draws one small dot per page in color_small along a centered row, with a larger color_large dot
 * over the current page. set stores index and count, derives spacing and radii from screen density
 * and asks for a redraw, and onDraw draws nothing while count is zero or less.
 */
package jp.solvolor.Player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View{
	final int color_large = 0xFF00A7E9;
	final int color_small = 0xff999999;
	
	int index;
	int count;
	
	float step;
	float circle_r_large;
	float circle_r_small;
	
	final Paint paint = new Paint();
	
	public PageIndicator(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
		super(context,attrs,defStyleAttr,defStyleRes);
	}
	public PageIndicator(Context context,AttributeSet attrs,int defStyleAttr){
		super(context,attrs,defStyleAttr);
	}
	public PageIndicator(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	public PageIndicator(Context context){
		super(context);
	}

	public void set(int index,int count){
		float density = getResources().getDisplayMetrics().density;
		this.index = index;
		this.count = count;
		// Centers are 12 dp apart, and the dots are 9 dp and 5 dp across.
		step = 12*density;
		circle_r_large = (9*density)/2;
		circle_r_small = (5*density)/2;
		paint.setAntiAlias(true);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(count <= 0)return;
		int view_w = getWidth();
		int view_h = getHeight();
		float step = this.step;
		// If the row is too wide, spacing shrinks so the end large dots meet the edges: width 100,
		// 11 dots, radius 9 gives (100-18)/10 = 8.2; count of at least two avoids dividing by
		// zero.
		if(step*(count-1)+circle_r_large*2 > view_w && count >=2){
			step = (view_w - circle_r_large*2)/(count-1);
		}
		// Start x centers the run of dot centers in the view.
		float sx = (view_w - step*(count-1))/2;
		float y = view_h/2f;
		paint.setColor(color_small);
		for(int i = 0 ; i < count ; i++){
			canvas.drawCircle(sx + step * i, y, circle_r_small, paint);
		}
		paint.setColor(color_large);
		// Drawn after the small dots, so it covers the small dot at index.
		canvas.drawCircle(sx + step * index, y, circle_r_large, paint);
	}
}
