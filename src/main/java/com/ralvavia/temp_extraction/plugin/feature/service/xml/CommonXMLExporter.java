/*
 * Loads and saves objects of one type as XML files through the XML helper; each failure becomes a
 * UserVisibleException carrying the cause's message, and export failures are also logged as
 * warnings.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.xml;

import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;

public class CommonXMLExporter<T> implements XMLExporter<T> {

  @Override
  public T importFromXML(File location) throws UserVisibleException {
    try {
      // Erasure leaves this cast unchecked, so a file holding another type fails only where the
      // caller uses the result.
      @SuppressWarnings("unchecked")
      T behavior = (T) XML.fromXML(location);
      return behavior;
    } catch (XMLException | IOException e) {
      throw new UserVisibleException("Unable to import object: " + e.getMessage(), e);
    }
  }

  @Override
  public void exportToXML(T behavior, File location) throws UserVisibleException {
    try {
      XML.toXML(behavior, location);

    } catch(Exception e) {
      String msg = "Unable to export object";
      LoggingManager.warn(CommonXMLExporter.class, msg, e);

      throw new UserVisibleException(msg + ": " + e.getMessage(), e);
    }
  }
}
