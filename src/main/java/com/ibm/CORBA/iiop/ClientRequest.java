package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/** A request being written: the stream that the operation's arguments go to. */
public class ClientRequest {
    private final OutputStream out;

    /** Wraps the stream of a request. */
    public ClientRequest(OutputStream out) {
        this.out = out;
    }

    /** Returns the stream that the arguments are written to. */
    public OutputStream getOutputStream() {
        return out;
    }
}
