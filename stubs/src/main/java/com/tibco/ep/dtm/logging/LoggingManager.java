/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.tibco.ep.dtm.logging;

/**
 * The runtime's logging manager: only the engine name translation used for engine folders.
 */
public final class LoggingManager
{
    private LoggingManager()
    {
    }

    /**
     * @param engineName an engine name
     * @return the name with each character that cannot stand in a file name replaced by '_'
     */
    public static String sanitizeEngineName(String engineName)
    {
        return engineName.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
