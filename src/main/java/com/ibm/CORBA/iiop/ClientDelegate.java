/*
 * Lets a CORBA client reference call a servant in the same ORB directly, and falls back to the
 * base delegate's remote path when that is not possible. A local servant wrapper, a disconnected
 * flag and an optional server delegate form the local state. unexport, setServant and
 * lookupServant change that state, and the synchronized methods read it. servant_preinvoke and
 * servant_postinvoke must bracket each local call. Between them a request count is held, local
 * interceptors run, and the ORB records the current call so that a shared dynamic proxy, built
 * once per expected type, can find the servant. The proxy's handler reaches invoke0, which checks
 * access under a security manager and calls the servant by reflection, copying arguments, holders,
 * results and exceptions across class loaders when the types do not match.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.ReflectPermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Adds local-servant handling to the base client delegate. It implements InvocationHandler, but
 * its public invoke always throws; proxies built here use the inner handler instead.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements
        InvocationHandler {
    private static final String CLASS = "com.ibm.CORBA.iiop.ClientDelegate";

    /**
     * Holds the tie and target found in the same ORB. It is null when nothing is bound or after
     * unexport, and the synchronized methods read and write it together with disconnected.
     */
    private ServantObjectImpl localServant;

    /**
     * Set only when the subcontract given to setServant is a ServerDelegate; while it is non-null,
     * each local call is wrapped in its doPreinvoke and doPostinvoke.
     */
    private ServerDelegate serverDelegate; // may be null

    /**
     * Set by unexport and cleared only when setServant binds a non-null tie; while it is true,
     * is_local retries a registry lookup before it answers.
     */
    private boolean disconnected;

    /**
     * Looks up server subcontracts by object key for lookupServant; it is filled from the ORB in
     * setOrb.
     */
    private SubcontractRegistry registry;

    /**
     * Every proxy servant created by createProxyServant gets this handler, so proxy calls reach
     * invoke0 rather than the public invoke, which throws.
     */
    private final ClientDelegate0 clientDelegate0 = new ClientDelegate0();

    // Set only when the IOR is headless (client callback)
    private IOR headlessIOR = null;

    /**
     * True when setOrb received a headless IOR; that IOR is then kept in headlessIOR and is never
     * unmarshalled into the base delegate.
     */
    private boolean clientCallback = false;

    /**
     * Forwards each proxy call to invoke0 of the enclosing delegate.
     */
    private class ClientDelegate0 implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return invoke0(proxy, method, args);
        }
    }

    private final int INIT_CAPACITY = 4;

    private final int CONCURRENCY_LEVEL = 4;

    /**
     * Keeps one proxy servant per expected type, so repeated local calls with the same type reuse
     * one proxy; createProxyServant fills entries that come back as Cache.FutureEntry.
     */
    private ConcurrentCache proxyCache = CacheFactories.CONCURRENT_SOFT.create(
            MapFactories.CONCURRENT_WEAK, INIT_CAPACITY, CONCURRENCY_LEVEL);

    /**
     * Holds only suppressAccessChecks; through reflectionCtxt it lets invoke0 call setAccessible
     * and nothing more.
     */
    private static final PermissionCollection reflectPerms = new Permissions();

    /**
     * Holds only getProtectionDomain; domainCtxt uses it when invoke0 reads the servant class's
     * protection domain.
     */
    private static final PermissionCollection domainPerms = new Permissions();

    private static final ProtectionDomain reflectProtectionDomain;

    private static final ProtectionDomain servantProtectionDomain;

    /**
     * Limits the privileged read of the servant's protection domain in invoke0 to the single
     * getProtectionDomain permission.
     */
    private static final AccessControlContext domainCtxt;

    /**
     * Used as the outer context in invoke0 under a security manager, so method lookup and
     * setAccessible run with only suppressAccessChecks.
     */
    private static final AccessControlContext reflectionCtxt;

    /**
     * A headless IOR is set aside for callbacks, and any other IOR goes through unmarshal. The ORB
     * is bound after that, and the registry is then taken from the ORB again even if setOrb(ORB)
     * has just set it.
     */
    @Override
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
        clientCallback = ior.isHeadless();
        if (clientCallback) {
            setHeadlessIOR(ior);
        }
        else {
            unmarshal(ior);
        }
        setOrb((ORB) orb);
        registry = orb.getSubcontractRegistry();
    }

    /**
     * The ORB is bound first because setServant builds ServantObjectImpl instances from orb.
     */
    @Override
    public void setOrb(com.ibm.rmi.corba.ORB orb,
                               com.ibm.rmi.IOR ior,
                               Object tie,
                               ServerSubcontract subcontract) {
        setOrb(orb, ior);
        setServant(tie, subcontract);
    }

    /**
     * Disconnects the local servant from this delegate.
     */
    @Override
    public synchronized final void unexport() {
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin(Trc.FINEST, CLASS, "unexport:286");
        }
        // The tie moves to the ORB's disconnected delegate right away only if no local request is
        // running. Otherwise decrementRequestCounter does it when the last request ends, because
        // servantDisconnected is true once disconnected is set.
        if (localServant != null && localServant.requestCount() == 0) {
            ((ObjectImpl) localServant.tie).
                _set_delegate(orb.getDisconnectedDelegate());
            // localServant is not going to be used again
        }
        // Set even when no servant was bound, so the next is_local call tries the registry again.
        disconnected = true;
        localServant = null;
        if (Trc.enabled(Trc.FINER)) {
            Trc.complete(Trc.FINEST, CLASS, "unexport:304");
        }
    }

    @Override
    public boolean isClientCallback() {
        return clientCallback;
    }

    /**
     * Builds an IOR that keeps the headless IOR's type id and object key but points at the given
     * host and port. It returns null when no headless IOR was stored, as after setOrb with a
     * normal IOR.
     */
    @Override
    public IOR getCallbackIOR(String address, int port) {
        IOR ior = null;
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin1(Trc.FINEST, "host=" + address + " port=" + port, CLASS,
                       "getCallbackIOR:341");
        }
        if (headlessIOR != null) {
            ior = new com.ibm.rmi.IOR(orb, headlessIOR.getTypeId(), address, port,
                    headlessIOR.getProfile().getObjectKeyObject());
        }
        if (Trc.enabled(Trc.FINER)) {
            Trc.complete(Trc.FINEST, ((ior == null) ? null : ior.stringify()),
                         CLASS, "getCallbackIOR:349");
        }
        return ior;
    }

    /**
     * Drops any IOR already unmarshalled into the base delegate, so only the headless IOR stays.
     */
    public void setHeadlessIOR(IOR headlessIOR) {
        // need to forget IOR
        if (marshal() != null) {
            unmarshal(null);
        }
        this.headlessIOR = headlessIOR;
    }

    @Override
    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object obj) {
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin1(Trc.FINEST, (obj == null ? null : obj.getClass()), CLASS,
                       "get_interface_def:385");
        }
        // For a local object, the interface is read straight from the tie through the GETINTERFACE
        // special method; otherwise the base class asks the server.
        if (is_local(obj)) {
            ServantObject so = (ServantObject) servant_preinvoke(obj, "_interface", Object.class);
            // Null means this call cannot use the servant, for example because runLocal refused or
            // no connected servant exists; the method then calls itself, so is_local is evaluated
            // again.
            if (so == null) {
                if (Trc.enabled(Trc.FINER)) {
                    Trc.complete(Trc.FINEST, CLASS, "get_interface_def:395");
                }
                return get_interface_def(obj);
            }
            try {
                final SpecialMethod method = SpecialMethod.GETINTERFACE;
                if (Trc.enabled(Trc.FINER)) {
                    Trc.complete(Trc.FINEST, CLASS, "get_interface_def:403");
                }
                return ((GetInterface) method).execute
                                                   (so.tie);
            }
            finally {
                // Runs whether or not execute throws, releasing the request count and running any
                // response interceptors.
                servant_postinvoke(obj, so);
            }
        }
        return super.get_interface_def(obj);
    }

    @Override
    public final boolean is_a(org.omg.CORBA.Object obj, String repoId) {
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin2(Trc.FINER, repoId, (obj == null ? null : obj.getClass()),
                       CLASS, "is_a:431");
        }
        // A match here needs neither a servant nor a network call.
        if (is_a_byRepid(obj, repoId)) {
            if (Trc.enabled(Trc.FINER)) {
                Trc.complete(Trc.FINER, "true", CLASS, "is_a:438");
            }
            return true;
        }
        if (is_local(obj)) {
            ServantObject so = (ServantObject) servant_preinvoke(obj, "_is_a", Object.class);
            if (so == null) {
                boolean b = is_a(obj, repoId); // retry
                if (Trc.enabled(Trc.FINER)) {
                    Trc.complete(Trc.FINER, String.valueOf(b), CLASS, "is_a:450");
                }
                return b;
            }
            try {
                final IsA method = (IsA) SpecialMethod.ISA;
                boolean b = method.execute(so.tie,
                        repoId);
                if (Trc.enabled(Trc.FINER)) {
                    Trc.complete(Trc.FINER, String.valueOf(b), CLASS, "is_a:457");
                }
                return b;
            }
            finally {
                servant_postinvoke(obj, so);
            }
        }
        boolean b = is_a_byServer(obj, repoId);
        if (Trc.enabled(Trc.FINER)) {
            Trc.complete(Trc.FINER, String.valueOf(b), CLASS, "is_a:469");
        }
        return b;
    }

    @Override
    public final boolean non_existent(org.omg.CORBA.Object obj) {
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin1(Trc.FINEST, (obj == null ? null : obj.getClass()), CLASS,
                       "non_existent:486");
        }
        ServantObject so = null;
        if (is_local(obj)) {
            try {
                // The operation name is passed so that runLocal and any local interceptors see
                // which call is made.
                so = (ServantObject) servant_preinvoke(obj, "_non_existent", Object.class);
                if (so == null) {
                    boolean b = non_existent(obj);
                    if (Trc.enabled(Trc.FINER)) {
                        Trc.complete(Trc.FINEST, String.valueOf(b), CLASS,
                                     "non_existent:499");
                    }
                    return b;
                }
                try {
                    final NonExistent method = (NonExistent) SpecialMethod.NONEXISTENT;
                    boolean b = method
                                      .execute(so.tie);
                    if (Trc.enabled(Trc.FINER)) {
                        Trc.complete(Trc.FINEST, String.valueOf(b), CLASS,
                                     "non_existent:506");
                    }
                    return b;
                }
                finally {
                    servant_postinvoke(obj, so);
                }
            }
            catch (SystemException ex) {
                // OBJECT_NOT_EXIST from the local path means the object does not exist, so the
                // answer is true. OBJ_ADAPTER is only logged, and the check falls through to the
                // base class. Any other system exception is rethrown.
                if (ex instanceof OBJECT_NOT_EXIST) {
                    if (Trc.enabled()) {
                        Trc.warn(ex.toString(), CLASS, "non_existent:516");
                    }
                    return true;
                }
                if (!(ex instanceof OBJ_ADAPTER)) {
                    Trc.ffdc(ex, CLASS, "non_existent:525");
                    throw ex;
                }
                if (Trc.enabled()) {
                    Trc.warn(ex.toString(), CLASS, "non_existent:521");
                }
            }
        }
        return super.non_existent(obj);
    }

    @Override
    public synchronized boolean is_local(org.omg.CORBA.Object obj) {
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin1(Trc.FINER, (obj == null ? null : obj.getClass()), CLASS,
                       "is_local:555");
        }
        if (disconnected) {
            // A previous local servant has been unexported, try to find
            // another
            lookupServant(super.ior);
        }
        // If the lookup found nothing, disconnected stays true and the answer is false; a lookup
        // that found a tie has already cleared the flag through setServant.
        boolean b = (localServant != null && !disconnected);
        if (Trc.enabled(Trc.FINER)) {
            Trc.complete(Trc.FINER, String.valueOf(b), CLASS, "is_local:562");
        }
        return b;
    }

    /**
     * Marks the local servant as handling a request. Returns -1 if there is
     * no connected local servant.
     */
    @Override
    public final synchronized int incrementRequestCounter() {
        // getServantObject treats any non-negative result as success, and -1 here as no connected
        // servant.
        if (!disconnected && localServant != null) {
            return localServant.incrementRequestCounter();
        }
        return -1;
    }

    /**
     * Marks the servant as done handling a request.
     */
    @Override
    public final synchronized void decrementRequestCounter(ServantObjectImpl servant) {
        // The tie is detached only after the last request ends and only if this servant is no
        // longer current. That covers both an unexport during a call and a servant replaced by
        // setServant.
        if (servant.decrementRequestCounter() == 0 &&
                servantDisconnected(servant)) {
            // localServant is not going to be used again
            if (servant.tie != null) {
                ((ObjectImpl) servant.tie).
                    _set_delegate(orb.getDisconnectedDelegate());
            }
        }
    }

    /**
     * Targets are compared by identity, so a new wrapper around the same target still counts as
     * connected.
     */
    private boolean servantDisconnected(ServantObjectImpl servant) {
        return disconnected || localServant == null || servant == null ||
               servant.servant != localServant.servant;
    }

    /**
     * Locates the specified IOR in the local bindings. If found, stores the
     * servant and its subcontract in the local state.
     */
    private void lookupServant(IOR anIOR) {
        // The key comes from the IOR's profile; a subcontract registered for that key means the
        // object is served in this ORB.
        ObjectKey key = anIOR.getProfile().getObjectKeyObject();
        ServerSubcontract subcontract = registry.getServerSubcontract(key);
        // Without a subcontract the state is left unchanged, and the caller keeps using the remote
        // path.
        if (subcontract != null) {
            setServant(subcontract.getServant(key), subcontract);
        }
    }

    /**
     * Returns null to send the caller to the remote path, or a ServantObject whose servant is the
     * target or a proxy for expectedType. Every non-null result must be passed to
     * servant_postinvoke.
     */
    @Override
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
                                                   String operation,
                                                   Class expectedType) {
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin2(Trc.FINER, operation, expectedType, CLASS,
                       "servant_preinvoke:662");
        }
        // Returning false here stops the call before any request count is taken.
        if (!runLocal(self, operation)) {
            if (Trc.enabled(Trc.FINER)) {
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:670");
            }
            return null;
        }
        // This step takes a request count on the local servant; null means no connected servant,
        // and no count is held.
        ServantObject result = getServantObject();
        if (result == null) {
            if (Trc.enabled(Trc.FINER)) {
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:682");
            }
            return null;
        }
        // Saves the ORB's current proxy-servant call so that a nested local call can put it back
        // in postinvoke.
        result.previousProxy = orb.getProxyServantInvoke();
        LocalRequest localRequest = null;
        com.ibm.rmi.pi.InterceptorManager im = orb.getInterceptorManager();
        // A LocalRequest is built only when local interceptors are registered, so a plain call
        // avoids that cost.
        if (im.haveLocalClientInterceptors() || im.haveLocalServerInterceptors()) {
            localRequest = new LocalRequest((ORB) orb, marshal(),
                    operation, this, self);
            result.localRequest = localRequest;
        }
        try {
            if (localRequest != null) {
                localRequest.runRequestInterceptors1();
            }
            // May call serverDelegate.doPreinvoke; the cookie it returns is kept on the result for
            // returnLocalServant.
            result.servant = getLocalServant(result, operation);
            result.byProxy = false;
            Class servantClass = result.servant.getClass();
            // If a proxy is needed but cannot be built, the raw servant is still used when it fits
            // expectedType; BAD_PARAM is thrown only for a mismatch with no proxy.
            if (needProxyServant(self, servantClass, expectedType)) {
                Object servant = createProxyServant(self, expectedType);
                // When the servant's class is not assignable to expectedType, invoke0 later finds
                // the method again through the servant's class loader and copies the arguments and
                // results.
                boolean typeMismatch = !expectedType.isAssignableFrom(servantClass);
                if (servant != null) {
                    result.servant = servant;
                    result.typeMismatch = typeMismatch;
                    result.byProxy = true;
                }
                else if (typeMismatch) {
                    throw new BAD_PARAM("Servant is not of the expected type.",
                            1229124126, CompletionStatus.COMPLETED_NO);
                }
            }
            if (localRequest != null) {
                localRequest.runRequestInterceptors2();
            }
            // Publishes this call on the ORB so invoke0 can find the servant. When an outer call
            // was active, the value is also replaced so that postinvoke restores a balanced state.
            if (result.byProxy || result.previousProxy != null) {
                orb.setProxyServantInvoke(result);
            }
            if (Trc.enabled(Trc.FINER)) {
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:755");
            }
            return result;
        }
        catch (Throwable ex) {
            // ThreadDeath is rethrown untouched, without logging or cleanup.
            if (ex instanceof ThreadDeath) {
                throw (ThreadDeath) ex;
            }
            if (!(ex instanceof ForwardRequest)) {
                Trc.ffdc(ex.toString() + ex, CLASS,
                         "servant_preinvoke:766");
            }
            // The exception goes to the interceptors before postinvoke runs the response
            // interceptors. Postinvoke also releases the request count and any server-delegate
            // preinvoke.
            if (null != localRequest) {
                localRequest.setException(ex);
            }
            servant_postinvoke(self, result);
            // A ForwardRequest from an interceptor becomes null, so the caller falls back to the
            // remote path instead of seeing an exception.
            if (ex instanceof ForwardRequest) {
                if (Trc.enabled()) {
                    Trc.warn(ex.toString(), CLASS, "servant_preinvoke:784");
                }
                return null;
            }
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            if (ex instanceof Error) {
                throw (Error) ex;
            }
            // Checked exceptions are wrapped in UNKNOWN with COMPLETED_NO, because the servant was
            // not reached.
            throw new UNKNOWN("Unexpected preinvoke exception while executing operation: "
                    + operation + ", class: " + expectedType
                    + ". Caught exception: " + ex.getMessage(),
                    1229127301, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Completes an invocation on a local servant: restores the proxy servant
     * state, releases the servant and runs the response interceptors.
     */
    @Override
    public void servant_postinvoke(org.omg.CORBA.Object self,
                                           org.omg.CORBA.portable.ServantObject someServant) {
        if (Trc.enabled(Trc.FINER)) {
            Trc.begin1(Trc.FINER, (self == null ? null : self.getClass()), CLASS,
                       "servant_postinvoke:833");
        }
        ServantObject servantObject = (ServantObject) someServant;
        // Undoes the setProxyServantInvoke done in preinvoke by restoring the outer call's value,
        // which may be null.
        if (servantObject.byProxy || servantObject.previousProxy != null) {
            orb.setProxyServantInvoke
                (servantObject.previousProxy); // overriding value set in preinvoke
        }
        // Runs before the response interceptors, so the request count and any doPreinvoke are
        // released even if an interceptor forwards.
        returnLocalServant(servantObject);
        if (servantObject.localRequest != null) {
            LocalRequest localRequest = (LocalRequest) servantObject.localRequest;
            try {
                localRequest.runResponseInterceptors();
            }
            catch (ForwardRequest ex) {
                if (Trc.enabled()) {
                    Trc.warn(ex.toString(), CLASS, "servant_postinvoke:854");
                }
                // A forward from a response interceptor redirects this delegate. The target
                // becomes locatedIOR, and its local servant, if any, is bound for later calls.
                locatedIOR = orb.objectToIOR(ex.forward);
                lookupServant(locatedIOR);
            }
        }
        if (Trc.enabled(Trc.FINER)) {
            Trc.complete(Trc.FINER, CLASS, "servant_postinvoke:863");
        }
    }

    /**
     * A null tie clears the servant and the server delegate but leaves disconnected as it is. A
     * non-null tie reconnects, and a subcontract that is not a ServerDelegate keeps any earlier
     * serverDelegate.
     */
    public final void setServant(Object tie,
                                 ServerSubcontract subcontract) {
        if (tie != null) {
            localServant = (ServantObjectImpl) createLocalServantObject(tie);
            disconnected = false;
            if (subcontract instanceof ServerDelegate) {
                serverDelegate = (ServerDelegate) subcontract;
            }
        }
        else {
            localServant = null;
            serverDelegate = null;
        }
    }

    /**
     * Creates a local servant object for the specified tie or servant.
     */
    protected final ServantObject createLocalServantObject(Object tie) {
        ServantObjectImpl servant = new ServantObjectImpl((ORB) orb);
        // For an RMI-IIOP Tie, the CORBA object and the target implementation are different
        // objects; any other object serves as both.
        if (tie instanceof Tie) {
            servant.tie = ((Tie) tie).thisObject();
            servant.servant = ((Tie) tie).getTarget();
        }
        else {
            servant.tie = tie;
            servant.servant = tie;
        }
        return servant;
    }

    @Override
    public synchronized Object getCorbaServant() {
        // The tie is only reported while connected, so callers never get a servant that unexport
        // has dropped.
        if (!disconnected && localServant != null) {
            return localServant.tie;
        }
        return null;
    }

    @Override
    public final ServantObjectImpl getServant() {
        return localServant;
    }

    @Override
    public Object getTarget() {
        if (!disconnected && localServant != null) {
            return localServant.servant;
        }
        return null;
    }

    private boolean needProxyServant(Object self,
                                     Class implementationClass,
                                     Class expectedType) {
        // ProxyStub references never get a proxy servant.
        if (self instanceof ProxyStub)
        {
            return false;
        }

        // Without a security manager, the raw servant is used whenever it fits expectedType. With
        // a security manager, every call goes through a proxy so that invoke0 can apply its access
        // checks.
        if (System.getSecurityManager() == null &&
                expectedType.isAssignableFrom(implementationClass)) {
            return false;
        }
        return true;
    }

    private Object createProxyServant(org.omg.CORBA.Object self,
                                              Class expectedType) {
        // Anything other than a Cache.FutureEntry, including an already built proxy or null, is
        // returned as it is.
        Object proxyServant = proxyCache.get(expectedType);

        if (proxyServant instanceof Cache.FutureEntry) {
            Cache.FutureEntry future = (Cache.FutureEntry) proxyServant;
            // Locking the entry lets one thread build the proxy while other threads wait, then
            // find it through future.get().
            synchronized (future) {
                proxyServant = future.get();
                if (proxyServant == null) {
                    Class interfaces[];
                    // For a class, the proxy implements only the interfaces that the class
                    // declares directly, not those of its superclasses.
                    if (expectedType.isInterface()) {
                        interfaces = new Class[] { expectedType };
                    }
                    else {
                        interfaces = expectedType.getInterfaces();
                    }

                    try {
                        // Every proxy shares clientDelegate0, so one proxy per type serves all
                        // calls; the servant is found through the ORB when each call runs.
                        proxyServant = future.get(
                                Proxy.newProxyInstance(expectedType.getClassLoader(),
                                        interfaces, clientDelegate0));
                    }
                    catch (Exception e) {
                        // A failure is only logged, and the method returns null. servant_preinvoke
                        // then uses the raw servant or throws BAD_PARAM.
                        Trc.ffdc(e, CLASS, "createProxyServant:1010");
                    }
                }
            }
        }
        if (proxyServant != null && Trc.enabled(Trc.FINER)) {
            Trc.info(Trc.FINEST, "Using proxy with interfaces",
                     proxyServant.getClass().getInterfaces(), CLASS,
                     "createProxyServant:1017");
        }
        return proxyServant;
    }

    /**
     * Is this proxy delegate allowed to run the object call in the local
     * server?
     */
    protected boolean runLocal(org.omg.CORBA.Object self, String operation) {
        // Overridden by subclasses
        return true;
    }

    /**
     * Creates a servant object for the local servant. Returns null if there
     * is no connected local servant.
     */
    protected ServantObject getServantObject() {
        // The count taken here is released by returnLocalServant through the wrapper that the new
        // ServantObjectImpl keeps for localServant.
        if (incrementRequestCounter() < 0) {
            return null;
        }
        return new ServantObjectImpl((ORB) orb, localServant);
    }

    /**
     * Get the local servant for the configuration.
     */
    protected Object getLocalServant(ServantObject session,
                                           String operation) {
        // preinvoked and cookie tell returnLocalServant to call doPostinvoke with this same
        // cookie.
        if (serverDelegate != null) {
            ((ServantObjectImpl) session).preinvoked = true;
            ((ServantObjectImpl) session).cookie =
                    serverDelegate.doPreinvoke(localServant.tie, operation);
        }
        return localServant.servant;
    }

    /**
     * Clean-up the local servant for the configuration
     */
    protected void returnLocalServant(ServantObject session) {
        ServantObjectImpl servantObject = (ServantObjectImpl) session;
        decrementRequestCounter((ServantObjectImpl) servantObject
                .getLocalServantObject());
        // Checking the flag keeps doPostinvoke from running for sessions that never went through
        // doPreinvoke.
        if (servantObject.preinvoked) {
            serverDelegate.doPostinvoke(null, null, null, servantObject.cookie, null);
        }
    }

    // Invokes the servant method on behalf of a proxy servant, copying
    // arguments and results when the types do not match.
    final Object invoke0(Object proxy, Method method, Object args[]) throws Throwable {
        // The shared proxy holds no servant of its own, so the servant comes from the
        // ServantObject that servant_preinvoke published on the ORB.
        ServantObject proxyServantInvoke = orb.getProxyServantInvoke();
        boolean isAccessible = method.isAccessible();
        if (!isAccessible) {
            if (Trc.enabled(Trc.FINER)) {
                String message = method.getDeclaringClass().getName()
                        + "." + method.getName() + " is not accessible"
                        + ", typeMismatch="
                        + String.valueOf(proxyServantInvoke.typeMismatch);
                Trc.info(Trc.FINEST, message, CLASS, "invoke:1111");
            }
        }
        final Object servant = proxyServantInvoke.getLocalServantObject().servant;
        AccessControlContext invokeCtxt = null;
        AccessControlContext outerCtxt = null;
        // Under a security manager, proxy and servant must be non-null and the method must be
        // declared by one of the proxy's interfaces. The servant call then runs with only the
        // servant class's protection domain.
        if (System.getSecurityManager() != null) {
            if (Trc.enabled(Trc.FINER)) {
                Trc.info(Trc.FINEST, "Security Manager is present", CLASS,
                         "invoke:1122");
            }
            // Servant or proxy can't be null
            if (proxy == null || servant == null) {
                if (Trc.enabled(Trc.FINER)) {
                    if (proxy == null) {
                        Trc.warn(Trc.FINEST, "Insecure call, proxy is NULL.", CLASS,
                                 "invoke:1129");
                    }
                    if (servant == null) {
                        Trc.warn(Trc.FINEST, "Insecure call, servant is NULL.",
                                 CLASS, "invoke:1132");
                    }
                }
                throw new SecurityException("Access denied, servant or " +
                                    "proxy obejct can't be null.");
            }

            // Method belongs to proxy?
            String declName = method.getDeclaringClass().getName();
            // Interface names are compared with the name of the method's declaring class, not
            // Class objects.
            Class itfcs[] = proxy.getClass().getInterfaces();
            boolean found = false;
            for (int i = 0; i < itfcs.length; i++) {
                if (declName.equals(itfcs[i].getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (Trc.enabled(Trc.FINER))
                    Trc.warn(Trc.FINEST, "Insecure call. " + method.getName() + " " +
                                             "does not " +
                                 "belong to proxy.", CLASS, "invoke:1149");
                throw new SecurityException(
                                "Access denied, method does not belong to proxy");
            }

            // Reading the protection domain is privileged but limited to domainCtxt.
            ProtectionDomain servantPD = (ProtectionDomain)
                    AccessController.doPrivileged(new PrivilegedAction() {
                        @Override
                        public Object run() {
                            return servant.getClass().getProtectionDomain();
                        }
                    }, domainCtxt);

            ProtectionDomain ourCombination[] = {servantPD};

            // invokeCtxt limits the servant call to the servant's own permissions, and outerCtxt
            // limits reflection to suppressAccessChecks. Without a security manager, both stay
            // null.
            invokeCtxt = new AccessControlContext(ourCombination);
            outerCtxt = reflectionCtxt;
        }

        // When the types match, the proxy's own Method object is invoked directly on the servant.
        if (!proxyServantInvoke.typeMismatch) {
            final Method fMethod = (Method)
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        @Override
                        public Object run() throws Exception {
                            if (!isAccessible) {
                                method.setAccessible(true);
                            }
                            return method;
                        }
                    }, outerCtxt);

            try {
                return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() throws Exception {
                        return fMethod.invoke(servant, args);
                    }
                }, invokeCtxt);
            }
            catch (PrivilegedActionException pe) {
                // Removes the reflection wrapper so the caller sees the servant's own exception.
                Throwable cause = pe.getException();
                if (cause instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException) cause).
                        getTargetException();
                }
                throw cause;
            }
        }

        // From here on, the types do not match. Parameter types are loaded again by name through
        // the servant's class loader, the server method is found by name, and the arguments are
        // copied into that loader.
        ClassLoader classLoader = proxy.getClass().getClassLoader();
        ClassLoader serverClassLoader = servant.getClass().getClassLoader();

        // Any throwable from this block, including the servant's own exception, is copied into the
        // proxy's class loader before it is rethrown.
        try {
            boolean copyParameters = false;
            final String methodName = method.getName();
            Class[] parameterTypes = method.getParameterTypes();
            Class returnType = method.getReturnType();
            final Class[] parms = (parameterTypes != null)
                    ? new Class[parameterTypes.length]
                    : null;
            if (parameterTypes != null) {
                for (int i = 0; i < parameterTypes.length; i++) {
                    // For an array, the component type is tested. Primitives and primitive arrays
                    // keep their class, and all other types are loaded by name without
                    // initialisation.
                    Class parmType = parameterTypes[i].isArray()
                            ? parameterTypes[i].getComponentType()
                            : parameterTypes[i];
                    parms[i] = (parmType.isPrimitive())
                            ? parameterTypes[i]
                            : Class.forName(parameterTypes[i].getName(), false,
                                            serverClassLoader);

                    // A Streamable parameter, or an array of them, is a holder whose value must go
                    // back to the caller after the call.
                    if (Streamable.class.isAssignableFrom(parmType)) {
                        copyParameters = true;
                    }
                }
            }

            final Method serverMethod = (Method)
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        @Override
                        public Object run() throws Exception {
                            Method m = servant.getClass().getMethod(methodName, parms);
                            m.setAccessible(true);
                            return m;
                        }
                    }, outerCtxt);

            Object[] clientArguments = args;
            // A shallow copy of args goes to copyObjects, and its Streamable entries are later
            // packed as the out values to copy back.
            if (copyParameters) {
                clientArguments = new Object[args.length];
                System.arraycopy(args, 0, clientArguments, 0, args.length);
            }
            final Object fArgs[] = ProxyUtil.copyObjects(clientArguments, this.orb,
                                                         serverClassLoader, parms, null);

            // Invoke method
            Object serverResult;

            try {
                serverResult = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                                                                 @Override
                                                                 public Object run() throws Exception {
                                                                     return serverMethod.invoke(servant, fArgs);
                                                                 }
                                                             },
                        invokeCtxt);
            }
            catch (PrivilegedActionException pe) {
                Throwable cause = pe.getException();
                if (cause instanceof InvocationTargetException) {
                    cause =
                            ((InvocationTargetException) cause).getTargetException();
                }

                throw cause;
            }

            // Copy Streamables
            if (copyParameters) {
                // Pack the results into an object array
                Object serverResults[] = new Object[args.length + 1];
                // Results form one array: slot i holds a Streamable argument or null, and the last
                // slot holds the return value. With two arguments where the second is a holder, it
                // is [null, holder, result].
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Streamable) {
                        serverResults[i] = clientArguments[i];
                    }
                    else {
                        serverResults[i] = null;
                    }
                }
                serverResults[args.length] = serverResult;

                // Copy results
                Object clientResults[] = ProxyUtil.copyObjects(serverResults, orb,
                                                               classLoader,
                                                               parameterTypes, args);

                // Restore Streamables
                for (int i = 0; i < args.length; i++) {
                    // Only non-null copies replace entries, so the caller's args array gets the
                    // copied holders and other arguments stay as they were.
                    if (clientResults[i] != null) {
                        args[i] = clientResults[i];
                    }
                }
                return clientResults[args.length];
            }
            // Without holders, only the return value is copied into the proxy's class loader.
            return ProxyUtil.copyObject(serverResult, orb, classLoader,
                                        returnType);
        }
        catch (Throwable ex) {
            // Package exception
            throw (Throwable) ProxyUtil.copyObject(ex, orb, classLoader, null);
        }
    }

    static {
        // Builds the two restricted contexts used by invoke0. Each protection domain has no code
        // source and carries only its one permission.
        domainPerms.add(new RuntimePermission("getProtectionDomain"));
        servantProtectionDomain = new ProtectionDomain(null, domainPerms);
        domainCtxt = new AccessControlContext(new ProtectionDomain[] {
                servantProtectionDomain });

        reflectPerms.add(new ReflectPermission("suppressAccessChecks"));
        reflectProtectionDomain = new ProtectionDomain(null, reflectPerms);
        reflectionCtxt = new AccessControlContext(new ProtectionDomain[] {
                reflectProtectionDomain });
    }

    /**
     * These overrides pass straight to the base class, so the remote request path is unchanged.
     */
    @Override
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        return super.invoke(request);
    }

    @Override
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
            throws ApplicationException, RemarshalException {
        return super.invoke(self, output);
    }

    @Override
    public OutputStream request(org.omg.CORBA.Object self, String operation,
                                boolean responseExpected) {
        return super.request(self, operation, responseExpected);
    }

    @Override
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
        return super.request(self, operation);
    }

    @Override
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
                                       boolean responseExpected) {
        return super.createRequest(self, operation, responseExpected);
    }

    @Override
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
                                       boolean responseExpected,
                                       org.omg.CORBA.Request request) {
        return super.createRequest(self, operation, responseExpected, request);
    }

    @Override
    public void setOrb(ORB orb) {
        super.setOrb(orb);
        // An existing registry is kept, so this overload never replaces one set earlier.
        if (registry == null) {
            registry = orb.getSubcontractRegistry();
        }
    }

    @Override
    public void unmarshal(IOR ior) {
        super.unmarshal(ior);
    }

    /**
     * Direct invocation is not permitted; proxy servants are dispatched
     * through {@code ClientDelegate0}.
     */
    @Override
    public Object invoke(Object proxy, Method method,
                               Object[] args) throws Throwable {
        throw new SecurityException("Access to ClientDelegate.invoke denied");
    }
}
