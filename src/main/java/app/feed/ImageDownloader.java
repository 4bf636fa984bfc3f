/*
 * Loads images over HTTP on a background thread and keeps decoded bitmaps in a memory cache keyed
 * by URL. On a cache miss, fetch or the display methods queue a LoadRequest and wake
 * DownloadThread. The thread downloads and downsamples the image, stores a CacheEntry, then posts
 * to the handler so that each ImageListener gets onImageLoaded. A view left on its placeholder
 * carries the URL in its tag, so displayFromTag can fill it in after that callback. The handler
 * must be set before any load succeeds, because loadImage posts through it unchecked.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import jp.solvolor.LibUtil.CancelChecker;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.WorkerThread;

public final class ImageDownloader {

    static final Logger log = new Logger("ImageDownloader");

    final ArrayList<ImageListener> listeners = new ArrayList<>();

    /**
     * The queue is unbounded, so put in fetch does not block. The same URL can be queued several
     * times; run skips a request whose URL is already cached.
     */
    final LinkedBlockingQueue requests = new LinkedBlockingQueue<>();

    /**
     * Maps each URL to its CacheEntry. Failed downloads are stored too, with a null bitmap, so
     * fetch keeps returning null for that URL without queuing it again until sweepCache drops the
     * entry.
     */
    final ConcurrentHashMap cache = new ConcurrentHashMap<>();
    /**
     * Sorts entries by lastUsed, oldest first; sweepCache reverses it to keep the most recently
     * used.
     */
    static final Comparator<CacheEntry> timeComparator = Comparator.comparingLong(c -> c.lastUsed);

    Handler handler;
    DownloadThread thread;

    private void clearEntries() {

        for (Object key : cache.keySet()) {
            CacheEntry item = (CacheEntry) cache.get(key);
            if (item != null) {
                item.recycle();
            }
        }

        cache.clear();
    }

    public void addListener(ImageListener listener) {

        if (listener != null) {

            if (!(listeners.contains(listener))) {

                listeners.add(listener);
            }
        }

        requests.clear();
    }

    /**
     * Returns true only when the bitmap is already cached. Otherwise it shows whileLoading and
     * saves url in the tag for displayFromTag. The cache is keyed by URL alone, so width and
     * height only shape the request that first loads a URL.
     */
    public boolean displaySized(ImageView view, String url, int width, int height, Drawable whileLoading) {

        if (view != null) {

            Bitmap bitmap = fetch(url, width, height);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                view.setTag(null);
                return true;
            } else {
                view.setImageDrawable(whileLoading);
                view.setTag(url);
            }
        }

        return false;
    }

    public boolean display(ImageView view, String url, Drawable whileLoading) {
        return displaySized(view, url, Integer.MAX_VALUE, Integer.MAX_VALUE, whileLoading);
    }

    public void release(Logger log) {
        stopThread(log);
        requests.clear();
        clearEntries();
        listeners.clear();
        handler = null;
    }

    public synchronized Bitmap getBitmap(String url) {
        return fetch(url, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * On a hit it returns the bitmap and refreshes lastUsed. On a miss it queues a request and
     * returns null, so the caller shows a placeholder until onImageLoaded. A null or empty url
     * queues nothing, and a cached entry whose bitmap is null also returns null.
     */
    public synchronized Bitmap fetch(String url, int width, int height) {

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        CacheEntry entry = (CacheEntry) cache.get(url);
        if (entry != null) {
            return entry.touchBitmap();
        }

        try {

            LoadRequest r = new LoadRequest();
            r.url = url;
            r.width = width;
            r.height = height;

            requests.put(r);

            // With no running thread, the request waits in the queue until startThread.
            if (thread != null) thread.wakeUp();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public void removeListener(ImageListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startThread() {
        thread = new DownloadThread();
        thread.start();
    }

    public void stopThread(Logger log) {
        if (thread != null) {
            thread.shutdown(log, "image_dl");
            this.thread = null;
        }
    }

    /**
     * validAfterMillis is an absolute time. Bitmap entries last used before it are recycled and
     * removed, and 0 disables that test. Entries without a bitmap are removed once they are more
     * than five minutes old. The worker calls this with 0 when the cache holds more than 100
     * entries.
     */
    public synchronized void sweepCache(long validAfterMillis) {

        int start = cache.size();

        long t = System.currentTimeMillis();

        for (Iterator i = cache.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            CacheEntry ce = (CacheEntry) entry.getValue();
            if (ce != null && ce.isExpired(t, validAfterMillis)) {
                i.remove();
            }
        }

        // After expiry, only the 70 entries with the newest lastUsed are kept: the list is sorted
        // descending and everything from index 70 up is removed without recycling.
        ArrayList<CacheEntry> list = new ArrayList<>(cache.values());
        list.sort(timeComparator.reversed());

        // For example, with 85 entries left, indices 84 down to 70 are removed, 15 in all.
        for (int i = list.size() - 1; i >= 70; i--) {
            CacheEntry key = (CacheEntry) list.get(i);
            cache.remove(key.key);
        }

        list.clear();

        int end = cache.size();

        log.debug("sweepCache: %s=>%s", start, end);
    }

    /**
     * Retries a view that displaySized left on its placeholder, usually after onImageLoaded. If
     * the bitmap is still missing, the lookup queues the URL again and the method returns false.
     */
    public boolean displayFromTag(ImageView view) {

        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof String) {
                String url = (String) tag;
                if (!TextUtils.isEmpty(url)) {
                    Bitmap bitmap = getBitmap(url);
                    if (bitmap != null) {
                        view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
                        view.setTag(null);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public interface ImageListener {

        void onImageLoaded();
    }

    /**
     * Holds one cached URL. The bitmap is null once recycled or if decoding failed, and created
     * and lastUsed drive expiry.
     */
    static class CacheEntry {

        private volatile Bitmap bitmap;

        volatile String key;

        volatile long created;

        volatile long lastUsed;

        synchronized void recycle() {

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        /**
         * Only a live bitmap updates lastUsed; entries without one expire by created instead.
         */
        synchronized Bitmap touchBitmap() {

            if (bitmap != null) {
                lastUsed = System.currentTimeMillis();
            }

            return bitmap;
        }

        /**
         * An expired bitmap is recycled here, before the caller removes the entry. For example,
         * with timeout 0 a bitmap entry never expires, while a null-bitmap entry created six
         * minutes before current does.
         */
        synchronized boolean isExpired(long current, long timeout) {

            if (bitmap != null) {

                if (timeout > 0 && lastUsed < timeout) {
                    bitmap.recycle();
                    bitmap = null;
                    return true;
                }

                return false;
            } else {
                return current - created > 1000 * 60 * 5L;
            }
        }
    }

    static class LoadRequest {

        String url;

        int width;

        int height;
    }

    /**
     * Consumes the requests queue. cancel sets stopped, aborts the HTTP call, interrupts the
     * thread and wakes it so the loop can exit.
     */
    class DownloadThread extends WorkerThread implements CancelChecker {

        volatile boolean stopped = false;

        HttpRequest http;

        DownloadThread() {
            super();
            http = new HttpRequest(10000, 1 * 10, "image_dl", this);
        }

        @Override
        public void cancel() {
            stopped = true;
            http.cancel();
            this.interrupt();
            wakeUp();
        }

        @Override
        public boolean isCancelled() {
            return stopped;
        }

        /**
         * Every request ends with an entry in the cache, even on failure, so the URL is not
         * fetched again until swept. The first decode reads only the image bounds; the second
         * decodes with a power-of-two sample size.
         */
        private void loadImage(LoadRequest request) {

            CacheEntry entry = new CacheEntry();

            boolean updated = false;

            entry.key = request.url;
            entry.created = System.currentTimeMillis();
            entry.lastUsed = entry.created;

            try {

                byte[] bytes = http.getBytes(request.url);
                if (bytes != null) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inScaled = false;
                    options.inSampleSize = 1;

                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                    int width = options.outWidth;
                    int height = options.outHeight;

                    if (width > 0 && height > 0) {

                        // halve the size until it is below the requested bounds
                        int scale = 0;
                        // For example, a 1000x800 image with 300x300 bounds halves to 500x400,
                        // then to 250x200, so scale is 2 and inSampleSize is 4. With
                        // Integer.MAX_VALUE bounds the loop never runs.
                        while (width >= request.width || height >= request.height) {
                            scale++;
                            width >>= 1;
                            height >>= 1;
                        }

                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 1 << scale;

                        entry.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (entry.bitmap != null) {
                            updated = true;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            cache.put(entry.key, entry);

            if (updated) {
                // Listeners run on the handler's thread. The isCancelled check stops callbacks
                // posted before shutdown from firing afterwards.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            return;
                        }
                        for (ImageListener listener : listeners) {
                            try {
                                listener.onImageLoaded();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void run() {

            // poll does not block. When the queue is empty, the thread may sweep and then waits up
            // to a day, relying on wakeUp from fetch or cancel to resume.
            while (!stopped) {

                LoadRequest request = (LoadRequest) requests.poll();

                if (request != null) {

                    // A queued duplicate for a URL loaded in the meantime only refreshes lastUsed.
                    CacheEntry entry = (CacheEntry) cache.get(request.url);
                    if (entry != null) {
                        entry.lastUsed = System.currentTimeMillis();
                        continue;
                    }

                    try {

                        loadImage(request);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {

                    if (cache.size() > 100) {
                        sweepCache(0);
                    }

                    int timeout = 1000 * 60 * 60 * 24;

                    waitFor(timeout);
                }
            }
        }
    }
}
