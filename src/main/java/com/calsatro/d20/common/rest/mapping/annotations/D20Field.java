package com.calsatro.d20.common.rest.mapping.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a creature template field that is sent to the web pages. The property name is the field
 * name without its leading underscores, read through its getter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface D20Field {
}
