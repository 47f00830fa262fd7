/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform;

/**
 * Lock modes of key queries; the single-threaded stand-in takes no locks.
 */
public enum LockMode
{
    NOLOCK,
    READLOCK,
    WRITELOCK
}
