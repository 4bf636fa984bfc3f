package jp.solvolor.LibUtil;

/**
 * Base class of the app's background threads. run() waits with waitMs() and its aliases, and other
 * threads end such a wait early with wakeUp(). A wake-up that comes while the thread is not waiting
 * is kept, and the next wait then returns at once, so a flag set just before wakeUp() is never
 * missed. Subclasses stop their loop by overriding cancel(), onCancel() or shutdown().
 */
public abstract class WorkerThread extends Thread {

	private final Object waitLock = new Object();
	private boolean woken = false;

	// Waiting ------------------------------------------------------------

	/**
	 * Waits up to ms milliseconds. It returns early on wakeUp() or interrupt(), and at once when
	 * ms is 0 or less.
	 */
	public void waitMs(long ms) {
		synchronized (waitLock) {
			try {
				if (!woken && ms > 0) waitLock.wait(ms);
			} catch (InterruptedException ignored) {
			}
			woken = false;
		}
	}

	public void waitMillis(long ms) { waitMs(ms); }

	public void waitFor(long ms) { waitMs(ms); }

	public void sleepMillis(long ms) { waitMs(ms); }

	/**
	 * Same as waitMs, so unlike Thread.sleep it throws no InterruptedException and wakeUp() ends
	 * it. An int argument selects this method over the static Thread.sleep(long).
	 */
	public void sleep(int ms) { waitMs(ms); }

	/** Ends the current wait of this thread, or the next one if it is not waiting now. */
	public void wakeUp() {
		synchronized (waitLock) {
			woken = true;
			waitLock.notifyAll();
		}
	}

	public void wake() { wakeUp(); }

	/** Wakes the thread so that it can run to its end. onCancel() calls this after setting its flags. */
	public void finish() { wakeUp(); }

	/** Waits up to ms milliseconds on lock. Other threads end the wait with lock.notifyAll(). */
	public static void waitOn(Object lock, long ms) {
		synchronized (lock) {
			try {
				lock.wait(ms);
			} catch (InterruptedException ignored) {
			}
		}
	}

	// Stopping -----------------------------------------------------------

	/** Asks the thread to stop, without waiting for it to end. The default calls onCancel() and wakes the thread. */
	public void cancel() {
		onCancel();
		wakeUp();
	}

	public void cancel2() { cancel(); }

	/** Called by the default cancel(). Subclasses set their stop flag here. */
	protected void onCancel() {
	}

	/** Same as cancel(). StreamEngine's threads override this one. */
	public void shutdown() { cancel(); }

	/**
	 * Stops the thread without blocking the caller. A helper thread joins it and logs the
	 * progress under caption.
	 */
	public void shutdown(final Logger log, final String caption) {
		shutdown();
		new Thread(() -> joinWithLog(log, caption), "join-" + caption).start();
	}

	public void stop(Logger log, String caption) { shutdown(log, caption); }

	public void stopWorker(Logger log, String caption) { shutdown(log, caption); }

	/**
	 * Blocks until the thread has ended. It warns every 3 seconds while it waits. It does not stop
	 * the thread, so call shutdown() or cancel() first.
	 */
	public void joinWithLog(Logger log, String caption) {
		long start = System.currentTimeMillis();
		long nextWarn = start + 3000;
		while (isAlive()) {
			try {
				join(100);
			} catch (InterruptedException ignored) {
			}
			long now = System.currentTimeMillis();
			if (isAlive() && now >= nextWarn) {
				nextWarn = now + 3000;
				log.warn("waiting end of %s. %dms", caption, now - start);
			}
		}
		log.debug("%s ended.", caption);
	}
}
