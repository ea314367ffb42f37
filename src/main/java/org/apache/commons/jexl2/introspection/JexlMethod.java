package org.apache.commons.jexl2.introspection;

/**
 * A method as returned by an Uberspect.
 * @see Uberspect
 */
public interface JexlMethod {
    /**
     * Gets the return type of the method.
     *
     * @return Class the java.lang.Class<?> representing the return
     * type of the method.
     */
    Class<?> getReturnType();

    /**
     * Execute method.
     *
     * @param obj  The instance to invoke the method on.
     * @param args The arguments to pass to the method.
     * @return The object, if any, that was returned from the method invocation.
     */
    Object invoke(Object obj, Object[] args);

    /**
     * Determine whether the JexlMethod can be considered "constant" or not.
     * 
     * @return true if the method can be cached
     */
    boolean isCacheable();

    /**
     * Determine whether the tryInvoke failed.
     *
     * @param rval The return value of the tryInvoke to check
     * @return true if the tryInvoke failed
     */
    boolean tryFailed(Object rval);

    /**
     * An attempt method.
     *
     * @param name The method name
     * @param obj  The instance to invoke the method on.
     * @param args The arguments to pass to the method.
     * @return The result of the method if attempted, or a failure marker
     */
    Object tryInvoke(String name, Object obj, Object[] args);
}
