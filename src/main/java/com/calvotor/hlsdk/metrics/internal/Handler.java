package com.calvotor.hlsdk.metrics.internal;

import android.content.Context;

import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.debug.Logging.DebugChannel;
import com.calvotor.hlsdk.debug.Logging.Level;
import com.calvotor.hlsdk.error.Error;
import com.calvotor.hlsdk.error.Error.Type;
import com.calvotor.hlsdk.metrics.Metrics;
import com.calvotor.hlsdk.utilities.EventListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class representing the event handling for the metrics SDK system
 */
public class Handler implements EventListener
{
	/**
	 * List of internal event names
	 */
	private final class EventNames
	{
		/** The user launched the app for the first time */
		public static final int INITIAL_BOOT = 0;
		/** The user updated the app */
		public static final int UPDATE = 1;
		/** An in app purchase occured successfully */
		public static final int IAP_COMPLETED = 2;
		/** The users session with the app has ended */
		public static final int SESSION_ENDED = 3; 
	}
	
	/** The container for all data collected for the metrics session */
	private Data mMetricsData = null;
	/** Set of flags to change the behaviour */
	private int mFlags = 0;
	private boolean mCheckReservedNames = true;
	private DebugChannel mDebugChannel = null;
	
	/**
	 * Order must match EventNames, since each constant indexes its name here:
	 * reservedNames[EventNames.SESSION_ENDED] is "sessionended". Names are stored in lower case
	 * and matched ignoring case.
	 */
	String[] reservedNames = { "initialboot", "update", "inapppurchasecompleted", "sessionended" };
	
	/**
	 * Constructor
	 * @param context Context of the application
	 * @param metricsData The container for the collected metrics data
	 * @param flags Flags for the metrics associated with this object
	 * @param debugChannel The debugging channel to use
	 */
	public Handler(Context context, Data metricsData, int flags, DebugChannel debugChannel) 
	{
		mMetricsData = metricsData;
		mFlags = flags;
		mDebugChannel = debugChannel;
	}
	
