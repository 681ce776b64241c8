package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;

/** The reply to a ClientRequest: its stream and, for a user exception, the exception's id. */
public class ClientResponse {
    private final InputStream in;

    private final String exceptionId;

    /** Creates a reply; exceptionId is null unless the reply is a user exception. */
    public ClientResponse(InputStream in, String exceptionId) {
        this.in = in;
        this.exceptionId = exceptionId;
    }

    /** Returns the stream the reply is read from. */
    public InputStream getInputStream() {
        return in;
    }

    /** Returns the repository id of the user exception, or null for a normal reply. */
    public String getExceptionId() {
        return exceptionId;
    }
}
