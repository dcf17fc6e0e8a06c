package com.evrenix.jfx.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The subject method does not modify class state and
 * {@link javafx.application.Platform} will be invoked as needed to:
 * 
 * <ul>
 * <li>Throw {@link UnsupportedOperationException}, or
 * <li>Delegate to JavaFX Application Thread, JIT
 * </ul>
 *
 * Don't use this where JavaFX is not being touched.
 */
@Target(value = { ElementType.METHOD })
public @interface JFXThreadSafe
{
    // Nothing.
}
