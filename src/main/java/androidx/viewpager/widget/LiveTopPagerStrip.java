package androidx.viewpager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The tab strip of the station pagers: a PagerTabStrip that can also draw an image as the
 * indicator. It sits in the ViewPager package to reach the title views of PagerTitleStrip.
 */
public class LiveTopPagerStrip extends PagerTabStrip {

	Drawable indicatorImage;
	boolean fullWidth;

	public LiveTopPagerStrip(Context context) {
		super(context);
	}

	public LiveTopPagerStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws image along the bottom edge, under the current title, or across the whole strip when
	 * fullWidth is true. A null image leaves only the PagerTabStrip indicator.
	 */
	public void setIndicatorImage(Drawable image, boolean fullWidth) {
		this.indicatorImage = image;
		this.fullWidth = fullWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (indicatorImage == null || mCurrText == null) return;

		int height = indicatorImage.getIntrinsicHeight();
		if (height <= 0) height = 1;
		int bottom = getHeight();
		int left = fullWidth ? 0 : mCurrText.getLeft();
		int right = fullWidth ? getWidth() : mCurrText.getRight();
		indicatorImage.setBounds(left, bottom - height, right, bottom);
		indicatorImage.draw(canvas);
	}
}
