package com.calvotor.hlsdk.metrics.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.drm.RootChecker;
import com.calvotor.hlsdk.error.Error;
import com.calvotor.hlsdk.identification.Keys;
import com.calvotor.hlsdk.identification.Platform;
import com.calvotor.hlsdk.utilities.Base64Coder;
import com.calvotor.hlsdk.utilities.Compression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formatter class.
 *
 * Handles the post formatting of all metrics data. That includes any encoding or
 * compression of the data.
 *
 */
public class Formatter
{
	/**
	 * Order matters: SessionParameters values index this array, so entries must only be appended.
	 * isParameterKeyReserved also checks against it.
	 */
	public static final String[]	ReservedKeys	= new String[] { "session_id", "dv_t", "dvs_t", "dvss_t", "event_count", "l", "bi", "jbd", "ping", "saved_event", "key_identifier",
																 "tracking_limited", "gid", "bsv", "lang", "dv", "osv", "sdkv", "pdata", "usrInfo", "platform",
																 "country_short", "ping_sent" };


	/**
	 * Indexes into ReservedKeys, e.g. PING_SENT 22 selects "ping_sent".
	 */
	private final class SessionParameters
	{
		public static final int SESSION_ID				=  0;
		public static final int EPOCH_TIME				=  1;
		public static final int SESSION_END_LAST_BOOT	=  2;
		public static final int SESSION_START_LAST_BOOT	=  3;
		public static final int EVENT_COUNT				=  4;
		public static final int METRICS_DATA			=  5;
		public static final int BUNDLE_IDENTIFIER		=  6;
		public static final int JAIL_BROKEN				=  7;
		public static final int PING_EVENT				=  8;
		public static final int SAVED_EVENT				=  9;
		public static final int KEY_IDENTIFIER			= 10;
		public static final int TRACKING_LIMITED		= 11;
		public static final int GAME_ID					= 12;
		public static final int GAME_VERSION			= 13;
		public static final int LANGUAGE				= 14;
		public static final int DEVICE_TYPE				= 15;
		public static final int OS_VERSION				= 16;
		public static final int SDK_VERSION				= 17;
		public static final int PERSISTENT_DATA			= 18;
		public static final int USER_INFO				= 19;
		public static final int PLATFORM				= 20;
		public static final int LOCALE					= 21;
		public static final int PING_SENT				= 22;
	}


	/**
	 * Set only by prepare. generateMetricsRequestData dereferences sMetricsData and
	 * sCurrentContext, so prepare must run before any formatting.
	 */
	private static Context				sCurrentContext			= null;
	private static Data					sMetricsData			= null;
	private static String				sGameId 				= null;
	private static Logging.DebugChannel	sDebugChannel			= null;
	private static Platform.Type		sPlatform				= Platform.Type.DEFAULT;
	
	private static long					sSessionStartTime		= 0;
	
	private static boolean				sPingSent				= false;


