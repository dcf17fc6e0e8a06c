/*
 * Reads and writes a FeatureBehavior as XML at a given file through the XML utility. Each caught
 * failure becomes a UserVisibleException that carries the cause and appends the cause's message.
 */
package com.ralvavia.temp_extraction.plugin.feature.service;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;

public class FeatureBehaviorXMLExporter {
    public FeatureBehavior importFeatureBehavior(File location) throws UserVisibleException {
        try {
            // A file whose root object is not a FeatureBehavior fails at this cast with
            // ClassCastException, outside the caught types.
            FeatureBehavior behavior = (FeatureBehavior) XML.fromXML(location);
            return behavior;
        } catch (XMLException | IOException e) {
            throw new UserVisibleException("Unable to import feature: " + e.getMessage(), e);
        }
    }

    public void exportFeatureBehavior(FeatureBehavior behavior, File location) throws UserVisibleException {

        try {
            XML.toXML(behavior, location);
        } catch (Exception e) {
            final String msg = "Unable to export freature";
            // Export failures are logged with the cause before rethrowing; import failures are not
            // logged here.
            LoggingManager.warn(FeatureBehaviorXMLExporter.class, msg, e);
            throw new UserVisibleException(msg + ": " + e.getMessage(), e);
        }
    }
}
