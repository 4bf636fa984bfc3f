package jp.solvolor.key;

/**
 * Stand-in for the native key source that SolvolorMeta.loadResource falls back to. The real one is
 * a native library that is not part of this tree; this stand-in holds no key and hands back the
 * caller's buffer unchanged (placeholder bytes of the asked length).
 */
public final class NativeKey {

	private NativeKey() {
	}

	public static byte[] getKeyNative2(byte[] buf, int offset, int length) {
		return buf;
	}
}