	//
	// PUBLIC HELPER METHODS
	//
	
	
	public static boolean GetPingSent()
	{
		return sPingSent;
	}
	
	
	/**
	 * Stays true until endSession and is reported as ping_sent in every package until then.
	 */
	public static void PingSent()
	{
		sPingSent = true;
	}
	
	
	public static void endSession()
	{
		sPingSent = false;
	}
	
	
	/**
	 * Acts like a constructor to initialise the metrics formatter.
	 *
	 * @param context			Android context
	 * @param metricsData		The metrics data object
	 * @param gameId			The game id
	 * @param platform			The platform id
	 * @param debugChannel		The currently used debug channel object
	 */
	public static void prepare( Context context, Data metricsData, String gameId, Platform.Type platform, Logging.DebugChannel debugChannel )
	{
		sDebugChannel		= debugChannel;
		sMetricsData		= metricsData;
		sCurrentContext		= context;
		sGameId				= gameId;
		sPlatform			= platform;
	}
	
	
	/**
	 * Prepare the metrics package for the specified data.
	 *
	 * @param data	Data to be prepared (gzipped, base64'd)
	 *
	 * @return Prepared data
	 */
	public static byte[] prepareMetricsPackage( String data )
	{
		// Compression comes before Base64 encoding. The result is ASCII text returned as bytes.
		byte[] byteData = data.getBytes();
		byte[] compressedData = Compression.compressDataAsGzip( byteData, sDebugChannel );

		String encodedBytes = new String( Base64Coder.encode( compressedData ) );
		return encodedBytes.getBytes();
	}
	
	
	/**
	 * Generate the metrics request data.
	 *
	 * Generate a properly formatted Metrics request using the specified data.
	 *
	 * @param data		List of JSON objects that represent the data (event info)
	 * @param sessionId	The session ID for this request
	 * @param ping		Whether the request is a PING method, or a NORMAL flush event method
	 *
	 * @return The metrics request data
	 */
	public static String generateMetricsRequestData( ArrayList<JSONObject> data,
															  String sessionId,
															  boolean ping )
	{
		String serialisedData = null;

		// Returns null unless there are key components, a session ID and at least one event.
		Keys.Components keyComponents = sMetricsData.getKeyComponents();
		if( ( keyComponents != null ) &&
			( sessionId != null ) &&
			( data != null ) &&
			( data.size() != 0 ) )
		{
			// Edits the caller's event objects in place, so the change persists in any later
			// serialisation.
			replaceSessionEndParameters( data );

			JSONArray metricsData = new JSONArray();
			for( JSONObject object : data )
			{
				metricsData.put( object );
			}

			LinkedHashMap<String,Object> metricsDataPacket = new LinkedHashMap<String,Object>();
			
			// Static data required for every event logged
			metricsDataPacket.put( ReservedKeys[SessionParameters.SESSION_ID],        sessionId );														// [ 0] The session ID
			// Both clocks are read at formatting time, so a cached package keeps the time it was
			// built, not the time it is sent.
			metricsDataPacket.put( ReservedKeys[SessionParameters.EPOCH_TIME],        System.currentTimeMillis() );										// [ 1] The session end time (epoch time)
			metricsDataPacket.put( ReservedKeys[SessionParameters.SESSION_END_LAST_BOOT], SystemClock.elapsedRealtime() );										// [ 2] The session end time (system boot)
			// Milliseconds since boot at startSession, and 0 if it was never called. With dvs_t
			// 125000 and dvss_t 5000 the session spans 120000 ms, unless the device rebooted in
			// between.
			metricsDataPacket.put( ReservedKeys[SessionParameters.SESSION_START_LAST_BOOT], sSessionStartTime );														// [ 3] The session start time (system boot)
			metricsDataPacket.put( ReservedKeys[SessionParameters.EVENT_COUNT],       metricsData.length() );												// [ 4] The total number of events being sent
			metricsDataPacket.put( ReservedKeys[SessionParameters.METRICS_DATA],      metricsData );														// [ 5] The metric event data as a JSON array
			metricsDataPacket.put( ReservedKeys[SessionParameters.BUNDLE_IDENTIFIER], sCurrentContext.getApplicationContext().getPackageName() );					// [ 6] The bundle identifier of the given package
			metricsDataPacket.put( ReservedKeys[SessionParameters.JAIL_BROKEN],       RootChecker.detectRoot( sCurrentContext ) ? "yes" : "no" );			// [ 7] Indicates whether the device has been rooted or not ('yes' or 'no')
			metricsDataPacket.put( ReservedKeys[SessionParameters.PING_EVENT],        ping ? "yes" : "no" );												// [ 8] Flag to designate this package as a ping event ('yes' or 'no')
			// Always "no" when built. Data rewrites it to "yes" as text when recovering leftover
			// data.
			metricsDataPacket.put( ReservedKeys[SessionParameters.SAVED_EVENT], 	  "no");																// [ 9]
			metricsDataPacket.put( ReservedKeys[SessionParameters.PLATFORM],		  Platform.getShortCode( sPlatform ) ); 												// [ 20]
			metricsDataPacket.put( ReservedKeys[SessionParameters.LOCALE],			  Locale.getDefault().getCountry());													// [ 21]

			// Extended key data logged
			metricsDataPacket.put( ReservedKeys[SessionParameters.KEY_IDENTIFIER],    keyComponents.KeyIdentifier );										// [10] The unique key identifier
			metricsDataPacket.put( ReservedKeys[SessionParameters.TRACKING_LIMITED], keyComponents.TrackingLimited ? "yes" : "no" ); 				// [11] Whether tracking is limited ('yes' or 'no')
			
			// "yes" if any ping was sent since the last endSession, or if this package is itself a
			// ping.
			metricsDataPacket.put( ReservedKeys[SessionParameters.PING_SENT],		  ( sPingSent || ping ) ? "yes" : "no" ); 								// [22]

			// Game and device specific data
			metricsDataPacket.put( ReservedKeys[SessionParameters.GAME_ID],			  sGameId );															// [12]
			// If the package cannot be found, bsv is left out and the rest of the package is still
			// built.
			try
			{
				PackageInfo packageInfo = sCurrentContext.getPackageManager().getPackageInfo( sCurrentContext.getApplicationContext().getPackageName(), 0 );
				metricsDataPacket.put( ReservedKeys[SessionParameters.GAME_VERSION],      packageInfo.versionName );										// [13] The version name of the given package
			}
			catch( PackageManager.NameNotFoundException e )
			{
				e.printStackTrace();
			}
			
			// Manufacturer and model joined by one space.
			String deviceType = String.format( "%s %s", Build.MANUFACTURER, Build.MODEL );
			metricsDataPacket.put( ReservedKeys[SessionParameters.LANGUAGE], 		  Locale.getDefault().getISO3Language() );							// [14]
			metricsDataPacket.put( ReservedKeys[SessionParameters.DEVICE_TYPE], 	  deviceType );														// [15]
			metricsDataPacket.put( ReservedKeys[SessionParameters.OS_VERSION],		  Build.VERSION.RELEASE );											// [16]
			metricsDataPacket.put( ReservedKeys[SessionParameters.SDK_VERSION],		  "2.1.1" );																// [17]

			// Optional persistent key/data pairs
			HashMap<String,String> persistentData = sMetricsData.getPersistentData();
			// pdata is left out when no pairs are set. Keys arrive already lowercased by
			// Data.setMetricEventDataPair.
			if( !persistentData.isEmpty() )
			{
				JSONObject jsonObject = new JSONObject( persistentData );
				metricsDataPacket.put( ReservedKeys[SessionParameters.PERSISTENT_DATA], jsonObject );
			}
			
			// User info data
			JSONObject userInfoData = prepareUserInfo();
			// usrInfo is added only when a non-null object is returned.
			if( userInfoData != null )
			{
				metricsDataPacket.put( ReservedKeys[SessionParameters.USER_INFO], userInfoData );
			}

			JSONObject jsonObject = new JSONObject( metricsDataPacket );
			serialisedData = jsonObject.toString();
		}

		return serialisedData;
	}
	
	
	/**
	 * Convert an event exception into a JSON Object.
	 *
	 * The object contains the following keys:
	 *		o t	  - Epoch time
	 *		o ts  - Number of milliseconds since the boot time
	 *		o e	  - The event name
	 *		o stack - The stack trace from where the exception occured
	 *		o exp - A generic exception message from the exception object
	 *
	 * @param exceptionClass		The name of the exception class that occurred
	 * @param stackTrace			The stack trace from the exception
	 * @param exceptionMessage		A generic error message associated with the exception
	 *
	 * @return Null if unable to log data against the specified key
	 */
	public static JSONObject formatErorDataAsJsonObject( String exceptionClass,
														  String stackTrace,
														  String exceptionMessage )
	{
		JSONObject serialisedData = null;

		try
		{
			serialisedData = new JSONObject();
			// t is epoch milliseconds. ts is milliseconds since boot, including deep sleep, and
			// resets on reboot.
			serialisedData.put( "t", System.currentTimeMillis() );
			serialisedData.put( "ts", SystemClock.elapsedRealtime() );
			serialisedData.put( "e", exceptionClass );
			serialisedData.put( "stack", stackTrace );
			serialisedData.put( "exp", exceptionMessage );
		}
		catch( JSONException exception )
		{
			Logging.log( sDebugChannel, Logging.Level.ERROR, "Throwable exception raised when restoring event logs %s", exception.getMessage() );
			Error.setLastError( Error.Type.EXCEPTION );
			serialisedData = null;
		}

		return serialisedData;
	}


