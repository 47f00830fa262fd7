/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.nio.file.Path;

/**
 * The runtime's engine installer: only the layout of an area's engine folders.
 */
public final class EngineCreator
{
    private EngineCreator()
    {
    }

    /**
     * @param area an application or system area of the node installation
     * @return the folder that holds one data area per engine
     */
    public static Path getEnginesFolder(Path area)
    {
        return area.resolve("engines");
    }
}
