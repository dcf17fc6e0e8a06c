package com.evrenix.jfx.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * "But all JavaFX methods ARE thread safe!"
 * 
 * No. They are not. Otherwise this class would be pointless. This is a
 * convenience annotation to help developers expedite navigation and workflow
 * around things. The typical scenario is a method that modifies internal/class
 * state, which MUST be run on the JavaFX Application Thread or else
 * {@link UnsupportedOperationException} might be thrown.
 */
@Target(value = { ElementType.METHOD })
public @interface JFXThreadOnly
{
    // Nothing. Mark this on methods.
}
