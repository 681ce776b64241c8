package example;

import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * Starts the ORB, connects an Echo servant, makes a reference from its IOR string and calls it
 * locally.
 */
public class Example {

    /** Runs the example; the first argument, if any, is the text to echo. */
    public static void main(String[] args) {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.setProperty("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        ORB orb = ORB.init(args, props);
        EchoServant servant = new EchoServant();
        orb.connect(servant);
        EchoStub echo = new EchoStub(orb.string_to_object(orb.object_to_string(servant)));
        String text = (args.length > 0) ? args[0] : "hello";
        System.out.println("local call: " + echo._is_local());
        System.out.println(text + " -> " + echo.echo(text));
        orb.destroy();
    }
}
