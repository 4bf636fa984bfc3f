/*
 * Builds a two-layer LayerDrawable for a volume bar: a full-width thin bar as background and a
 * level-driven bar ending in a round thumb. The layers carry android.R.id.background and
 * android.R.id.progress so a ProgressBar can find them by id and set the progress layer's level.
 * setColor recolours both bars, while the thumb keeps a white outer circle around an inner circle
 * in the progress colour.
 */
package jp.solvolor.Player.drawable;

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

public class VolumeProgressDrawable extends LayerDrawable {
	Background background;
	Progress progress;

	/**
	 * Private, so instances come only from create, which fills the background and progress fields
	 * that setColor relies on.
	 */
	private VolumeProgressDrawable(Drawable[] drawArray) {
		super(drawArray);
	}

	public void setColor(int c1, int c2) {
		background.setColor(c1);
		progress.setColor(c2);
	}

	public static VolumeProgressDrawable create(float bar_height,
	                                            float thumb_outer_radius,
	                                            float thumb_inner_radius) {
		Drawable layers[] = {
				new Background(bar_height),
				new Progress(bar_height, thumb_outer_radius, thumb_inner_radius),
		};
		VolumeProgressDrawable d = new VolumeProgressDrawable(layers);
		d.setId(0, android.R.id.background);
		d.setId(1, android.R.id.progress);
		d.background = (Background)layers[0];
		d.progress = (Progress)layers[1];
		return d;
	}

	public static class Background extends Drawable {
		/**
		 * Half the bar height, so the bar is centred vertically inside the bounds whatever their
		 * height.
		 */
		final float bar_height_half;

		public Background(float bar_height) {
			this.bar_height_half = bar_height / 2;
		}

		final Paint mPaint = new Paint();

		@Override public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		public void setColor(int color) {
			mPaint.setColor(color);
		}

		/**
		 * Colour filters are ignored; colour comes only from setColor and setAlpha.
		 */
		@Override public void setColorFilter(ColorFilter cf) {
		}

		@Override public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override public void draw(Canvas canvas) {
			Rect r = getBounds();
			float yc = r.centerY();
			canvas.drawRect(
				r.left,
				yc - bar_height_half,
				r.right,
				yc + bar_height_half,
				mPaint);
		}
	}

	/**
	 * Extends ClipDrawable to receive level changes, but its own draw replaces the clipping, so
	 * the wrapped transparent drawable never shows.
	 */
	static public class Progress extends ClipDrawable {
		final float bar_height_half;
		final float thumb_outer_radius;
		final float thumb_inner_radius;

		public Progress(float bar_height,
		                float thumb_outer_radius,
		                float thumb_inner_radius) {
			super(new ColorDrawable(Color.TRANSPARENT), Gravity.LEFT,
			      ClipDrawable.HORIZONTAL);
			this.bar_height_half = bar_height / 2;
			this.thumb_outer_radius = thumb_outer_radius;
			this.thumb_inner_radius = thumb_inner_radius;
			mThumbPaint.setColor(0xffffffff);
			mThumbPaint.setAntiAlias(true);

		}

		final Paint mPaint = new Paint();

		final Paint mThumbPaint = new Paint();

		@Override public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		public void setColor(int color) {
			mPaint.setColor(color);
		}

		@Override public void setColorFilter(ColorFilter cf) {
		}

		@Override public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Matches the 0 to 10000 range of Drawable levels.
		 */
		static final int MAX_LEVEL = 10000;
		int level;

		/**
		 * Clamps into 0..MAX_LEVEL and returns true only on a real change, so a redraw is asked
		 * for only then; e.g. 12000 becomes 10000.
		 */
		@Override protected boolean onLevelChange(int level) {
			if (level < 0) {
				level = 0;
			} else {
				level = Math.min(level, MAX_LEVEL);
			}

			if (level == this.level) {
				return false;
			} else {
				this.level = level;
				return true;
			}
		}

		@Override public void draw(Canvas canvas) {
			Rect r = getBounds();
			float yc = r.centerY();
			// The bar end is proportional to level; e.g. level 2500 with bounds left 10 and right
			// 410 gives 0.25 * 400 + 10 = 110.
			float xc = (float)level / MAX_LEVEL * (r.right - r.left) + r.left;
			canvas.drawRect(
				r.left,
				yc - bar_height_half,
				xc,
				yc + bar_height_half,
				mPaint);
			// The thumb is drawn after the bar so it sits on top; the smaller inner circle in the
			// bar colour leaves a white ring.
			canvas.drawCircle(xc, yc, thumb_outer_radius, mThumbPaint);
			canvas.drawCircle(xc, yc, thumb_inner_radius, mPaint);
		}

	}
}
