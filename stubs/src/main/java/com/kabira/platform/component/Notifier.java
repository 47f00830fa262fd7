/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform.component;

/**
 * A component's notifier, called by the runtime around configuration processing.
 */
public abstract class Notifier
{
    /**
     * Called before configuration processing starts.
     */
    public void preConfigurationInitialize()
    {
    }

    /**
     * Called after configuration processing ends.
     */
    public void postConfigurationTerminate()
    {
    }
}
