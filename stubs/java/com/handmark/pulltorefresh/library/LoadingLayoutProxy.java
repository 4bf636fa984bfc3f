/*
 * Stand-in for the PullToRefresh UI library (com.handmark.pulltorefresh), which no registry serves.
 * Written from the app's callers: only the members they use.
 */
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.ArrayList;

/** Forwards each setting to the start and/or end indicator it was made for. */
public class LoadingLayoutProxy implements ILoadingLayout {

	private final ArrayList<LoadingLayout> layouts = new ArrayList<>();

	void addLayout(LoadingLayout layout) {
		if (layout != null) layouts.add(layout);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		for (LoadingLayout l : layouts) l.setLastUpdatedLabel(label);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		for (LoadingLayout l : layouts) l.setLoadingDrawable(drawable);
	}

	@Override
	public void setPullLabel(CharSequence label) {
		for (LoadingLayout l : layouts) l.setPullLabel(label);
	}

	@Override
	public void setRefreshingLabel(CharSequence label) {
		for (LoadingLayout l : layouts) l.setRefreshingLabel(label);
	}

	@Override
	public void setReleaseLabel(CharSequence label) {
		for (LoadingLayout l : layouts) l.setReleaseLabel(label);
	}
}
