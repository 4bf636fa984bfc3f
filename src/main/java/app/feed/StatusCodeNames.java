/*
 * Maps integer code values to the names of public static final int fields found on this class by
 * reflection, so codes can be logged by name. Subclasses receive codes through onEvent.
 */
package app.feed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

import jp.solvolor.LibUtil.Logger;

public abstract class StatusCodeNames {

    public abstract void onEvent(int state);

    static ConcurrentHashMap names = null;

    /**
     * The map is built on the first call and reused. The int key is boxed to match the keys stored
     * by buildNames, and an unknown code gives null.
     */
    public static String getName(int action) {
        if (names == null) {
            names = buildNames();
        }
        return (String) names.get(action);
    }

    private static ConcurrentHashMap buildNames() {
        boolean duplication = false;
        Logger logger = new Logger("SolvolorEventListener");
        ConcurrentHashMap names = new ConcurrentHashMap();
        try {
            Field[] fields = StatusCodeNames.class.getFields();
            for (Field f : fields) {
                int modifiers = f.getModifiers();
                if (
                        Modifier.isFinal(modifiers) &&
                        Modifier.isStatic(modifiers) &&
                        Modifier.isPublic(modifiers) &&
                        f.getType().equals(int.class)
                ) {
                    String key = f.getName();
                    int value = f.getInt(null);
                    // A repeated value keeps the first name and logs the clash. After the scan, an
                    // AssertionError makes the first lookup fail. Reflection errors are only
                    // printed, leaving the map partly filled.
                    if (names.containsKey(value)) {
                        logger.error("%d %s !!duplicate!!", value, key);
                        duplication = true;
                    }
                    else {
                        names.put(value, key);
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        if (duplication) {
            throw new AssertionError("test_name: identidier has implement error.");
        }
        return names;
    }
}
