/*
 * Turns an input stream into bytes, given a cancel checker and size limit.
 */
package jp.solvolor.LibUtil;

import java.io.InputStream;

public interface HTTPClientReceiver {
	byte[] onHTTPClientStream(CancelChecker cancel, InputStream in, int size_max);
}
