/*
 * Draws a horizontal volume bar in two layers: a full-width track, and a thumb that fills the
 * track up to the current level and draws a dot and ring at that point. Tagging the layers
 * android.R.id.background and android.R.id.progress lets a ProgressBar or SeekBar find the
 * progress layer and set its level. setColors sets the track colour and the thumb's fill and ring
 * colour; the dot is always white.
 */
package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

public class VolumeBarDrawable extends LayerDrawable {
    TrackDrawable track;
    ThumbDrawable thumb;

    private VolumeBarDrawable(Drawable[] layers) {
        super(layers);
    }

    /**
     * The only way to build the bar, since the constructor is private. It also fills in track and
     * thumb, which setColors needs.
     */
    public static VolumeBarDrawable create(float trackWidth, float dotRadius, float ringRadius) {
        Drawable[] layers = new Drawable[]{
                new TrackDrawable(trackWidth),
                new ThumbDrawable(trackWidth, dotRadius, ringRadius)
        };
        VolumeBarDrawable bar = new VolumeBarDrawable(layers);
        bar.setId(0, android.R.id.background);
        bar.setId(1, android.R.id.progress);
        bar.track = (TrackDrawable) layers[0];
        bar.thumb = (ThumbDrawable) layers[1];
        return bar;
    }

    public void setColors(int trackColor, int colorRing) {
        track.setColor(trackColor);
        thumb.setColor(colorRing);
    }

    public static class TrackDrawable extends Drawable {
        final Paint paint;
        final float halfThickness;

        public TrackDrawable(float thickness) {
            paint = new Paint();
            halfThickness = thickness / 2f;
        }

        public void setColor(int color) {
            paint.setColor(color);
        }

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Draws a band thickness pixels tall centred on the bounds. With bounds from y 0 to 40
            // and thickness 4, it spans y 18 to 22.
            canvas.drawRect(bounds.left, bounds.centerY() - halfThickness,
                    bounds.right, bounds.centerY() + halfThickness, paint);
        }

        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        public void setColorFilter(ColorFilter filter) {
        }
    }

    /**
     * draw is overridden, so the transparent ColorDrawable passed to ClipDrawable is never drawn
     * and no clipping happens. The thumb position comes from level alone.
     */
    public static class ThumbDrawable extends ClipDrawable {
        final Paint ringPaint, dotPaint;
        final float halfThickness;
        final float dotRadius, ringRadius;
        int level;

        public ThumbDrawable(float thickness, float dotRadius, float ringRadius) {
            super(new ColorDrawable(Color.TRANSPARENT), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            ringPaint = new Paint();
            dotPaint = new Paint();
            halfThickness = thickness / 2f;
            this.dotRadius = dotRadius;
            this.ringRadius = ringRadius;
            dotPaint.setColor(0xffffffff);
            dotPaint.setAntiAlias(true);
        }

        public void setColor(int color) {
            ringPaint.setColor(color);
        }

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cy = bounds.centerY();
            // level runs from 0 to 10000, the Drawable level range. With bounds left 10, right 210
            // and level 5000, dx is 0.5 and cx is 110.
            float dx = level / 10000f;
            float cx = bounds.left + (bounds.right - bounds.left) * dx;
            canvas.drawRect(bounds.left, cy - halfThickness, cx, cy + halfThickness, ringPaint);
            // The white dot is drawn first, and the ringRadius circle in ringPaint is drawn after
            // it, on top.
            canvas.drawCircle(cx, cy, dotRadius, dotPaint);
            canvas.drawCircle(cx, cy, ringRadius, ringPaint);
        }

        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Clamps the level to 0..10000 and returns false when the value is unchanged, which tells
         * Drawable.setLevel that no redraw is needed. ClipDrawable's own level handling is
         * bypassed.
         */
        protected boolean onLevelChange(int lev) {
            if (lev < 0) lev = 0;
            else lev = Math.min(lev, 10000);
            if (lev == level) return false;
            level = lev;
            return true;
        }

        /**
         * Only ringPaint takes the alpha, so the fill and ring fade while the dot stays opaque.
         */
        public void setAlpha(int alpha) {
            ringPaint.setAlpha(alpha);
        }

        public void setColorFilter(ColorFilter filter) {
        }
    }
}
