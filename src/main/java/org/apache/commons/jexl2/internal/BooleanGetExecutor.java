package org.apache.commons.jexl2.internal;

import java.lang.reflect.InvocationTargetException;

/**
 * Specialized property getter that handle only JavaBeans boolean accessor methods.
 */
public final class BooleanGetExecutor extends AbstractExecutor.Get
{
    /** The property name. */
    private final String property;

    /**
     * Creates a new instance of BooleanGetExecutor.
     * @param is the introspector
     * @param clazz the class
     * @param key the property name
     */
    public BooleanGetExecutor(Introspector is, Class<?> clazz, String key)
    {
        // The executor holds a null method when no matching getter is found; execute then returns
        // null and tryExecute always fails.
        super(clazz, discover(is, clazz, key));
        this.property = key;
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
            return method != null ? method.invoke(obj, null) : null;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object tryExecute(Object obj, Object key)
    {
        // The cached method is reused only for the same property name and the exact class it was
        // found on. A subclass instance fails here, so the caller can rediscover.
        if(obj != null && method != null && property.equals(key) && objectClass.equals(obj.getClass())) {
            try {
                return method.invoke(obj, null);
            } catch(InvocationTargetException e) {
                return AbstractExecutor.TRY_FAILED;
            } catch(IllegalAccessException e) {
                return AbstractExecutor.TRY_FAILED;
            }
        }
        return AbstractExecutor.TRY_FAILED;
    }

    /**
     * Checks whether a method may be used to create the executor.
     *
     *
     * @param is the introspector
     * @param clazz the class
     * @param property the property name
     * @return the method or null
     */
    static java.lang.reflect.Method discover(Introspector is, Class<?> clazz, String property)
    {
        java.lang.reflect.Method m = PropertyGetExecutor.discoverGet(is, "is", clazz, property);
        // Only a primitive boolean return qualifies. An "is" getter returning Boolean or any other
        // type yields null.
        return (m != null && m.getReturnType() == Boolean.TYPE) ? m : null;
    }

    /** Rethrows any throwable without having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast is erased, so checked exceptions from invoke propagate unwrapped; the return
        // type only lets callers write "throw".
        throw (T) thrown;
    }

}
