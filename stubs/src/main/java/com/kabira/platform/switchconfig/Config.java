/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * A configuration object. It has no instance fields but groupId and versionId, since the
 * component exports and parses every field of a configuration class and its superclasses.
 */
@Managed
public abstract class Config
{
    /** The name of the configuration that holds this object. */
    public String groupId;

    /** The version of the configuration that holds this object. */
    public String versionId;

    /**
     * Enters the new object in the store.
     */
    protected Config()
    {
        ManagedObject.objectToReference(this);
    }

    /**
     * @return the configuration type
     */
    public abstract String getConfigGroupKind();

    /**
     * @return the live version whose configurations hold this object, or null
     */
    public Version getVersion()
    {
        for (Version version : ManagedObject.extent(Version.class))
        {
            if (Arrays.asList(version.getConfigs()).contains(this))
            {
                return version;
            }
        }
        return null;
    }

    /**
     * @return true when another live configuration object holds this one in a field, directly or
     *         in an array
     */
    public boolean isContained()
    {
        for (Config holder : ManagedObject.extent(Config.class))
        {
            if (holder == this)
            {
                continue;
            }
            for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass())
            {
                for (Field field : c.getDeclaredFields())
                {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
                    {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value;
                    try
                    {
                        value = field.get(holder);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
                    if (value == this || (value instanceof Object[] && Arrays.stream((Object[]) value).anyMatch(v -> v == this)))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
