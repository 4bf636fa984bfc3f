/*
 * Draws text wrapped to the view width, showing at most two lines and ending a cut second line
 * with an ellipsis. layoutLines breaks the text into Line records and caches them by width. Every
 * setter resets layoutWidth to -1 and requests layout, so onMeasure rebuilds the lines, and
 * onSizeChanged rebuilds them when the final width differs. onDraw places the cached lines
 * according to the horizontal and vertical bits of gravity.
 */
package jp.solvolor.Player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

@SuppressLint({"RtlHardcoded"})
public class TextViewMultilineEllipsize extends View {

    String text;

    // One laid-out line; top holds its baseline y measured from the content's top edge.
    static class Line {
        float top;
        String text;

        Line() {
        }
    }

    int contentHeight;
    boolean ellipsized;
    // 51 is Gravity.TOP | Gravity.LEFT (48 | 3).
    int gravity = 51;
    // The width the lines were last broken for; -1 forces the next layoutLines to rebuild them.
    int layoutWidth = -1;
    final ArrayList lines = new ArrayList<>();
    int maxLines = 2;
    final TextPaint textPaint = new TextPaint();

    public TextViewMultilineEllipsize(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void layoutLines(int width) {
        if (width != this.layoutWidth) {
            this.layoutWidth = width;
            lines.clear();
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            if (!TextUtils.isEmpty(text)) {
                // fm.top is negative, so the first baseline sits low enough for the tallest
                // glyphs.
                float y = -fm.top;
                float lineHeight = fm.bottom - fm.top + fm.leading;
                int start = 0;
                int end = text.length();
                this.ellipsized = false;
                int lineCount = 0;
                while (true) {
                    // Counts how many characters from start fit into layoutWidth, measuring
                    // forward.
                    int count = textPaint.breakText(text, start, end, true, this.layoutWidth, null);
                    Line line = new Line();
                    line.top = y;
                    int next = start + count;
                    line.text = text.substring(start, next);
                    lines.add(line);
                    y += lineHeight;
                    // Once all the text is placed the loop stops without an ellipsis, so text that
                    // fits in exactly two lines is shown whole.
                    if (next >= end) {
                        break;
                    }
                    // The loop goes past only the first line; the second line is always the last,
                    // whatever maxLines holds.
                    if (lineCount < 1) {
                        lineCount++;
                        start = next;
                        continue;
                    }
                    // at most two lines; the second one is cut and ends with an ellipsis
                    ellipsized = true;
                    float cut = textPaint.measureText("…");
                    // Text is left after the second line, so that line is broken again in the
                    // width left over after the ellipsis, and the ellipsis is appended.
                    int breakPosition = textPaint.breakText(text, start, end, true, layoutWidth - cut, null);
                    line.text = text.substring(start, start + breakPosition) + "…";
                    break;
                }
            }
            // The content height runs to the last baseline plus fm.bottom, and is 0 for null or
            // empty text.
            contentHeight = (int) (lines.isEmpty() ? 0.0f : ((Line) lines.get(lines.size() - 1)).top + fm.bottom);
            invalidate();
        }
    }

    void initPaint() {
        textPaint.setAntiAlias(true);
        // Defaults are two lines, 14 × density px text, opaque black and top-left gravity.
        configure(2, 14.0f, -16777216, 51);
    }

    public void configure(int maxLines, float textSize, int textColor, int gravity) {
        this.maxLines = maxLines;
        this.gravity = gravity;
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(density * textSize);
        textPaint.setColor(textColor);
        // Resetting the cache makes the next measure break the text again with the new paint.
        this.layoutWidth = -1;
        requestLayout();
    }

    public void configureWithTypeface(int maxLines, float textSize, int textColor, int gravity, Typeface typeface) {
        this.maxLines = maxLines;
        this.gravity = gravity;
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textSize * density);
        textPaint.setColor(textColor);
        this.textPaint.setTypeface(typeface);
        layoutWidth = -1;
        requestLayout();
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas g) {
        float xStart;
        float yStart;
        super.onDraw(g);
        // Mask 7 picks the horizontal gravity: 0 and 3 (LEFT, and START via its low bits) align
        // left, 5 (RIGHT, END) aligns right, and any other value centres.
        switch (gravity & 7) {
            case 0:
            case 3:
                xStart = 0.0f;
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case 1:
            case 2:
            case 4:
            default:
                xStart = getWidth() / 2.0f;
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case 5:
                xStart = getWidth();
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        // Mask 112 picks the vertical gravity: none or 48 (TOP) places lines at the top, 80
        // (BOTTOM) at the bottom, and anything else centres them. For example, height 100 and
        // content 40 give yStart 30.
        switch (gravity & 112) {
            case 0:
                yStart = 0.0f;
                break;
            case 48:
                yStart = 0.0f;
                break;
            case 80:
                yStart = getHeight() - contentHeight;
                break;
            default:
                yStart = (getHeight() - contentHeight) / 2.0f;
                break;
        }
        for (Line line : (ArrayList<Line>) lines) {
            g.drawText(line.text, xStart, line.top + yStart, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Mode 0 is UNSPECIFIED: lines are broken against Integer.MAX_VALUE, so the text is laid
        // out without a width limit.
        if (widthMode == 0) {
            width = Integer.MAX_VALUE;
        }
        layoutLines(width);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // UNSPECIFIED takes the content height, AT_MOST (Integer.MIN_VALUE) caps the given height
        // at the content height, and EXACTLY keeps the given height.
        switch (heightMode) {
            case 0:
                height = contentHeight;
                break;
            case Integer.MIN_VALUE:
                height = Math.min(height, contentHeight);
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A final width different from the measured one breaks the lines again; the same width
        // hits the cache.
        layoutLines(w);
    }

    public void setText(String text) {
        this.text = text;
        // Null or empty text leaves no lines and a content height of 0 after the next layout.
        layoutWidth = -1;
        requestLayout();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        // Also resets the cache, so a colour change goes through a fresh measure and redraw.
        layoutWidth = -1;
        requestLayout();
    }
}
