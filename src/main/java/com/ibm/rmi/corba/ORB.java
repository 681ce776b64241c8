package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.IOR;
import com.ibm.rmi.pi.InterceptorManager;

import com.sun.corba.se.impl.orb.ORBImpl;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/** The ORB base: the openjdk-orb ORB with the services that the client delegates use. */
public class ORB extends ORBImpl {
    private static final Delegate DISCONNECTED = new DisconnectedDelegate();

    private final SubcontractRegistry registry = new SubcontractRegistry();

    private final InterceptorManager interceptorManager = new InterceptorManager();

    private final ThreadLocal<ServantObject> proxyServantInvoke = new ThreadLocal<>();

    /** Returns this ORB's registry of server subcontracts. */
    public SubcontractRegistry getSubcontractRegistry() {
        return registry;
    }

    /** Returns the delegate of ties whose servant was unexported. */
    public Delegate getDisconnectedDelegate() {
        return DISCONNECTED;
    }

    /** Returns the current thread's proxy invocation, or null. */
    public ServantObject getProxyServantInvoke() {
        return proxyServantInvoke.get();
    }

    /** Sets the current thread's proxy invocation. */
    public void setProxyServantInvoke(ServantObject invocation) {
        proxyServantInvoke.set(invocation);
    }

    /** Returns this ORB's local interceptors. */
    public InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }

    /** Returns the IOR of a reference. */
    public com.ibm.CORBA.iiop.IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj instanceof ObjectImpl && ((ObjectImpl) obj)._get_delegate() instanceof ClientDelegate) {
            return ((ClientDelegate) ((ObjectImpl) obj)._get_delegate()).marshal();
        }
        return new IOR(this, object_to_string(obj));
    }

    // The openjdk-orb reference for an IOR string, whatever a subclass makes of string_to_object
    org.omg.CORBA.Object remoteObject(String ior) {
        return super.string_to_object(ior);
    }

    // Every call raises OBJECT_NOT_EXIST, but non_existent, which answers true.
    private static final class DisconnectedDelegate extends Delegate {
        public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) { throw new OBJECT_NOT_EXIST(); }
        public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) { throw new OBJECT_NOT_EXIST(); }
        public void release(org.omg.CORBA.Object self) { throw new OBJECT_NOT_EXIST(); }
        public boolean is_a(org.omg.CORBA.Object self, String repoId) { throw new OBJECT_NOT_EXIST(); }
        public boolean non_existent(org.omg.CORBA.Object self) { return true; }
        public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) { throw new OBJECT_NOT_EXIST(); }
        public int hash(org.omg.CORBA.Object self, int max) { throw new OBJECT_NOT_EXIST(); }
        public Request request(org.omg.CORBA.Object self, String operation) { throw new OBJECT_NOT_EXIST(); }
        public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) { throw new OBJECT_NOT_EXIST(); }
        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result) { throw new OBJECT_NOT_EXIST(); }
        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result, ExceptionList exceptions, ContextList contexts) { throw new OBJECT_NOT_EXIST(); }
    }
}
