package com.ibm.rmi.util;

import com.ibm.rmi.corba.ORB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/** Copies call arguments, results and exceptions into the classes of another class loader. */
public final class ProxyUtil {

    private ProxyUtil() {
    }

    /**
     * Copies each object in place and returns the array. types[i] is the class to copy a holder
     * into and targets[i] a holder to read it into; both may be shorter than objects, or null.
     */
    public static Object[] copyObjects(Object[] objects, ORB orb, ClassLoader loader,
                                       Class[] types, Object[] targets) {
        if (objects == null) {
            return null;
        }
        for (int i = 0; i < objects.length; i++) {
            Object target = (targets != null && i < targets.length) ? targets[i] : null;
            if (target instanceof Streamable && objects[i] instanceof Streamable) {
                objects[i] = copyStreamable((Streamable) objects[i], orb, (Streamable) target);
            }
            else {
                Class type = (types != null && i < types.length) ? types[i] : null;
                objects[i] = copyObject(objects[i], orb, loader, type);
            }
        }
        return objects;
    }

    /**
     * Returns a copy of the object in the loader's classes. Immutable values and CORBA references
     * are returned as they are; a holder is copied through a CDR stream into a new holder of
     * {@code type} (or of its own class name in the loader), a Serializable by serialization.
     */
    public static Object copyObject(Object obj, ORB orb, ClassLoader loader, Class type) {
        if (obj == null || obj instanceof String || obj instanceof Number
                || obj instanceof Boolean || obj instanceof Character
                || obj instanceof org.omg.CORBA.Object) {
            return obj;
        }
        try {
            if (obj instanceof Streamable) {
                Class holder = (type != null && Streamable.class.isAssignableFrom(type))
                        ? type
                        : Class.forName(obj.getClass().getName(), true, loader);
                return copyStreamable((Streamable) obj, orb,
                        (Streamable) holder.getDeclaredConstructor().newInstance());
            }
            if (obj instanceof Serializable) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(obj);
                }
                try (ObjectInputStream in =
                        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc)
                                    throws ClassNotFoundException {
                                return Class.forName(desc.getName(), false, loader);
                            }
                        }) {
                    return in.readObject();
                }
            }
            return obj;
        }
        catch (IOException | ReflectiveOperationException e) {
            throw new MARSHAL("Cannot copy " + obj.getClass().getName() + ": " + e);
        }
    }

    private static Streamable copyStreamable(Streamable source, ORB orb, Streamable target) {
        OutputStream out = orb.create_output_stream();
        source._write(out);
        target._read(out.create_input_stream());
        return target;
    }
}
