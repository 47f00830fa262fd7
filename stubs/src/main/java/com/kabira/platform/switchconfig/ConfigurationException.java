/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform.switchconfig;

/**
 * Thrown by an audit that refuses a configuration.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message why the configuration is refused
     */
    public ConfigurationException(String message)
    {
        super(message);
    }
}
