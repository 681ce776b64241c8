package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;

import java.util.Arrays;
import java.util.Objects;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The remote (IIOP) client delegate. Remote calls are handed on to the openjdk-orb reference for
 * locatedIOR, or else ior; subclasses add the local calls.
 */
public abstract class ClientDelegate extends org.omg.CORBA_2_3.portable.Delegate {
    private static final String CLASS = "com.ibm.rmi.corba.ClientDelegate";

    /** The ORB this delegate belongs to. */
    protected ORB orb;

    /** The object's IOR, null when forgotten. */
    protected IOR ior;

    /** Where a forward sent the object, or null. */
    protected IOR locatedIOR;

    // The openjdk-orb reference that remote calls go through, and the IOR it was made for
    private ObjectImpl remote;

    private IOR remoteIOR;

    /** Sets the ORB. */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** Sets the IOR; null forgets it. */
    public void unmarshal(IOR ior) {
        this.ior = ior;
    }

    /** Returns the IOR, or null. */
    public IOR marshal() {
        return ior;
    }

    /** Sets the ORB and the IOR of the object. */
    public abstract void setOrb(ORB orb, com.ibm.rmi.IOR ior);

    /** Sets the ORB and the IOR, and the tie that serves the object in this ORB. */
    public abstract void setOrb(ORB orb, com.ibm.rmi.IOR ior, Object tie,
                                ServerSubcontract subcontract);

    /** Drops the local servant. */
    public abstract void unexport();

    /** Returns true when the IOR was headless. */
    public abstract boolean isClientCallback();

    /** Returns the headless IOR completed with a host and port, or null. */
    public abstract IOR getCallbackIOR(String host, int port);

    /** Counts a request on the local servant; -1 when there is none. */
    public abstract int incrementRequestCounter();

    /** Ends a request counted by incrementRequestCounter. */
    public abstract void decrementRequestCounter(ServantObjectImpl servant);

    /** Returns the local tie, or null. */
    public abstract Object getCorbaServant();

    /** Returns the local servant object, or null. */
    public abstract ServantObjectImpl getServant();

    /** Returns the local servant's implementation, or null. */
    public abstract Object getTarget();

    /**
     * Answers is_a from the repository ids known here: the IOR's type id, the stub's ids and
     * that of CORBA::Object.
     */
    public boolean is_a_byRepid(org.omg.CORBA.Object obj, String repoId) {
        return (ior != null && repoId.equals(ior.getTypeId()))
                || "IDL:omg.org/CORBA/Object:1.0".equals(repoId)
                || (obj instanceof ObjectImpl
                    && Arrays.asList(((ObjectImpl) obj)._ids()).contains(repoId));
    }

    /** Asks the remote object whether it supports the repository id. */
    public boolean is_a_byServer(org.omg.CORBA.Object obj, String repoId) {
        return remote()._is_a(repoId);
    }

    @Override
    public boolean non_existent(org.omg.CORBA.Object obj) {
        return remote()._non_existent();
    }

    @Override
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object obj) {
        return remote()._get_interface_def();
    }

    @Override
    public OutputStream request(org.omg.CORBA.Object self, String operation,
                                boolean responseExpected) {
        return remote()._request(operation, responseExpected);
    }

    @Override
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
            throws ApplicationException, RemarshalException {
        return remote()._invoke(output);
    }

    @Override
    public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
        remote()._releaseReply(input);
    }

    @Override
    public Request request(org.omg.CORBA.Object self, String operation) {
        return remote()._request(operation);
    }

    @Override
    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result) {
        return remote()._create_request(ctx, operation, args, result);
    }

    @Override
    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result, ExceptionList exceptions,
                                  ContextList contexts) {
        return remote()._create_request(ctx, operation, args, result, exceptions, contexts);
    }

    /** Begins a remote request; its arguments are written to the request's stream. */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
                                       boolean responseExpected) {
        return new ClientRequest(request(self, operation, responseExpected));
    }

    /** Begins a remote request and writes the in and inout arguments of the DII request. */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
                                       boolean responseExpected, Request request) {
        ClientRequest clientRequest = createRequest(self, operation, responseExpected);
        NVList args = request.arguments();
        try {
            for (int i = 0; i < args.count(); i++) {
                NamedValue arg = args.item(i);
                if ((arg.flags() & ARG_IN.value) != 0) {
                    arg.value().write_value(clientRequest.getOutputStream());
                }
            }
        }
        catch (Bounds e) {
            throw new INTERNAL(e.toString());
        }
        return clientRequest;
    }

    /**
     * Sends the request and returns its reply; a user exception gives a reply that carries the
     * exception's repository id.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        try {
            return new ClientResponse(remote()._invoke(request.getOutputStream()), null);
        }
        catch (ApplicationException e) {
            return new ClientResponse(e.getInputStream(), e.getId());
        }
    }

    @Override
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object obj) {
        return obj;
    }

    @Override
    public void release(org.omg.CORBA.Object obj) {
    }

    @Override
    public boolean is_equivalent(org.omg.CORBA.Object obj, org.omg.CORBA.Object other) {
        return other instanceof ObjectImpl
                && ((ObjectImpl) other)._get_delegate() instanceof ClientDelegate
                && Objects.equals(text(ior),
                        text(((ClientDelegate) ((ObjectImpl) other)._get_delegate()).ior));
    }

    @Override
    public int hash(org.omg.CORBA.Object obj, int max) {
        return Math.floorMod(Objects.hashCode(text(ior)), max);
    }

    private static String text(IOR ior) {
        return (ior == null) ? null : ior.stringify();
    }

    // The openjdk-orb reference is made once and again only when locatedIOR changes.
    private synchronized ObjectImpl remote() {
        IOR target = (locatedIOR != null) ? locatedIOR : ior;
        if (target == null || target.isHeadless()) {
            throw new INV_OBJREF("No IOR to reach the object by", 0,
                    CompletionStatus.COMPLETED_NO);
        }
        if (target != remoteIOR) {
            if (Trc.enabled(Trc.FINER)) {
                Trc.info(Trc.FINEST, "remote reference for " + target.getTypeId(), CLASS,
                         "remote");
            }
            remote = (ObjectImpl) orb.remoteObject(target.stringify());
            remoteIOR = target;
        }
        return remote;
    }
}
