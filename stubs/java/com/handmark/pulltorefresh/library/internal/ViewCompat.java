/*
 * Stand-in for the PullToRefresh UI library (com.handmark.pulltorefresh), which no registry serves.
 * Written from the app's callers: only the members they use.
 */
package com.handmark.pulltorefresh.library.internal;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Small view helpers of the library. */
public class ViewCompat {

	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}
}
