/*
 * echo loops until it gets a result. It calls the servant directly when the delegate reports a
 * local servant; otherwise it marshals a request and reads the reply.
 */
package example;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.UnknownException;

/**
 * A stub of Echo, written as the IDL compiler writes them: a local call when the delegate has
 * the servant, else a remote one.
 */
public class EchoStub extends ObjectImpl implements EchoOperations {

    /** Creates a stub that calls through the reference's delegate. */
    public EchoStub(org.omg.CORBA.Object ref) {
        // Shares the reference's delegate, so whether the stub is local follows that delegate,
        // including after a disconnect.
        _set_delegate(((ObjectImpl) ref)._get_delegate());
    }

    @Override
    public String[] _ids() {
        return new String[] { EchoServant.ID };
    }

    @Override
    public String echo(String text) {
        while (true) {
            if (_is_local()) {
                ServantObject so = _servant_preinvoke("echo", EchoOperations.class);
                // Without a ServantObject the local servant cannot be used, so the loop starts
                // again and rechecks _is_local.
                if (so == null) {
                    continue;
                }
                try {
                    return ((EchoOperations) so.servant).echo(text);
                }
                finally {
                    // Pairs every successful preinvoke with postinvoke, even when echo throws.
                    _servant_postinvoke(so);
                }
            }
            InputStream in = null;
            try {
                org.omg.CORBA.portable.OutputStream out = _request("echo", true);
                out.write_string(text);
                in = _invoke(out);
                return in.read_string();
            }
            catch (ApplicationException e) {
                // echo declares no user exceptions, so an exception reply is rethrown as
                // UnknownException wrapping its id.
                throw new UnknownException(new Exception(e.getId()));
            }
            catch (RemarshalException e) {
                // Rebuilds and resends the request from the top of the loop.
                continue;
            }
            finally {
                // Runs on every exit, including when in is still null because no reply was read.
                _releaseReply(in);
            }
        }
    }
}
