/*
 * Error and cancellation codes. Each code maps to a localized string resource named by a fixed
 * prefix plus the constant's name, and can be parsed back from that name.
 */
package jp.solvolor.LibBase;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

public enum ObnoTorError {
	CancelByUIDeactivated,
	CancelByDispose,
	CancelByRestart,
	ModuleCancelled,
	NoError,
	
	ConfigResponseError,
	ConfigNetworkError,
	ConfigDataError,
	
	Auth1AuthError,
	Auth1ResponseError,
	Auth1NetworkError,
	Auth1DataError,
	Auth1TokenError,
	
	Auth2AuthError,
	Auth2ResponseError,
	Auth2NetworkError,
	Auth2DataError,
	
	StationListNetworkError,
	StationListDataError,
	
	KeyError,
	AreaChanged,
	OutArea,

	
	AppHeaderMissing,
	Network,
	BadInfo,

	Resource,
	MissingConnection,
	MissingWirelessNetwork,

	MissingLocationProvider,
	MockLocation,
	DocomoCellLocationFailed,
	
	MemoryError,
	
	LoginStateChanged,
	MissingPermission,
	UpdateInfoUrlMissing,
	UpdateInfoResponseError,
	UpdateInfoNetworkError,
	UpdateInfoDataError,
	UpdateRequired;
	;
	
	private final static String resid_prefix ="ObnoTorError2_";
	public int getStringId(Context context){
		// For example, NoError is looked up as the resource name ObnoTorError2_NoError.
		return TextUtil.getEnumStringId(resid_prefix,name(), context);
	}
	
	public static ObnoTorError parse(String s){
		for(ObnoTorError v : values()){
			// The match against name() is exact and case-sensitive.
			if(v.name().equals(s)) return v;
		}
		// An unknown or null string gives null, so callers must check the result.
		return null;
	}
}
