/*
 * Wraps an object in a JDK dynamic proxy that counts each call before forwarding it to the wrapped
 * object.
 */
package com.ralravia.automate.workflow.core.nuix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DynamicApiTrackingProxyBuilder {

    private DynamicApiTrackingProxyBuilder(){}

    public static Object createProxy(Object objectToTrack, String objectPackage, ApiMethodTrackingProcessor apiMethodTrackingProcessor){
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // The key is the given package plus the method name, e.g. "pkg" and "getName" give
                // "pkg#getName"; calls to equals, hashCode and toString also pass through here.
                apiMethodTrackingProcessor.trackRequest(objectPackage+"#"+method.getName());
                // An exception thrown by the target arrives wrapped in InvocationTargetException,
                // so it is unwrapped and rethrown as itself.
                try {
                    return method.invoke(objectToTrack,args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };

        // The proxy implements only the interfaces the object's own class declares, so callers
        // must cast it to one of those.
        return Proxy.newProxyInstance(objectToTrack.getClass().getClassLoader(), objectToTrack.getClass().getInterfaces(), handler);
    }
}
