package com.ibm.rmi.corba;

/** Marks a stub that is a proxy itself; such a stub is never given a proxy servant. */
public interface ProxyStub {
}
