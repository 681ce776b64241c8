package com.ibm.CORBA.iiop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An ORB's table of the server subcontracts that serve each exported object key. */
public class SubcontractRegistry {
    private final Map<ObjectKey, ServerSubcontract> subcontracts = new ConcurrentHashMap<>();

    /** Returns the subcontract registered for the key, or null when none is. */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        return subcontracts.get(key);
    }

    /** Registers the subcontract that serves the key. */
    public void register(ObjectKey key, ServerSubcontract subcontract) {
        subcontracts.put(key, subcontract);
    }

    /** Forgets the subcontract of the key. */
    public void remove(ObjectKey key) {
        subcontracts.remove(key);
    }
}
