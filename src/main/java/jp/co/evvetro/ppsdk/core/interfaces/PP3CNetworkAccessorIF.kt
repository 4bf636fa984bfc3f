package jp.co.evvetro.ppsdk.core.interfaces

/**
 * HTTP requests of the SDK. Each request returns the response code and the response body, either
 * of which is null when the request failed before it was read.
 */
interface PP3CNetworkAccessorIF {
    fun requestAppAuth(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>
    fun requestGetUserInfo(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>
    fun requestUrl(
        method: String,
        headers: HashMap<String, String>,
        url: String,
        queryParams: HashMap<String, String>,
        requestBody: String
    ): Pair<String?, String?>
    fun sendMultiLog(headers: HashMap<String, String>, url: String, logSendObjs: ArrayList<PP3CLogSendObj>)

    companion object {
        /** The vendor's app-auth endpoint. */
        const val appAuthUrl = "https://app-auth.sdk-vendor.example/ppsdk3/appauth"

        /**
         * The platform's default user agent (the "http.agent" system property), or null when it
         * is not set.
         */
        fun getDefaultUserAgent(): String? = System.getProperty("http.agent")
    }
}
