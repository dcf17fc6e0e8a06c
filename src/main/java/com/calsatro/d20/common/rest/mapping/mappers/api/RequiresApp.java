/*
 * Lets an object be handed the AbstractApp instance it works with.
 */
package com.calsatro.d20.common.rest.mapping.mappers.api;

import com.calsatro.d20.common.AbstractApp;

public interface RequiresApp {

    public void setAbstractApp(AbstractApp app);
}
