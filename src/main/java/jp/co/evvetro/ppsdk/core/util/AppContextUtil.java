/*
 * Static helpers that read values from an Android Context: the app's package name and whether the
 * current configuration is in night mode.
 */
package jp.co.evvetro.ppsdk.core.util;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

/**
 * 各アプリのContextを利用して実行するユーティリティ関数を格納しています。
 */
public abstract class AppContextUtil {
    /**
     * 各アプリのパッケージ名を取得します。
     * @return パッケージ名
     */
    @NonNull
    public static String getPackageName(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context.getPackageName();
    }

    /**
     * ダークモード判定を行います。
     * @return 判定結果
     */
    public static boolean isDarkMode(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Masking uiMode keeps only the night bits, so other UI-mode bits such as the device type
        // don't affect the result; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both give false.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

}
