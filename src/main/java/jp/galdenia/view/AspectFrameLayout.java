/*
 * A FrameLayout that measures normally, then measures again with one side forced to a ratio of the
 * other. In width mode the width becomes height times aspect; in height mode the height becomes
 * width divided by aspect. Both settings come from XML attributes that init reads in every
 * constructor taking an AttributeSet.
 */
package jp.galdenia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.solvolor.Player.R;

public class AspectFrameLayout extends FrameLayout {

	public AspectFrameLayout(Context context) {
		super(context);
	}
	public AspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context,attrs);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass supplies the measured size of the side the ratio is based on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        

        // The aspect > 0 check skips the Context-only constructor, which never runs init and
        // leaves aspect at 0.
        if( adjustOrientation == ORIENTATION_WIDTH && aspect > 0 ) {
        	// Adding 0.5f rounds to nearest: a height of 300 with aspect 1.5 gives 450.5, which
        	// becomes 450.
        	int w = (int)( getMeasuredHeight() * aspect + 0.5f);
            super.onMeasure(
            	w | MeasureSpec.EXACTLY,
            	heightMeasureSpec );
        }else if( adjustOrientation == ORIENTATION_HEIGHT ) {
            int h = (int)( getMeasuredWidth() / aspect + 0.5f);
            super.onMeasure(
                widthMeasureSpec,
                h | MeasureSpec.EXACTLY
            );
        }
    }

	static final int ORIENTATION_WIDTH  = 0;
	static final int ORIENTATION_HEIGHT = 1;
	
	float aspect ;
	int adjustOrientation = ORIENTATION_WIDTH;
	
	void init(Context context, AttributeSet attrs){
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout, 0, 0);
		try{
			aspect =  a.getFloat(R.styleable.AspectFrameLayout_aspect, 1f);
			// The floor of 0.01 keeps the later division by aspect finite.
			if( aspect <= 0.01f)  aspect = 0.01f;
			
			// Values other than 0 or 1 match neither branch in onMeasure, so the first measurement
			// stands.
			adjustOrientation = a.getInt(R.styleable.AspectFrameLayout_adjustOrientation ,0);
		}finally{
			// This runs in finally, so the array is recycled even if reading an attribute throws.
			a.recycle();
		}
	}
}
