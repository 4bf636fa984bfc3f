package jp.co.evvetro.ppsdk.core.logdb;

import android.content.Context;

/**
 * DBにアクセスするためのコンテキストです。
 *
 * @property context アプリケーションコンテキストを表します。
 */
public final class LogDbContext {

    /**
     * This is the Context passed to the helper factories by the load tasks.
     */
    public final Context context;

    /**
     * 新しいコンテキストを作成します。
     *
     * @param context アプリケーションコンテキストを渡します。
     */
    public LogDbContext(Context context) {
        this.context = context;
    }
}
