/*
 * A callback that gets a touch event together with the InPanelView it came from.
 */
package jp.galdenia.widget;

import android.view.MotionEvent;

public interface TouchEventHandler {
	boolean onTouchEventEx(MotionEvent ev,InPanelView view);
}
