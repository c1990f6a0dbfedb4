package cn.dradeno.like3phone.inventory.callback;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map of at most capacity entries; the oldest entry is evicted first, and entries
 * expire TTL_MS after they were put. The cleaner thread drops expired entries.
 */
public class BoundedCache<K, V> {

    /**
     * 10 minutes (600000 ms); an entry put at time t counts as expired from t + 600000 on.
     */
    private static final long TTL_MS = 10 * 60 * 1000L;

    /**
     * 1 minute, so an expired entry can stay in the map up to about 11 minutes after its put,
     * though containsKey already reports it absent.
     */
    private static final long CLEAN_INTERVAL_MS = 60 * 1000L;

    private static class Entry<V> {
        final V value;
        final long time;

        Entry(V value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    private final int capacity;

    /**
     * Insertion-ordered, so removeEldestEntry drops the earliest put; expired entries still count
     * toward capacity until the cleaner removes them.
     */
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<K, Entry<V>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
            // A capacity of 0 or less keeps nothing: each put is dropped right away.
            return size() > capacity;
        }
    };

    /**
     * An inner-class instance, so a running cleaner thread keeps this cache reachable.
     */
    private final Cleaner cleaner = new Cleaner();

    public BoundedCache(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void put(K key, V value) {
        // Removed first, so a key put again counts as the newest.
        entries.remove(key);
        entries.put(key, new Entry<V>(value, System.currentTimeMillis()));
    }

    public synchronized boolean containsKey(Object key) {
        Entry<V> entry = entries.get(key);
        return entry != null && !isExpired(entry, System.currentTimeMillis());
    }

    public Cleaner getCleaner() {
        return cleaner;
    }

    private synchronized void removeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Entry<V>> it = entries.values().iterator(); it.hasNext(); ) {
            if (isExpired(it.next(), now)) {
                it.remove();
            }
        }
    }

    private static boolean isExpired(Entry<?> entry, long now) {
        return now - entry.time >= TTL_MS;
    }

    /**
     * A daemon thread that drops expired entries every CLEAN_INTERVAL_MS. start does nothing while
     * it runs; after stop it can be started again.
     */
    public class Cleaner implements Runnable {

        private Thread thread;

        public synchronized void start() {
            if (thread != null && thread.isAlive()) {
                return;
            }
            thread = new Thread(this, "BoundedCache.Cleaner");
            thread.setDaemon(true);
            thread.start();
        }

        public synchronized void stop() {
            if (thread != null) {
                thread.interrupt();
                // Clearing thread lets start make a new thread even before the old one has ended.
                thread = null;
            }
        }

        @Override
        public void run() {
            // Checked besides the catch, for an interrupt that lands during removeExpired rather
            // than during the sleep.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(CLEAN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                removeExpired();
            }
        }
    }
}
