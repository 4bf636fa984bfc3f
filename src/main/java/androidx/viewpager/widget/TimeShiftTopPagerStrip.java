package androidx.viewpager.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The station tab strip of the timetable pagers (written from its caller, V6FragmentTimeTableBase):
 * a PagerTabStrip whose page titles are station ids, shown as the logo the image callback returns
 * for each id, with an image drawn as the indicator. It sits in the ViewPager package to reach the
 * title views of PagerTitleStrip.
 */
public class TimeShiftTopPagerStrip extends PagerTabStrip {

	/** Returns the image for a page title, or null to show the title as text. */
	public interface ImageCallback {
		Bitmap getImage(String key);
	}

	Drawable indicatorImage;
	boolean fullWidth;
	ImageCallback imageCallback;

	public TimeShiftTopPagerStrip(Context context) {
		super(context);
	}

	public TimeShiftTopPagerStrip(Context context, AttributeSet attrs) {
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

	public void setImageCallback(ImageCallback callback) {
		this.imageCallback = callback;
		requestLayout();
	}

	@Override
	void updateText(int currentItem, PagerAdapter adapter) {
		super.updateText(currentItem, adapter);
		if (imageCallback == null) return;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, (int) (width * 0.8f)), MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.AT_MOST);
		showImage(mPrevText, widthSpec, heightSpec);
		showImage(mCurrText, widthSpec, heightSpec);
		showImage(mNextText, widthSpec, heightSpec);
		updateTextPositions(currentItem, mLastKnownPositionOffset, true);
	}

	/** Replaces the title text by its image, when the callback has one. */
	void showImage(TextView view, int widthSpec, int heightSpec) {
		CharSequence key = view.getText();
		Bitmap bitmap = TextUtils.isEmpty(key) ? null : imageCallback.getImage(key.toString());
		if (bitmap == null || bitmap.getHeight() <= 0) {
			view.setCompoundDrawables(null, null, null, null);
			return;
		}
		int h = (int) (view.getTextSize() * 1.6f + 0.5f);
		int w = h * bitmap.getWidth() / bitmap.getHeight();
		Drawable logo = new BitmapDrawable(getResources(), bitmap);
		logo.setBounds(0, 0, w, h);
		view.setText("");
		view.setCompoundDrawables(logo, null, null, null);
		view.measure(widthSpec, heightSpec);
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
