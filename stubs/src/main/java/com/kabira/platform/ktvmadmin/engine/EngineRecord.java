/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform.ktvmadmin.engine;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

/**
 * An engine installed on the node.
 */
@Managed
public class EngineRecord
{
    /** The engine name. */
    public final String name;

    /**
     * Records an installed engine in the store.
     *
     * @param name the engine name
     */
    public EngineRecord(String name)
    {
        this.name = name;
        ManagedObject.objectToReference(this);
    }
}
