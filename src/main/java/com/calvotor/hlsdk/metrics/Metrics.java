package com.calvotor.hlsdk.metrics;

import android.app.Activity;
import android.content.Context;

import com.calvotor.hlsdk.aws.State;
import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.error.Error;
import com.calvotor.hlsdk.error.Error.Type;
import com.calvotor.hlsdk.identification.Keys;
import com.calvotor.hlsdk.identification.Platform;
import com.calvotor.hlsdk.metrics.internal.Cache;
import com.calvotor.hlsdk.metrics.internal.Data;
import com.calvotor.hlsdk.metrics.internal.Formatter;
import com.calvotor.hlsdk.metrics.internal.Handler;
import com.calvotor.hlsdk.metrics.internal.Locations;
import com.calvotor.hlsdk.metrics.internal.Ping;
import com.calvotor.hlsdk.metrics.internal.Session;

import java.util.HashMap;
import java.util.Map;

public final class Metrics
{
  public static abstract class Callback
  {
    public abstract void onCalled(CallbackType callbackType);
  }

  public static enum CallbackType
  {
    SESSION_START,
    SESSION_END
  };

  public final class Behaviour
  {       
    /**
     * Flags are bit values and may be combined with |; init and shutdown also test 0x1000, 0x4000,
     * 0x20000 and 0x40000, which have no constant here.
     */
    public static final int NONE                    = 0x0000;
    
    // Turn off logging (logging is default on)
    public static final int DISABLE_LOGGING         = 0x0001;
    
    // Development copy
    public static final int DEVELOPMENT             = 0x0002;
    
    // Disable the creation of "install" events
    public static final int DISABLE_INSTALL_EVENT   = 0x0004;
  }
  
  
  private static Data             sMetricsData        = null;
  private static Handler          sMetricsHandler     = null;
  private static Cache            sMetricsCache       = null;
  private static Ping             sMetricsPing        = null;
  private static Session          sMetricsSession     = null;
  
  private static Logging.DebugChannel  sDebugChannel  = null;
  
  private static int              sBehaviourFlags     = Behaviour.NONE;
  
  private static boolean          sInSession          = false;
  
  // Context to the activity used by the library.
  private static Context sContext = null;
  
  
  /**
   * Created lazily by registerCallback and dropped by shutdown; holds at most one callback per
   * type.
   */
  private static HashMap<CallbackType, Callback>  sCallbacks      = null;  
  
  
  /**
   * Does nothing when no map exists or no callback is registered for the type.
   */
  private static void callCallback(CallbackType callbackType)
  {
    if (null == sCallbacks)
    {
      return;
    }
    
    Callback c = sCallbacks.get(callbackType);
    if (null != c)
    {
      c.onCalled(callbackType);
    }
  }


  /**
   * Completes the current session.
   * @return result of the operation
   */
  public static boolean endSession()
  {
    boolean success = false;

    Error.setLastError(Type.NONE);
    if (null == sMetricsData)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.endSession - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else if (false == sInSession)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.endSession - Attempting to end a session but there isn't one running");
      // Ending with no active session reports NOT_INITIALISED, the same code as an uninitialised
      // library.
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      // Fires while sInSession is still true and before any component ends, so the callback sees
      // the live session.
      callCallback(CallbackType.SESSION_END);
      // Cleared before the component calls, so a failing component cannot leave the flag set.
      sInSession = false;
      
      Logging.log(sDebugChannel, Logging.Level.DEBUG, "Ending the current metrics session");
      // Each end result is stored before the && below, so all three components are always ended
      // even if one fails.
      boolean sessionEnded = sMetricsSession.endSession();
      
      sMetricsHandler.logInternalSessionEndEvents(sMetricsSession);
      boolean pingEnd = sMetricsPing.endSession();
      boolean dataEnd = sMetricsData.endSession();
      
      Formatter.endSession();
      // The outcome is false if any component failed, but the session is treated as over either
      // way.
      success = (pingEnd && dataEnd && sessionEnded);
    }
    
