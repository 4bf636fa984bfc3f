package app.obnotor;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

public enum ObnoTorState {
	Initial,
	Progress,
	Complete,
	Error,
	MultiArea,
	;

	// 完全一致
	public static ObnoTorState fromName(final String name) {
		for (final ObnoTorState v : values()) {
			if (v.name().equals(name)) return v;
		}
		return null;
	}
	
    /**
     * Renaming a constant changes the looked-up resource name.
     */
    public int getMessageResId(final Context c) {
        return TextUtil.getResourceId("ObnoTorState2_", name(), c);
    }
}
