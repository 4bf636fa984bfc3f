/*
 * Copies text to the system clipboard through a writer that create builds around the context's
 * clipboard service.
 */
package app.location;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public abstract class ClipboardHelper {
    public static ClipboardWriter create(Context context) {
        return new ClipboardHelperImpl(context);
    }

    public static interface ClipboardWriter {
        void copyText(CharSequence text);
    }

    private static class ClipboardHelperImpl implements ClipboardWriter {
        /**
         * These fields are static, so every writer instance shares one lock and one lastText, and
         * copies made from different threads are serialized.
         */
        private static final Object LOCK = new Object();
        private static CharSequence lastText = "";
        private final ClipboardManager clipboardManager;

        public ClipboardHelperImpl(Context context) {
            clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
        }

        /**
         * Null text is ignored. Otherwise lastText is updated and a plain-text clip labelled
         * "text/plain" replaces the primary clip.
         */
        public void copyText(CharSequence text) {
            if (text != null) {
                synchronized (LOCK) {
                    lastText = text;
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("text/plain", text));
                }
            }
        }
    }
}
