/*
 * Runs the disclosure load in sequence: fetch on the IO dispatcher, then parse on the Default
 * dispatcher, then hand a non-null result to the callback. The two holders carry data between the
 * steps, and the parse starts only after the fetch's withContext returns.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * 情報をダウンロード・解析し、結果をコールバックへ渡すCoroutine処理
 *
 * @param outerRepository DisclosureModelインスタンスへの参照
 * @param jsonHolder ダウンロードしたJSON文字列の受渡し用
 * @param resultHolder 解析結果の受渡し用
 * @param callback コールバック
 */
internal suspend fun loadDisclosure(
    outerRepository: DisclosureModel,
    jsonHolder: Ref.ObjectRef<String?>,
    resultHolder: Ref.ObjectRef<DisclosureInfo?>,
    callback: (DisclosureInfo) -> Unit
) {
    withContext(Dispatchers.IO) {
        outerRepository.fetchDisclosureData(jsonHolder = jsonHolder)
    }
    withContext(Dispatchers.Default) {
        parseDisclosureJson(
            jsonHolder = jsonHolder,
            outerRepository = outerRepository,
            resultHolder = resultHolder
        )
    }

    // Covers a null download, which the parse step skips without setting a result.
    if (resultHolder.element == null) {
        resultHolder.element = DisclosureModel.createErrorInfo()
    }

    // Runs in the caller's context, because both withContext blocks have already returned.
    callback(resultHolder.element!!)
}