	/**
	 * Convert event data into a JSON Object.
	 *
	 * The object contains the following keys:
	 *		o t	- Epoch time
	 * 		o ts - Number of milliseconds since the boot time
	 *		o e	- The event name
	 *		o p - The event data (if present)
	 *
	 * The function generates an event timestamp and a process timestamp
	 * to nearest millisecond.
	 *
	 * @param event 	The name of the event to be logged
	 * @param data		The data to be logged against the specified key
	 *
	 * @return Null if unable to log data against the specified key
	 */
	public static JSONObject formatEventDataAsJsonObject( String event, String data )
	{
		JSONObject serialisedData = null;

		try
		{
			// Unlike the JSONObject overload, this one rejects empty data, and the "p" it stores
			// is a string.
			if( ( event == null ) ||
				( event.length() == 0 ) ||
				( data == null ) ||
				( data.length() == 0 ) )
			{
				Logging.log( sDebugChannel, Logging.Level.ERROR, "Unable to format JSON object if Event or Value is null" );
				Error.setLastError( Error.Type.INVALID_PARAMETERS );
			}
			else
			{
				serialisedData = new JSONObject();
				serialisedData.put( "t", System.currentTimeMillis() );
				serialisedData.put( "ts", SystemClock.elapsedRealtime() );
				serialisedData.put( "e", event );
				serialisedData.put( "p", data );
			}
		}
		catch( JSONException exception )
		{
			Logging.log( sDebugChannel, Logging.Level.ERROR, "JSONException exception raised when restoring event logs %s", exception.getMessage() );
			Error.setLastError( Error.Type.EXCEPTION );
			serialisedData = null;
		}
		catch( Throwable exception )
		{
			Logging.log( sDebugChannel, Logging.Level.ERROR, "Throwable exception raised when restoring event logs %s", exception.getMessage() );
			Error.setLastError( Error.Type.EXCEPTION );
			serialisedData = null;
		}

		return serialisedData;
	}


