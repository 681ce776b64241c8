/*
 * Checks that a stub to a servant connected in the same ORB calls it directly: the call runs on
 * the caller's thread, the server delegate counts one request while the servant runs, and every
 * counter is back to zero afterwards.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.EchoOperations;
import example.EchoServant;
import example.EchoStub;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.portable.ObjectImpl;

class LocalCallTest {

    @Test
    void stubCallsTheConnectedServantInTheCallersThread() {
        ORB orb = Orbs.client();
        // One-element arrays let the anonymous servant store what it observes so the test can read
        // it after the call.
        int[] requestsDuringCall = { -1 };
        Thread[] servantThread = { null };
        EchoServant servant = new EchoServant() {
            @Override
            public String echo(String text) {
                servantThread[0] = Thread.currentThread();
                // Read inside the call, so a count of 1 shows the request is counted while the
                // servant is running.
                requestsDuringCall[0] = Orbs.serverDelegate(orb, this).requestCount();
                return super.echo(text);
            }
        };
        ObjectImpl ref = Orbs.connect(orb, servant);
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();
        EchoStub stub = new EchoStub(ref);

        assertTrue(stub._is_local());
        assertSame(servant, delegate.getCorbaServant());
        assertSame(servant, delegate.getTarget());
        // A bare preinvoke and postinvoke pair hands out the servant object itself, not a copy or
        // a proxy.
        org.omg.CORBA.portable.ServantObject so =
                stub._servant_preinvoke("echo", EchoOperations.class);
        assertSame(servant, so.servant);
        stub._servant_postinvoke(so);

        assertEquals("echo: hi", stub.echo("hi"));
        assertSame(Thread.currentThread(), servantThread[0]);
        assertEquals(1, requestsDuringCall[0]);
        // Both the server delegate's and the client delegate's counters must be back to zero,
        // showing each increment, including the explicit pair above, was matched by a decrement.
        assertEquals(0, Orbs.serverDelegate(orb, servant).requestCount());
        assertEquals(0, delegate.getServant().requestCount());
        orb.destroy();
    }
}
