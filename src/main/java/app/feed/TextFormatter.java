package app.feed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;

/**
 * Text the screens and checkers show or compare: the app's own version, display text with the
 * font workaround (formatText, the former DataUtil.font_taisaku), and raw text resources.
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

    /**
     * Characters that Japanese text from the servers (converted from Shift_JIS) carries in forms
     * the display fonts draw wrongly or not at all, each with the form they draw: wave dash,
     * double vertical line, minus sign, cent, pound, not sign and em dash.
     */
    static final char[][] FONT_REPLACEMENTS = {
        {'\u301C', '\uFF5E'},
        {'\u2016', '\u2225'},
        {'\u2212', '\uFF0D'},
        {'\u00A2', '\uFFE0'},
        {'\u00A3', '\uFFE1'},
        {'\u00AC', '\uFFE2'},
        {'\u2014', '\u2015'},
    };

    /**
     * Text for display, with the font workaround applied. html is true when the text goes into
     * an HTML page (its markup is kept): the replaced characters are then written as numeric
     * character references, so the page shows them whatever charset it is loaded with. null
     * gives "".
     */
    public static String formatText(String text, boolean html) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0, n = text.length(); i < n; ++i) {
            char c = text.charAt(i);
            char r = c;
            for (char[] pair : FONT_REPLACEMENTS) {
                if (pair[0] == c) {
                    r = pair[1];
                    break;
                }
            }
            if (r != c && html) {
                sb.append("&#x").append(Integer.toHexString(r).toUpperCase()).append(';');
            } else {
                sb.append(r);
            }
        }
        return sb.toString();
    }

    /**
     * The bytes of a raw text resource (the policy text) as UTF-8 text. The resource ships as
     * a plain placeholder; nothing is decoded here.
     */
    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
