package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The servant object of a delegate, which counts the requests in flight on it, or that of one
 * call, which refers to the delegate's.
 */
public class ServantObjectImpl extends ServantObject {

    /** True when the ServerDelegate's doPreinvoke ran for this call. */
    public boolean preinvoked;

    /** What doPreinvoke returned, handed back to doPostinvoke. */
    public Object cookie;

    private final ServantObjectImpl local;

    private final AtomicInteger requests = new AtomicInteger();

    /** Creates the servant object of a delegate. */
    public ServantObjectImpl(ORB orb) {
        local = null;
    }

    /** Creates the servant object of one call on the delegate's servant object {@code local}. */
    public ServantObjectImpl(ORB orb, ServantObjectImpl local) {
        this.local = local;
        tie = local.tie;
        servant = local.servant;
    }

    @Override
    public ServantObject getLocalServantObject() {
        return (local == null) ? this : local;
    }

    /** Returns the number of requests in flight. */
    public int requestCount() {
        return requests.get();
    }

    /** Counts one more request in flight and returns the new count. */
    public int incrementRequestCounter() {
        return requests.incrementAndGet();
    }

    /** Counts one request less in flight and returns the new count. */
    public int decrementRequestCounter() {
        return requests.decrementAndGet();
    }
}
