/*
 * Builds a read-only snapshot of tuner status from the JSON that SolvolorFmApi.request returns,
 * reading each field with a SolvolorFmApi STATUS_* key. When a key is absent, booleans default to
 * false, frequency and offTimerAt to 0, eventType and offReason to "", and error to null. The
 * no-argument constructor gives the same all-off values without any JSON.
 */
package jp.solvolor.LibBase;

import org.json.JSONObject;

public class SolvolorFmStatus {
    public final String  error;
    public final boolean isServiceAlive;
    public final String  eventType;
    public final boolean isA2DPConnected;
    public final boolean isAnalogModeEnabled;
    public final boolean isAnalogModeSupported;
    public final boolean isAntennaHeadset;
    public final boolean isAntennaInternal;
    public final boolean isStereo;
    public final boolean isStereoAllowed;
    public final boolean isFmOn;
    public final int     frequency;
    public final boolean isMuted;
    public final boolean isWillUseAnalogMode;
    public final boolean isSSRInProgress;
    public final boolean isSignal;
    public final boolean isFmLoopback;
    public final long    offTimerAt;
    public final String  offReason;

    public SolvolorFmStatus(JSONObject json) {
        // Stays null when the reply has no "error" key, so a non-null value marks a failed reply.
        error = json.optString(SolvolorFmApi.STATUS_ERROR, null);
        isServiceAlive = json.optBoolean(SolvolorFmApi.STATUS_SERVICE_ALIVE);
        eventType = json.optString(SolvolorFmApi.STATUS_EVENT_TYPE, "");
        isA2DPConnected = json.optBoolean(SolvolorFmApi.STATUS_A2DP_CONNECTED);
        isAnalogModeEnabled = json.optBoolean(SolvolorFmApi.STATUS_ANALOG_MODE_ENABLED);
        isAnalogModeSupported = json.optBoolean(SolvolorFmApi.STATUS_ANALOG_MODE_SUPPORTED);
        isAntennaHeadset = json.optBoolean(SolvolorFmApi.STATUS_ANTENNA_HEADSET);
        isAntennaInternal = json.optBoolean(SolvolorFmApi.STATUS_ANTENNA_INTERNAL);
        isStereo = json.optBoolean(SolvolorFmApi.STATUS_STEREO);
        isStereoAllowed = json.optBoolean(SolvolorFmApi.STATUS_STEREO_ALLOWED);
        isFmOn = json.optBoolean(SolvolorFmApi.STATUS_FM_ON);
        frequency = json.optInt(SolvolorFmApi.STATUS_FREQUENCY, 0);
        isMuted = json.optBoolean(SolvolorFmApi.STATUS_MUTED);
        isWillUseAnalogMode = json.optBoolean(SolvolorFmApi.STATUS_WILL_USE_ANALOG_MODE);
        isSSRInProgress = json.optBoolean(SolvolorFmApi.STATUS_SSR_IN_PROGRESS);
        isSignal = json.optBoolean(SolvolorFmApi.STATUS_SIGNAL);
        isFmLoopback = json.optBoolean(SolvolorFmApi.STATUS_FM_LOOPBACK);
        offTimerAt = json.optLong(SolvolorFmApi.STATUS_OFF_TIMER_AT, 0);
        // optString without a default returns "" when the key is absent, which matches the
        // no-argument constructor.
        offReason = json.optString(SolvolorFmApi.STATUS_OFF_REASON);
    }

    public SolvolorFmStatus() {
        error = null;
        isServiceAlive = false;
        eventType = "";
        isA2DPConnected = false;
        isAnalogModeEnabled = false;
        isAnalogModeSupported = false;
        isAntennaHeadset = false;
        isAntennaInternal = false;
        isStereo = false;
        isStereoAllowed = false;
        isFmOn = false;
        frequency = 0;
        isMuted = false;
        isWillUseAnalogMode = false;
        isSSRInProgress = false;
        isSignal = false;
        isFmLoopback = false;
        offTimerAt = 0;
        offReason = "";
    }
}
