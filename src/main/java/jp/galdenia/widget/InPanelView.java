/*
 * A panel child that exposes its View, a separate touch entry point and a settable touch handler.
 */
package jp.galdenia.widget;

import android.view.MotionEvent;
import android.view.View;

public interface InPanelView {
	void setTouchEventHandler(TouchEventHandler th);
	boolean onTouchEvent_lv(MotionEvent ev);
	View getView();
}
