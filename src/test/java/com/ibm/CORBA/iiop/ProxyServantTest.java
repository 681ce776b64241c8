/*
 * Checks how a client delegate hands out a servant whose classes differ from the caller's. A
 * servant loaded by a separate class loader is reached through a proxy that passes arguments,
 * holder values and exceptions across the loaders, and the same proxy comes back on the next
 * preinvoke. An interface that cannot be proxied is refused unless the stub is a ProxyStub. While
 * a security manager is installed, even a same-loader servant comes back wrapped in a proxy.
 * Request counts must return to zero.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.corba.ProxyStub;

import example.EchoOperations;
import example.EchoServant;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ServantObject;

class ProxyServantTest {

    /**
     * The signature covers a serializable value, an in/out holder and a checked exception.
     */
    public interface Greeter {
        Greeting greet(Greeting greeting, StringHolder mood) throws Refused;
    }

    public static class Greeting implements Serializable {
        final String text;

        Greeting(String text) {
            this.text = text;
        }
    }

    public static class Refused extends Exception {
    }

    public static class GreeterServant extends ObjectImpl implements Greeter {
        @Override
        public String[] _ids() {
            return new String[] { "IDL:test/Greeter:1.0" };
        }

        @Override
        public Greeting greet(Greeting greeting, StringHolder mood) throws Refused {
            if (greeting == null) {
                throw new Refused();
            }
            mood.value = "glad, was " + mood.value;
            return new Greeting("hello " + greeting.text);
        }
    }

    /**
     * A dynamic proxy cannot implement a sealed interface, so preinvoke with it cannot build a
     * proxy.
     */
    sealed interface Sealed permits Unproxied {
    }

    /**
     * Being a ProxyStub, its delegate must hand it the servant itself rather than a proxy.
     */
    static final class Unproxied extends ObjectImpl implements Sealed, ProxyStub {
        @Override
        public String[] _ids() {
            return new String[0];
        }
    }

    // Loads the classes nested in this test itself, so that the servant's are not the client's.
    static final ClassLoader OTHER = new URLClassLoader(new URL[] {
            ProxyServantTest.class.getProtectionDomain().getCodeSource().getLocation() },
            ProxyServantTest.class.getClassLoader()) {
        // Child-first only for the classes nested in this test: OTHER defines its own copies of
        // them, so the servant's Greeter and Greeting are distinct classes from the test's, while
        // every other name is left to the parent.
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(ProxyServantTest.class.getName() + "$")) {
                return super.loadClass(name, resolve);
            }
            // Checking findLoadedClass under the loading lock returns the class already defined;
            // defining the same name a second time in this loader would throw LinkageError.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return (loaded != null) ? loaded : findClass(name);
            }
        }
    };

    @Test
    void aServantOfAnotherLoaderIsCalledThroughACachedProxy() throws Exception {
        ORB orb = Orbs.client();
        // The servant is instantiated from OTHER's class, so the Greeter it implements is not the
        // test's Greeter.
        ObjectImpl ref = Orbs.connect(orb, (ObjectImpl)
                OTHER.loadClass(GreeterServant.class.getName()).getConstructor().newInstance());
        ServantObject so = ref._servant_preinvoke("greet", Greeter.class);
        Object proxy = so.servant;
        StringHolder mood = new StringHolder("calm");
        // The Greeting crosses the loaders both ways, and the servant's change to the holder shows
        // up in the caller's own StringHolder.
        assertEquals("hello you", ((Greeter) proxy).greet(new Greeting("you"), mood).text);
        assertEquals("glad, was calm", mood.value);
        // Refused thrown by the other loader's servant arrives as the caller's own Refused class.
        assertThrows(Refused.class, () -> ((Greeter) proxy).greet(null, mood));
        ref._servant_postinvoke(so);
        so = ref._servant_preinvoke("greet", Greeter.class);
        // The second preinvoke returns the very same proxy, showing it is cached on the delegate.
        assertSame(proxy, so.servant);
        ref._servant_postinvoke(so);
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();
        // Calling the delegate's invoke directly, after the postinvoke, is refused with
        // SecurityException.
        assertThrows(SecurityException.class,
                () -> delegate.invoke(proxy, Greeter.class.getMethods()[0], null));

        ObjectImpl echo = Orbs.connect(orb, new EchoServant());
        BAD_PARAM refused = assertThrows(BAD_PARAM.class,
                () -> echo._servant_preinvoke("echo", Sealed.class));
        // Refused with this minor code, and COMPLETED_NO because the servant never ran.
        assertEquals(1229124126, refused.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, refused.completed);
        Unproxied stub = new Unproxied();
        stub._set_delegate(echo._get_delegate());
        // As a ProxyStub, this stub gets the EchoServant itself even for an interface that cannot
        // be proxied.
        so = stub._servant_preinvoke("echo", Sealed.class);
        assertTrue(so.servant instanceof EchoServant);
        stub._servant_postinvoke(so);

        // This security manager permits everything; merely having one installed makes the delegate
        // wrap the servant in a proxy.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            ServantObject guarded = echo._servant_preinvoke("echo", EchoOperations.class);
            assertTrue(Proxy.isProxyClass(guarded.servant.getClass()));
            assertEquals("echo: guarded", ((EchoOperations) guarded.servant).echo("guarded"));
            // echo passes through the proxy, but toString, an Object method, is refused.
            assertThrows(SecurityException.class, () -> guarded.servant.toString());
            echo._servant_postinvoke(guarded);
        }
        finally {
            // Cleared in finally so the rest of the run has no security manager even if an
            // assertion fails.
            System.setSecurityManager(null);
        }
        // The counter is back to zero after every preinvoke above was matched by a postinvoke.
        assertEquals(0, ((ClientDelegate) echo._get_delegate()).getServant().requestCount());
        orb.destroy();
    }
}
