package app.bytes;

/**
 * The byte table that SolvolorMeta.loadResource copies the auth2 partial key from. The real table
 * is hidden and not part of this tree: this one is a plain placeholder that ships with the app,
 * so the partial key sent is placeholder bytes of the length the server asked for.
 */
public final class ByteTable {

	private static final int SIZE = 0x4000;

	/** Placeholder content: byte i holds the low 8 bits of i. Holds no key. */
	private static final byte[] TABLE = new byte[SIZE];

	static {
		for (int i = 0; i < SIZE; i++) {
			TABLE[i] = (byte) i;
		}
	}

	private ByteTable() {
	}

	/**
	 * Copies length bytes of the table from offset into dst and returns dst. A range outside the
	 * table throws, and the caller then falls back to NativeKey.
	 */
	public static byte[] copyBytes(byte[] dst, int offset, int length) {
		System.arraycopy(TABLE, offset, dst, 0, length);
		return dst;
	}
}
