/*
 * Tests disconnecting a servant on a single ORB that serves and calls it. After disconnect, the
 * servant's delegate is the ORB's disconnected delegate, and stubs made earlier from its IOR stop
 * being local and fail with OBJECT_NOT_EXIST. Reconnecting a new servant under the same key makes
 * them local again. Two latches then hold a call inside a servant to check that disconnect
 * replaces its delegate only after that call returns.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.EchoServant;
import example.EchoStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;

class UnexportTest {

    @Test
    void disconnectUnexportsEveryReferenceAndWaitsForACallInFlight() throws Exception {
        ORB orb = Orbs.client();
        EchoServant servant = new EchoServant();
        orb.connect(servant);
        String ior = orb.object_to_string(servant);
        // Two stubs from one IOR show that disconnect reaches every reference, not just one.
        EchoStub first = new EchoStub(orb.string_to_object(ior));
        EchoStub second = new EchoStub(orb.string_to_object(ior));
        // Captured before disconnect and reused later to reconnect under the same key.
        ServerDelegate serverDelegate = Orbs.serverDelegate(orb, servant);
        ObjectKey key = Orbs.key(orb, servant);
        orb.disconnect(servant);
        assertSame(orb.getDisconnectedDelegate(), servant._get_delegate());
        assertTrue(servant._non_existent());
        assertThrows(OBJECT_NOT_EXIST.class, () -> servant._request("echo", true));
        assertFalse(first._is_local());
        assertFalse(second._is_local());
        assertThrows(OBJECT_NOT_EXIST.class, () -> second.echo("gone"));

        serverDelegate.connect(key, new EchoServant());
        // Reconnecting and registering the key again lets the existing stub find the server
        // delegate and run locally.
        orb.getSubcontractRegistry().register(key, serverDelegate);
        assertTrue(second._is_local());
        assertEquals("echo: again", second.echo("again"));

        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Signals once the call is inside echo, then blocks until released, keeping the call in
        // flight.
        EchoServant busy = new EchoServant() {
            @Override
            public String echo(String text) {
                entered.countDown();
                try {
                    release.await();
                }
                catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.echo(text);
            }
        };
        EchoStub busyStub = new EchoStub(Orbs.connect(orb, busy));
        FutureTask<String> inFlight = new FutureTask<>(() -> busyStub.echo("late"));
        new Thread(inFlight).start();
        // Waits at most 30 seconds, so a call that never arrives fails the test instead of hanging
        // it.
        assertTrue(entered.await(30, TimeUnit.SECONDS));
        orb.disconnect(busy);
        // While the call is still running, disconnect has not yet replaced the delegate.
        assertNotSame(orb.getDisconnectedDelegate(), busy._get_delegate());
        release.countDown();
        // Blocks until the held call finishes, which it does normally.
        assertEquals("echo: late", inFlight.get());
        // Once the call has returned, the delegate is the disconnected one.
        assertSame(orb.getDisconnectedDelegate(), busy._get_delegate());
        orb.destroy();
    }
}
