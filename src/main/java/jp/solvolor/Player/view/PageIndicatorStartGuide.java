/*
 * Draws a centred row of page dots: a filled dot for each other page and an outlined ring for the
 * current one. setPages must be called first to set pageCount and the density-scaled sizes. The
 * spacing shrinks when the row would overflow the view.
 */
package jp.solvolor.Player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorStartGuide extends View {

    int currentPage;
    final int fillColor;
    float spacing;
    final Paint paint;
    int pageCount;
    float activeRadius;
    float dotRadius;
    final int strokeColor;
    float strokeWidth;

    public PageIndicatorStartGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillColor = -1;
        strokeColor = -1;
        paint = new Paint();
    }

    public void setPages(int current, int count) {
        float density = getResources().getDisplayMetrics().density;
        currentPage = current;
        pageCount = count;
        // At density 2 these give centres 33 px apart, a 9 px ring radius and 7 px dots, so the
        // ring stands out around a smaller dot size.
        spacing = 16.5f * density;
        activeRadius = (9.0f * density) / 2.0f;
        dotRadius = (7.0f * density) / 2.0f;
        strokeWidth = density * 1.0f;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        invalidate();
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
            // Example at density 2: 5 pages in 120 px need 18 + 4 × 33 = 150 px, so the spacing
            // becomes (120 - 18) / 4 = 25.5 px.
            spacing = (requiredWidth - activeMax) / (pageCount - 1);
        }
        // Centre of the first dot, chosen so the whole row of centres is centred.
        float x = (requiredWidth - ((pageCount - 1) * spacing)) / 2.0f;
        float y = height / 2.0f;
        paint.setColor(-1);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < pageCount; i++) {
            if (i != currentPage) {
                g.drawCircle((i * spacing) + x, y, dotRadius, paint);
            }
        }
        paint.setColor(-1);
        paint.setStyle(Paint.Style.STROKE);
        // The ring is drawn last, in stroke style, in the current page's slot.
        g.drawCircle(x + (spacing * currentPage), y, activeRadius, paint);
    }
}
