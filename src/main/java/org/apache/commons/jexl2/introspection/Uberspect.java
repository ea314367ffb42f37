package org.apache.commons.jexl2.introspection;

import java.lang.reflect.Constructor;
import java.util.Iterator;

import org.apache.commons.jexl2.JexlInfo;

/**
 * Used for introspection: resolves iterators, constructors, methods and
 * property getters/setters.
 */
public interface Uberspect {
    /**
     * @return the iterator for the object iterable or null.
     */
    Iterator<?> getIterator(Object obj, JexlInfo info);

    /**
     * @return the constructor for a constructible object or null.
     */
    Constructor<?> getConstructor(Object obj, Object[] args, JexlInfo info);

    /**
     * Provides the method resolution to apply for the arg types.
     * @param obj the object to inspect
     * @param method the method name
     * @param args the method call parameters
     * @param info debugging information
     * @return a method executor
     */
    JexlMethod getMethod(Object obj, String method, Object[] args, JexlInfo info);

    /**
     * Gets a property getter.
     * @param obj the object
     * @param identifier the property
     * @param info debugging information
     * @return a property getter
     */
    JexlPropertyGet getPropertyGet(Object obj, Object identifier, JexlInfo info);

    /**
     * Gets a property setter.
     * @param obj the object
     * @param identifier the property
     * @param arg the value to set
     * @param info debugging information
     * @return a property setter
     */
    JexlPropertySet getPropertySet(Object obj, Object identifier, Object arg, JexlInfo info);

    /**
     * Sets the class loader to use.
     * @param loader the classloader to use
     */
    void setClassLoader(ClassLoader loader);
}