	/**
	 * Returns true only for a case-insensitive match against reservedNames. DISABLE_INSTALL_EVENT
	 * exempts just "initialboot", so the app may log that name itself; logInternalSessionStartEvents
	 * skips sending it under the same flag.
	 */
	private boolean isEventNameReserved(String eventName)
	{
		// Allow us to log reserved events if the user sets a flag, or if reserved name checking is turned off
		if ((mFlags & 0x10000) != 0 || !mCheckReservedNames)
		{
			return false;
		}
		
		// If this flag is set, the initial boot event name is not treated as reserved
		if ((mFlags & Metrics.Behaviour.DISABLE_INSTALL_EVENT) != 0 && reservedNames[EventNames.INITIAL_BOOT].equalsIgnoreCase(eventName))
		{
			return false;
		}
		
		for(String reservedName : reservedNames)
		{
			if(reservedName.equalsIgnoreCase(eventName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks run in this order: type, throwable, reserved name. Each failure logs, sets
	 * INVALID_PARAMETERS as the last error and returns false. A null from the formatter returns
	 * false without setting an error.
	 */
	public boolean logCaught(String type, Throwable exception, boolean includeFullStackTrace)
	{
		// Requirement checking
		if (type == null || type.length() == 0)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Exception type is null OR empty");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		if (exception == null)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Exception cannot be null");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;			
		}
		
		// Reserved names may only be used internally
		if (isEventNameReserved(type))
		{
			Logging.log(mDebugChannel, Level.ERROR, "Attempting to log an error using a reserved error name (%s)", type);
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		String stacktrace = sw.toString();
		
		// Only keep the first line of the stack trace unless the full trace was requested
		if (!includeFullStackTrace)
		{
		    // The first line of printStackTrace output is the throwable's toString, such as
		    // "java.lang.IllegalStateException: boom". The "at ..." frame lines follow it and are
		    // dropped here.
		    stacktrace = stacktrace.split("\n")[0];
        }
		
		// Lower-casing with a fixed locale stores "Crash" and "CRASH" as the same name whatever
		// the device language is.
		JSONObject jsonObject = Formatter.formatErorDataAsJsonObject(type.toLowerCase(Locale.UK), stacktrace, exception.getClass().getCanonicalName());
		if (jsonObject == null) 
		{
			return false;
		}
		
		Logging.log(mDebugChannel, Level.DEBUG, "\nLogged error '%s' with the throwable '%s'", type, exception.toString());
		
		return mMetricsData.addEventObjectToList(jsonObject);
	}
	
	public boolean logEvent(String eventType)
	{
		if (eventType == null || eventType.length() == 0)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Event name is null OR empty");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		// Reserved names may only be used internally
		if (isEventNameReserved(eventType))
		{
			Logging.log(mDebugChannel, Level.ERROR, "Attempting to log an event using a reserved event name (%s)", eventType);
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		JSONObject jsonObject = Formatter.formatEventDataAsJsonObject(eventType.toLowerCase(Locale.UK), (JSONObject) null);
		if (jsonObject == null) 
		{
			return false;
		}
		
		Logging.log(mDebugChannel, Level.DEBUG, "\nLogged event '%s'", eventType);
		
		return mMetricsData.addEventObjectToList(jsonObject);
	}
	
	public boolean logEvent(String eventType, String eventData)
	{
		// Requirement checking
		if (eventType == null || eventType.length() == 0)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Event name is null OR empty");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		// An empty value is rejected here as well as null. logPurchase, by contrast, accepts an
		// empty receipt.
		if (eventData == null || eventData.length() == 0) 
		{
			Logging.log(mDebugChannel, Level.ERROR, "Event value is null OR empty");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		// Reserved names may only be used internally
		if (isEventNameReserved(eventType))
		{
			Logging.log(mDebugChannel, Level.ERROR, "Attempting to log an event using a reserved event name (%s)", eventType);
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		JSONObject jsonObject = Formatter.formatEventDataAsJsonObject(eventType.toLowerCase(Locale.UK), eventData);
		if (jsonObject == null) 
		{
			return false;
		}
		
		Logging.log(mDebugChannel, Level.DEBUG, "\nLogged event '%s' with value '%s'", eventType, eventData);
		
		return mMetricsData.addEventObjectToList(jsonObject);
	}
	
	@Override
	public boolean logEvent(String eventType, Map<String, String> jsonParamMap)
	{
		// Requirement checking
		if (eventType == null || eventType.length() == 0)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Event name is null OR empty");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		if (jsonParamMap == null || jsonParamMap.size() == 0)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Param Map is null OR empty");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		// Reserved names may only be used internally
		if (isEventNameReserved(eventType))
		{
			Logging.log(mDebugChannel, Level.ERROR, "Attempting to log an event using a reserved event name (%s)", eventType);
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		// Encode the entire event data. Ensure dictionary keys are all lower case.
		Map<String, String> parameters = new HashMap<>(jsonParamMap.size());
		
		for (Map.Entry<String, String> entry : jsonParamMap.entrySet())
		{
		    // Keys that differ only in case collapse into one entry, so "Score" and "score" both
		    // become "score". Which value survives depends on HashMap iteration order. Values are
		    // kept as given.
		    parameters.put(entry.getKey().toLowerCase(Locale.UK), entry.getValue());
		}
		
		JSONObject jsonEventObject = Formatter.formatEventDataAsJsonObject(eventType.toLowerCase(Locale.UK), new JSONObject(parameters));
		if (jsonEventObject == null)
		{
			return false;
		
		}
		
		Logging.log(mDebugChannel, Level.DEBUG, "\nLogged event '%s' with the following parameters", eventType);
		// Logs the caller's original keys, not the lower-cased keys that are sent.
		for (Map.Entry<String, String> entry : jsonParamMap.entrySet())
		{
		    Logging.log(mDebugChannel, Level.DEBUG, "%s: %s", entry.getKey(), entry.getValue());
		}
		Logging.log(mDebugChannel, Level.DEBUG, "   ");
		
		return mMetricsData.addEventObjectToList(jsonEventObject);
	}
	
	/**
	 * Expects Session.endSession to have run first, because it sets the session length and adds it
	 * to the total. "totalplaytime" holds the time before this session: a total of 500 with a
	 * length of 120 gives "380". Nothing is logged while bit 0x10000 is set.
	 */
	public void logInternalSessionEndEvents(Session session)
	{
		// Add session time data here
		if ((mFlags & 0x10000) == 0)
		{
			String previousPlayTime = Long.toString(session.getTotalPlayTime() - session.getSessionLength());
			String sessionLength = Long.toString(session.getSessionLength());
			String sessionKey = mMetricsData.getSessionId();
			String playerId = mMetricsData.getPlayerId();
			
			if (sessionKey == null)
			{
				sessionKey = "unknown-session-key";
			}
			
			if (playerId == null)
			{
				playerId = "unknown-player-id";
			}
			
			Map<String, String> jsonParam = new HashMap<>();
			jsonParam.put("totalplaytime", previousPlayTime);
			jsonParam.put("sessionlength", sessionLength);
			jsonParam.put("sessionkey", sessionKey);
			jsonParam.put("playerid", playerId);
			
			// Reserved-name checking is off only for this call and is restored after it. The
			// result of logEvent is ignored.
			mCheckReservedNames = false; // this flag needs to be set or else this event will fail
			logEvent(reservedNames[EventNames.SESSION_ENDED], jsonParam);
			mCheckReservedNames = true;
		}
	}
	
	public void logInternalSessionStartEvents(Session session)
	{
		// Add session start data here
		if ((mFlags & 0x10000) == 0)
		{
			mCheckReservedNames = false;
			
			// DISABLE_INSTALL_EVENT suppresses the internal initialboot event.
			boolean allowSendInitialBoot = (mFlags & Metrics.Behaviour.DISABLE_INSTALL_EVENT) == 0;
			
			if (session.getInitialSession() && allowSendInitialBoot) 
			{
				logEvent(reservedNames[EventNames.INITIAL_BOOT]);
			}
			
			// "update" is logged on the very first session too, not only after a version change.
			if (session.getInitialSession() || session.getUpdatedSession()) 
			{
				logEvent(reservedNames[EventNames.UPDATE]);
			}
			
			mCheckReservedNames = true;
		}
	}
	
	/**
	 * Sends the reserved "inapppurchasecompleted" name directly, so no reserved-name check and no
	 * 0x10000 check applies. Only a null receipt is rejected; an empty one is accepted. The
	 * product id is sent as given, without lower-casing.
	 */
	public boolean logPurchase(String productId, String receipt)
	{
		if (productId == null || productId.length() == 0)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Product ID is null OR empty");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		if (receipt == null)
		{
			Logging.log(mDebugChannel, Level.ERROR, "Purchase receipt is is null");
			Error.setLastError(Type.INVALID_PARAMETERS);
			return false;
		}
		
		// Encode the entire event data
		Map<String, String> jsonParam = new HashMap<>();
		jsonParam.put("itemid", productId);
		jsonParam.put("transactionid", receipt);
		JSONObject jsonEventObject = Formatter.formatEventDataAsJsonObject(reservedNames[EventNames.IAP_COMPLETED], new JSONObject(jsonParam));
		if (jsonEventObject == null)
		{
			return false;
		}
		
		Logging.log(mDebugChannel, Level.DEBUG, "\nLogged '%s' purchase with a receipt value of %s", productId, receipt);
		
		return mMetricsData.addEventObjectToList(jsonEventObject);
	}
}
