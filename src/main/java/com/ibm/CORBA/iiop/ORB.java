package com.ibm.CORBA.iiop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The ORB that users name as org.omg.CORBA.ORBClass. Objects it connects are also registered for
 * local calls, and the references it makes from strings carry a ClientDelegate.
 */
public class ORB extends com.ibm.rmi.corba.ORB {
    private final ServerDelegate serverDelegate = new ServerDelegate();

    // The delegates that string_to_object made, by object key, for disconnect to unexport
    private final Map<ObjectKey, List<ClientDelegate>> delegates = new HashMap<>();

    /** Connects the object and registers it for local calls under its object key. */
    @Override
    public synchronized void connect(org.omg.CORBA.Object obj) {
        super.connect(obj);
        ObjectKey key = objectToIOR(obj).getProfile().getObjectKeyObject();
        serverDelegate.connect(key, obj);
        getSubcontractRegistry().register(key, serverDelegate);
    }

    /** Disconnects the object and unexports the delegates that this ORB made for its key. */
    @Override
    public synchronized void disconnect(org.omg.CORBA.Object obj) {
        // The key is read while the object is still connected.
        ObjectKey key = objectToIOR(obj).getProfile().getObjectKeyObject();
        super.disconnect(obj);
        List<ClientDelegate> unexported = delegates.remove(key);
        if (unexported != null) {
            for (ClientDelegate delegate : unexported) {
                delegate.unexport();
            }
        }
        serverDelegate.disconnect(key);
        getSubcontractRegistry().remove(key);
    }

    /**
     * Returns a reference to the object that the "IOR:" string names. Its delegate calls the
     * servant directly when one is registered in this ORB under the IOR's object key.
     */
    @Override
    public synchronized org.omg.CORBA.Object string_to_object(String str) {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this, str);
        ObjectKey key = ior.getProfile().getObjectKeyObject();
        ServerSubcontract subcontract = getSubcontractRegistry().getServerSubcontract(key);
        ClientDelegate delegate = new ClientDelegate();
        if (subcontract != null) {
            delegate.setOrb(this, ior, subcontract.getServant(key), subcontract);
        }
        else {
            delegate.setOrb(this, ior);
        }
        delegates.computeIfAbsent(key, k -> new ArrayList<>()).add(delegate);
        ObjectImpl obj = new ObjectImpl() {
            @Override
            public String[] _ids() {
                return new String[] { ior.getTypeId() };
            }
        };
        obj._set_delegate(delegate);
        return obj;
    }
}
