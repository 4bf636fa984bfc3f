package app.feed;

import android.content.Context;

import java.io.File;

import jp.solvolor.LibUtil.Preferences;

public abstract class SolvolorPrefs {
    /**
     * Each package gets its own preference file under the app's private files directory, named
     * "solvolor_pref." followed by the package name.
     */
    public static Preferences getPrefs(Context context) {
        File file = context.getFileStreamPath("solvolor_pref." + context.getPackageName());
        return Preferences.open(file.getPath());
    }
}
