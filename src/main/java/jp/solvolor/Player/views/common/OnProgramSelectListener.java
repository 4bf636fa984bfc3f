/*
 * Single-method callback for handing one GuideParser.ProgramItem to an implementing listener.
 */
package jp.solvolor.Player.views.common;

import app.obnotor.GuideParser;

public interface OnProgramSelectListener {
    void onProgramSelected(GuideParser.ProgramItem item);
}
