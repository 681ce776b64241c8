/*
 * Tests calls that cross from a client ORB to a separate server ORB. The Echo servant is connected
 * on the server, and the client parses its IOR string into a reference. That reference is then
 * called through a stub, through two forms of DII request, and through the client delegate's own
 * request and response objects. Both ORBs and the reference are shared static state, built once
 * before the tests and destroyed after them.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import example.EchoServant;
import example.EchoStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;

class RemoteCallTest {
    /**
     * Typed as the standard ORB, while the client is this package's ORB, whose delegates the tests
     * cast to.
     */
    static org.omg.CORBA.ORB server;

    static ORB client;

    static ObjectImpl ref;

    @BeforeAll
    static void start() throws Exception {
        server = Orbs.server();
        client = Orbs.client();
        EchoServant servant = new EchoServant();
        server.connect(servant);
        // Going through the IOR string gives the client a reference to the server's object, not
        // the servant itself.
        ref = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    @AfterAll
    static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    void streamCallReachesTheRemoteServant() {
        EchoStub stub = new EchoStub(ref);
        // The servant lives in the other ORB, so the stub takes its remote, stream-based path.
        assertFalse(stub._is_local());
        assertEquals("echo: far", stub.echo("far"));
        // "fail" makes the servant send an exception reply, which _invoke raises as
        // ApplicationException carrying the exception id.
        ApplicationException failure = assertThrows(ApplicationException.class,
                () -> ref._invoke(ref._request("fail", true)));
        assertEquals("IDL:example/Failure:1.0", failure.getId());
        // The exception's input stream is the reply stream, so it is released like a normal reply.
        ref._releaseReply(failure.getInputStream());
    }

    @Test
    void diiCallsGiveTheRemoteResult() {
        Request request = ref._request("echo");
        request.add_in_arg().insert_string("dii");
        // The return type must be set before invoke so the reply string can be extracted
        // afterwards.
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        assertEquals("echo: dii", request.return_value().extract_string());

        // The second DII form passes a prebuilt argument list and a result NamedValue whose type
        // is set first, with a null context.
        NVList args = client.create_list(1);
        args.add_value("text", client.create_any(), org.omg.CORBA.ARG_IN.value)
                .value().insert_string("created");
        NamedValue result = client.create_named_value("", client.create_any(), 0);
        result.value().type(client.get_primitive_tc(TCKind.tk_string));
        ref._create_request(null, "echo", args, result).invoke();
        assertEquals("echo: created", result.value().extract_string());
    }

    @Test
    void clientRequestsGiveTheReplyOrTheExceptionId() throws Exception {
        // Cast so the test can build ClientRequest and ClientResponse objects itself.
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();
        ClientRequest plain = delegate.createRequest(ref, "echo", true);
        plain.getOutputStream().write_string("plain");
        ClientResponse response = delegate.invoke(plain);
        assertEquals("echo: plain", response.getInputStream().read_string());
        // A null exception id marks a normal reply.
        assertNull(response.getExceptionId());
        delegate.releaseReply(ref, response.getInputStream());

        Request dii = ref._request("echo");
        dii.add_in_arg().insert_string("nv");
        // An out argument is added with the in argument, and the servant still echoes "nv".
        dii.add_out_arg().insert_string("not sent");
        response = delegate.invoke(delegate.createRequest(ref, "echo", true, dii));
        assertEquals("echo: nv", response.getInputStream().read_string());
        delegate.releaseReply(ref, response.getInputStream());

        // Unlike _invoke, the delegate's invoke hands back the exception id on the response
        // instead of throwing.
        response = delegate.invoke(delegate.createRequest(ref, "fail", true));
        assertEquals("IDL:example/Failure:1.0", response.getExceptionId());
        delegate.releaseReply(ref, response.getInputStream());
    }
}
