/*
 * Follows a reference whose IOR has no host and port 0: the client marks its delegate as a client
 * callback, fails calls on it, and reaches the servant only through the IOR that getCallbackIOR
 * builds for a given host and port. A reference with a real address is checked not to be a
 * callback. The IOR parser is then checked against the server ORB's own stringified IOR and
 * against a hand-built little-endian encoding of the same IOR.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.corba.se.impl.encoding.EncapsOutputStream;
import com.sun.corba.se.impl.orbutil.ORBUtility;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;

import example.EchoServant;
import example.EchoStub;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.portable.ObjectImpl;

class ClientCallbackTest {

    @Test
    void aHeadlessReferenceIsReachedThroughItsCallbackIorAndOrbIorsParse() throws Exception {
        // The server ORB is started first so the real IOR names a port the client can connect to.
        org.omg.CORBA.ORB server = Orbs.server();
        ORB client = Orbs.client();
        EchoServant servant = new EchoServant();
        server.connect(servant);
        com.ibm.rmi.IOR real = new com.ibm.rmi.IOR(client, server.object_to_string(servant));
        // Keeps only the type id and object key of the real reference, with a null host and port
        // 0.
        String headless = new com.ibm.rmi.IOR(client, real.getTypeId(), null, 0,
                real.getProfile().getObjectKeyObject()).stringify();
        ObjectImpl ref = (ObjectImpl) client.string_to_object(headless);
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();
        assertTrue(delegate.isClientCallback());
        // With no address to connect to, the call fails with INV_OBJREF instead of reaching the
        // servant.
        assertThrows(INV_OBJREF.class, () -> new EchoStub(ref).echo("nowhere"));

        // Supplies the real server's host and port; the resulting IOR carries the same object key,
        // so the echo below reaches the servant.
        IOR callback = delegate.getCallbackIOR(real.getProfile().getHost(),
                                               real.getProfile().getPort());
        assertEquals("echo: back",
                     new EchoStub(client.string_to_object(callback.stringify())).echo("back"));

        ClientDelegate plain = (ClientDelegate)
                ((ObjectImpl) client.string_to_object(real.stringify()))._get_delegate();
        assertFalse(plain.isClientCallback());
        // A reference that already has an address is no callback, so no IOR is built whatever host
        // and port are passed.
        assertNull(plain.getCallbackIOR("127.0.0.1", 1));

        com.sun.corba.se.spi.ior.IOR ior = ORBUtility.getIOR(servant);
        IIOPAddress address = ((IIOPProfileTemplate)
                ior.getProfile().getTaggedProfileTemplate()).getPrimaryAddress();
        // The second argument selects little-endian encoding, and putEndian writes the byte-order
        // flag first, so the parser must honour that flag rather than assume big-endian.
        EncapsOutputStream littleEndian =
                new EncapsOutputStream((com.sun.corba.se.spi.orb.ORB) server, true);
        littleEndian.putEndian();
        ior.write(littleEndian);
        // The second string is built the same way a stringified IOR is, "IOR:" followed by the hex
        // of the encapsulation.
        for (String str : new String[] { server.object_to_string(servant),
                "IOR:" + HexFormat.of().formatHex(littleEndian.toByteArray()) }) {
            com.ibm.rmi.IOR parsed = new com.ibm.rmi.IOR(client, str);
            assertEquals(ior.getTypeId(), parsed.getTypeId());
            assertEquals(address.getHost(), parsed.getProfile().getHost());
            assertEquals(address.getPort(), parsed.getProfile().getPort());
            // The object key must survive parsing byte for byte in both encodings.
            assertArrayEquals(ior.getProfile().getObjectKey().getBytes(server),
                              parsed.getProfile().getObjectKeyObject().getBytes());
        }
        client.destroy();
        server.destroy();
    }
}
