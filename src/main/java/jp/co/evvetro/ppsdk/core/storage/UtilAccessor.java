package jp.co.evvetro.ppsdk.core.storage;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CUtilAccessorIF;

/**
 * 共通ユーティリティアクセッサクラスです.
 */
public final class UtilAccessor implements PP3CUtilAccessorIF {
}
