/*
 * Acts as both client and server request interceptor for the tests: each interception point
 * appends its name and the operation to steps, remembers the request's target, and throws raise
 * when its name equals raiseIn. Because each info is cast to ClientRequestInfo, it expects info
 * objects that implement both info interfaces, as LocalRequest does. Tests change raiseIn and
 * raise between calls to choose where and what to throw.
 */
package com.ibm.CORBA.iiop;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.RequestInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * A local client and server interceptor that records each step with its operation and target,
 * and raises {@code raise} in the step named {@code raiseIn}.
 */
class Recorder extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor {
    final List<String> steps = new ArrayList<>();

    org.omg.CORBA.Object target;

    /**
     * The empty string matches no step name, so by default nothing is raised.
     */
    String raiseIn = "";

    Throwable raise;

    private void see(String step, RequestInfo info) {
        steps.add(step + " " + info.operation());
        // Server-side infos are cast as well; the cast holds for LocalRequest, which implements
        // both info interfaces.
        target = ((ClientRequestInfo) info).target();
        if (step.equals(raiseIn)) {
            // Passing RuntimeException as the type argument lets checked exceptions such as
            // IOException or ForwardRequest be thrown from methods that do not declare them.
            Recorder.<RuntimeException>sneak(raise);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneak(Throwable raise) throws T {
        // The cast is erased at run time, so raise is thrown as it is; if raise is null the throw
        // statement raises NullPointerException instead.
        throw (T) raise;
    }

    public String name() { return "recorder"; }
    public void destroy() { }
    public void send_request(ClientRequestInfo info) { see("send_request", info); }
    public void send_poll(ClientRequestInfo info) { see("send_poll", info); }
    public void receive_reply(ClientRequestInfo info) { see("receive_reply", info); }
    public void receive_exception(ClientRequestInfo info) { see("receive_exception", info); }
    public void receive_other(ClientRequestInfo info) { see("receive_other", info); }
    public void receive_request_service_contexts(ServerRequestInfo info) { see("receive_request_service_contexts", info); }
    public void receive_request(ServerRequestInfo info) { see("receive_request", info); }
    public void send_reply(ServerRequestInfo info) { see("send_reply", info); }
    public void send_exception(ServerRequestInfo info) { see("send_exception", info); }
    public void send_other(ServerRequestInfo info) { see("send_other", info); }
}
