/*
 * Performs a blocking HTTP GET for JSON or gzipped JSON and returns the body text, optionally
 * logging the exchange. fetchResponse opens the connection through openConnection2, collects
 * response headers and the status code, reads the body only on HTTP 200, then disconnects. When
 * request history saving is enabled, request details are gathered into one JSONObject and, in the
 * finally block, completed with response code, body and headers before being appended through
 * RequestHistoryUtil, so failed requests are recorded too. Failures are caught and show up as a
 * null result.
 */
package jp.co.evvetro.ppsdk.core.storage.s3access

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.util.RequestHistoryUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

internal abstract class HttpFetcher {

    companion object {

        /**
         * Builds and connects a GET with 60-second connect and read timeouts, sending the
         * platform's http.agent as User-Agent when set and each caller header value trimmed;
         * caller headers are applied afterwards, so a User-Agent pair in header replaces it. Any
         * exception gives null instead of a connection.
         */
        private fun openConnection2(url: String, header: ArrayList<Pair<String, String>>): HttpURLConnection? {
            try {
                val url = URL(url)
                val conn = url.openConnection() as HttpURLConnection
                conn.readTimeout = 60000
                conn.connectTimeout = 60000
                conn.requestMethod = "GET"

                try {
                    val userAgent = System.getProperty("http.agent")
                    if (!TextUtils.isEmpty(userAgent)) {
                        conn.setRequestProperty("User-Agent", userAgent)
                    }
                } catch (e: Exception) {
                    e.message
                }

                // リクエストヘッダーを設定
                header.forEach {
                    conn.setRequestProperty(it.first, it.second.trim())
                }

                conn.requestProperties.toString()
                conn.connect()
                return conn
            } catch (e: Exception) {
                e.printStackTrace()
                e.message

                return null
            }
        }

        @JvmStatic
        fun fetchResponse(context: Context,
                          sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
                          urlStr: String,
                          header: ArrayList<Pair<String, String>>
        ): String? {
            var isRequestHistorySaveEnabled = false
            var requestTime = JSONObject()
            var httpCode = "" // 後でレスポンスコードが入る
            var httpData: String? = null // 後でレスポンスbodyデータが入る
            var httpHeaders: String = "" // 後でレスポンスヘッダーが入る

            try {
                isRequestHistorySaveEnabled = RequestHistoryUtil.isRequestHistorySaveEnabled(context)
                val conn = openConnection2(urlStr, header)
                // These request fields are recorded after openConnection2 has already connected,
                // so request_time is the time just after connecting, and they are written even
                // when conn is null.
                if (isRequestHistorySaveEnabled) {
                    //フラグON時のみリクエストデータを取得(負荷軽減のため)
                    requestTime.put("request_time", System.currentTimeMillis())
                    requestTime.put("request_url", urlStr)
                    requestTime.put("request_method", "GET")
                    requestTime.put("request_headers", header)
                    requestTime.put("request_queryParams", HashMap<String, String>())
                    requestTime.put("request_requestBody", JSONObject())
                }

                if (conn != null) {
                    if (conn.headerFields.isNotEmpty()) {
                        val headerJson = JSONArray() // JSONObject ではなく JSONArrar
                        // Header entries with a null key, such as the status line in
                        // HttpURLConnection, get numbered names: the first becomes キー無し_1, the
                        // next キー無し_2.
                        var unTitledCount = 1 // 名無しカウント
                        for (entry in conn.headerFields.entries) {
                            if (entry.key == "X-Cache") {
                                entry.value[0].contains("Hit")
                            }
                            if (isRequestHistorySaveEnabled) {
                                // keyなしのデータ(key:null のものがある)に対し、独自のキーを乗せる
                                val json = JSONObject().put(
                                    entry.key ?: "キー無し_${unTitledCount++}",
                                    entry.value
                                )
                                headerJson.put(json) // JSONObject ではなく JSONArray にする
                            }
                        }
                        if (headerJson.length() > 0) {
                            httpHeaders = headerJson.toString()
                        }
                    }

                    // The code is recorded for every response that reaches here, but only 200
                    // yields body data.
                    httpCode = conn.responseCode.toString()

                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        var result: String? = null

                        // URLの拡張子でレスポンス形式(json / json.gz)を判定
                        if (urlStr.indexOf(".json?") != -1) {
                            val reader = BufferedReader(InputStreamReader(conn.inputStream))
                            val results = StringBuilder()
                            // Lines are joined with their line breaks removed; this branch decodes
                            // with the platform default charset, while the gzip branch names utf-8
                            // explicitly.
                            reader.forEachLine {
                                //レスポンスを繋げる
                                results.append(it)
                            }
                            result = results.toString()
                        } else if (urlStr.indexOf(".json.gz?") != -1) {
                            val `is` = GZIPInputStream(conn.inputStream)
                            val br = BufferedReader(InputStreamReader(`is`, "utf-8"))
                            val sb = StringBuffer()
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                sb.append(line)
                            }
                            val doc: String = sb.toString()
                            result = doc
                        }
                        httpData = result
                    } else {
                        // 200以外のコードは未処理
                        conn.responseCode
                    }
                    try {
                        conn.disconnect()
                    } catch (e: Exception) {
                        e.message
                    }
                } else {
                    // conn == null
                }
            } catch (e: Exception) {
                e.message
            } finally {
                // Runs on every path, including exceptions and a null connection, in which case
                // history can hold an empty code, null data and empty headers.
                if (isRequestHistorySaveEnabled) {
                    //フラグON時のみリクエストデータを取得(負荷軽減のため)
                    requestTime.put("request_response_code", httpCode)
                    requestTime.put("request_response_data", httpData)
                    requestTime.put("request_response_headers", httpHeaders)
                    RequestHistoryUtil.appendRequestHistory(sharePreferenceAccessor, requestTime)
                }
            }

            // Null means no connection, a non-200 status, an unrecognized URL pattern or an error
            // while reading.
            return httpData
        }

    }
}
