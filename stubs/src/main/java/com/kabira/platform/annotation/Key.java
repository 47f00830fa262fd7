/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a named key over fields of a managed class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key
{
    /** The key name given to {@code KeyManager.createKeyQuery}. */
    String name();

    /** The names of the key fields. */
    String[] fields();

    /** Whether at most one object has given key values. */
    boolean unique();

    /** Whether the key is ordered. */
    boolean ordered() default false;
}
