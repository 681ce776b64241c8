package com.ibm.CORBA.iiop;

/** An interoperable object reference as the delegates see it: a type id and one IIOP profile. */
public interface IOR {

    /** Returns the repository id of the object's type. */
    String getTypeId();

    /** Returns the IIOP profile, or null when the IOR has none. */
    Profile getProfile();

    /** Returns true when the IOR names no host and port (a client callback). */
    boolean isHeadless();

    /** Returns the "IOR:" string form of this IOR. */
    String stringify();
}
