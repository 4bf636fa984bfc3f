package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One log request to send, with the callback that receives its status code and response.
 */
class PP3CLogSendObj(
    val requestBody: String,
    val callback: (String?, String?) -> Unit
)
