package com.ibm.CORBA.iiop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The ORB's server subcontract for connected objects: the ties by object key, and the local
 * requests that are running on them.
 */
public class ServerDelegate implements ServerSubcontract {
    private final Map<ObjectKey, Object> ties = new ConcurrentHashMap<>();

    private final AtomicInteger requests = new AtomicInteger();

    /** Connects the tie under the key. */
    public void connect(ObjectKey key, Object tie) {
        ties.put(key, tie);
    }

    /** Disconnects whatever tie is registered under the key. */
    public void disconnect(ObjectKey key) {
        ties.remove(key);
    }

    @Override
    public Object getServant(ObjectKey key) {
        return ties.get(key);
    }

    /**
     * Begins a local request on the tie and returns the cookie that doPostinvoke takes. Raises
     * OBJECT_NOT_EXIST when the tie is no longer connected.
     */
    public Object doPreinvoke(Object tie, String operation) {
        // Ties are compared by identity: ObjectImpl.equals asks the tie's delegate.
        if (ties.values().stream().noneMatch(connected -> connected == tie)) {
            throw new OBJECT_NOT_EXIST(operation + ": the servant is not connected", 0,
                    CompletionStatus.COMPLETED_NO);
        }
        requests.incrementAndGet();
        return tie;
    }

    /** Ends the request that doPreinvoke began, as a servant locator's postinvoke does. */
    public void doPostinvoke(byte[] oid, POA adapter, String operation, Object cookie,
                             Servant servant) {
        requests.decrementAndGet();
    }

    /** Returns the number of local requests begun and not yet ended. */
    public int requestCount() {
        return requests.get();
    }
}
