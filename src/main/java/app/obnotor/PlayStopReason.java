package app.obnotor;

import android.content.Context;

import jp.solvolor.LibUtil.TextUtil;

public enum PlayStopReason {
	NoError,
	Offtimer_Elapsed,
	UserControl,
	Unknown,
	WillRestart,
	Error_Audio_Output,
	Error_Decoder,
	SessionErrorRetryExpire,
	Service_Exit,
	SplashProgress,
	Headset_Unplug,
	Audio_Unplug,
	PhoneStart,
	AudioFocusLost,
	AppExit,
	AreaChanged,
	StreamListError,
	DisabledBackgroundPlay,
	IncorrectAppID,
	LoginStateChanged,
	LoginStateChangedSilent,
	PlayListFinished,
	Stopper,
	TimeShiftLimiter,
	TimeShiftTooOld,
	TimeShiftTooYoung,
	TimeShiftTooLarge,
	TimeShiftNotAllowed,
	TimeShiftTooBufferNotEnough,
	TimeShiftBadParameter,
	TimeShiftUnsupportedStation,
	;

	// 完全一致
	public static PlayStopReason fromName(final String name) {
		for (final PlayStopReason v : values()) {
			if (v.name().equals(name)) return v;
		}
		return null;
	}
	
    /**
     * The resource name is built from the constant name, so renaming a constant needs a matching
     * string resource.
     */
    public int getMessageResId(final Context c) {
        return TextUtil.getResourceId("PlayStop2_", name(), c);
    }
}
