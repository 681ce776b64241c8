package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Starts the ORBs of the tests on 127.0.0.1: this project's ORB, and openjdk-orb's as the remote
 * server on a free port.
 */
final class Orbs {

    static ORB client() {
        return (ORB) init("com.ibm.CORBA.iiop.ORB", 0);
    }

    static org.omg.CORBA.ORB server() throws IOException {
        // A ServerSocket on port 0 gets a port from the system; its number is read while the
        // socket is open, and the socket closes when the method returns.
        try (ServerSocket socket = new ServerSocket(0)) {
            return init("com.sun.corba.se.impl.orb.ORBImpl", socket.getLocalPort());
        }
    }

    private static org.omg.CORBA.ORB init(String orbClass, int port) {
        Properties props = new Properties();
        // ORB.init instantiates whichever class this property names.
        props.setProperty("org.omg.CORBA.ORBClass", orbClass);
        props.setProperty("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        props.setProperty("com.sun.CORBA.ORBServerPort", String.valueOf(port));
        return org.omg.CORBA.ORB.init(new String[0], props);
    }

    static ObjectImpl connect(ORB orb, ObjectImpl servant) {
        orb.connect(servant);
        // Round-trips through a stringified IOR so the test gets a reference carrying a client
        // delegate rather than the servant itself.
        return (ObjectImpl) orb.string_to_object(orb.object_to_string(servant));
    }

    static ObjectKey key(ORB orb, org.omg.CORBA.Object obj) {
        return orb.objectToIOR(obj).getProfile().getObjectKeyObject();
    }

    static ServerDelegate serverDelegate(ORB orb, org.omg.CORBA.Object servant) {
        // The server delegate is found in the subcontract registry under the servant's object key.
        return (ServerDelegate) orb.getSubcontractRegistry().getServerSubcontract(key(orb, servant));
    }
}
