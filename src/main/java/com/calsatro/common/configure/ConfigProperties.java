package com.calsatro.common.configure;

/**
 * Marks a source of runtime configuration properties.
 */
public interface ConfigProperties
{
}