    return success;
  }


  /**
   * Initialises the metrics library.  Should be called as soon as we can 
   * @param context - the current context of the application
   * @param platformType - the underlying platform
   * @param gameId - a 10 character numeric game Id
   * @return result of the operation
   **/  
  public static boolean init(final Context context, 
                             final Platform.Type platformType,
                             final String gameId,                            
                             final Keys keys)
  {
    return init(context, platformType, gameId, Behaviour.NONE, keys);
  }


  /**
   * @brief Initialise the library in debug/alternative mode.
   * @param context - the current context of the application
   * @param platformType - the underlying platform
   * @param gameId - a 10 character numeric game Id
   * @param behaviourFlags -  Set to specific flags to change the library behaviour
   **/      
  public static boolean init(final Context context,
                             final Platform.Type platformType,
                             final String gameId,
                             final int behaviourFlags,                            
                             final Keys keys)
  {
    // The log channel is created before any validation, so even a rejected call can log its
    // errors; a running library keeps the channel its components log to, which shutdown closes.
    // Logging stays on unless DISABLE_LOGGING is set, and bit 0x20000 is passed as the last
    // argument.
    if (null == sMetricsData)
    {
      sDebugChannel = Logging.createLogChannel(context,
                                               "HLS Metrics",
                                               (Behaviour.DISABLE_LOGGING & behaviourFlags) == 0,
                                               (0x20000 & behaviourFlags) != 0);
    }
   
    // Bit 0x40000 is applied to State before validation, so it takes effect even when init then
    // fails.
    State.disableAwsSupport((0x40000 & behaviourFlags) != 0);

    // Cleared only after the two steps above, so any error they set is overwritten.
    Error.setLastError(Type.NONE);
    boolean success = true;
    if (null == context)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.init - Context cannot be null");
      Error.setLastError(Type.INVALID_PARAMETERS);
      success = false;
    }
    else if (!(context instanceof Activity))
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.init - Context is not an instance of the current activity");
      Error.setLastError(Type.INVALID_PARAMETERS);
      success = false;
    }
    else if (null == gameId || 0 == gameId.length())
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.init - A valid game ID must be provided");
      Error.setLastError(Type.INVALID_PARAMETERS);
      success = false;
    }
    else if (10 != gameId.length())
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.init - A game ID should be a 10 character string");
      Error.setLastError(Type.INVALID_PARAMETERS);
      success = false;
    }
    else if (false == gameId.matches("[0-9]+"))
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.init - A game ID should only contains chacters between 0-9");
      Error.setLastError(Type.INVALID_PARAMETERS);
      success = false;
    }
    else if (null == keys)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.init - A key identifier object must be provided");
      Error.setLastError(Type.INVALID_PARAMETERS);
      success = false;
    }
    else if (!Platform.validate(platformType))
    {
      Logging.log(sDebugChannel, Logging.Level.WARNING, "Metrics.init - An invalid platform has been provided, use a platform defined under com.calvotor.hlsdk.platform.identification.Platform.Type");
      Error.setLastError(Type.INVALID_PARAMETERS);
      success = false;
    }
    else if (null != sMetricsData ||
             null != sMetricsHandler ||
             null != sMetricsCache ||
             null != sMetricsPing)
    {
      Logging.log(sDebugChannel, Logging.Level.WARNING, "Metrics.init - Metrics system is already initialised");
      Error.setLastError(Type.ALREADY_INITIALISED);
      success = false;
    }
    else if (!validateContext(context))
    {
      success = false;
    }
    else
    {
      sContext = context;
 
      boolean disableLocationOverride = (behaviourFlags & Behaviour.DEVELOPMENT) != 0;
      
      // With bit 0x1000 set, Locations.prepareLocation is never called and Data and Ping get the
      // literal "no.such.stream" instead.
      boolean disableLocation = ( ( behaviourFlags & 0x1000) != 0);
      String location = disableLocation ? "no.such.stream" : Locations.prepareLocation(disableLocationOverride, sContext);
      
      // Order matters: Data and Ping both take the cache, and Formatter and Handler both take
      // Data, so these must exist first.
      sMetricsCache = new Cache(sContext, sDebugChannel);
      sMetricsData = new Data(gameId, platformType, location, sMetricsCache, behaviourFlags, sDebugChannel);
      Formatter.prepare(context, sMetricsData, gameId, platformType, sDebugChannel);
      
      sMetricsHandler = new Handler(context, sMetricsData, behaviourFlags, sDebugChannel);
      sMetricsPing = new Ping(gameId, platformType, sMetricsCache, sDebugChannel, location, behaviourFlags);
      sMetricsSession = new Session(sContext, sDebugChannel);
      
      // Kept for shutdown, which reads bit 0x4000 from it after the constructor arguments are
      // gone.
      sBehaviourFlags = behaviourFlags;
      
      requestKeyIdentifiers(context, keys, sMetricsData, sMetricsPing);
      
      
      Logging.log(sDebugChannel, Logging.Level.DEBUG, "Metrics library initialised.  Version %s with bundle number %d", "2.1.1", 1410061655);
      
      // The first session starts here; init still returns true if startSession reports failure.
      startSession();
    }
    
    return success;
  }



  /**
   * Logs an exception that was caught by some other means
   * @param throwable - the thrown exception to log
   * @param initiative - true if the exception occured due to a users action (i.e. the input event) or false if
   * for example a background thread causes an exception.
   **/
  public static boolean logError(final Throwable throwable, final boolean initiative)
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    if (null == sMetricsHandler)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.logError - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      // Recorded under the fixed description "exception thrown"; initiative is passed through
      // unchanged.
      success = sMetricsHandler.logCaught("exception thrown", throwable, initiative);
    }
    
    return success;
  }



  /**
   * Logs a single metric event with no additional data
   * @param eventName - the name of the metric to register
   * @return result of the operation
   */
  public static boolean logEvent(final String eventName)
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    if (null == sMetricsHandler)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.logEvent - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      success = sMetricsHandler.logEvent(eventName);
    }
    
    return success;
  }



  /**
   * Logs a single metric event with additional string data
   * @param eventName - the name of the metric to register
   * @param data - the data associated with the metric
   * @return result of the operation
   */
  public static boolean logEvent(final String eventName,
                                 final String data)
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    if (null == sMetricsHandler)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.logEvent - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      success = sMetricsHandler.logEvent(eventName, data);
    }
    
    return success;
  }



  /**
   * Logs a single metric event with additional key/value data
   * @param eventName - the name of the metric to register
   * @param eventData - pairs of event keys and associated data
   * @return result of the operation
   */
  public static boolean logEvent(final String eventName,
                                 final Map<String, String> eventData)
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    if (null == sMetricsHandler)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.logEvent - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      success = sMetricsHandler.logEvent(eventName, eventData);
    }
    
    return success;
  }



  /**
   * Logs a single metric purchase event with no additional data
   * @param productSku - the purchased products SKU
   * @param title - in game name for the item purchased
   * @return result of the operation
   */
  public static boolean logPurchase(final String productSku, 
                                    final String title)
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    if (null == sMetricsHandler)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.logPurchase - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      success = sMetricsHandler.logPurchase(productSku, title);
    }
    
    return success;
  }



  /**
   * Register a callback with the library such that it will be invoked when certain default
   * events are hit within the library.
   * @param cbType - type of callback to register
   * @param cb - the callback to be invoked, or null to remove the registered one
   * @return result of the operation
   */
  public static boolean registerCallback(final CallbackType cbType, final Callback cb)
  {
    boolean success = true;
    
    Error.setLastError(Type.NONE);
    if (null == sCallbacks)
    {
      // Registration works before init and survives until shutdown.
      sCallbacks = new HashMap<CallbackType, Callback>();
    }
    
    // A second registration for the same type replaces the first; null removes it.
    if (null != cb)
    {
      sCallbacks.put(cbType, cb);
    }
    else
    {
      sCallbacks.remove(cbType);
    }
    
    // Never fails; the result is always true.
    return success;
  }
  

  private static void requestKeyIdentifiers(Context context, Keys keys,
      Data data, Ping ping)
  {
    if (null != keys)
    {
      // Both listeners are registered before generation, so Data and Ping each receive the
      // identifiers.
      keys.registerListener(data);
      keys.registerListener(ping);
      keys.generateKeyIdentifiers();
    }
  }


  /**
   * Sets the data for a custom metric event entry.
   * @param keyName - Name of the data to be assigned
   * @param value - Data to be assigned to the key
   * @return result of the operation
   */
  public static boolean setCustomSessionData(final String keyName,
                                             final String value)
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    if (null == sMetricsData)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.setMetricEventDataPair - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      // Both key and value must be non-null and non-empty, and the key must not be reserved by
      // Data.
      if (null == keyName || 0 == keyName.length())
      {
        Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.setMetricEventDataPair - A null or 0 length key name has been passed");
        Error.setLastError(Type.INVALID_PARAMETERS);
      }
      else
      {
        if (null == value || 0 == value.length())
        {
          Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.setMetricEventDataPair - A null or 0 length value has been passed");
          Error.setLastError(Type.INVALID_PARAMETERS);
        }
        else
        {
          // Check the key name to ensure it is not a reserved name
          if (sMetricsData.isParameterKeyReserved(keyName))
          {
            Logging.log(sDebugChannel, Logging.Level.ERROR, "Attempting to register an event pair using a reserved parameter key (%s)", keyName);
            Error.setLastError(Type.INVALID_PARAMETERS);
          }
          else
          {
            success = sMetricsData.setMetricEventDataPair(keyName, value);
          }
        }
      }
    }
    
    return success;
  }



  /**
   * Links an SDK player identifier to all metrics generated following this call
   * @param identifier optional set by the developer
   * @return result of the operation
   */
  public static boolean setPlayerIdentifier(final String identifier)
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    if (null == sMetricsData)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.setPlayerIdentifier - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {    
      // The identifier is passed on unchecked, including null or empty; the result is true
      // whenever initialised.
      sMetricsData.setPlayerId(identifier);
      success = true;
    }
    
    return success;
  }



  /**
   * Shuts down the metrics library.  The current session is automatically ended as part of the shutdown
   * process.
   * @return result of the operation
   */
  public static boolean shutdown()
  {
    boolean success = false;
    
    Error.setLastError(Type.NONE);
    // Initialisation is judged by the handler here but by Data in the session methods; init sets
    // both together.
    if (null == sMetricsHandler)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.shutdown - System has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else
    {
      // Ending the session first lets SESSION_END reach its callback before the callback map is
      // dropped.
      if (sInSession)
      {
        endSession();
      }
      
      // Release the map of callbacks
      if (null != sCallbacks)
      {
        sCallbacks.clear();
      }
      sCallbacks = null;

      // Data and Ping are shut down before their references are released; the handler, cache and
      // session get no shutdown call.
      sMetricsData.shutdown();
      sMetricsPing.shutdown();
      sMetricsHandler = null;
      sMetricsData = null;
      sMetricsCache = null;
      sMetricsPing = null;
      sMetricsSession = null;
      
      boolean keepLogFilesOnDisk = (0x4000 & sBehaviourFlags) != 0;
      // Needs sContext and sDebugChannel, so both are nulled only afterwards.
      Logging.closeLogChannel(sContext, sDebugChannel, keepLogFilesOnDisk);
      
      sDebugChannel = null;
      sContext = null;
      
      success = true;
    }
    
    return success;
  }


  /**
   * Begins a new session for all subsequent metrics.  All previous sessions must be ended before starting a new one.
   * @return result of the operation
   */
  public static boolean startSession()
  {
    boolean success = false;

    Error.setLastError(Type.NONE);
    if (null == sMetricsData)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.startSession - Metrics system has not been initialised");
      Error.setLastError(Type.NOT_INITIALISED);
    }
    else if (sInSession)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "Metrics.startSession - Attempting to start a session but one is already active");
      Error.setLastError(Type.ALREADY_INITIALISED);
    }
    else
    {
      // Set before the components start, so a partial failure still counts as an active session
      // and endSession must be called.
      sInSession = true;
      
      Logging.log(sDebugChannel, Logging.Level.DEBUG, "Starting a new metrics session");
      // Formatter starts first here and ends last in endSession, bracketing the other components.
      Formatter.startSession();
      
      boolean sessionStart = sMetricsSession.startSession();
      
      boolean dataStart = sMetricsData.startSession();
      boolean startPing = sMetricsPing.startSession();
      
      // Perform any internal logging according to the library behaviour and regarding session start/stop.
      sMetricsHandler.logInternalSessionStartEvents(sMetricsSession);
      
      // Callback notifying user
      callCallback(CallbackType.SESSION_START);
      
      // Every start call has already run; this only combines their results.
      success = (startPing && dataStart && sessionStart);
    }
    
    return success;
  }
  
  
  /**
   * Logs and sets INVALID_PARAMETERS for a null or non-Activity context; returns true only for an
   * Activity.
   */
  private static boolean validateContext(Context context)
  {
    boolean success = false;
    
    if (null == context)
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "A null context has been passed to the metrics system");
      Error.setLastError(Type.INVALID_PARAMETERS);
    }
    else if (!(context instanceof Activity))
    {
      Logging.log(sDebugChannel, Logging.Level.ERROR, "The context is not an instance of the current Activity");
      Error.setLastError(Type.INVALID_PARAMETERS);
    }
    else
    {
      success = true;
    }
    
    return success;
  }
}
