package com.ibm.CORBA.iiop;

/** The state of one local call, handed to the stub by servant_preinvoke. */
public abstract class ServantObject extends org.omg.CORBA.portable.ServantObject {

    /** The CORBA object that the servant is exported as. */
    public Object tie;

    /** The thread's proxy invocation before this call, restored by servant_postinvoke. */
    public ServantObject previousProxy;

    /** The com.ibm.rmi.pi.LocalRequest of the call, or null when no local interceptor runs. */
    public Object localRequest;

    /** True when {@code servant} is a proxy servant. */
    public boolean byProxy;

    /** True when the servant's class is not of the type the stub expects. */
    public boolean typeMismatch;

    /** Returns the servant object of the delegate that this call runs on. */
    public abstract ServantObject getLocalServantObject();
}
