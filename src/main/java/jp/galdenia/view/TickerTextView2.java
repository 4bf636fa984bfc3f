/*
 * Draws a row of styled text items as a ticker. It either scrolls continuously in from the right
 * edge or, in scroll mode, sits aligned in place when it fits and otherwise pans left with pauses
 * at both ends. Nothing is drawn until setCallback supplies a listener, which also decides whether
 * to animate. Each frame advances scrollOffset by speed times elapsed time, draws the items,
 * overlays optional edge fades and then requests another frame while animation continues.
 */
package jp.galdenia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

@SuppressLint("RtlHardcoded")
public class TickerTextView2 extends View {

	public static interface TickerScrollListener {
		void onScrollLoop();

		boolean shouldAnimate();
	}

	TickerScrollListener listener;

	private final Boolean opaqueOverride = null;

	final ArrayList<TickerItem> items = new ArrayList<TickerItem>();

	// 整列
	int alignment;

	// スクロール量
	float scrollOffset = 0;

	// 1秒間のスクロール幅
	float scrollSpeed;

	// 左右の端でフェードアウトさせる色と幅
	int fadeColor;
	int fadeWidth;

	// 前回の描画からの経過時間で移動量を計算するため
	long lastFrameTime = 0L;

	public TickerTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * textBounds is the ink rectangle, measured once when the item is added; it stays empty for
	 * empty text, so such items take up only their margins.
	 */
	static class TickerItem {
		String text;
		int color;
		float textSize;
		float leftMargin;
		float rightMargin;

		final Rect textBounds = new Rect();

		void measureText(Paint paint) {
			if (!TextUtils.isEmpty(text)) {
				paint.setTextSize(textSize);
				paint.getTextBounds(text, 0, text.length(), textBounds);
			}
		}
	}

	public void addItem(String text, int color, float textSize, float leftMargin, float rightMargin) {
		TickerItem item = new TickerItem();
		item.text = text;
		item.color = color;
		item.textSize = textSize;
		item.leftMargin = leftMargin;
		item.rightMargin = rightMargin;
		item.measureText(paint);
		items.add(item);
		invalidate();
	}

	public void clearItems(){
		items.clear();
		invalidate();
	}

	final Paint paint = new Paint();

	/**
	 * @param canvas
	 * @param pos
	 * @return 次の描画位置を応答する
	 */
	float drawItems(Canvas canvas, float pos) {

		final int width = getWidth();
		final int height = getHeight();
		// 描画開始位置
		float x = pos;
		// 縦方向の位置
		float y = height / 2f;

		for (TickerItem item : items) {
			x += item.leftMargin;
			if (!TextUtils.isEmpty(item.text)) {
				if (0 <= x + item.textBounds.right && x - item.textBounds.left < width) {
					paint.setColor(item.color);
					paint.setTextSize(item.textSize);
					// Subtracting bounds.left puts the ink's left edge at x, and subtracting
					// centerY centres the ink vertically on the view's midline.
					canvas.drawText(item.text, x - item.textBounds.left, y - item.textBounds.centerY(), paint);
				}
				x += item.textBounds.width();
			}
			x += item.rightMargin;
		}

		return x;
	}

	public void setFadeColor(final int color, final int width) {
		this.fadeColor = color;
		this.fadeWidth = width;
		leftFadeShader = null;
		rightFadeShader = null;
	}

	public void setScrollAndAlignment(final boolean scroll, final int alignment) {
		this.scrollEnabled = scroll;
		// Only the horizontal bits are kept; values other than centre or right fall back to left
		// in onDraw.
		this.alignment = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
		invalidate();
	}

	public void setScrollPosition(float offset, float speed) {
		scrollOffset = offset;
		scrollSpeed = speed;
		invalidate();
	}

	@Override
	public boolean isOpaque() {
		return opaqueOverride != null ? opaqueOverride : super.isOpaque();
	}

	boolean scrollEnabled = false;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (listener == null)
			return;

		if (items.isEmpty())
			return;

		final int width = getWidth();
		final boolean animate = isShown() && listener.shouldAnimate();

		boolean hasNext = false;

