package org.apache.commons.jexl2.internal;

import java.lang.reflect.InvocationTargetException;

/**
 * Specialized property getter that relies on a map like get(key).
 */
public final class DuckGetExecutor extends AbstractExecutor.Get
{
    /**
     * The property as first argument of the duck method call.
     */
    private final Object property;

    /**
     * Creates a new instance of DuckGetExecutor.
     * @param is    the introspector
     * @param clazz the class
     * @param identifier the property
     */
    public DuckGetExecutor(Introspector is, Class<?> clazz, Object identifier)
    {
        super(clazz, discover(is, clazz, identifier));
        this.property = identifier;
    }

    /** {@inheritDoc} */
    @Override
    public Object getTargetProperty()
    {
        return property;
    }
    
    /** {@inheritDoc} */
    @Override
    public Object execute(Object obj)
    {
        try {
            Object[] args = { property };
            // With no discovered method the result is null rather than an exception.
            return method == null ? null : method.invoke(obj, args);
        } catch(Throwable t) {
            // Any throwable from invoke, including checked ones, reaches the caller unchanged.
            throw rethrowUnchecked(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object tryExecute(Object obj, Object key)
    {
        // Reuse requires the key to equal the identifier given at discovery and the object's class
        // to match exactly. Otherwise TRY_FAILED tells the caller to resolve again.
        if(obj != null && method != null && property.equals(key) && objectClass.equals(obj.getClass())) {
            try {
                Object[] args = {property};
                return method.invoke(obj, args);
            } catch(InvocationTargetException e) {
                return AbstractExecutor.TRY_FAILED;
            } catch(IllegalAccessException e) {
                return AbstractExecutor.TRY_FAILED;
            }
        }
        return AbstractExecutor.TRY_FAILED;
    }

    /**
     * Checks whether a method may be used to create the executor: a
     * get(key) method taking the identifier as argument.
     *
     *
     * @param is    the introspector
     * @param clazz the class
     * @param identifier the property (can also be an index)
     * @return the method or null
     */
    private static java.lang.reflect.Method discover(Introspector is, Class<?> clazz, Object identifier)
    {
        // Lookup uses the identifier's runtime type, so a String key matches get(String) and an
        // Integer index matches get(Integer). No match leaves the method null.
        return is.getMethod(clazz, "get", AbstractExecutor.makeArgs(identifier));
    }

    /** Rethrows any throwable without having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
