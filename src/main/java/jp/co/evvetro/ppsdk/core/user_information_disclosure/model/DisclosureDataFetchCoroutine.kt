/*
 * Appends data.json.gz to the model's urlPath, fetches it, and leaves the response in jsonHolder
 * for the parse step to read.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import kotlin.jvm.internal.Ref

/**
 * JSONファイルをURLからダウンロードするCoroutine処理
 *
 * @param jsonHolder ダウンロード結果の送信先
 */
internal fun DisclosureModel.fetchDisclosureData(jsonHolder: Ref.ObjectRef<String?>) {
    val finalURL = StringBuilder(urlPath).append("/data.json.gz").toString()
    val response = this.request.fetch(finalURL)
    jsonHolder.element = response
}
