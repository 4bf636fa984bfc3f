package jp.solvolor.LibUtil;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view and all of its descendants, handing each to a visitor (the newer name of
 * jp.galdenia.view.ViewGroupTraverser).
 */
public class ViewUpdater {

	public interface ViewVisitor {
		void visit(View view);
	}

	/**
	 * Visits view itself, then its children depth-first. A null view does nothing.
	 */
	public static void forEachView(View view, ViewVisitor visitor) {
		if (view == null) return;
		visitor.visit(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0, n = group.getChildCount(); i < n; i++) {
				forEachView(group.getChildAt(i), visitor);
			}
		}
	}
}
