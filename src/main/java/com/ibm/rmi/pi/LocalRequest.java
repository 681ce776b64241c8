/*
 * Carries one in-process call through the ORB's portable interceptors, acting as both the client
 * and the server request info so that one object is handed to every interceptor. The caller runs
 * runRequestInterceptors1, then runRequestInterceptors2, then runResponseInterceptors, calling
 * setException first if the call failed. The recorded exception decides which reply points run and
 * what reply_status, received_exception and forward_reference report. Each run reads the
 * interceptor lists from the ORB's InterceptorManager afresh, so an interceptor added after the
 * request was created still takes part. Queries a local call cannot answer throw NO_RESOURCES.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;

import com.sun.corba.se.impl.orbutil.ORBUtility;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/** One local call as the ORB's local interceptors see it, on the client and the server side. */
public class LocalRequest extends LocalObject implements ClientRequestInfo, ServerRequestInfo {
    /**
     * Shared by every request in the JVM; because incrementAndGet runs before the value is read,
     * the first request gets id 1, the second 2, and so on.
     */
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();

    /**
     * Fixed at construction, so request_id reports the same number at every interception point of
     * this call.
     */
    private final int requestId = REQUEST_IDS.incrementAndGet();

    private final ORB orb;

    private final String operation;

    private final org.omg.CORBA.Object self;

    /**
     * Null until setException is called; null means the call succeeded, and reply_status,
     * received_exception and forward_reference all branch on it.
     */
    private Throwable exception;

    /** Creates the request for a local call of the operation on self. */
    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate,
                        org.omg.CORBA.Object self) {
        // The IOR and delegate arguments are not stored; only the ORB, the operation name and the
        // target reference are kept.
        this.orb = orb;
        this.operation = operation;
        this.self = self;
    }

    /** Runs the client send_request, then the server receive_request_service_contexts. */
    public void runRequestInterceptors1() throws ForwardRequest {
        // An exception thrown by an interceptor leaves this loop at once, so the remaining client
        // interceptors and every server interceptor after it are skipped for this call.
        for (ClientRequestInterceptor interceptor : manager().clientInterceptors) {
            interceptor.send_request(this);
        }
        for (ServerRequestInterceptor interceptor : manager().serverInterceptors) {
            interceptor.receive_request_service_contexts(this);
        }
    }

    /** Runs the server receive_request. */
    public void runRequestInterceptors2() throws ForwardRequest {
        // Kept apart from runRequestInterceptors1 so the caller can do its own work between
        // receive_request_service_contexts and receive_request.
        for (ServerRequestInterceptor interceptor : manager().serverInterceptors) {
            interceptor.receive_request(this);
        }
    }

    /**
     * Runs the server send_reply, then the client receive_reply; after setException,
     * send_exception and receive_exception instead.
     */
    public void runResponseInterceptors() throws ForwardRequest {
        // Server reply points run before the client's, the reverse of the request order, so the
        // server side sees the outcome first.
        for (ServerRequestInterceptor interceptor : manager().serverInterceptors) {
            if (exception == null) {
                interceptor.send_reply(this);
            }
            else {
                interceptor.send_exception(this);
            }
        }
        for (ClientRequestInterceptor interceptor : manager().clientInterceptors) {
            if (exception == null) {
                interceptor.receive_reply(this);
            }
            else {
                interceptor.receive_exception(this);
            }
        }
    }

    /** Records that the call ended with the exception. */
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * Fetched on every call rather than cached, so the lists in use are always the ORB's current
     * ones.
     */
    private InterceptorManager manager() {
        return orb.getInterceptorManager();
    }

    @Override
    public int request_id() {
        return requestId;
    }

    @Override
    public String operation() {
        return operation;
    }

    @Override
    public org.omg.CORBA.Object target() {
        return self;
    }

    @Override
    public org.omg.CORBA.Object effective_target() {
        return self;
    }

    @Override
    public boolean response_expected() {
        // Always true: a local call here always waits for its reply.
        return true;
    }

    /**
     * ForwardRequest is tested before the fallback because it is not a SystemException; without
     * this check a forward would report USER_EXCEPTION. For example, an IOException gives
     * USER_EXCEPTION and a NO_PERMISSION gives SYSTEM_EXCEPTION.
     */
    @Override
    public short reply_status() {
        if (exception == null) {
            return SUCCESSFUL.value;
        }
        if (exception instanceof ForwardRequest) {
            return LOCATION_FORWARD.value;
        }
        return (exception instanceof SystemException) ? SYSTEM_EXCEPTION.value
                                                      : USER_EXCEPTION.value;
    }

    @Override
    public Any received_exception() {
        // Any exception that is not a SystemException, such as a ForwardRequest or an IOException,
        // is wrapped in UNKNOWN whose message is its toString; with no exception recorded the
        // message is "null".
        Any any = orb.create_any();
        ORBUtility.insertSystemException((exception instanceof SystemException)
                ? (SystemException) exception : new UNKNOWN(String.valueOf(exception)), any);
        return any;
    }

    @Override
    public org.omg.CORBA.Object forward_reference() {
        // Only a recorded ForwardRequest yields a reference; success or any other exception gives
        // null.
        return (exception instanceof ForwardRequest) ? ((ForwardRequest) exception).forward : null;
    }

    // What a local call does not know
    public Parameter[] arguments() { throw new NO_RESOURCES(); }
    public TypeCode[] exceptions() { throw new NO_RESOURCES(); }
    public String[] contexts() { throw new NO_RESOURCES(); }
    public String[] operation_context() { throw new NO_RESOURCES(); }
    public Any result() { throw new NO_RESOURCES(); }
    public short sync_scope() { throw new NO_RESOURCES(); }
    public Any get_slot(int id) { throw new NO_RESOURCES(); }
    public ServiceContext get_request_service_context(int id) { throw new NO_RESOURCES(); }
    public ServiceContext get_reply_service_context(int id) { throw new NO_RESOURCES(); }
    public TaggedProfile effective_profile() { throw new NO_RESOURCES(); }
    public String received_exception_id() { throw new NO_RESOURCES(); }
    public TaggedComponent get_effective_component(int id) { throw new NO_RESOURCES(); }
    public TaggedComponent[] get_effective_components(int id) { throw new NO_RESOURCES(); }
    public Policy get_request_policy(int type) { throw new NO_RESOURCES(); }
    /**
     * An interceptor that tries to add a service context gets NO_RESOURCES thrown into it, which
     * then leaves the interceptor loop like any other exception.
     */
    public void add_request_service_context(ServiceContext sc, boolean replace) { throw new NO_RESOURCES(); }
    public Any sending_exception() { throw new NO_RESOURCES(); }
    public byte[] object_id() { throw new NO_RESOURCES(); }
    public byte[] adapter_id() { throw new NO_RESOURCES(); }
    public String server_id() { throw new NO_RESOURCES(); }
    public String orb_id() { throw new NO_RESOURCES(); }
    public String[] adapter_name() { throw new NO_RESOURCES(); }
    public String target_most_derived_interface() { throw new NO_RESOURCES(); }
    public Policy get_server_policy(int type) { throw new NO_RESOURCES(); }
    public void set_slot(int id, Any data) { throw new NO_RESOURCES(); }
    public boolean target_is_a(String id) { throw new NO_RESOURCES(); }
    public void add_reply_service_context(ServiceContext sc, boolean replace) { throw new NO_RESOURCES(); }
}