		// 流れを計測する
		final long currentTime = System.currentTimeMillis();
		if (scrollEnabled) {
			// スクロールが有効で文字列の幅が描画範囲の幅と同じか少ない場合はその場に描画する
			float contentWidth = 0;
			for (TickerItem item : items) {
				contentWidth += item.leftMargin;
				if (!TextUtils.isEmpty(item.text)) {
					contentWidth += item.textBounds.width();
				}
				contentWidth += item.rightMargin;
			}
			if (contentWidth > width) {
				if (animate) {
					// 最後の描画からの経過時間を計測する
					float elapsed = currentTime - lastFrameTime;
					// Elapsed time is clamped to 0..1000 ms, so a clock that goes backwards
					// freezes the motion and a long gap moves at most one second's worth; at 60
					// px/s after 5 s idle, the row moves 60 px.
					if (elapsed < 0)
						elapsed = 0;
					else if (elapsed > 1000)
						elapsed = 1000;
					scrollOffset += scrollSpeed * elapsed / 1000f;
				}
				lastFrameTime = currentTime;
				hasNext = animate;

				// 右端が描画範囲の右端に揃うときの描画開始位置
				final float drawMin = width - contentWidth;
				// 左端と右端ではそれぞれ scrollSpeed*2 の移動量の間だけ止まって見える
				float drawLeft = 2 * scrollSpeed - scrollOffset;

				// 描画範囲を過ぎたら戻す
				if (drawLeft < drawMin - 2 * scrollSpeed) {
					scrollOffset = 0;
					drawLeft = 2 * scrollSpeed - scrollOffset;
				}

				// Worked case: width 100, content 300 and speed 50 give drawMin -200 and drawLeft
				// 100 - offset. Offsets 0..100 hold the origin at 0, 100..300 pan it to -200,
				// 300..400 hold it at -200, and past 400 the offset resets.
				float drawOrigin = drawLeft >= 0 ? 0 : Math.max(drawLeft, drawMin);
				drawItems(canvas, drawOrigin);
			} else {
				float drawOrigin;
				switch (alignment) {
					default:
					case Gravity.LEFT:
						drawOrigin = 0;
						break;
					case Gravity.CENTER_HORIZONTAL:
						drawOrigin = (width - contentWidth) / 2f;
						break;
					case Gravity.RIGHT:
						drawOrigin = width - contentWidth;
						break;
				}
				drawItems(canvas, drawOrigin);
			}
		} else {
			if (animate) {
				// 最後の描画からの経過時間を計測する
				float elapsed = currentTime - lastFrameTime;
				if (elapsed < 0)
					elapsed = 0;
				else if (elapsed > 1000)
					elapsed = 1000;
				scrollOffset += scrollSpeed * elapsed / 1000f;
			}
			lastFrameTime = currentTime;

			// Starting at width - offset makes the row enter from the right edge and move left as
			// the offset grows.
			float endPos = drawItems(canvas, width - scrollOffset);
			if (animate) {
				// Once the row's right end has left the view, no further frame is requested here;
				// the listener's onScrollLoop decides what follows.
				if (endPos <= 0 && isShown()) {
					post(loopRunnable);
				} else {
					hasNext = true;
				}
			}
		}

		// A fade colour of 0 or a zero width turns the edge fades off. The shaders are cached
		// because their coordinates depend on width and colour, which is why size and colour
		// changes clear them.
		if (fadeWidth > 0 && fadeColor != 0) {
			int height = getHeight();
			if (leftFadeShader == null) {
				leftFadeShader = new LinearGradient(0, 0, fadeWidth, 0,
					new int[]{fadeColor, 0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
			}
			paint.setShader(leftFadeShader);
			canvas.drawRect(0, 0, fadeWidth, height, paint);
			if (rightFadeShader == null) {
				rightFadeShader = new LinearGradient(width - fadeWidth, 0, width, 0,
					new int[]{0, fadeColor}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
			}
			paint.setShader(rightFadeShader);
			canvas.drawRect(width - fadeWidth, 0, width, height, paint);

			paint.setShader(null);
		}

		if (hasNext)
			ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		leftFadeShader = null;
		rightFadeShader = null;
	}

	LinearGradient leftFadeShader;

	LinearGradient rightFadeShader;

	public void setCallback(TickerScrollListener callback) {
		this.listener = callback;
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	/**
	 * Posted rather than called directly, so it runs after the current draw pass. Without a
	 * listener it restarts the pass itself.
	 */
	final Runnable loopRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onScrollLoop();
			} else {
				scrollOffset = 0;
				invalidate();
			}
		}
	};
}
