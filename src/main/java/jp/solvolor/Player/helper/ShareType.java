/*
 * Share targets stored by ordinal, so reordering changes encodings; bad ints decode to def.
 */
package jp.solvolor.Player.helper;

public enum ShareType {
	TwitterTweet, FacebookShare, Error;

	public int encodeInt() {
		return ordinal();
	}

	public static ShareType decodeInt(int v, ShareType def) {
		try {
			return values()[v];
		} catch (Throwable ig) {
			return def;
		}
	}

}
