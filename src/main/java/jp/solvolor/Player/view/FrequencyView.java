/*
 * Draws a horizontally scrolling tuning ruler and reports the frequency under its fixed centre
 * marker. The position is kept as offset, in pixels from minFrequency to the centre, and setOffset
 * clamps it to 0..maxOffset and redraws. setFrequencyRange sets the bounds and derives maxOffset,
 * so it must run before the ruler can scroll. onDraw lays out ticks, labels and grey out-of-range
 * bands from xZero = centre - offset. Touch drags turn finger movement into a new offset and pass
 * the resulting frequency to the listener.
 */
package jp.solvolor.Player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.obnotor.FmApi;

public class FrequencyView extends View {

    /**
     * Offset and touch x are captured on ACTION_DOWN, and each later event derives the new offset
     * from these rather than from the previous event.
     */
    private int downOffset = 0;
    private float downX = 0;
    private float lineWidth;
    public OnFrequencyChangeListener listener;
    /**
     * Pixels from minFrequency to the frequency under the centre marker; setOffset keeps it within
     * 0..maxOffset.
     */
    public int offset = 0;

    public interface OnFrequencyChangeListener {

        void onFrequencyChanged(FrequencyView view, int kHz, boolean fix);
    }

    private int maxFrequency = 94900;
    /**
     * Stays 0 until setFrequencyRange runs, so before that every offset is clamped to 0.
     */
    private int maxOffset = 0;
    private float markerHalfWidth;
    private int minFrequency = 76100;
    /**
     * Holds kHz per pixel: 500 kHz spans 15 dp, so at density 2 this is 500 / 30 ≈ 16.67 kHz per
     * pixel.
     */
    private float pixelsPerUnit;
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private float rulerHeight;
    private final RectF rect = new RectF();
    private final Rect textBounds = new Rect();

