/*
 * Stand-in for the PullToRefresh UI library (com.handmark.pulltorefresh), which no registry serves.
 * Written from the app's callers: only the members they use.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;

/**
 * One pull indicator: an icon, the state label and the "last updated" line. Its height is the
 * pull distance; 0 hides it.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

	final ImageView icon;
	final TextView label;
	final TextView subLabel;
	CharSequence pullLabel = "Pull to refresh";
	CharSequence releaseLabel = "Release to refresh";
	CharSequence refreshingLabel = "Loading...";
	final int contentSize;

	public LoadingLayout(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		float density = context.getResources().getDisplayMetrics().density;
		contentSize = (int) (64 * density + 0.5f);
		icon = new ImageView(context);
		int iconSize = (int) (32 * density + 0.5f);
		LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = (int) (8 * density + 0.5f);
		addView(icon, iconParams);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		label = new TextView(context);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		subLabel = new TextView(context);
		subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		subLabel.setVisibility(View.GONE);
		texts.addView(label);
		texts.addView(subLabel);
		addView(texts);
		reset();
	}

	/** The pull distance in pixels at which a release starts the refresh. */
	public int getContentSize() {
		return contentSize;
	}

	public void pullToRefresh() {
		label.setText(pullLabel);
	}

	public void releaseToRefresh() {
		label.setText(releaseLabel);
	}

	public void refreshing() {
		label.setText(refreshingLabel);
	}

	public void reset() {
		label.setText(pullLabel);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence text) {
		subLabel.setText(text);
		subLabel.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	@Override
	public void setPullLabel(CharSequence text) {
		pullLabel = text;
		label.setText(text);
	}

	@Override
	public void setRefreshingLabel(CharSequence text) {
		refreshingLabel = text;
	}

	@Override
	public void setReleaseLabel(CharSequence text) {
		releaseLabel = text;
	}
}
