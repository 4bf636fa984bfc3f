/*
 * Turns the downloaded string in jsonHolder into a DisclosureInfo written to resultHolder. An
 * empty string, a status_code other than 2000, a null content field or any parse exception all
 * produce the model's error info instead.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.text.TextUtils
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo
import jp.co.evvetro.ppsdk.core.util.JsonFieldUtil
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * ダウンロードしたJSON文字列を解析するCoroutine処理
 *
 * @param jsonHolder 解析対象のJSON文字列
 * @param outerRepository DisclosureModelインスタンスへの参照
 * @param resultHolder 解析結果の送信先
 */
internal fun parseDisclosureJson(
    jsonHolder: Ref.ObjectRef<String?>,
    outerRepository: DisclosureModel,
    resultHolder: Ref.ObjectRef<DisclosureInfo?>,
) {
    // A null download leaves resultHolder untouched, so the caller must supply the fallback.
    jsonHolder.element?.let { jsonString ->
        var info: DisclosureInfo
        if (TextUtils.isEmpty(jsonString)) {
            info = DisclosureModel.createErrorInfo()
        } else {
            info = DisclosureInfo()
            try {
                val jsonObject = JSONObject(jsonString)
                // For {"status_code":2000,"data":{...}} the title and content of data are copied;
                // a null status_code or a value such as 500 falls through to the error info.
                if (!jsonObject.isNull("status_code") && jsonObject.has("status_code") && 2000 == jsonObject.getInt("status_code")) {
                    val data = jsonObject.getJSONObject("data")
                    info.title = JsonFieldUtil.getStringField("title", data)
                    info.message = JsonFieldUtil.getStringField("content", data)
                    if (info.message != null) {
                        JsonFieldUtil.getStringField("image_url", data)
                        JsonFieldUtil.getStringField("supplement", data)
                        JsonFieldUtil.getStringField("link", data)
                        JsonFieldUtil.getStringField("link_text", data)
                    } else {
                        // A null message replaces the partly filled info, so a title alone never
                        // reaches the caller.
                        info = DisclosureModel.createErrorInfo()
                    }
                } else {
                    info = DisclosureModel.createErrorInfo()
                }
            } catch (e: Exception) {
                e.message
                info = DisclosureModel.createErrorInfo()
            }
        }
        resultHolder.element = info
    }
}
