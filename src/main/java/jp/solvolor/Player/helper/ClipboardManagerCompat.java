/*
 * Puts the system clipboard behind a small interface; getInstance always returns the Honeycomb
 * implementation. setText writes a plain-text clip to the system clipboard and also keeps the text
 * in a static field. getText and hasText read only that kept copy, so text copied by other apps is
 * not seen.
 */
package jp.solvolor.Player.helper;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public class ClipboardManagerCompat {

	public interface ClipboardManager {
		public void setText(CharSequence clipText);

		public CharSequence getText();

		boolean hasText();
	}

	public static ClipboardManager getInstance(Context context) {
		return new HoneycombClipboardManager(context);
	}

	@SuppressWarnings("deprecation")
	private static class HoneycombClipboardManager implements ClipboardManager {
		/**
		 * Static, so the lock and the kept text are shared by every instance in the process.
		 */
		private static final Object lock = new Object();
		private static CharSequence mText = "";
		private final android.content.ClipboardManager mClipboardManager;

		@SuppressWarnings("NewApi") public HoneycombClipboardManager(Context context) {
			mClipboardManager = (android.content.ClipboardManager)context.getSystemService(
				Context.CLIPBOARD_SERVICE);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override public void setText(CharSequence clipText) {
			// Null input is ignored and the earlier text is kept.
			if (clipText != null) {
				synchronized (lock) {
					mText = clipText;
					android.content.ClipboardManager cm = mClipboardManager;
					cm.setPrimaryClip(ClipData.newPlainText("text/plain", clipText));
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override public CharSequence getText() {
			synchronized (lock) {
				return mText;
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override public boolean hasText() {
			synchronized (lock) {
				// True only after a non-empty setText in this process, since mText starts empty.
				return mText.length() > 0;
			}
		}
	}
}
