package com.ibm.rmi.pi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/** An ORB's request interceptors for local calls, run by LocalRequest. */
public class InterceptorManager {
    final List<ClientRequestInterceptor> clientInterceptors = new CopyOnWriteArrayList<>();

    final List<ServerRequestInterceptor> serverInterceptors = new CopyOnWriteArrayList<>();

    /** Adds the interceptor to the client list, the server list, or both, as its type fits. */
    public void addInterceptor(Interceptor interceptor) {
        if (interceptor instanceof ClientRequestInterceptor) {
            clientInterceptors.add((ClientRequestInterceptor) interceptor);
        }
        if (interceptor instanceof ServerRequestInterceptor) {
            serverInterceptors.add((ServerRequestInterceptor) interceptor);
        }
    }

    /** Returns true when a local client interceptor is registered. */
    public boolean haveLocalClientInterceptors() {
        return !clientInterceptors.isEmpty();
    }

    /** Returns true when a local server interceptor is registered. */
    public boolean haveLocalServerInterceptors() {
        return !serverInterceptors.isEmpty();
    }
}
