package com.ibm.rmi.corba;

/** The _is_a operation on a local tie. */
public class IsA extends SpecialMethod {

    /** Returns true when the tie supports the interface of the repository id. */
    public boolean execute(Object tie, String repoId) {
        return ((org.omg.CORBA.Object) tie)._is_a(repoId);
    }
}
