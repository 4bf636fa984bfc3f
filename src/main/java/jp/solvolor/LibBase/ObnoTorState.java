package jp.solvolor.LibBase;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

public enum ObnoTorState {
	Initial,
	Progress,
	Complete,
	Error,
	MultiArea;

	/**
	 * Prefix joined with the constant name to find the display string resource, for example
	 * "ObnoTorState2_Complete".
	 */
	final static private String resid_prefix = "ObnoTorState2_";
	public int getStringId(Context context) {
		return TextUtil.getEnumStringId(resid_prefix, name(), context);
	}
	/**
	 * Returns null for null or unknown names; callers treat null as "keep the default".
	 */
	public static ObnoTorState parse(String name){
		for( final ObnoTorState state : ObnoTorState.values() )
			if( state.name().equals(name) )
				return state;
		return null;
	}
}
