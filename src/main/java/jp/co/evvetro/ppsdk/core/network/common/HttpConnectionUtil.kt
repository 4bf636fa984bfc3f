/*
 * Builds and opens a GET HttpURLConnection for a URL string, with fixed timeouts and the
 * platform's default User-Agent copied onto the request. Any failure while building or connecting
 * yields null instead of an exception, so callers must check for null before reading.
 */
package jp.co.evvetro.ppsdk.core.network.common

import android.text.TextUtils
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP接続を構成するクラス
 *
 */
object HttpConnectionUtil {

    /**
     * GETで接続したHttpURLConnectionを返す。失敗時はnull。
     *
     * @param requestUrl requestUrl
     * @return conn HttpURLConnection
     */
    @JvmStatic
    fun openGetConnection(requestUrl: String): HttpURLConnection? {
        return try {
            // URL情報と接続情報を設定する
            val url = URL(requestUrl)
            val conn = url.openConnection() as HttpURLConnection
            // タイムアウト時間設定
            conn.readTimeout = 60000
            conn.connectTimeout = 60000
            conn.requestMethod = "GET"
            // User-Agentを設定する(Android標準エンジンの情報を引き継ぐ)
            try {
                val userAgent = System.getProperty("http.agent")
                // An unset or empty http.agent property leaves the header out rather than sending
                // an empty value.
                if (!TextUtils.isEmpty(userAgent)) {
                    conn.setRequestProperty("User-Agent", userAgent)
                }
            } catch (e: Exception) {
                e.message
            }
            // ヘッダー情報をデバッグ
            val properties: Map<String, List<String>> = conn.requestProperties
            properties.toString()
            // 接続する
            conn.connect()
            conn
        } catch (e: Exception) {
            e.printStackTrace()
            e.message
            null
        }
    }
}
