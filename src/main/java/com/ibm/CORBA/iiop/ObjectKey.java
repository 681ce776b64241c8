package com.ibm.CORBA.iiop;

import java.util.Arrays;

/** The object key of an IOR profile. Keys are equal when their bytes are. */
public final class ObjectKey {
    private final byte[] bytes;

    /** Creates a key holding a copy of the given bytes. */
    public ObjectKey(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** Returns a copy of the key's bytes. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
