/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform;

/**
 * Creates key queries.
 *
 * @param <T> the managed class
 */
public class KeyManager<T>
{
    /**
     * @param type the managed class
     * @param keyName the name of a key declared on type or a superclass
     * @return a new query over that key
     */
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName)
    {
        return new KeyQuery<>(type, keyName);
    }
}
