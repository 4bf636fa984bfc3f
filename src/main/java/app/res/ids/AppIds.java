/*
 * Holds one public, mutable static int named resId.
 */
package app.res.ids;

public abstract class AppIds {
    public static int resId = 2130968886;
}
