/*
 * Stand-in for the PullToRefresh UI library (com.handmark.pulltorefresh), which no registry serves.
 * Written from the app's callers: only the members they use.
 */
package com.handmark.pulltorefresh.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * A vertical container around one scrollable view. Dragging past the top (PULL_FROM_START) or the
 * end (PULL_FROM_END) of the content opens that side's indicator; releasing it after the
 * indicator's full height starts a refresh and calls the listener. onRefreshComplete closes the
 * indicator again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		/** Called after a pull from the start (the top). */
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/** Called after a pull from the end (the bottom). */
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnSmoothScrollFinishedListener {
		void onSmoothScrollFinished();
	}

	static final float FRICTION = 2.0f;
	static final int SMOOTH_SCROLL_DURATION_MS = 200;

	final T refreshableView;
	final LoadingLayout headerLayout;
	final LoadingLayout footerLayout;
	Mode mode = Mode.PULL_FROM_START;
	Mode currentMode = Mode.PULL_FROM_START;
	State state = State.RESET;
	OnRefreshListener<T> onRefreshListener;
	OnRefreshListener2<T> onRefreshListener2;
	final int touchSlop;
	float initialMotionY, lastMotionY;
	boolean beingDragged;
	ValueAnimator animator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerLayout = new LoadingLayout(context);
		footerLayout = new LoadingLayout(context);
		refreshableView = createRefreshableView(context, attrs);
		addRefreshableView(refreshableView, headerLayout, footerLayout);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Puts the view and the two indicators in place; both indicators start at height 0. */
	protected abstract void addRefreshableView(T view, LoadingLayout header, LoadingLayout footer);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/** Sets how far an indicator is open. */
	protected abstract void setIndicatorHeight(LoadingLayout layout, int height);

	protected abstract int getIndicatorHeight(LoadingLayout layout);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final boolean isRefreshing() {
		return state == State.REFRESHING;
	}

	public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		LoadingLayoutProxy proxy = new LoadingLayoutProxy();
		if (includeStart) proxy.addLayout(headerLayout);
		if (includeEnd) proxy.addLayout(footerLayout);
		return proxy;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	/**
	 * Ends a refresh: the open indicator closes, then the listener (may be null) is called. Does
	 * nothing when no refresh is running.
	 */
	public final void onRefreshComplete(final OnSmoothScrollFinishedListener listener) {
		if (state != State.REFRESHING) return;
		state = State.RESET;
		final LoadingLayout layout = currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
		smoothScrollTo(layout, 0, new OnSmoothScrollFinishedListener() {
			@Override
			public void onSmoothScrollFinished() {
				layout.reset();
				if (listener != null) listener.onSmoothScrollFinished();
			}
		});
	}

	void smoothScrollTo(final LoadingLayout layout, int target, final OnSmoothScrollFinishedListener listener) {
		if (animator != null) animator.cancel();
		int from = getIndicatorHeight(layout);
		if (from == target) {
			if (listener != null) listener.onSmoothScrollFinished();
			return;
		}
		animator = ValueAnimator.ofInt(from, target);
		animator.setDuration(SMOOTH_SCROLL_DURATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setIndicatorHeight(layout, (Integer) a.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			boolean cancelled;

			@Override
			public void onAnimationCancel(Animator a) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator a) {
				if (!cancelled && listener != null) listener.onSmoothScrollFinished();
			}
		});
		animator.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || state == State.REFRESHING) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				initialMotionY = lastMotionY = event.getY();
				beingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!beingDragged) checkStartDrag(event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				beingDragged = false;
				break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || state == State.REFRESHING) return false;
		LoadingLayout layout = currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				initialMotionY = lastMotionY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Also starts here when no child took the touch (the events then skip the
				// intercept).
				if (!beingDragged && !checkStartDrag(event.getY())) return true;
				layout = currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
				lastMotionY = event.getY();
				float distance = currentMode == Mode.PULL_FROM_END
						? initialMotionY - lastMotionY : lastMotionY - initialMotionY;
				int height = Math.max(0, Math.round(distance / FRICTION));
				setIndicatorHeight(layout, height);
				if (height >= layout.getContentSize()) {
					if (state != State.RELEASE_TO_REFRESH) {
						state = State.RELEASE_TO_REFRESH;
						layout.releaseToRefresh();
					}
				} else if (state != State.PULL_TO_REFRESH) {
					state = State.PULL_TO_REFRESH;
					layout.pullToRefresh();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!beingDragged) return false;
				beingDragged = false;
				if (state == State.RELEASE_TO_REFRESH
						&& (onRefreshListener != null || onRefreshListener2 != null)) {
					state = State.REFRESHING;
					layout.refreshing();
					smoothScrollTo(layout, layout.getContentSize(), null);
					callRefreshListener();
				} else {
					state = State.RESET;
					final LoadingLayout closing = layout;
					smoothScrollTo(layout, 0, new OnSmoothScrollFinishedListener() {
						@Override
						public void onSmoothScrollFinished() {
							closing.reset();
						}
					});
				}
				return true;
		}
		return false;
	}

	/** Starts a drag once the finger has moved past the touch slop toward a side that may pull. */
	boolean checkStartDrag(float y) {
		float dy = y - lastMotionY;
		if (Math.abs(dy) > touchSlop) {
			if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
				currentMode = Mode.PULL_FROM_START;
				beingDragged = true;
			} else if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
				currentMode = Mode.PULL_FROM_END;
				beingDragged = true;
			}
			if (beingDragged) lastMotionY = y;
		}
		return beingDragged;
	}

	void callRefreshListener() {
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else if (onRefreshListener2 != null) {
			if (currentMode == Mode.PULL_FROM_END) {
				onRefreshListener2.onPullUpToRefresh(this);
			} else {
				onRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}
}
