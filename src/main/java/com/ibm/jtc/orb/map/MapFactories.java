package com.ibm.jtc.orb.map;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The kinds of map that caches are built on. */
public enum MapFactories {

    /** A thread-safe map with weak keys. */
    CONCURRENT_WEAK;

    /** Creates an empty map of this kind. */
    public <K, V> Map<K, V> create(int initialCapacity) {
        return Collections.synchronizedMap(new WeakHashMap<>(initialCapacity));
    }
}