	/**
	 * Convert event data into a JSON Object.
	 *
	 * The object contains the following keys:
	 *		o t  - Epoch time
	 *		o ts - Number of milliseconds since the boot time
	 *		o e	 - The event name
	 *		o p	 - The event data (if present) as a JSON object
	 *
	 * The function generates an event timestamp and a process timestamp
	 * to nearest millisecond.
	 *
	 * @param event		The name of the event to be logged
	 * @param data		The data to be logged against the specified key
	 *
	 * @return Null if unable to log data against the specified key
	 */
	public static JSONObject formatEventDataAsJsonObject( String event, JSONObject data )
	{
		JSONObject serialisedData = null;

		try
		{
			// Empty events are rejected without setting the last error. A null data object simply
			// leaves "p" out.
			if( ( event == null ) ||
				( event.length() == 0 ) )
			{
				Logging.log( sDebugChannel, Logging.Level.ERROR, "Unable to format JSON object with null data" );
			}
			else
			{
				serialisedData = new JSONObject();
				serialisedData.put( "t", System.currentTimeMillis() );
				serialisedData.put( "ts", SystemClock.elapsedRealtime() );
				serialisedData.put( "e", event );

				if( data != null )
				{
					serialisedData.put( "p", data );
				}
			}
		}
		catch( JSONException exception )
		{
			Logging.log( sDebugChannel, Logging.Level.ERROR, "JSONException exception raised when restoring event logs %s", exception.getMessage() );
			Error.setLastError( Error.Type.EXCEPTION );
			serialisedData = null;
		}
		catch( Throwable exception )
		{
			Logging.log( sDebugChannel, Logging.Level.ERROR, "Throwable exception raised when restoring event logs %s", exception.getMessage() );
			Error.setLastError( Error.Type.EXCEPTION );
			serialisedData = null;
		}

		return serialisedData;
	}
	
	
	/**
	 * Start the current session - capture the boot time of the device.
	 */
	public static void startSession()
	{
		// elapsedRealtime is used so the start time is unaffected by wall-clock changes.
		sSessionStartTime = SystemClock.elapsedRealtime();
	}

	
	//
	// PRIVATE HELPER METHODS
	//
	
	
	/**
	 * Create a JSON object that contains an object specifying any user information data.
	 *
	 * @return JSON object containing user information data, or null
	 */
	private static JSONObject prepareUserInfo()
	{
		JSONObject userInfoData = null;

		try
		{
			userInfoData = new JSONObject();

			// Returns an object only when it holds at least one entry, so callers can skip the
			// key.
			if( userInfoData.length() <= 0 )
			{
				userInfoData = null;
			}
		}
		catch( Exception e )
		{
			Logging.log( sDebugChannel, Logging.Level.ERROR, "Exception raised when preparing user data - '%s'", e.getMessage() );
			userInfoData = null;
		}

		return userInfoData;
	}
	
	
	/**
	 * Replace any parameters that need to be replaced at SessionEnded.
	 *
	 * For every "sessionended" event, any "sessionkey" and "playerid" parameters are set to
	 * the current session ID and player ID.
	 *
	 * @param eventData		The metrics data that is about to be sent
	 */
	private static void replaceSessionEndParameters( ArrayList<JSONObject> eventData )
	{
		String sessionId = sMetricsData.getSessionId();
		String playerId = sMetricsData.getPlayerId();

		// Nothing is replaced unless both IDs are known, e.g. between endSession and the next
		// session ID.
		if( ( sessionId != null ) &&
			( playerId != null ) )
		{
			try
			{
				for( JSONObject object : eventData )
				{
					// getString throws when "e" is missing, and the catch then ends the loop. An
					// event whose "p" is not an object, e.g. from the string overload, is skipped.
					String event = object.getString( "e" );
					JSONObject eventParameters = object.optJSONObject( "p" );
					if( event.equalsIgnoreCase( "sessionended" ) && ( eventParameters != null ) )
					{
						Iterator<String> keys = eventParameters.keys();
						while( keys.hasNext() )
						{
							String key = keys.next();
							// Matching ignores case and keeps the event's original key spelling.
							if( key.equalsIgnoreCase("sessionkey") )
							{
								if( sessionId != null )
								{
									eventParameters.put( key, sessionId );
								}
							}
							if( key.equalsIgnoreCase("playerid") )
							{
								if( playerId != null )
								{
									eventParameters.put( key, playerId );
								}
							}
						}
					}
				}
			}
			catch (Exception exception) {
				// Nothing to do
			}
		}
	}
}
