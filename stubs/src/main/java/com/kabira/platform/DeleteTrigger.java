/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform;

/**
 * Implemented by managed objects that act before they are deleted.
 */
public interface DeleteTrigger
{
    /**
     * Called by {@link ManagedObject#delete(Object)} before the object leaves the store.
     */
    void uponDelete();
}
