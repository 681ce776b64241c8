package com.ibm.CORBA.iiop;

/** An IIOP profile of an IOR. */
public interface Profile {

    /** Returns the object key that the profile addresses. */
    ObjectKey getObjectKeyObject();
}
