package com.calsatro.common.configure;

import com.calsatro.common.FileLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages a persistent property Properties object used
 * for storing runtime parameters. The class will monitor for changes
 * to the properties file, checking once the check interval
 * (15 seconds by default) has elapsed.
 */

public class PropertyController implements ConfigProperties
{
  private static final Log logger = LogFactory.getLog(PropertyController.class);

  /**
   * default check interval in milliseconds - checking once every 15 seconds
   */
  public static final long DEFAULT_CHECK_INTERVAL = 1000 * 15;

  /**
   * These fields are volatile so the unlocked interval test in getProps sees timestamps written
   * under the lock.
   */
  private volatile long _lastRefresh;
  private volatile long _lastChecked;
  private volatile long _fileLastModified;
  private File _configFile;
  private String _headerDesc;
  private long _checkInterval;
  private Properties _props;


  /**
   * constructs this Property controller with the file param passed.
   * @param file file to store the properties.
   *
   */
  public PropertyController(File file)
  {
    this(file, "Runtime Config Properties",DEFAULT_CHECK_INTERVAL);
  }


  /**
   * constructs this Property controller with the file param passed.
   * @param file file to store the properties.
   * @param headerDesc description of properties. Will be persisted
   * in the file as a comment.
   */
  public PropertyController(File file, String headerDesc)
  {
    this(file, headerDesc, DEFAULT_CHECK_INTERVAL);
  }

  /**
   * constructs this Property controller with the file param passed.
   * @param file file to store the properties.
   * @param headerDesc description of properties. Will be persisted
   * in the file as a comment.
   * @param updateVal the milliseconds until checking for file changes.
   */
  public PropertyController(File file, String headerDesc, long updateVal)
  {
    _headerDesc = headerDesc;
    _checkInterval = updateVal;
    _lastRefresh = 0;
    _lastChecked = 0;
    _fileLastModified = 0;
    _props = new Properties();
    _configFile = file;

    // This is a forced load, so the file is read here, or defaults are built and written if it is
    // missing.
    getProps(true);
  }

  /**
   * Checks to see if the properties have been refreshed within the amount
   * of milliseconds passed.
   * @param inMillis amount of milliseconds passed.
   * @return true if properties have been refreshed (e.g., reloaded or stored) ; false otherwise
   */
  public boolean recentlyRefreshed(long inMillis)
  {
    // For example, with inMillis 5000 this returns true if a load or store happened in the last 5
    // seconds.
    return (System.currentTimeMillis() - _lastRefresh) < inMillis;
  }

  /**
   * Subclasses can override this method to provide default properties if
   * no file exists.
   * @return the default properties.
   */
  public Properties buildDefaults()
  {
    // Called only when the config path is not a regular file. The result replaces the current
    // contents and is written out.
    return new Properties();
  }

  /**
   * commits the changes of the current object properties to the file
   * system. This method must be used if any changes to the property object
   * are to be persistent.
   */
  public void commitChanges()
  {
    commitChanges(_props);
  }

  /**
   * Saves the passed props in the property file.
   * @param props props to save.
   */
  public void commitChanges(Properties props)
  {
    // Locks the same object getProps returns, so the static getters that synchronize on a
    // passed-in Properties coordinate with this block.
    synchronized (_props)
    {
      // When the live object itself is passed, it is not copied. Clearing it first would empty it
      // before putAll.
      if (props != _props)
      {
        _props.clear();
        _props.putAll(props);
      }
      try
      {
        FileLibrary.storeProperties(_props, _configFile, _headerDesc);
      }
      catch (IOException ioe)
      {
        throw new RuntimeException("Error storing context properties. file: " + _configFile.getAbsolutePath(), ioe);
      }
      finally
      {
        // These timestamps advance even if storing fails. Recording our own write's modification
        // time keeps a periodic check from reloading what was just saved.
        _lastRefresh = System.currentTimeMillis();
        _lastChecked = _lastRefresh;
        _fileLastModified = _configFile.lastModified();
      }
    }
  }


  /**
   * returns the config properties.
   * @return Properties
   */
  public Properties getProps()
  {
    return getProps(false);
  }

  /**
   * returns the config properties.
   * @param forceRefresh true if the properties should be refreshed from the file
   * system.
   * @return Properties
   */
  public Properties getProps(boolean forceRefresh)
  {
    // The cheap test outside the lock avoids contention. It is repeated inside because another
    // thread may have refreshed in the meantime.
    if (forceRefresh || (System.currentTimeMillis() - _lastChecked) > _checkInterval)
    {
      synchronized (_props)
      {
        if (forceRefresh || (System.currentTimeMillis() - _lastChecked) > _checkInterval)
        {
          // A forced refresh always reloads. A periodic check reloads only when the file's
          // modification time differs from the last recorded one.
          if (forceRefresh || _fileLastModified != _configFile.lastModified())
          {
            // Cleared first so keys removed from the file also disappear from memory.
            _props.clear();
            InputStream is = null;
            try
            {
              if (_configFile.isFile())
              {
                FileLibrary.loadProperties(_props, _configFile);
                logger.debug("Config properties refreshed. file:" + _configFile.getAbsolutePath());
              }
              else
              {
                // This re-enters the monitor already held by this thread, which Java allows.
                commitChanges(buildDefaults());
              }
            }
            finally
            {
              // These timestamps advance even if loading throws. _lastChecked is set only after
              // success, so the next call retries.
              _lastRefresh = System.currentTimeMillis();
              _fileLastModified = _configFile.lastModified();
              if (is != null)
              {
                try
                {
                  is.close();
                }
                catch (Exception ex)
                {
                }
              }
            }
          }
          _lastChecked = System.currentTimeMillis();
        }
      }
    }

    // Returns the live shared object, not a copy. Edits persist only through commitChanges.
    return _props;
  }




