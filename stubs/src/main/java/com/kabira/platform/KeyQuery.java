/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * A query over one key of a managed class: its results are the live instances whose key fields
 * equal the defined values.
 *
 * @param <T> the managed class
 */
public class KeyQuery<T>
{
    private final Class<T> type;
    private final String[] keyFields;
    private KeyFieldValueList values = new KeyFieldValueList();

    KeyQuery(Class<T> type, String keyName)
    {
        this.type = type;
        this.keyFields = findKey(type, keyName).fields();
    }

    /**
     * @param values the values of the key fields
     */
    public void defineQuery(KeyFieldValueList values)
    {
        this.values = values;
    }

    /**
     * @param lockMode ignored
     * @return the first match, or null
     */
    public T getSingleResult(LockMode lockMode)
    {
        List<T> results = getResults(lockMode);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Returns the first match, or creates it: through the constructor whose parameters all carry
     * {@link KeyField}, else through the no-argument constructor with the key fields set by name.
     *
     * @param lockMode ignored
     * @param extras values of constructor parameters that are not key fields, or null
     * @return the match or the new object
     */
    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList extras)
    {
        T result = getSingleResult(lockMode);
        if (result == null)
        {
            try
            {
                result = create(extras);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(MessageFormat.format("cannot create {0}", type.getName()), e);
            }
            ManagedObject.objectToReference(result);
        }
        return result;
    }

    /**
     * @param lockMode ignored
     * @return all matches, in creation order
     */
    public List<T> getResults(LockMode lockMode)
    {
        List<T> results = new ArrayList<>();
        for (T object : ManagedObject.extent(type))
        {
            if (matches(object))
            {
                results.add(object);
            }
        }
        return results;
    }

    /**
     * @return the number of matches
     */
    public int cardinality()
    {
        return getResults(LockMode.NOLOCK).size();
    }

    private boolean matches(Object object)
    {
        for (String fieldName : keyFields)
        {
            try
            {
                if (!Objects.equals(findField(object.getClass(), fieldName).get(object), values.values.get(fieldName)))
                {
                    return false;
                }
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(MessageFormat.format("cannot read key field {0}", fieldName), e);
            }
        }
        return true;
    }

    private T create(KeyFieldValueList extras) throws ReflectiveOperationException
    {
        java.util.Map<String, Object> all = new HashMap<>(values.values);
        if (extras != null)
        {
            all.putAll(extras.values);
        }
        for (Constructor<?> constructor : type.getDeclaredConstructors())
        {
            Parameter[] parameters = constructor.getParameters();
            Object[] arguments = new Object[parameters.length];
            boolean keyed = parameters.length > 0;
            for (int i = 0; keyed && i < parameters.length; i++)
            {
                KeyField keyField = parameters[i].getAnnotation(KeyField.class);
                keyed = keyField != null;
                arguments[i] = keyed ? all.get(keyField.fieldName()) : null;
            }
            if (keyed)
            {
                constructor.setAccessible(true);
                return type.cast(constructor.newInstance(arguments));
            }
        }
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T object = constructor.newInstance();
        for (java.util.Map.Entry<String, Object> value : values.values.entrySet())
        {
            findField(type, value.getKey()).set(object, value.getValue());
        }
        return object;
    }

    private static Field findField(Class<?> type, String fieldName) throws NoSuchFieldException
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (field.getName().equals(fieldName))
                {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(MessageFormat.format("{0} has no field {1}", type.getName(), fieldName));
    }

    private static Key findKey(Class<?> type, String keyName)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            List<Key> keys = new ArrayList<>();
            if (c.getAnnotation(Key.class) != null)
            {
                keys.add(c.getAnnotation(Key.class));
            }
            if (c.getAnnotation(KeyList.class) != null)
            {
                keys.addAll(List.of(c.getAnnotation(KeyList.class).keys()));
            }
            for (Key key : keys)
            {
                if (key.name().equals(keyName))
                {
                    return key;
                }
            }
        }
        throw new IllegalArgumentException(MessageFormat.format("{0} has no key {1}", type.getName(), keyName));
    }
}
