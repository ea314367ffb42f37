package org.apache.commons.jexl2.introspection;

/**
 * A property getter.
 * @see Uberspect
 */
public interface JexlPropertyGet {
    /**
     * Execute method.
     * @param obj  The instance on which to get the property.
     * @return The object associated to the property.
     */
    Object invoke(Object obj);

    /**
     * Determine whether the JexlProperty can be considered "constant" or not.
     * @return true if the property getter can be cached
     */
    boolean isCacheable();

    /**
     * Determine whether the tryInvoke failed.
     *
     * @param rval The return value of the tryInvoke to check
     * @return true if the tryInvoke failed
     * @see JexlMethod#tryFailed
     */
    boolean tryFailed(Object rval);

    /**
     * An attempt method.
     *
     * @param obj  The instance to invoke the property on.
     * @param name The property used
     * @return The result of the property if attempted, or a failure marker
     * @see JexlMethod#tryInvoke
     */
    Object tryInvoke(Object obj, Object name);
}