    public FrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScale();
    }

    /**
     * The label shows whole MHz by integer division, so 76100 gives "76". It is skipped once its
     * centre is more than half the text width past either edge, and its baseline sits a third of
     * rulerPixelHeight above baseY.
     */
    private void drawLabel(Canvas g, float baseX, float maxX, float baseY, float rulerPixelHeight, int frequency) {
        String text = Integer.toString(frequency / 1000);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float half = textBounds.width() / 2.0f;
        float textX = baseX + frequencyToOffset(frequency);
        if (textX < (-half)) {
            return;
        }
        if (textX > maxX + half) {
            return;
        }
        g.drawText(text, textX, baseY - (rulerPixelHeight / 3.0f), paint);
    }

    private int frequencyToOffset(int frequency) {
        // Rounds to the nearest pixel: with min 76100 at density 2, 77000 gives 900 / 16.67 + 0.5
        // = 54.5, so the offset is 54.
        return (int) (((frequency - minFrequency) / pixelsPerUnit) + 0.5f);
    }

    private void initScale() {
        float density = getContext().getResources().getDisplayMetrics().density;
        pixelsPerUnit = 500.0f / (15.0f * density);
        rulerHeight = 16.0f * density;
        markerHalfWidth = 12.0f * density;
        lineWidth = density * 1.0f;
    }

    private int offsetToFrequency(int offset) {
        // Inverse of frequencyToOffset, applied before FmApi.roundToStep: offset 54 gives 54 ×
        // 16.67 + 76100 + 0.5 ≈ 77000.
        return FmApi.roundToStep((int) ((offset * pixelsPerUnit) + this.minFrequency + 0.5f));
    }

    public void setFrequencyRange(int min, int max) {
        minFrequency = min;
        maxFrequency = max;
        maxOffset = frequencyToOffset(max);
        // Re-clamps the current position against the new maxOffset and redraws if it moved.
        setOffset(offset);
    }

    public int getFrequency() {
        return offsetToFrequency(offset);
    }

    @Override
    protected void onDraw(Canvas g) {
        super.onDraw(g);
        float width = getWidth();
        float height = getHeight();
        float xCenter = width / 2.0f;
        // The x where minFrequency is drawn; everything is laid out from here, so scrolling only
        // needs to change offset.
        float xZero = xCenter - offset;
        float rulerY = height - rulerHeight;
        float labelY = rulerY / 2.0f;
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.FILL);
        rect.left = 0.0f;
        rect.right = width;
        rect.top = rulerHeight;
        rect.bottom = height;
        g.drawRect(rect, paint);
        // Dark grey bands to the left of minFrequency and to the right of maxOffset mark the area
        // outside the range.
        paint.setColor(-12303292);
        rect.right = xZero;
        rect.left = xZero - width;
        g.drawRect(rect, paint);
        rect.left = maxOffset + xZero;
        rect.right = maxOffset + xZero + width;
        g.drawRect(rect, paint);
        paint.setColor(-65536);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        // height - rulerY equals rulerHeight, so the red centre line starts at the marker's tip.
        g.drawLine(xCenter, height - rulerY, xCenter, height, paint);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        // The tick range is widened to whole 500 kHz steps, so 76100..94900 gives 76000..95000.
        // Whole-MHz ticks are rulerY/4 tall and half-MHz ticks rulerY/8, and ticks beyond the view
        // edges are skipped.
        int min = (minFrequency / 500) * 500;
        int max = (maxFrequency + 499) / 500 * 500;
        for (int f = min; f <= max; f += 500) {
            float x = xZero + frequencyToOffset(f);
            if (x < (-lineWidth) || x > lineWidth + width) {
                continue;
            } else {
                g.drawLine(x, height - (rulerY / ((f % 1000 != 0) ? 8.0f : 4.0f)), x, height, paint);
            }
        }
        paint.setColor(-1);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(labelY);
        paint.setAntiAlias(true);
        int min2 = (minFrequency / 5000) * 5000;
        int max2 = (maxFrequency + 4999) / 5000 * 5000;
        for (int f2 = min2; f2 <= max2; f2 += 5000) {
            // Labels go every 5 MHz strictly inside the range; both ends are labelled below, so
            // the bounds get a label even off the 5 MHz grid.
            if (f2 <= minFrequency || f2 >= maxFrequency) {
                continue;
            } else {
                drawLabel(g, xZero, width, height, rulerY, f2);
            }
        }
        drawLabel(g, xZero, width, height, rulerY, minFrequency);
        drawLabel(g, xZero, width, height, rulerY, maxFrequency);
        paint.setColor(-8355712);
        paint.setStyle(Paint.Style.FILL);
        path.setFillType(Path.FillType.EVEN_ODD);
        path.reset();
        // A down-pointing triangle above the ruler, 2 × markerHalfWidth wide, with its tip at
        // rulerHeight on the centre line.
        path.moveTo(xCenter - markerHalfWidth, 0.0f);
        path.lineTo(xCenter + markerHalfWidth, 0.0f);
        path.lineTo(xCenter, rulerHeight);
        path.lineTo(xCenter - markerHalfWidth, 0.0f);
        path.close();
        g.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        switch (me.getActionMasked()) {
            // Action 0 is ACTION_DOWN; 1, 2 and 3 below are UP, MOVE and CANCEL.
            case 0:
                // touches on the marker area above the ruler are not handled
                if (me.getY() < rulerHeight) {
                    return false;
                }
                downOffset = offset;
                downX = me.getX();
                break;
            case 1:
            case 2:
            case 3:
                // Dragging right lowers the offset, so the scale follows the finger: downOffset
                // 100 and a drag from x 200 to 260 gives 100 - 60 + 0.5, which is 40.
                setOffset((int) ((downOffset - (me.getX() - downX)) + 0.5f));
                if (listener != null) {
                    // fix is false only while moving and true on release or cancel; the listener
                    // is called even when the clamped offset did not change.
                    listener.onFrequencyChanged(this, getFrequency(), me.getActionMasked() != 2);
                    break;
                } else {
                    break;
                }
        }
        // Returning true after a down keeps the rest of that gesture coming to this view.
        return true;
    }

    public void setFrequency(int kHz) {
        // Clamped like any other offset; the listener is not called.
        setOffset(frequencyToOffset(kHz));
    }

    public void setOffset(int newOffset) {
        int oldOffset = offset;
        offset = Math.max(0, Math.min(newOffset, maxOffset));
        if (offset != oldOffset) {
            // Only an actual change triggers a redraw.
            invalidate();
        }
    }
}
