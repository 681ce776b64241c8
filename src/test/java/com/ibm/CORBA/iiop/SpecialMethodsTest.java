/*
 * Tests _is_a, _non_existent and _get_interface_def on a reference whose servant is in the client
 * ORB itself and on one whose servant is in a separate server ORB. A Recorder interceptor on the
 * client ORB logs request steps and can be told to raise an exception at a named step. Its log and
 * its step setting are cleared before each test because they are shared. Servants from servant()
 * report a second repository id. This lets _is_a be checked both for an id answered without a
 * request and for one that needs one.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.EchoServant;

import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

class SpecialMethodsTest {
    static final String BASE = "IDL:example/Base:1.0";

    static final Recorder recorder = new Recorder();

    static org.omg.CORBA.ORB server;

    static ORB client;

    /**
     * Created when the class loads and shared by every test; start connects it to the client ORB.
     */
    static EchoServant localServant = servant();

    static ObjectImpl local;

    static EchoServant servant() {
        return new EchoServant() {
            @Override
            public String[] _ids() {
                return new String[] { ID, BASE };
            }
        };
    }

    /**
     * Connects the servant on the server ORB and returns the client's reference to it, so calls
     * cross between the ORBs.
     */
    static ObjectImpl remote(EchoServant servant) {
        server.connect(servant);
        return (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    @BeforeAll
    static void start() throws Exception {
        server = Orbs.server();
        client = Orbs.client();
        // Added before any call so that every request step is recorded.
        client.getInterceptorManager().addInterceptor(recorder);
        local = Orbs.connect(client, localServant);
    }

    @BeforeEach
    void reset() {
        recorder.steps.clear();
        // Resets the step at which the recorder raises, so one test's setting does not carry into
        // the next.
        recorder.raiseIn = "";
    }

    @AfterAll
    static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    void isAAnswersFromTheIdsThenTheServantOrTheServer() {
        assertTrue(local._is_a(EchoServant.ID));
        // The reference's own id is answered without any request reaching the interceptor.
        assertTrue(recorder.steps.isEmpty());
        assertTrue(local._is_a(BASE));
        // BASE is not answered that way, so a request is sent and recorded as "send_request
        // _is_a".
        assertEquals("send_request _is_a", recorder.steps.get(0));
        assertFalse(local._is_a("IDL:example/Other:1.0"));

        ObjectImpl remote = remote(servant());
        assertTrue(remote._is_a(BASE));
        assertFalse(remote._is_a("IDL:example/Other:1.0"));
    }

    @Test
    void nonExistentAnswersLocallyOrFallsBackToTheServer() {
        assertFalse(local._non_existent());
        ServerDelegate serverDelegate = Orbs.serverDelegate(client, localServant);
        ObjectKey key = Orbs.key(client, localServant);
        // Disconnecting the key makes the local reference report non-existent; reconnecting
        // restores it for the steps and tests that follow.
        serverDelegate.disconnect(key);
        assertTrue(local._non_existent());
        serverDelegate.connect(key, localServant);

        // An OBJ_ADAPTER raised at send_request still yields false, but a NO_PERMISSION raised at
        // the same step reaches the caller.
        recorder.raiseIn = "send_request";
        recorder.raise = new OBJ_ADAPTER();
        assertFalse(local._non_existent());
        recorder.raise = new NO_PERMISSION();
        assertThrows(NO_PERMISSION.class, () -> local._non_existent());

        EchoServant remoteServant = servant();
        ObjectImpl remote = remote(remoteServant);
        assertFalse(remote._non_existent());
        // Disconnecting on the server makes the client's remote reference report non-existent.
        server.disconnect(remoteServant);
        assertTrue(remote._non_existent());
    }

    @Test
    void getInterfaceDefAnswersAsTheTieDoes() {
        // Calling the servant directly and calling through the reference must give the same object
        // or the same exception class.
        assertEquals(outcome(localServant::_get_interface_def),
                     outcome(local::_get_interface_def));
        assertEquals("send_request _interface", recorder.steps.get(0));
        EchoServant remoteServant = servant();
        ObjectImpl remote = remote(remoteServant);
        assertEquals(outcome(remoteServant::_get_interface_def),
                     outcome(remote::_get_interface_def));
    }

    /**
     * Returns the result, or the class of a thrown SystemException, because exception instances
     * compare by identity and two equal failures would never match.
     */
    static Object outcome(Supplier<org.omg.CORBA.Object> call) {
        try {
            return call.get();
        }
        catch (SystemException e) {
            return e.getClass();
        }
    }
}