  /**
   * Returns a boolean value held by the passed key requested.
   * @param props properties to resolve boolean from.
   * @param key name of property being requested.
   * @param defaultVal if no value exists with the key
   * specified by key, return this default value.
   * @return the boolean in this object indicated by key, or
   * the default value if none exists associated with that key parameter.
   */
  public static boolean getBooleanProp(Properties props, String key, boolean defaultVal)
  {
    String propVal = null;
    synchronized (props)
    {
      propVal = props.getProperty(key);
    }
    if (propVal == null)
    {
      return defaultVal;
    }
    // Only "true", in any letter case, gives true. Any other present value gives false, not the
    // default.
    return Boolean.parseBoolean(propVal.trim());
  }

  /**
   * Sets a property in the property file.
   * @param key name of property.
   * @param value value of property.
   * NOTE: if the property does not exist it is created - otherwise it is modified.
   */
  public void updateProperty(String key, String value)
  {
    // Forced refresh picks up external edits with a new modification time before writing, so the
    // write keeps them.
    Properties props = getProps(true);

    props.setProperty(key, value);
    commitChanges(props);
  }

  /**
   * Returns a String value held by the key passed.
   * @param key name of property requested.
   * @param defaultValue default value to return
   * if no name/value pair exist in the underlying object.
   * @return String object held by the key passed.
   */
  public String getProperty(String key, String defaultValue)
  {
    Properties props = getProps();
    return props.getProperty(key, defaultValue);
  }

  /**
   * Returns a boolean value held by the passed key requested.
   * @param key the key used to retrieve the boolean.
   * @param defaultVal if no boolean value exists with the value key
   * specified by key, return this default value.
   * @return the boolean in this object indicated by key or
   * if none exists associated with that key parameter return
   * the default value.
   */
  public boolean loadBooleanProp(String key, boolean defaultVal)
  {
    Properties props = getProps(false);
    return getBooleanProp(props, key, defaultVal);
  }


  /**
   * Returns a long value held by the passed key requested.
   * @param props props from which to resolve value.
   * @param key the key used to retrieve the long.
   * @param defaultVal if no value exists with the key
   * specified by key, return this default value.
   * @return the long object in this object indicated by key or
   * if none exists associated with the key argument return the default value.
   * @throws NumberFormatException if the value is not a valid long.
   */
  public static long getLongProp(Properties props, String key, long defaultVal)
  {
    String propVal = null;
    synchronized (props)
    {
      propVal = props.getProperty(key);
    }
    if (propVal == null)
    {
      return defaultVal;
    }

    // Surrounding whitespace is allowed. Non-numeric text throws NumberFormatException instead of
    // returning the default.
    return Long.parseLong(propVal.trim());

  }

  /**
   * Returns a long value held by the passed key requested.
   * @param key the key used to retrieve the long.
   * @param defaultVal if no long value exists with the value key
   * specified by key, return this default value.
   * @return the long object in this object indicated by key or
   * if none exists associated with the key argument return the default value.
   */
  public long loadLongProp(String key, long defaultVal)
  {
    Properties props = getProps(false);
    return getLongProp(props, key, defaultVal);
  }

  /**
   * Returns an int value held by the passed key requested.
   * @param props properties from which to resolve value
   * @param key the key used to retrieve the int.
   * @param defaultVal if no value exists with the key
   * specified by key, return this default value.
   * @return the int in this object indicated by key or
   * if none exists associated with the key argument return the default value.
   * @throws NumberFormatException if the value is not a valid int.
   */
  public static int getIntProp(Properties props, String key, int defaultVal)
  {
    String propVal = null;
    synchronized (props)
    {
      propVal = props.getProperty(key);
    }
    if (propVal == null)
    {
      return defaultVal;
    }

    // As with longs, a value that is present but not a valid int throws instead of falling back to
    // the default.
    return Integer.parseInt(propVal.trim());

  }

  /**
   * Returns an int value held by the passed key requested.
   * @param key the key used to retrieve the int.
   * @param defaultVal if no int value exists with the value key
   * specified by key, return this default value.
   * @return the int in this object indicated by key or
   * if none exists associated with the key argument return the default value.
   */
  public int loadIntProp(String key, int defaultVal)
  {
    Properties props = getProps(false);
    return getIntProp(props, key, defaultVal);
  }

}
