package com.ibm.rmi.corba;

/** The operations that every CORBA object answers, run on a local tie. */
public abstract class SpecialMethod {

    /** Runs _get_interface_def. */
    public static final SpecialMethod GETINTERFACE = new GetInterface();

    /** Runs _is_a. */
    public static final SpecialMethod ISA = new IsA();

    /** Runs _non_existent. */
    public static final SpecialMethod NONEXISTENT = new NonExistent();
}
