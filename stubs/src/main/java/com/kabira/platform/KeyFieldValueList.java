/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform;

import java.util.LinkedHashMap;

/**
 * Field values of a key query, or the other constructor values of an object it creates.
 */
public class KeyFieldValueList
{
    final java.util.Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param fieldName the field name
     * @param value the value
     */
    public void add(String fieldName, Object value)
    {
        values.put(fieldName, value);
    }
}
