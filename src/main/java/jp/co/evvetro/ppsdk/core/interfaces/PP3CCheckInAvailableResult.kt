/*
 * Carries a check-in availability code and an optional error message; both can be reassigned.
 */
package jp.co.evvetro.ppsdk.core.interfaces

data class PP3CCheckInAvailableResult(
    var code: String,
    var errorMessage: String?
)
