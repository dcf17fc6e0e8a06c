/*
 * Holds the transport's fixed codes and timeouts, and loads six tuning values once, when the class
 * initializes, from res/transport.prp or from defaults. The six are the heartbeat interval and
 * timeout and the min and max server transmitter and receiver threads. The file is all-or-nothing:
 * if it exists and every read succeeds, its values are used; otherwise all six fall back to
 * defaults. The remote invocation and download timeouts are read from the application's
 * preferences on every call instead, and a missing or unreadable entry is replaced by the default
 * and saved.
 */
package com.calsatro.transport;

import com.calsatro.d20.common.Rules;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.Properties;

public class CommonProperties
{
  public static final int ASYNCHRONOUS = -1;

  public static final byte PING_CODE = 90;
  public static final byte LOGOFF_CODE = 101;

  public static final boolean DEFAULT_REMOTE_INVOCATION_ZIPPING=false;
  public static final boolean ZIPPED=true;
  public static final boolean NOT_ZIPPED=false;
  /** The default Remote Invocation Timeout is 6,000 ms (6 seconds). */
  public static final long DEFAULT_REMOTE_INVOCATION_TIMEOUT=6000;

  public static final long DEFAULT_DOWNLOAD_TIMEOUT=60000;/* download timeout - should be long. */

  private static final long HEARTBEAT_INTERVAL_DEFAULT = 5000;
  private static final String HEARTBEAT_INTERVAL_KEY = "HeartbeatInterval";
  /**
   * 5000 * 3 + 1000 = 16000 ms, which is three heartbeat intervals plus one second.
   */
  private static final long HEARTBEAT_TIMEOUT_INTERVAL_DEFAULT = ( HEARTBEAT_INTERVAL_DEFAULT * 3 ) + 1000;
  private static final String HEARTBEAT_TIMEOUT_INTERVAL_KEY = "HeartbeatIntervalTimeout";
  private static final int SERVER_TRANSMITTER_MAX_THREADS_DEFAULT = 7;
  private static final String SERVER_TRANSMITTER_MAX_THREADS_KEY = "ServerTransmitterThreads_Max";
  private static final int SERVER_TRANSMITTER_MIN_THREADS_DEFAULT = 2;
  private static final String SERVER_TRANSMITTER_MIN_THREADS_KEY = "ServerTransmitterThreads_Min";
  private static final int SERVER_RECEIVER_MAX_THREADS_DEFAULT = 7;
  private static final String SERVER_RECEIVER_MAX_THREADS_KEY = "ServerReceiverThreads_Max";
  private static final int SERVER_RECEIVER_MIN_THREADS_DEFAULT = 2;
  private static final String SERVER_RECEIVER_MIN_THREADS_KEY = "ServerReceiverThreads_Min";

  /**
   * Written only by the static block. A field not yet assigned when a Throwable reaches the outer
   * catch keeps the value 0.
   */
  private static long _heartbeatTimeout;
  private static long _heartInterval;
  private static int _transmitterThreads_Max;
  private static int _transmitterThreads_Min;
  private static int _receiverThreads_Max;
  private static int _receiverThreads_Min;

  private CommonProperties(){ }

  static
  {
    try
    {
      // Starts true so that an absent file, as well as any failure while reading, leads to the
      // defaults.
      boolean setDefaults = true;/*fall back attempt by default*/

      // Relative path, resolved against the process's working directory.
      File propFile = new File("res" + File.separator + "transport.prp");
      if(propFile.isFile())
      {
        try
        {
          Properties props = new Properties();
          FileLibrary.loadProperties(props, propFile);

          _heartInterval = getPropertyValue(props, HEARTBEAT_INTERVAL_KEY, HEARTBEAT_INTERVAL_DEFAULT);
          // Floor of 200 ms: a configured 50 becomes 200, while 5000 is kept.
          _heartInterval = Math.max(_heartInterval, 200);

          _heartbeatTimeout = getPropertyValue(props, HEARTBEAT_TIMEOUT_INTERVAL_KEY, HEARTBEAT_TIMEOUT_INTERVAL_DEFAULT);
          // A configured 500 becomes 1000.
          _heartbeatTimeout = Math.max(_heartbeatTimeout, 1000);

          _transmitterThreads_Max = (int) getPropertyValue(props, SERVER_TRANSMITTER_MAX_THREADS_KEY, SERVER_TRANSMITTER_MAX_THREADS_DEFAULT);
          // Each thread count is raised to at least 1, and the min and max are clamped separately.
          _transmitterThreads_Max = Math.max(_transmitterThreads_Max, 1);

          _transmitterThreads_Min = (int) getPropertyValue(props, SERVER_TRANSMITTER_MIN_THREADS_KEY, SERVER_TRANSMITTER_MIN_THREADS_DEFAULT);
          _transmitterThreads_Min = Math.max(_transmitterThreads_Min, 1);

          _receiverThreads_Max = (int) getPropertyValue(props, SERVER_RECEIVER_MAX_THREADS_KEY, SERVER_RECEIVER_MAX_THREADS_DEFAULT);
          _receiverThreads_Max = Math.max(_receiverThreads_Max, 1);

          _receiverThreads_Min = (int) getPropertyValue(props, SERVER_RECEIVER_MIN_THREADS_KEY, SERVER_RECEIVER_MIN_THREADS_DEFAULT);
          _receiverThreads_Min = Math.max(_receiverThreads_Min, 1);

          // Reached only if every read above succeeded. An exception in any of them leaves
          // setDefaults true, so values already read are overwritten by the defaults below.
          setDefaults = false;
        }
        catch(Exception e)
        {
          setDefaults = true;
        }
      }

      if(setDefaults)
      {
        _heartInterval = HEARTBEAT_INTERVAL_DEFAULT;
        _heartbeatTimeout = HEARTBEAT_TIMEOUT_INTERVAL_DEFAULT;
        _transmitterThreads_Max = SERVER_TRANSMITTER_MAX_THREADS_DEFAULT;
        _transmitterThreads_Min = SERVER_TRANSMITTER_MIN_THREADS_DEFAULT;
        _receiverThreads_Max = SERVER_RECEIVER_MAX_THREADS_DEFAULT;
        _receiverThreads_Min = SERVER_RECEIVER_MIN_THREADS_DEFAULT;
      }

      LoggingManager.info( CommonProperties.class,
                           "Transport properties set." + ( setDefaults ? " Defaults were used." : "Properties read from file." ) );
    }
    catch(Throwable t)
    {
      LoggingManager.severe( CommonProperties.class, "Error reading transport properties!", t );
    }
  }

