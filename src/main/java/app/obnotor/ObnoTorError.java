package app.obnotor;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

public enum ObnoTorError {
	CancelByUIDeactivated,
	CancelByDispose,
	CancelByRestart,
	ModuleCancelled,
	
	/**
	 * Every other constant is a failure; ObnoTorInfo treats anything but NoError as a sticky
	 * error that blocks later state changes.
	 */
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
	UpdateRequired,
	;


	// 完全一致
	public static ObnoTorError fromName(final String name) {
		for (final ObnoTorError v : values()) {
			if (v.name().equals(name)) return v;
		}
		return null;
	}
	
    /**
     * The resource name is the prefix plus the constant name, so renaming a constant breaks its
     * message lookup.
     */
    public int getMessageResId(final Context c) {
        return TextUtil.getResourceId("ObnoTorError2_", name(), c);
    }
}
