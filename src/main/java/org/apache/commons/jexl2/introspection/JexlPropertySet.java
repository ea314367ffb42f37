package org.apache.commons.jexl2.introspection;

/**
 * A property setter.
 * @see Uberspect
 */
public interface JexlPropertySet {
    /**
     * Execute method.
     * @param obj  The instance on which to set the property.
     * @param arg an argument for the set.
     * @return The result of the set, if relevant.
     */
    Object invoke(Object obj, Object arg);

    /**
     * Determine whether the JexlProperty can be considered "constant" or not.
     * @return true if the property setter can be cached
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
     * @param arg an argument for the set.
     * @return The result of the property if attempted, or a failure marker
     * @see JexlMethod#tryInvoke
     */
    Object tryInvoke(Object obj, Object name, Object arg);
}
