package jp.solvolor.LibUtil;

import java.io.InputStream;

/**
 * Consumes the response body for HttpRequest.download(url, reader) and request(url, reader), so a
 * caller can read it into its own buffer or skip it instead of collecting it in memory.
 */
public interface StreamReader {

	/**
	 * contentLength is the Content-Length of the response, or -1 when the server did not send
	 * one. A non-null result marks success and is what the request returns. Null marks the
	 * attempt as failed, and the request retries it while tries remain.
	 */
	byte[] read(CancelChecker cancel, InputStream in, int contentLength);
}
