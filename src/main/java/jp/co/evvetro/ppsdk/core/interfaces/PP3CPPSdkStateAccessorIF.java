package jp.co.evvetro.ppsdk.core.interfaces;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the state of the SDK. Written in Java so that Kotlin callers can use both
 * getPPSdkState() and the property form ppSdkState, as they do.
 */
public interface PP3CPPSdkStateAccessorIF {
    @NotNull
    PP3CPPSdkState getPPSdkState();
}
