package androidx.viewpager.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The station tab strip of the timetable pagers (written from its caller, V6FragmentTimeTableBase):
 * the live top's strip, whose page titles are station ids shown as the logo the image callback
 * returns for each id.
 */
public class TimeShiftTopPagerStrip extends LiveTopPagerStrip {

	/** Returns the image for a page title, or null to show the title as text. */
	public interface ImageCallback {
		Bitmap getImage(String key);
	}

	ImageCallback imageCallback;

	public TimeShiftTopPagerStrip(Context context) {
		super(context);
	}

	public TimeShiftTopPagerStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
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
}
