package com.ibm.rmi.corba;

/** The _non_existent operation on a local tie. */
public class NonExistent extends SpecialMethod {

    /** Returns true when the tie's object no longer exists. */
    public boolean execute(Object tie) {
        return ((org.omg.CORBA.Object) tie)._non_existent();
    }
}
