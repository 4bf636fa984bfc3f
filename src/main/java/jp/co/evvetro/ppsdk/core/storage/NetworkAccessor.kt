/*
 * Sends the SDK's HTTP requests and, when request history saving is enabled, records each request
 * and its outcome. The two auth methods build a JSON body with os, app, uuid and time, sign a
 * string made of a fixed prefix, the package name and the current UTC day, and hand everything to
 * requestUrl. requestUrl opens one HttpURLConnection, writes the body for POST, and returns the
 * status code and body as a pair of strings. It also builds a history entry and appends it in its
 * finally block. sendMultiLog runs several log posts through requestUrl on a small thread pool.
 */
package jp.co.evvetro.ppsdk.core.storage

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.util.AppAuthSigner
import jp.co.evvetro.ppsdk.core.util.RequestHistoryUtil

import org.json.JSONArray
import org.json.JSONObject

internal class NetworkAccessor(private val sdkContext: PP3CSDKContextIF) :
    PP3CNetworkAccessorIF {
    companion object {
        /**
         * sendMultiLog compares each result code with this string; any other code, null included,
         * stops later sends.
         */
        private const val LOG_PROCESS_STOP_STATUS = "200"
        /**
         * Joins every line with no separator, because forEachLine drops line terminators, so a
         * body of "a\nb" comes back as "ab". forEachLine closes the reader and with it the stream.
         * The reader decodes with the platform default charset.
         */
        fun readStream(inputStream: BufferedInputStream): String {
            val bufferedReader =
                BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            bufferedReader.forEachLine { stringBuilder.append(it) }
            return stringBuilder.toString()
        }
    }

    /**
     * Returns requestUrl's pair of status code and body. It differs from requestGetUserInfo only
     * in the APPAUTH prefix and the extra ppsdk_ver field.
     */
    override fun requestAppAuth(
        appAuthUrl: String,
        packageName: String,
        appAuthKey: String
    ): Pair<String?, String?> {
        val headers = HashMap<String, String>()
        headers["Content-type"] = "application/json"
        PP3CNetworkAccessorIF.getDefaultUserAgent()
            ?.let { headers["User-Agent"] = it }
        headers["App-Name"] = packageName
        headers["OS"] = "and"

        // Left empty, so requestUrl appends no query string.
        val queryParams = HashMap<String, String>()

        val requestLog = JSONObject()
        // Epoch milliseconds as a decimal string, taken separately from the UTC day used for
        // signing.
        val timeStamp = Date().time.toString()
        requestLog.put("os", "android")
        requestLog.put("app", packageName)
        requestLog.put("uuid", sdkContext.userDataAccessor.uuid)
        requestLog.put("time", timeStamp)

        // The current UTC day as eight digits (yyyyMMdd). If anything throws, it becomes empty and
        // authbase then ends with the trailing underscore.
        val ppDate = try {
            val tz = TimeZone.getTimeZone("UTC")
            val c: Calendar = Calendar.getInstance(tz)
            val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
            // The formatter needs the UTC zone as well; otherwise format would use the device zone
            // and could produce a different day from the calendar's.
            formatter.timeZone = tz
            formatter.format(c.time)
        } catch (_: Exception) {
            ""
        }
        // For the package "com.example.app", this gives "PP3API-APPAUTH_android_com.example.app_"
        // followed by the eight date digits.
        val authbase = "PP3API-APPAUTH_android_${packageName}_${ppDate}"

        val app_auth = AppAuthSigner.sign(appAuthKey, authbase)
        requestLog.put("app_auth", app_auth)
        requestLog.put("ppsdk_ver", "3.10.1")

        val requestBody = requestLog.toString()

        return requestUrl(
            "POST", headers,
            appAuthUrl, queryParams, requestBody
        )
    }

    /**
     * Follows the same steps as requestAppAuth but signs a USERINFO prefix and sends no ppsdk_ver.
     */
    override fun requestGetUserInfo(
        appAuthUrl: String,
        packageName: String,
        appAuthKey: String
    ): Pair<String?, String?> {
        val headers = HashMap<String, String>()
        headers["Content-type"] = "application/json"
        PP3CNetworkAccessorIF.getDefaultUserAgent()
            ?.let { headers["User-Agent"] = it }
        headers["App-Name"] = packageName
        headers["OS"] = "and"

        val queryParams = HashMap<String, String>()

        val requestLog = JSONObject()
        val timeStamp = Date().time.toString()
        requestLog.put("os", "android")
        requestLog.put("app", packageName)
        requestLog.put("uuid", sdkContext.userDataAccessor.uuid)
        requestLog.put("time", timeStamp)

        val ppDate = try {
            val tz = TimeZone.getTimeZone("UTC")
            val c: Calendar = Calendar.getInstance(tz)
            val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
            formatter.timeZone = tz
            formatter.format(c.time)
        } catch (_: Exception) {
            ""
        }
        val authbase = "PP3API-USERINFO_android_${packageName}_${ppDate}"

        val app_auth = AppAuthSigner.sign(appAuthKey, authbase)
        requestLog.put("app_auth", app_auth)

        val requestBody = requestLog.toString()

        return requestUrl(
            "POST", headers,
            appAuthUrl, queryParams, requestBody
        )
    }

    /**
     * The first element is the HTTP status as a string. The second is the body, and only for
     * status 200. A caught timeout, IO or interrupt exception leaves both null. Other exceptions
     * propagate after the finally block has logged.
     */
    override fun requestUrl(
        method: String,
        headers: HashMap<String, String>,
        url: String,
        queryParams: HashMap<String, String>,
        requestBody: String
    ): Pair<String?, String?> {
        headers.toString()
        queryParams.toString()
        var connection: HttpURLConnection? = null
        // Stays (null, null) when a caught exception fires before the status is read, and finally
        // then logs a null response code.
        var result: Pair<String?, String?> = null to null
        val requestLog = JSONObject()
        // リクエスト履歴保存が有効な場合のみ、リクエスト内容を記録する
        var isRequestHistorySaveEnabled = false
        var responseHeader = ""
        try {
            // Read once per call, so the same setting decides both what is captured and whether
            // the entry is appended in finally.
            isRequestHistorySaveEnabled =
                RequestHistoryUtil.isRequestHistorySaveEnabled(sdkContext.applicationContext)
            if (isRequestHistorySaveEnabled) {
                requestLog.put("request_time", System.currentTimeMillis())
                requestLog.put("request_url", url)
                requestLog.put("request_method", method)
                requestLog.put("request_headers", headers)
                requestLog.put("request_queryParams", queryParams)
                requestLog.put("request_requestBody", requestBody)
            }
            var urlString = url
            // Values are form-encoded, so {"a b": "x&y"} becomes "?a+b=x%26y". Pair order follows
            // HashMap iteration, not insertion order.
            if (queryParams.size > 0) {
                var paramStr = ""
                for ((key, value) in queryParams) {
                    if (paramStr.isNotEmpty()) paramStr += "&"
                    paramStr += URLEncoder.encode(key, "UTF-8") + "=" +
                            URLEncoder.encode(value, "UTF-8")
                }
                urlString = "$urlString?$paramStr"
            }

            // 接続先設定と接続
            connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx arrives as a non-200 status with a null body.
            connection.instanceFollowRedirects = false
            // Output is enabled for any method except GET, but a body is written only for POST.
            connection.doOutput = method != "GET"
            connection.doInput = true

            // connection timeout を3s に固定
            connection.connectTimeout = 3000
            connection.readTimeout = 30000 // 30sec

            // header
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }

            connection.connect()

            // request body
            if (method == "POST") {
                // Closing the PrintStream closes the connection's output stream, which sends the
                // body before the status is read. Text is encoded with the platform default
                // charset.
                val ps = PrintStream(connection.outputStream)
                ps.print(requestBody)
                ps.close()
            }
            if (isRequestHistorySaveEnabled) {
                // Get HttpResponse Header
                if (connection.headerFields.isNotEmpty()) {
                    // Shadows the headers parameter. Each response header becomes a one-key object
                    // in an array. HttpURLConnection reports the status line under a null key, and
                    // that entry gets a numbered placeholder key. count only advances for null
                    // keys.
                    val headers = JSONArray()
                    var count = 1
                    for ((key, value) in connection.headerFields) {
                        val header = JSONObject()
                        header.put(key ?: "キー無し_${count++}", value)
                        headers.put(header)
                    }
                    if (headers.length() > 0)
                        responseHeader = headers.toString()
                }
            }
            val responseCode = connection.responseCode
            // Only 200 counts as success. A 201 or 204 takes the else branch and returns a null
            // body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // read response
                val response = readStream(BufferedInputStream(connection.inputStream))
                result = responseCode.toString() to response
            } else {
                if (isRequestHistorySaveEnabled) {
                    // The error stream may be null. The error body goes only into the history
                    // entry and is not returned to the caller.
                    connection.errorStream?.let {
                        val errorResponse = readStream(BufferedInputStream(it))
                        requestLog.put("request_response_data", errorResponse)
                    }
                }
                result = responseCode.toString() to null
            }
            result.toString()
        } catch (e: SocketTimeoutException) {
            e.toString()
        } catch (e: IOException) {
            e.toString()
        } catch (e: InterruptedException) {
            e.toString()
        } finally {
            // Runs on success and on any exception, so a history entry is appended even for failed
            // or timed-out requests.
            connection?.disconnect()
            if (isRequestHistorySaveEnabled) {
                // リクエストの結果ログを追加
                requestLog.put("request_response_code", result.first)
                // Both branches append the entry. The 200 branch also records the body, while a
                // non-200 entry keeps any error body stored earlier.
                if (result.first == "200") {
                    requestLog.put("request_response_data", result.second)
                    requestLog.put("request_response_headers", responseHeader)
                    // リクエスト履歴に追加
                    RequestHistoryUtil.appendRequestHistory(
                        sdkContext.sharePreferenceAccessor,
                        requestLog
                    )
                } else {
                    requestLog.put("request_response_headers", responseHeader)
                    RequestHistoryUtil.appendRequestHistory(
                        sdkContext.sharePreferenceAccessor,
                        requestLog
                    )
                }
            }
        }
        return result
    }

    /**
     * Blocks the caller until every task finishes or three minutes pass. Each task posts
     * obj.requestBody with the shared headers and no query params, then passes code and body to
     * obj.callback. Once any result is not "200", tasks that start afterwards skip sending and
     * their callbacks never run. Tasks already running still complete.
     */
    override fun sendMultiLog(
        headers: HashMap<String, String>,
        url: String,
        logSendObjs: ArrayList<PP3CLogSendObj>
    ) {
        // At most three requests are in flight at once. Tasks start in list order, but finishing
        // order is not fixed.
        val executorService: ExecutorService = Executors.newFixedThreadPool(3)
        var stopProcessingFlg = false
        for (obj in logSendObjs) {
            executorService?.execute {
                // ログ送信（失敗した場合は以降の送信を中止する）
                if (!stopProcessingFlg) {
                    try {
                        val result = requestUrl(
                            "POST",
                            headers,
                            url,
                            HashMap(),
                            obj.requestBody
                        )
                        // Setting this flag only affects tasks that have not yet checked it. The
                        // failing task still invokes its own callback below.
                        if (result.first != LOG_PROCESS_STOP_STATUS) {
                            stopProcessingFlg = true
                        }
                        result.toString()
                        Thread.currentThread().toString()
                        // The callback runs on a pool thread, not the caller's thread.
                        obj.callback.invoke(result.first, result.second)
                    } catch (e: Exception) {
                        e.message
                        Thread.currentThread().toString()
                    }
                }
            }
        }
        executorService?.shutdown()
        // Returns after three minutes even if tasks are still running; those keep running on the
        // pool threads.
        executorService?.awaitTermination(3L, TimeUnit.MINUTES)
    }
}
