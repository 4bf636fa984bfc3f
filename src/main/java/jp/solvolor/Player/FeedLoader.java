/*
 * Runs a background loop that keeps a set of feed entries fresh. Each pass finds the first entry
 * with a URL whose expiry time has passed, downloads it into a cache directory named after the
 * logger's tag, parses the file, and posts the parsed result to the parent's handler. A success
 * reschedules the entry by its refresh interval and a failure by its retry interval. When nothing
 * is due, the thread waits until the nearest expiry, capped at one day. cancel() stops the loop,
 * cancels the download and wakes that wait.
 */
package jp.solvolor.Player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.WorkerThread;

import app.meta.SolvolorMeta;

import org.xml.sax.SAXException;

/**
 * Generic infrastructure for continuously fetching feeds from a server and
 * processing the result.
 * <p>
 * 定期的にデータを取得する処理の共通実装.
 */
public class FeedLoader extends WorkerThread {

	/**
	 * Passed to the HTTP request and checked by posted callbacks, so one cancel() reaches the
	 * loop, the download and any pending delivery.
	 */
	final AtomicBoolean cancelled = new AtomicBoolean(false);
	final FragmentDelegate parent;
	final Logger log;
	final HttpRequest loader = new HttpRequest(30000, 10, "feed_loader",
			cancelled);
	final EntryList entries;
	final File cacheDir;

	/**
	 * Constructs a loader.
	 */
	public FeedLoader(FragmentDelegate parent, Logger log, EntryList entries) {
		this.parent = parent;
		this.log = log;
		this.entries = entries.copy();
		cacheDir = SolvolorMeta.cacheDirectory(parent.appContext, log.getTag());
	}

	@Override
	public void cancel() {
		cancelled.set(true);
		loader.cancel();
		wakeUp();
	}

	@Override
	public void run() {
		loop:
		while (!cancelled.get()) {
			long now = System.currentTimeMillis();
			// Stays Long.MAX_VALUE when no entry with a URL is pending, for example an empty list,
			// which leads to the one-day wait below.
			long minDuration = Long.MAX_VALUE;
			for (final Entry entry : this.entries) {
				final String url = entry.url;
				if (url == null)
					continue;

				// Example: expiresAt = now + 5000 gives a duration of 5000, so the entry is
				// skipped and minDuration drops to at most 5000. An expiry at or before now makes
				// the entry due.
				final long duration = entry.expiresAt - now;
				if (duration > 0L) {
					if (duration < minDuration) {
						minDuration = duration;
					}
					continue;
				}

				try {
					File cache = loader.download(cacheDir, new String[] { url }, null);
					if (cache == null)
						throw new FileMissingException(loader.lastError);

					final Object parsed = entry.parse(cache);
					if (parsed == null)
						throw new ParseFailedException();

					entry.expiresAt = System.currentTimeMillis()
							+ entry.refreshInterval;

					parent.handler.post(new Runnable() {
						@Override
						public void run() {
							if (cancelled.get())
								return;

							// The list copy is taken on the handler thread when the callback runs,
							// so the receiver sees expiry times as they are at that moment.
							entry.deliver(entries.copy(), parsed);
						}
					});
				} catch (Throwable ex) {
					// Any Throwable, including unchecked errors, pushes the entry back by
					// retryInterval, so a failing URL is not retried on every scan.
					entry.expiresAt = System.currentTimeMillis()
							+ entry.retryInterval;
					if (ex instanceof FileMissingException) {
						// download failures are not logged
					} else if (ex instanceof ParseFailedException) {
						log.info("parse error. %s", entry.url);
					} else {
						log.info("exception. %s", entry.url);
						ex.printStackTrace();
					}
				}
				// start a new scan after each download attempt
				continue loop;
			}

			if (minDuration > 0) {
				// Example: entries due in 2000 and 5000 ms give a 2000 ms wait. With nothing
				// pending, the wait is capped at 86,400,000 ms.
				waitFor(Math.min(minDuration, 24L * 3600 * 1000));
			}
		}
	}

	static abstract class Entry {
		/** The URL to download. */
		String url;
		/** Scheduled update time in milliseconds since epoch. */
		long expiresAt;
		/** Update interval (in milliseconds). */
		long refreshInterval;
		/** Interval to retry on failure (in milliseconds). */
		long retryInterval;

		public abstract Entry copy();

		/**
		 * Copies only url and expiresAt, and leaves the interval fields of this object as they
		 * are.
		 */
		public void copyFrom(Entry rhs) {
			url = rhs.url;
			expiresAt = rhs.expiresAt;
		}

		/**
		 * @return non-null value indicating some kind of success.
		 */
		public abstract Object parse(File file) throws IOException,
				ParserConfigurationException, SAXException;

		public abstract void deliver(EntryList entries, Object obj);
	}

	static class EntryList extends ArrayList<Entry> {
		public EntryList copy() {
			EntryList rv = new EntryList();
			for (Entry x : this) {
				rv.add(x.copy());
			}
			return rv;
		}
	}

	/**
	 * Raised when download returns no file. It carries the request's lastError, and the catch
	 * block does not log it.
	 */
	static class FileMissingException extends Exception {
		public FileMissingException(String message) {
			super(message);
		}
	}

	static class ParseFailedException extends Exception {
	}
}
