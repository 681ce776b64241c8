/*
 * Answers Echo calls directly through echo and through _invoke. _invoke dispatches on the
 * operation name, reads arguments from the request stream, and writes results through the
 * ResponseHandler.
 */
package example;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The Echo servant. Remotely it also answers "fail" with the user exception
 * IDL:example/Failure:1.0.
 */
public class EchoServant extends ObjectImpl implements InvokeHandler, EchoOperations {

    /** The repository id of Echo. */
    public static final String ID = "IDL:example/Echo:1.0";

    @Override
    public String[] _ids() {
        return new String[] { ID };
    }

    @Override
    public String echo(String text) {
        return "echo: " + text;
    }

    @Override
    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
        if (method.equals("echo")) {
            // Reads one string argument and writes the echoed string as a normal reply.
            OutputStream out = handler.createReply();
            out.write_string(echo(in.read_string()));
            return out;
        }
        if (method.equals("fail")) {
            // The exception id is written first in the exception reply, where the client reads it
            // as the id.
            OutputStream out = handler.createExceptionReply();
            out.write_string("IDL:example/Failure:1.0");
            return out;
        }
        // Any other operation name raises BAD_OPERATION carrying that name.
        throw new BAD_OPERATION(method);
    }
}
