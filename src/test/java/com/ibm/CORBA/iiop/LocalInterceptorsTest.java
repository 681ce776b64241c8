/*
 * Registers a Recorder on the ORB and follows local calls through the interception points: the
 * order of a successful call, exceptions raised by an interceptor in receive_request and
 * send_request, a ForwardRequest from send_request, and the exception path once the servant is
 * disconnected. A forward raised in send_exception does not rescue the failing call, but the next
 * call reaches the other servant.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import example.EchoOperations;
import example.EchoServant;
import example.EchoStub;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.UNKNOWN;
import org.omg.PortableInterceptor.ForwardRequest;

class LocalInterceptorsTest {

    @Test
    void interceptorsSeeLocalCallsAndTheirForwards() {
        ORB orb = Orbs.client();
        EchoServant servant = new EchoServant();
        EchoServant other = new EchoServant() {
            @Override
            public String echo(String text) {
                return "other: " + text;
            }
        };
        orb.connect(other);
        EchoStub stub = new EchoStub(Orbs.connect(orb, servant));
        ClientDelegate delegate = (ClientDelegate) stub._get_delegate();
        // With no interceptor registered yet, the servant object carries no LocalRequest.
        ServantObject so = (ServantObject) stub._servant_preinvoke("echo", EchoOperations.class);
        assertNull(so.localRequest);
        stub._servant_postinvoke(so);

        Recorder recorder = new Recorder();
        orb.getInterceptorManager().addInterceptor(recorder);
        assertEquals("echo: seen", stub.echo("seen"));
        assertEquals(List.of("send_request echo", "receive_request_service_contexts echo",
                "receive_request echo", "send_reply echo", "receive_reply echo"), recorder.steps);
        // The target every interceptor saw is the stub the caller used.
        assertSame(stub, recorder.target);

        recorder.raiseIn = "receive_request";
        recorder.raise = new NO_PERMISSION();
        // A system exception raised by an interceptor reaches the caller as it is.
        assertThrows(NO_PERMISSION.class, () -> stub.echo("refused"));
        recorder.raiseIn = "send_request";
        recorder.raise = new IOException();
        // A checked exception smuggled out of an interceptor reaches the caller as UNKNOWN with
        // this minor code.
        UNKNOWN unknown = assertThrows(UNKNOWN.class, () -> stub.echo("checked"));
        assertEquals(1229127301, unknown.minor);
        recorder.raise = new ForwardRequest(other);
        // A forward from send_request makes preinvoke return null instead of a servant object, and
        // the request counter stays at zero.
        assertNull(stub._servant_preinvoke("echo", EchoOperations.class));
        assertEquals(0, delegate.getServant().requestCount());

        // Once the servant is disconnected the local call fails, so the interceptors see
        // send_exception and receive_exception and never receive_request.
        Orbs.serverDelegate(orb, servant).disconnect(Orbs.key(orb, servant));
        recorder.steps.clear();
        recorder.raiseIn = "";
        assertThrows(OBJECT_NOT_EXIST.class, () -> stub.echo("gone"));
        assertEquals(List.of("send_request echo", "receive_request_service_contexts echo",
                "send_exception echo", "receive_exception echo"), recorder.steps);
        recorder.raiseIn = "send_exception";
        // raise still holds the ForwardRequest to other; raised in send_exception, it leaves this
        // call failing with OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, () -> stub.echo("forwarded"));
        recorder.raiseIn = "";
        // With no interceptor raising, the next call reaches the servant that the earlier forward
        // named.
        assertEquals("other: forwarded", stub.echo("forwarded"));
        orb.destroy();
    }
}
