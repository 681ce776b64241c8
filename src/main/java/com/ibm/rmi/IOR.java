package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * An IOR with one IIOP profile, read from and written to its "IOR:" string: the hex form of the
 * CDR encapsulation of the IOR, in which each profile body is an encapsulation too.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR {
    private static final int TAG_INTERNET_IOP = 0;

    private final String typeId;

    private final Profile profile;

    /**
     * Creates an IOR for the key at host and port. A null host makes a headless IOR, whose profile
     * has an empty host and port 0.
     */
    public IOR(com.ibm.rmi.corba.ORB orb, String typeId, String host, int port, ObjectKey key) {
        this.typeId = typeId;
        profile = (host == null) ? new Profile("", 0, key) : new Profile(host, port, key);
    }

    /**
     * Parses an "IOR:" string in either byte order. The first IIOP profile (version 1.0 to 1.2)
     * is kept; its components and all other profiles are skipped.
     */
    public IOR(com.ibm.rmi.corba.ORB orb, String str) {
        ByteBuffer in = encapsulation(HexFormat.of().parseHex(str.substring("IOR:".length())));
        typeId = readString(in);
        Profile found = null;
        for (int profiles = align(in, 4).getInt(); profiles > 0; profiles--) {
            int tag = in.getInt();
            byte[] data = readOctets(in);
            if (tag == TAG_INTERNET_IOP && found == null) {
                ByteBuffer body = encapsulation(data);
                body.position(3); // after the byte order and the IIOP version
                String host = readString(body);
                int port = align(body, 2).getShort() & 0xffff;
                found = new Profile(host, port, new ObjectKey(readOctets(body)));
            }
        }
        profile = found;
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    @Override
    public boolean isHeadless() {
        return profile.getHost().isEmpty();
    }

    /** Writes the IOR, big-endian, with one IIOP 1.0 profile. */
    @Override
    public String stringify() {
        byte[] key = profile.getObjectKeyObject().getBytes();
        ByteBuffer body = ByteBuffer.allocate(32 + profile.getHost().length() + key.length);
        body.put((byte) 0).put((byte) 1).put((byte) 0);
        writeString(body, profile.getHost());
        align(body, 2).putShort((short) profile.getPort());
        writeOctets(body, key);
        ByteBuffer out = ByteBuffer.allocate(32 + typeId.length() + body.position());
        out.put((byte) 0);
        writeString(out, typeId);
        align(out, 4).putInt(1).putInt(TAG_INTERNET_IOP);
        writeOctets(out, Arrays.copyOf(body.array(), body.position()));
        return "IOR:" + HexFormat.of().formatHex(out.array(), 0, out.position());
    }

    // An encapsulation starts with its byte order: 0 big-endian, 1 little-endian. Alignment
    // counts from that octet.
    private static ByteBuffer encapsulation(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        return in.order((in.get() == 0) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer align(ByteBuffer buffer, int boundary) {
        buffer.position((buffer.position() + boundary - 1) / boundary * boundary);
        return buffer;
    }

    private static byte[] readOctets(ByteBuffer in) {
        byte[] octets = new byte[align(in, 4).getInt()];
        in.get(octets);
        return octets;
    }

    // A CDR string's length counts its terminating NUL.
    private static String readString(ByteBuffer in) {
        byte[] octets = readOctets(in);
        return new String(octets, 0, Math.max(octets.length - 1, 0), StandardCharsets.ISO_8859_1);
    }

    private static void writeOctets(ByteBuffer out, byte[] octets) {
        align(out, 4).putInt(octets.length).put(octets);
    }

    private static void writeString(ByteBuffer out, String str) {
        writeOctets(out, (str + '\0').getBytes(StandardCharsets.ISO_8859_1));
    }
}
