package app.feed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Text the screens and checkers show or compare: the app's own version, and so on.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * The installed version name (for example "6.4.0fm25"), or "" when the package manager
     * does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
