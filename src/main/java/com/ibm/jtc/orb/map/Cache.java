package com.ibm.jtc.orb.map;

/** A cache of values by key, whose entries can be filled by the first caller for a key. */
public abstract class Cache {

    /** An entry placed for a key before its value is known. */
    public interface FutureEntry {

        /** Returns the value, or null until it is set. */
        Object get();

        /** Sets the value and returns it. */
        Object get(Object value);
    }

    /** Returns the value for the key, or the FutureEntry that stands for it until it is set. */
    public abstract Object get(Object key);
}
