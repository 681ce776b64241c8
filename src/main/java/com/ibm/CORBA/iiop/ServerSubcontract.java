package com.ibm.CORBA.iiop;

/** The server side of a local call: finds the tie registered under an object key. */
public interface ServerSubcontract {

    /** Returns the tie registered for the key, or null when there is none. */
    Object getServant(ObjectKey key);
}
