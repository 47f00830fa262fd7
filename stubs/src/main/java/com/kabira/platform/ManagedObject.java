/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The store of live managed objects, in creation order. Single-threaded: lock modes are ignored.
 */
public final class ManagedObject
{
    private static final java.util.Map<String, Object> OBJECTS = new LinkedHashMap<>();
    private static final java.util.Map<Object, String> REFERENCES = new IdentityHashMap<>();
    private static long nextReference = 1;

    private ManagedObject()
    {
    }

    /**
     * @param type the class to list
     * @return a snapshot of the live objects that are instances of type
     */
    public static <T> List<T> extent(Class<T> type)
    {
        List<T> result = new ArrayList<>();
        for (Object object : OBJECTS.values())
        {
            if (type.isInstance(object))
            {
                result.add(type.cast(object));
            }
        }
        return result;
    }

    /**
     * @param type the class to list
     * @param lockMode ignored
     * @return a snapshot of the live objects that are instances of type
     */
    public static <T> List<T> extent(Class<T> type, LockMode lockMode)
    {
        return extent(type);
    }

    /**
     * Deletes a live object, calling {@link DeleteTrigger#uponDelete()} first. An object that is
     * not live is left alone.
     *
     * @param object the object to delete
     */
    public static void delete(Object object)
    {
        String reference = REFERENCES.get(object);
        if (reference == null)
        {
            return;
        }
        if (object instanceof DeleteTrigger)
        {
            ((DeleteTrigger) object).uponDelete();
        }
        REFERENCES.remove(object);
        OBJECTS.remove(reference);
    }

    /**
     * @param object any object
     * @return true when object is not null and its class is managed
     */
    public static boolean isManaged(Object object)
    {
        return object != null && isManagedClass(object.getClass());
    }

    /**
     * @param type any class
     * @return true when type or one of its superclasses carries {@link Managed}
     */
    public static boolean isManagedClass(Class<?> type)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            if (c.isAnnotationPresent(Managed.class))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the reference of an object, entering the object in the store when it is not live.
     *
     * @param object the object
     * @return its reference
     */
    public static String objectToReference(Object object)
    {
        return REFERENCES.computeIfAbsent(object, o ->
        {
            String reference = Long.toString(nextReference++);
            OBJECTS.put(reference, o);
            return reference;
        });
    }

    /**
     * @param reference a reference given by {@link #objectToReference(Object)}
     * @return the live object, or null when it was deleted
     */
    public static Object referenceToObject(String reference)
    {
        return OBJECTS.get(reference);
    }
}
