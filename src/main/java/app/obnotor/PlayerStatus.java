/*
 * Immutable snapshot of FM player state read from a JSON object, one field per key. The
 * no-argument constructor produces the same values the JSON constructor gives for an empty object.
 */
package app.obnotor;

import org.json.JSONObject;

public class PlayerStatus {

    public final
    String 	error;

    public final
    boolean	serviceAlive;

    public final
    String	eventType;

    public final
    boolean	a2dpConnected;

    public final
    boolean	analogModeEnabled;

    public final
    boolean	analogModeSupported;

    public final
    boolean	antennaHeadset;

    public final
    boolean	antennaInternal;

    public final
    boolean	stereo;

    public final
    boolean	stereoAllowed;

    public final
    boolean	fmOn;

    public final
    int 	frequency;

    public final
    boolean	muted;

    public final
    boolean	willUseAnalogMode;

    public final
    boolean	ssrInProgress;

    public final
    boolean	signal;

    public final
    boolean	fmLoopback;

    public final
    long	offTimerAt;

    public final
    String	offReason;

    public
    PlayerStatus(JSONObject json) {
        // The null fallback lets callers tell "no error key" apart from an empty error string.
        this.error = json.optString("error", null);
        // Each optBoolean gives false when its key is absent, so missing flags read as off.
        this.serviceAlive = json.optBoolean("service_alive");
        this.eventType = json.optString("EventType", "");
        this.a2dpConnected = json.optBoolean("A2DPConnected");
        this.analogModeEnabled = json.optBoolean("AnalogModeEnabled");
        this.analogModeSupported = json.optBoolean("AnalogModeSupported");
        this.antennaHeadset = json.optBoolean("AntennaHeadset");
        this.antennaInternal = json.optBoolean("AntennaInternal");
        this.stereo = json.optBoolean("Stereo");
        this.stereoAllowed = json.optBoolean("StereoAllowed");
        this.fmOn = json.optBoolean("FmOn");
        // 0 marks an absent frequency.
        this.frequency = json.optInt("Frequency", 0);
        this.muted = json.optBoolean("Muted");
        this.willUseAnalogMode = json.optBoolean("WillUseAnalogMode");
        this.ssrInProgress = json.optBoolean("SSRInProgress");
        this.signal = json.optBoolean("Signal");
        this.fmLoopback = json.optBoolean("FmLoopback");
        // 0 when no off timer is reported.
        this.offTimerAt = json.optLong("OffTimerAt", 0);
        // Without a fallback, optString gives "" when the key is absent, matching the default
        // constructor.
        this.offReason = json.optString("OffReason");
    }

    /**
     * All-off state that can stand in before any JSON arrives.
     */
    public
    PlayerStatus() {
        this.error = null;
        this.serviceAlive = false;
        this.eventType = "";
        this.a2dpConnected = false;
        this.analogModeEnabled = false;
        this.analogModeSupported = false;
        this.antennaHeadset = false;
        this.antennaInternal = false;
        this.stereo = false;
        this.stereoAllowed = false;
        this.fmOn = false;
        this.frequency = 0;
        this.muted = false;
        this.willUseAnalogMode = false;
        this.ssrInProgress = false;
        this.signal = false;
        this.fmLoopback = false;
        this.offTimerAt = 0;
        this.offReason = "";
    }
}
