package jp.co.evvetro.ppsdk.core.interfaces

/**
 * State of the SDK as a whole, as PP3CPPSdkStateAccessorIF reports it.
 */
enum class PP3CPPSdkState {
    LOADING,
    WORK,
    STOP,
    REMOTE_STOP,
}
