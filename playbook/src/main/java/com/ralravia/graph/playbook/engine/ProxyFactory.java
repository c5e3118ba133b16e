package com.ralravia.graph.playbook.engine;

import java.lang.reflect.Proxy;

/**
 * Makes stand-in objects for values a playbook run does not have, such as the item when a whole
 * case is processed without items. Any use of such an object throws
 * UnavailableObjectPlaybookException; only toString, hashCode and equals answer.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    /**
     * The type must be an interface, since Proxy.newProxyInstance rejects classes. The proxy is
     * defined in the type's own class loader.
     */
    public static <T> T withUnavailableObjectPlaybookException(Class<T> type) {
        final Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    // Parameter counts are checked so that an overload such as toString(String) on
                    // the interface falls through and throws.
                    if (method.getParameterCount() == 0) {
                        return "Unavailable " + type.getSimpleName();
                    }
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) {
                        // Identity hash and identity equality let the proxy sit in a set or map
                        // even though every other call fails.
                        return System.identityHashCode(self);
                    }
                    break;
                case "equals":
                    if (method.getParameterCount() == 1) {
                        return self == args[0];
                    }
                    break;
                default:
                    break;
            }
            // Reached by every other method, and by toString, hashCode or equals with other
            // parameter counts.
            throw new UnavailableObjectPlaybookException(type.getSimpleName() + "." + method.getName()
                    + " was called, but no " + type.getSimpleName() + " is available to this playbook run");
        });
        return type.cast(proxy);
    }

    /** Thrown by objects of this factory when they are used. */
    public static class UnavailableObjectPlaybookException extends RuntimeException {
        public UnavailableObjectPlaybookException(String message) {
            super(message);
        }
    }
}
