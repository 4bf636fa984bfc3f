/*
 * A LinearLayout that caps the width offered by its parent at a maximum set in XML, keeps the
 * parent's measure mode, and then measures as usual.
 */
package jp.galdenia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.solvolor.Player.R;

public class MaxWidthLinearLayout extends LinearLayout {
    public MaxWidthLinearLayout(Context context) {
        super(context);
    }
    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        TypedArray src = getContext().obtainStyledAttributes(attrs,R.styleable.MaxWidthLinearLayout);
        // Index 0 is the styleable's first attribute; if it is absent, the Integer.MAX_VALUE
        // default means no cap.
        mMaxWidth = src.getDimensionPixelSize(0,mMaxWidth);
        // A zero or negative setting becomes 1 pixel.
        if( mMaxWidth <= 0) mMaxWidth=1;
        src .recycle();
    }
    private int mMaxWidth = Integer.MAX_VALUE;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // With an offered width of 1080 and a maximum of 600, the spec becomes 600 in the same
        // mode.
        if( View.MeasureSpec.getSize(widthMeasureSpec) > mMaxWidth ) {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    mMaxWidth,
                    View.MeasureSpec.getMode(widthMeasureSpec) );
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
