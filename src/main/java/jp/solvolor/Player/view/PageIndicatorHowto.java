/*
 * Draws a row of page dots: a filled dot for each other page and an outlined ring for the current
 * one. setPages stores the page state and density-scaled sizes and requests a redraw. Until
 * setPages is called pageCount is 0, so onDraw draws nothing. The row is centred, and its spacing
 * is squeezed when it would be wider than the view.
 */
package jp.solvolor.Player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorHowto extends View {

    int currentPage;
    final int fillColor;
    float spacing;
    final Paint paint;
    int pageCount;
    float activeRadius;
    float dotRadius;
    final int strokeColor;
    float strokeWidth;

    public PageIndicatorHowto(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillColor = -1;
        strokeColor = -1;
        paint = new Paint();
    }

    public void setPages(int current, int count) {
        float density = getResources().getDisplayMetrics().density;
        currentPage = current;
        pageCount = count;
        spacing = 14.5f * density;
        // Dots and the ring share a 4.5 dp radius here.
        activeRadius = (9.0f * density) / 2.0f;
        dotRadius = activeRadius;
        strokeWidth = density * 1.0f;
        paint.setAntiAlias(true);
        invalidate();
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas g) {
        super.onDraw(g);
        if (pageCount <= 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float activeMax = activeRadius * 2.0f;
        float spacing = this.spacing;
        float indicatorWidth = activeMax + ((pageCount - 1) * spacing);
        float requiredWidth = width;
        // shrink the spacing so that all dots fit into the view
        if (indicatorWidth > requiredWidth && pageCount >= 2) {
            // Example: a view 100 px wide, an 18 px ring and 6 pages give (100 - 18) / 5 = 16.4 px
            // between centres.
            spacing = (requiredWidth - activeMax) / (pageCount - 1);
        }
        // Centre of the first dot, chosen so the row of centres sits in the middle of the view.
        float x = (requiredWidth - ((pageCount - 1) * spacing)) / 2.0f;
        float y = height / 2.0f;
        float dotRadius = this.dotRadius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-1);
        for (int i = 0; i < pageCount; i++) {
            // The current page's slot gets no filled dot, only the ring drawn after the loop.
            if (i != currentPage) {
                g.drawCircle((i * spacing) + x, y, dotRadius, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-1);
        g.drawCircle(x + (spacing * currentPage), y, activeRadius, paint);
    }
}
