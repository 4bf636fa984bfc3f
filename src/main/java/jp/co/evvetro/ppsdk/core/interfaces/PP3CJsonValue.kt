package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One value read from a JSON object: whether the key exists, whether it holds null, and the value
 * itself (null when absent or of another type than the one asked for).
 */
class PP3CJsonValue(
    val isKeyExist: Boolean,
    val isNull: Boolean,
    val value: Any?
)