  /**
   * A missing key yields the default's own string, which parses back to the default. A value
   * Long.parseLong rejects, such as "5s", also yields the default.
   */
  private static long getPropertyValue( Properties props, String key, long defaultValue )
  {
    String propValStr = props.getProperty(key, String.valueOf(defaultValue));

    long propVal;
    try
    {
      propVal = Long.parseLong(propValStr);
    }
    catch(NumberFormatException ex)
    {
      propVal = defaultValue;
    }

    return propVal;
  }

  /** The Default Remote Invocation Timeout is defined in CommonProperties and is 6000 ms. */
  public static final long getDefaultRemoteInvocationTimeout(){
        // Without an application or preferences, the constant is returned and nothing is stored.
        // Otherwise, a missing entry (null unboxing) or one that is not a Long throws inside the
        // try. The catch then stores 6000, saves the preferences and returns 6000, and later calls
        // read the stored value.
        if( Rules.getInstance().getAbstractApp()!=null && Rules.getInstance().getAbstractApp().accessPreferences()!=null){
            long ret=0;
            try{
                ret=(Long)Rules.getInstance().getAbstractApp().accessPreferences().accessObject( "defaultRemoteInvocationTimeout" );
            }catch(Exception e){
                Rules.getInstance().getAbstractApp().accessPreferences().assignObject( "defaultRemoteInvocationTimeout", CommonProperties.DEFAULT_REMOTE_INVOCATION_TIMEOUT );
                Rules.getInstance().getAbstractApp().savePreferences();
                ret=CommonProperties.DEFAULT_REMOTE_INVOCATION_TIMEOUT;
            }
            return ret;
        }    else
            return CommonProperties.DEFAULT_REMOTE_INVOCATION_TIMEOUT;
  }
  /** The Download Timeout is defined in CommonProperties and is 60000 ms. */
  public static final long getDownloadTimeout(){
        // Same scheme as the remote invocation timeout, under the key defaultEntityDownloadTimeout
        // with a 60000 ms default.
        if( Rules.getInstance().getAbstractApp()!=null && Rules.getInstance().getAbstractApp().accessPreferences()!=null){
            long ret=0;
            try{
                ret=(Long)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("defaultEntityDownloadTimeout");
            }catch(Exception e){
                Rules.getInstance().getAbstractApp().accessPreferences().assignObject( "defaultEntityDownloadTimeout", CommonProperties.DEFAULT_DOWNLOAD_TIMEOUT );
                Rules.getInstance().getAbstractApp().savePreferences();
                ret=CommonProperties.DEFAULT_DOWNLOAD_TIMEOUT;
            }
            return ret;
        }    else
            return CommonProperties.DEFAULT_DOWNLOAD_TIMEOUT;
  }


  /**
   * These getters return the values fixed at class initialization; the file is not reread
   * afterwards.
   */
  public static final long getHeartbeatTimeoutInterval()
  {
    return _heartbeatTimeout;
  }

  public static final long getHeartbeatInterval()
  {
    return _heartInterval;
  }

  public static final int getMaxServerTransmitterThreads()
  {
    return _transmitterThreads_Max;
  }

  public static final int getMinServerTransmitterThreads()
  {
    return _transmitterThreads_Min;
  }

  public static final int getMaxServerReceiverThreads()
  {
    return _receiverThreads_Max;
  }

  public static final int getMinServerReceiverThreads()
  {
    return _receiverThreads_Min;
  }
}
