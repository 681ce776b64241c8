package com.ibm.rmi.corba;

/** The _get_interface_def operation on a local tie. */
public class GetInterface extends SpecialMethod {

    /** Returns the interface definition of the tie. */
    public org.omg.CORBA.Object execute(Object tie) {
        return ((org.omg.CORBA.Object) tie)._get_interface_def();
    }
}
