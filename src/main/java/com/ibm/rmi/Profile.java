package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

/** An IIOP profile: the host and port of the server and the object key it serves. */
public class Profile implements com.ibm.CORBA.iiop.Profile {
    private final String host;

    private final int port;

    private final ObjectKey key;

    /** Creates a profile; an empty host with port 0 names no server (headless). */
    public Profile(String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /** Returns the server's host, empty when headless. */
    public String getHost() {
        return host;
    }

    /** Returns the server's port, 0 when headless. */
    public int getPort() {
        return port;
    }

    @Override
    public ObjectKey getObjectKeyObject() {
        return key;
    }
}
