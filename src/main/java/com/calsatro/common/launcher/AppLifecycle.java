package com.calsatro.common.launcher;

/**
 * Marks an app whose life runs through GenericApp: init, wait for an exit signal, shutdown.
 */
public interface AppLifecycle
{
}
