/*
 * Stand-in for the node runtime that loads this component: a plain in-memory
 * replacement written for this build, not the runtime itself.
 */
package com.kabira.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method the runtime runs pinned to one thread; the stand-in ignores it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Pinned
{
}
