package jp.solvolor.LibUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HTTP(S) client over HttpURLConnection that retries failed attempts. It sends a GET, or a POST
 * when post data is set. It returns the body in memory, passes it to a StreamReader, or saves it
 * to a file, which can serve as a cache revalidated with If-Modified-Since. After each request
 * the status code, error text and response headers of the last attempt are available. One thread
 * uses an instance at a time, and cancel() may come from any thread.
 */
public class HttpRequest {

	static final Logger log = new Logger("HttpRequest");

	public int connectTimeout;
	public int readTimeout;
	/** Number of attempts, the first one included. */
	public int maxRetry;
	/** A failed attempt is retried after a random wait between these two bounds. */
	public long retryDelayMin = 1000L;
	public long retryDelayMax = 4000L;
	/** Retries without waiting and asks for a fresh connection on each attempt. */
	public boolean urgent = false;

	/** Extra request headers, as name, value, name, value... */
	public String[] extraHeaders;
	/** Body of a POST. null sends a GET. postBody is another name for it. */
	public byte[] postData;
	public byte[] postBody;
	/** Sends the body as application/x-www-form-urlencoded. */
	public boolean postForm = false;
	/** A 304 answers a conditional request, so it is not an error. The body is then null. */
	public boolean conditional = false;

	/**
	 * Turns the cache on or off. cacheEnabled is another name for it, and either one set to false
	 * turns it off. With the cache on, download() revalidates a saved copy with If-Modified-Since
	 * and keeps it on 304. With the cache off, the copy is fetched again and no-cache is requested.
	 */
	public boolean useCache = true;
	public boolean cacheEnabled = true;
	/** File name in the cache directory. null derives the name from the first URL. */
	public String cacheKey;

	/** Status of the last attempt, or 0 when no response arrived. responseCode is the same. */
	public int statusCode;
	public int responseCode;
	/** Error of the last request, or null after a success. The other names hold the same text. */
	public String lastError;
	public String errorText;
	public String errorMessage;
	public String error;

	private final String caption;
	private final CancelChecker cancelChecker;
	private final CancelChecker cancelCheck = this::isCancelled;
	private volatile boolean cancelled = false;
	private volatile HttpURLConnection connection;
	private Map<String, List<String>> responseHeaders;

	/** timeout is used for both the connect and the read timeout. */
	public HttpRequest(int timeout, int maxRetry, String caption, CancelChecker cancelChecker) {
		this.connectTimeout = this.readTimeout = timeout;
		this.maxRetry = maxRetry;
		this.caption = caption;
		this.cancelChecker = cancelChecker;
	}

	public HttpRequest(int timeout, int maxRetry, String caption, AtomicBoolean cancelFlag) {
		this(timeout, maxRetry, caption, cancelFlag::get);
	}

