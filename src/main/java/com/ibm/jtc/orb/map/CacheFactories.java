package com.ibm.jtc.orb.map;

/** The kinds of cache. */
public enum CacheFactories {

    /** A thread-safe cache with soft values. */
    CONCURRENT_SOFT;

    /**
     * Creates an empty cache on a map of the given kind. A synchronized map has no separate
     * concurrency level, so concurrencyLevel is only a hint.
     */
    public ConcurrentCache create(MapFactories maps, int initialCapacity, int concurrencyLevel) {
        return new ConcurrentCache(maps.create(initialCapacity));
    }
}
