/*
 * Holds one public, mutable static int named resId, separate from the one in AppIds.
 */
package app.res.ids;

public abstract class StringIds {
    public static int resId = 2131821686;
}