	/**
	 * Stops the request in progress and all later ones. It closes the open connection and ends a
	 * wait between retries.
	 */
	public void cancel() {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) c.disconnect();
		synchronized (this) {
			notifyAll();
		}
	}

	private boolean isCancelled() {
		return cancelled || cancelChecker.isCancelled();
	}

	public void setNoCache(boolean noCache) {
		useCache = cacheEnabled = !noCache;
	}

	// Requests -----------------------------------------------------------

	/** Returns the body, or null on failure. */
	public byte[] fetch(String url) {
		return transfer(new String[]{url}, null, null);
	}

	public byte[] getBytes(String url) { return fetch(url); }

	public byte[] execute(String url) { return fetch(url); }

	public byte[] request(String url) { return fetch(url); }

	public byte[] send(String url) { return fetch(url); }

	/** Passes the body to reader and returns its result, or null on failure. */
	public byte[] download(String url, StreamReader reader) {
		return transfer(new String[]{url}, reader, null);
	}

	public byte[] request(String url, StreamReader reader) { return download(url, reader); }

	/**
	 * Saves the body to file, or to a file in cacheDir when file is null, and returns that file,
	 * or null on failure. Attempts go through urls in turn, so further URLs act as mirrors.
	 */
	public File download(File cacheDir, String[] urls, File file) {
		if (file == null) {
			cacheDir.mkdirs();
			file = new File(cacheDir, cacheKey != null ? cacheKey : cacheName(urls[0]));
		}
		return transfer(urls, null, file) != null ? file : null;
	}

	public File getFile(File cacheDir, String[] urls, File file) { return download(cacheDir, urls, file); }

	public File fetchToFile(File cacheDir, String[] urls, File file) { return download(cacheDir, urls, file); }

	// Results ------------------------------------------------------------

	/** First value of a response header of the last attempt, matched without regard to case. */
	public String getHeader(String name, String defaultValue) {
		if (responseHeaders != null) {
			for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
				if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) return e.getValue().get(0);
			}
		}
		return defaultValue;
	}

	public int getHeaderInt(String name, int defaultValue) {
		try {
			return Integer.parseInt(getHeader(name, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void logError(Logger log) {
		log.warn("[%s] HTTP status=%d error=%s", caption, statusCode, lastError);
	}

	// Internals ----------------------------------------------------------

	/**
	 * Runs the attempts. A 5xx, an I/O error or a failed read is retried. Another error status ends
	 * the request, unless more URLs are left to try. In file mode the result is only a success
	 * marker.
	 */
	private byte[] transfer(String[] urls, StreamReader reader, File file) {
		setResult(0, null);
		responseHeaders = null;
		boolean cache = useCache && cacheEnabled;
		for (int n = 0; n < maxRetry; ++n) {
			if (n > 0 && !urgent) pause(retryDelayMin + (long) (Math.random() * (retryDelayMax - retryDelayMin)));
			String url = urls[n % urls.length];
			HttpURLConnection conn = null;
			try {
				if (isCancelled()) break;
				conn = (HttpURLConnection) new URL(url).openConnection();
				connection = conn;
				if (isCancelled()) break;
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				conn.setUseCaches(cache);
				if (!cache) conn.setRequestProperty("Cache-Control", "no-cache");
				if (urgent) conn.setRequestProperty("Connection", "close");
				if (extraHeaders != null) {
					for (int i = 0; i + 1 < extraHeaders.length; i += 2) conn.addRequestProperty(extraHeaders[i], extraHeaders[i + 1]);
				}
				boolean cached = file != null && cache && file.exists();
				if (cached) conn.setIfModifiedSince(file.lastModified());
				byte[] body = postData != null ? postData : postBody;
				if (body != null) {
					conn.setDoOutput(true);
					if (postForm) conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					conn.setFixedLengthStreamingMode(body.length);
					try (OutputStream out = conn.getOutputStream()) {
						out.write(body);
					}
				}

				int code = conn.getResponseCode();
				setResult(code, null);
				responseHeaders = conn.getHeaderFields();
				if (code == 304 && (cached || conditional)) return cached ? new byte[0] : null;
				if (code >= 300) {
					setResult(code, "HTTP error " + code);
					log.warn("[%s] %s %s", caption, error, url);
					if (code >= 500 || urls.length > 1) continue;
					return null;
				}

				byte[] data;
				try (InputStream in = conn.getInputStream()) {
					if (file != null) {
						data = saveFile(in, file, conn.getLastModified()) ? new byte[0] : null;
					} else if (reader != null) {
						data = reader.read(cancelCheck, in, conn.getContentLength());
					} else {
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						data = copy(in, bao) ? bao.toByteArray() : null;
					}
				}
				if (data != null) {
					if (n > 0) log.info("[%s] OK after %d retries.", caption, n);
					return data;
				}
				setResult(code, "read error");
			} catch (MalformedURLException e) {
				setResult(0, "bad url " + url);
				return null;
			} catch (Throwable e) {
				setResult(0, e.getClass().getSimpleName() + " " + e.getMessage());
				if (!isCancelled()) log.warn("[%s] %s %s", caption, error, url);
			} finally {
				connection = null;
				if (conn != null) conn.disconnect();
			}
		}
		if (isCancelled()) setResult(0, "cancelled");
		return null;
	}

	/** Writes the body to a temporary file first, so a failed download keeps the old copy. */
	private boolean saveFile(InputStream in, File file, long lastModified) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(tmp)) {
				if (!copy(in, out)) return false;
			}
			if (lastModified > 0) tmp.setLastModified(lastModified);
			return tmp.renameTo(file);
		} finally {
			tmp.delete();
		}
	}

	/** Returns false if the request was cancelled while copying. */
	private boolean copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1; ) {
			if (isCancelled()) return false;
			out.write(buf, 0, n);
		}
		return true;
	}

	private synchronized void pause(long ms) {
		try {
			if (ms > 0 && !isCancelled()) wait(ms);
		} catch (InterruptedException ignored) {
		}
	}

	private void setResult(int code, String message) {
		statusCode = responseCode = code;
		lastError = errorText = errorMessage = error = message;
	}

	private static String cacheName(String url) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
			return String.format("%040x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
