package com.ralvavia.temp_extraction.plugin.feature.service.xml;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;

/**
 * Writes one object to an XML file and reads it back.
 */
public interface XMLExporter<T> {

  T importFromXML(File location) throws UserVisibleException;

  void exportToXML(T object, File location) throws UserVisibleException;
}
