/*
 * Stand-in for the PullToRefresh UI library (com.handmark.pulltorefresh), which no registry serves.
 * Written from the app's callers: only the members they use.
 */
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/** The labels and icon of the pull indicators, set through getLoadingLayoutProxy(). */
public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);

	void setLoadingDrawable(Drawable drawable);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
