/*
 * Static helpers: assertNotNull rejects a null argument with a message naming it, and
 * getDefaultProperties builds the substitution values a node always supplies.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * Argument checks and default substitution values.
 */
public final class BasicUtils
{
    /** The substitution variable that holds the node name. */
    static final String NODE_NAME = "NODE_NAME";

    private BasicUtils()
    {
    }

    /**
     * @param name the argument name
     * @param value the argument value
     * @throws IllegalArgumentException naming the argument when value is null
     */
    public static void assertNotNull(String name, Object value)
    {
        if (value == null)
        {
            // For the name "config" the message reads "config argument must not be null".
            throw new IllegalArgumentException(MessageFormat.format("{0} argument must not be null", name));
        }
    }

    /**
     * @param nodeName the node name, or null when it is not known
     * @return the node's default substitution values: NODE_NAME, when the node name is known
     */
    public static Properties getDefaultProperties(String nodeName)
    {
        Properties properties = new Properties();
        // With an unknown node name the properties are empty, so a SubstitutingReader given them
        // leaves ${NODE_NAME} in place for HOCON to resolve.
        if (nodeName != null)
        {
            properties.setProperty(NODE_NAME, nodeName);
        }
        return properties;
    }
}
