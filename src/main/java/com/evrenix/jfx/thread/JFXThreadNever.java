package com.evrenix.jfx.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Denote this method should never be run on the JavaFX
 * Application Thread. It is a 'hint' method and should be understood as the
 * original programmer wishing that their implementation should never get run if
 * {@link javafx.application.Platform#isFxApplicationThread()}. Note it's a hint
 * to express intention.
 * 
 * This makes no implications about thread safety whatsoever.
 */
@Target(value = { ElementType.METHOD })
public @interface JFXThreadNever
{
}
