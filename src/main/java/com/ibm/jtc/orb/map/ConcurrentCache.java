package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;
import java.util.Map;

/** A thread-safe cache whose values are held softly. */
public class ConcurrentCache extends Cache {
    private final Map<Object, Entry> entries;

    /** Creates a cache over an empty thread-safe map. */
    public ConcurrentCache(Map<Object, Entry> entries) {
        this.entries = entries;
    }

    /**
     * Returns the value for the key; while it is not set, the FutureEntry placed for the key,
     * through which the first caller sets it.
     */
    @Override
    public Object get(Object key) {
        Entry entry = entries.computeIfAbsent(key, k -> new Entry());
        Object value = entry.get();
        return (value != null) ? value : entry;
    }

    /** A cache entry, holding its value softly. */
    public static final class Entry implements FutureEntry {
        private volatile SoftReference<Object> value = new SoftReference<>(null);

        @Override
        public Object get() {
            return value.get();
        }

        @Override
        public Object get(Object value) {
            this.value = new SoftReference<>(value);
            return value;
        }
    }
}
