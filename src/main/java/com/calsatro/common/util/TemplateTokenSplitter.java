/*
 * Loads template files and splits each into an array of literal String pieces and Integer indices,
 * where each "${name}" placeholder becomes the position of name in the tokens array, matched
 * ignoring case. initTemplates must run first to parse every file. replaceTokens then rebuilds a
 * page by appending the literals and the caller's value for each index. Before a page's parts are
 * handed out, its file is rechecked at most every 15 seconds and reparsed if modified since the
 * last load. The per-page timestamps and parts arrays are shared, with reparsing done under a lock
 * on the parts array.
 */
package com.calsatro.common.util;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.exception.InvalidStateException;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateTokenSplitter {
  private static final Log logger = LogFactory.getLog(TemplateTokenSplitter.class);

  /**
   * Column indices into each row of _templateTimestamps: PEEKED is when the file was last checked,
   * LOADED is when it was last parsed.
   */
  private static final int PEEKED = 0;
  private static final int LOADED = 1;

  private String _name;
  private long[][] _templateTimestamps;
  private File[] _templateFiles;
  private Object[][] _templates;
  private String[] _tokens;

  public TemplateTokenSplitter(String name, File[] templateFiles, String[] tokens) {
    _name = name;
    _templateFiles = templateFiles;
    _tokens = tokens;
    _templates = new Object[templateFiles.length][];
    _templateTimestamps = new long[templateFiles.length][2];
  }

  private int lookupTokenIndex(String token) {
    int numParts = _tokens.length;
    for (int i = 0; i < numParts; i++) {
      if (_tokens[i].equalsIgnoreCase(token))
        return i;
    }
    // An unknown token aborts parsing of the whole page.
    throw new InvalidStateException("Error parsing " + _name + " template page. Unknown token:" + token);
  }

  private void splitByTokens(int pageIndex, String pageTemplate) {
    ArrayList parts = new ArrayList();
    int caret = 0;
    // Example: "Hi ${Name}!" with tokens {"name"} gives ["Hi ", 0, "!"]; literal text before a
    // token is added only when it is non-empty.
    for (int i = pageTemplate.indexOf("${", caret); i >= 0; i = pageTemplate.indexOf("${", caret)) {
      if (caret != i)
        parts.add(pageTemplate.substring(caret, i));

      caret = i + 2;
      i = pageTemplate.indexOf('}', caret);
      if (i < 0)
        throw new InvalidStateException("Error parsing " + _name + " template page, index: " + pageIndex + ".  Unclosed token.");
      String token = pageTemplate.substring(caret, i);
      parts.add(new Integer(lookupTokenIndex(token)));
      // Skips the token text and its closing brace, so the next search starts just after '}'.
      caret = caret + token.length() + 1;
    }
    if (caret < pageTemplate.length())
      parts.add(pageTemplate.substring(caret, pageTemplate.length()));
    _templates[pageIndex] = parts.toArray(new Object[parts.size()]);
    // Both stamps take the parse time, so an unchanged file is not reparsed until its lastModified
    // passes this value.
    _templateTimestamps[pageIndex][LOADED] = _templateTimestamps[pageIndex][PEEKED] = System.currentTimeMillis();
  }

  public void initTemplates() throws Exception {
    for (int i = 0; i < _templateFiles.length; i++) {
      // A missing file throws here, leaving this page and every later page unparsed.
      _templateTimestamps[i][LOADED] = _templateTimestamps[i][PEEKED] = -1;
      File templateFile = _templateFiles[i];
      if (!templateFile.isFile())
        throw new Exception("Error locating " + _name + " template file: " + templateFile.getAbsolutePath());
      String pageTemplate = new String(FileLibrary.getBytesFromSmallFile(templateFile));
      splitByTokens(i, pageTemplate);
    }
    logger.info(_name + " template files successfully parsed.");
  }

  private Object[] accessPageParts(int pageIndex) {
    long now = System.currentTimeMillis();
    boolean fileReparsed = false;
    // The file is only looked at when the last check is more than 15 seconds old; otherwise the
    // cached parts are returned as they are.
    if (now - _templateTimestamps[pageIndex][PEEKED] > 15L * 1000) {
      if (_templateFiles[pageIndex].lastModified() > _templateTimestamps[pageIndex][LOADED]) {
        synchronized (_templates) { // reexamine inside sync block
          // Checked again inside the lock, so callers that raced past the first check do not each
          // reparse the same file.
          if (_templateFiles[pageIndex].lastModified() > _templateTimestamps[pageIndex][LOADED]) {
             try {
              String pageTemplate = new String(FileLibrary.getBytesFromSmallFile(_templateFiles[pageIndex]));
              splitByTokens(pageIndex, pageTemplate);
              fileReparsed = true;
            }
            catch (Exception ex) {
              // The old parts stay in place and PEEKED advances, so the reload is retried after
              // another 15 seconds rather than on every call.
              _templateTimestamps[pageIndex][PEEKED] = now;
              logger.error("Error loading " + _name + " template page index: " + pageIndex, ex);
            }
          }
          else
            _templateTimestamps[pageIndex][PEEKED] = now;
        }
      }
      else
        _templateTimestamps[pageIndex][PEEKED] = now;
    }
    if (fileReparsed)
      logger.info("Reparsed " + _name + " template file: " + _templateFiles[pageIndex].getName());
    return _templates[pageIndex];
  }

  public String replaceTokens(int pageIndex, String[] tokenMap) {
    Object[] pageParts = accessPageParts(pageIndex);
    StringBuilder buf = new StringBuilder(2048);
    int numParts = pageParts.length;
    for (int i = 0; i < numParts; i++) {
      if (pageParts[i] instanceof String)
        buf.append(pageParts[i]);
      else {
        int tokIndex = ((Integer) pageParts[i]).intValue();
        // A null map, or an index beyond the values supplied, yields the "{UnknownToken}" marker
        // instead of a value.
        if (tokenMap != null && tokIndex < tokenMap.length)
          buf.append(tokenMap[tokIndex]);
        else {
          buf.append("{UnknownToken}");
          logger.warn("Error loading " + _name + " template page. Unknown token ID: " + pageParts[i] + ", for page index: " + pageIndex);
        }
      }
    }
    return buf.toString();
  }

  public String accessForNoAssumedTokens(int pageIndex) {
    // For a non-empty page with no tokens the parsed array holds one String, the whole page, which
    // is returned here without the freshness check.
    return (String) _templates[pageIndex][0];
  }
}
