package jp.solvolor.Player.views.common;

import jp.solvolor.LibBase.SolvolorProgram;

/**
 * Callback fired when a program item is chosen in a view.
 */
public interface OnProgramSelectListener {
    void onProgramSelected(SolvolorProgram.Item item);
}
