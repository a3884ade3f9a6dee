package com.calvotor.hlsdk.utilities;

import java.util.Map;

/**
 * Receives events with key/value data.
 */
public interface EventListener
{
	/**
	 * Log an event.
	 *
	 * @param eventType	The name of the event
	 * @param params	The event's key/value data
	 *
	 * @return True if the event was logged, false otherwise
	 */
	boolean logEvent( String eventType, Map<String, String> params );
}
