package com.calvotor.hlsdk.metrics.internal;

import com.calvotor.hlsdk.aws.Kinesis;
import com.calvotor.hlsdk.aws.State;
import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.error.Error;
import com.calvotor.hlsdk.identification.Keys;
import com.calvotor.hlsdk.identification.KeysListener;
import com.calvotor.hlsdk.identification.Platform;
import com.calvotor.hlsdk.network.Identifier;
import com.calvotor.hlsdk.network.Request;
import com.calvotor.hlsdk.network.Result;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Data class.
 *
 * The class handles all metrics data, including event caching
 * and sending of data to the remote server.
 *
 */
public class Data implements KeysListener
{
	private Cache			mMetricsCache		= null;

	private String			mStreamName		 	= null;
	private int				mFlags			 	= 0;
	private String			mGameId			 	= null;
	private Platform.Type	mPlatform 		 	= Platform.Type.DEFAULT;
	private volatile String	mSessionId		 	= null;
	private volatile String	mPlayerId		 	= null;

	private volatile Keys.Components	mKeyComponents	= null;

	private Logging.DebugChannel	mDebugChannel		= null;

	private HashMap<String, String> mPersistentData = null;
	private ArrayList<JSONObject>	mJsonObjectList	= null;
	private String					mPendingData	= null;
	private boolean					mPendingDataFromCache	= false;
	
	private boolean				mSessionIdGenerated	= false;

	/**
	 * Class constructor.
	 *
	 * Creates a new instance of the data class, performing the required
	 * initialisation to prepare for future operations.
	 *
	 * @param gameID		The game id to be logged against the metrics data
	 * @param platform		The platform id to be logged against the metrics data
	 * @param streamName	The stream the metrics data is sent to
	 * @param cache			The cache to help store metrics data on the local device
	 * @param flags			Initialisation flags to control SDK behaviour
	 * @param debugChannel	Debug channel used to output logging messages to debug and release targets
	 */
	public Data( String gameID,
				 Platform.Type platform,
				 String streamName,
				 Cache cache,
				 int flags,
				 Logging.DebugChannel debugChannel )
	{
		mMetricsCache	= cache;
		mGameId			= gameID;
		mPlatform		= platform;
		mStreamName		= streamName;
		mFlags			= flags;
		mDebugChannel	= debugChannel;

		mPersistentData	= new HashMap<String, String>();
		mJsonObjectList	= new ArrayList<JSONObject>();

		// Runs after the cache is assigned. Any current data left over from a previous run is
		// moved into the cached list before new events arrive.
		retrivePreviouslySavedContent();
	}


	//
	// PRIVATE HELPER METHODS
	//


	/**
	 * Clear data from the JSON object list queue.
	 */
	private void clearEventLogs()
	{
		if( mJsonObjectList != null )
		{
			mJsonObjectList.clear();
		}
	}


	/**
	 * Generate a session ID based on meta-information and the KeyIdentifier.
	 *
	 * The session ID is only generated if it hasn't already been previously generated.
	 */
	private void generateSessionId()
	{
		// Generates at most one ID per session, and only once key components exist. endSession
		// clears the flag so the next call makes a fresh ID.
		if( ( mKeyComponents != null ) &&
			( !mSessionIdGenerated ) )
		{
			mSessionId = Session.GenerateSessionId( mKeyComponents.KeyIdentifier, mGameId, mPlatform, null );
			// Also published through the static Session.defaultSessionId, so other readers see the
			// same ID.
			Session.defaultSessionId = mSessionId;
			
			mSessionIdGenerated = true;
			
			// Formatting yields null while there is no session ID, so events added before this
			// point are only written to current data now.
			saveCurrentMetricsData();
		}
	}


    /**
     * Post event data to the specified data stream.
     *
     * The data is sent through Kinesis when AWS is available on the system, otherwise
     * through a plain network request.
     *
     * @param data			The data to be sent to the remote data stream
     * @param streamName	The name of the stream to send the data to
     *
     * @return Unique request identifier to track a specific request
     */
    private Identifier postEventData( String data, String streamName )
    {
		byte[] preparedData = Formatter.prepareMetricsPackage( data );

		Result callback = new Result()
		{
			@Override
			public void response( int responseCode, String response )
			{
				Logging.log( mDebugChannel, Logging.Level.DEBUG, "Logging response recieved with status code %d (expected %d)", responseCode, HttpURLConnection.HTTP_OK );
				
				if( response != null )
				{
					Logging.log( mDebugChannel, Logging.Level.DEBUG, "- %s", response );
				}

				boolean dataSent = false;
				// A non-OK response leaves the cached entry in place, so a later flushCachedData
				// can retry it. Only an OK response pops an entry.
				if( responseCode != HttpURLConnection.HTTP_OK )
				{
					Logging.log( mDebugChannel, Logging.Level.WARNING, "The data has been cached and will be sent later" );
				}
				else
				{
					// Only a successful send that came from the cache starts the next cached send,
					// so the cache drains one request at a time.
					dataSent = mPendingDataFromCache;
					mMetricsCache.popCachedData();
				}
				// Cleared on every response so flushes can start again. Until a response arrives,
				// mPendingData blocks flushCachedData and makes flushQueuedData cache only.
				mPendingDataFromCache = false;
				mPendingData = null;

				if( dataSent )
				{
					flushCachedData();
				}
			}
		};

		// When bit 0x8000 of the flags is set, both transports receive 1 here, otherwise 0.
		int immediate = ( ( mFlags & 0x8000 ) != 0 ) ? 1 : 0;
		if( State.awsAvailable() )
		{
			Kinesis.postData( preparedData, streamName, mSessionId, immediate, callback );
		}
		else
		{
			Request.postData( preparedData, streamName, immediate, mDebugChannel, callback );
		}

        return Identifier.InvalidRequest;
    }


	/**
	 * Read the cache file from the default location to see if any event information already exists which
	 * wasn't uploaded from a previous session.
	 */
	private void retrivePreviouslySavedContent()
	{
		String previousEvents = mMetricsCache.getCurrentData();
		if( ( previousEvents != null ) &&
			( previousEvents.length() != 0 ) )
		{
			// Entries recovered from an earlier run are re-marked saved_event yes. This matches
			// the exact compact text that JSONObject.toString emits for the "no" value.
			String updatedContent = previousEvents.replaceAll( "\"saved_event\":\"no\"", "\"saved_event\":\"yes\"" );
			mMetricsCache.cacheData( updatedContent );
		}

		// Cleared even when empty, so the same leftover data is never recovered twice.
		mMetricsCache.clearCurrentData();
	}

	
	/**
	 * Save the current metrics data to the permanent cache file.
	 */
	private void saveCurrentMetricsData()
	{
		// Returns null without a key, a session ID or events. The previously saved current data is
		// then left untouched.
		String newMetricsData = Formatter.generateMetricsRequestData( mJsonObjectList, mSessionId, false );
		if( newMetricsData != null )
		{
			mMetricsCache.saveCurrentData( newMetricsData );
		}
	}


	//
	// PUBLIC HELPER METHODS
	//


	/**
	 * Add a JSON Object to the current list of requests.
	 *
	 * @param eventData	Properly formatted JSON event data
	 *
	 * @return True if the JSON object was successfully added to the list, false otherwise
	 */
	public boolean addEventObjectToList( JSONObject eventData )
	{
		boolean added = false;

		if( eventData == null )
		{
			Logging.log( mDebugChannel, Logging.Level.WARNING, "Unable to add an event object that is null" );
			Error.setLastError( Error.Type.INVALID_PARAMETERS );
		}
		else
		{
			// Each add re-serialises the whole list into current data, so the work grows with the
			// number of queued events.
			mJsonObjectList.add( eventData );
			saveCurrentMetricsData();
			added = true;
		}

		return added;
	}
	
	
	/**
	 * End the current metrics session.
	 *
	 * Unless disabled by the behaviour flags, the queued data is flushed to the remote stream.
	 */
	public boolean endSession()
	{		
		// With bit 0x400 set, queued events are not sent here. They stay in the list and in
		// current data.
		if( ( mFlags & 0x400 ) == 0 )
		{
			flushQueuedData();
		}
		// getSessionId returns null from here until generateSessionId runs again.
		mSessionIdGenerated = false;
		
		return true;
	}

	
	/**
	 * Flush any cached data.
	 *
	 * On each call, a single message will be sent; only if that was successful will the next session be sent.
     *
     * @return Whether the flushing request succeeded or not
	 */
	public boolean flushCachedData()
	{
		boolean success = false;
		// Bit 0x2000 disables cache flushing. Returns false when skipped or a send is in flight,
		// and true when the cache is empty.
		if( ( ( mFlags & 0x2000 ) == 0 ) &&
			( mPendingData == null ) )
		{
			String cachedData = mMetricsCache.peekCachedData();
			if( cachedData == null )
			{
				// Just return true, but obviously no need to do anything as we have nothing to send
				success = true;
			}
			else
			{
				mPendingData = cachedData;
				mPendingDataFromCache = true;

				Logging.log( mDebugChannel, Logging.Level.DEBUG, "Sending cached event to %s", mStreamName );
				Logging.log( mDebugChannel, Logging.Level.DEBUG, cachedData );

				postEventData( cachedData, mStreamName );
				success = true;
			}
		}

		return success;
	}


	/**
	 * Flush any data that has been queued for sending to the remote metrics server.
     *
     * @return Whether the flushing request succeeded or not
	 */
	public boolean flushQueuedData()
	{
		boolean success = false;
		// The key check comes first: without key components formatting would give null, and that
		// null would be cached.
		if( mKeyComponents == null )
		{
			Logging.log( mDebugChannel, Logging.Level.ERROR, "Attempting to flush the metrics data before a the key identifier has been provided" );
			Error.setLastError( Error.Type.NO_IDENTIFIERS );
		}
		else if( mJsonObjectList.size() == 0 )
		{
			Logging.log( mDebugChannel, Logging.Level.WARNING, "Attempting to send data but no metric data exists" );
			Error.setLastError( Error.Type.NO_DATA );
		}
		else
		{
			// The package is cached before posting, so a failed response leaves it for
			// flushCachedData. The list and current data are cleared so these events are not
			// queued twice.
			String data = Formatter.generateMetricsRequestData( mJsonObjectList, mSessionId, false );
			mMetricsCache.cacheData( data );
			clearEventLogs();
			mMetricsCache.clearCurrentData();

			// With a send already in flight, the package stays cached only. It is sent by a later
			// cached flush.
			if( mPendingData != null )
			{
				Logging.log( mDebugChannel, Logging.Level.WARNING, "Data is already being sent to the metrics server, the data has been cached and will be sent later" );
				success = true;
			}
			else if( ( ( mFlags & 0x2000 ) == 0 ) &&
					 !data.equals( mMetricsCache.peekCachedData() ) )
			{
				// An OK response drops the oldest cached entry, so older packages are sent first
				// and this one follows them from the cache.
				flushCachedData();
				success = true;
			}
			else
			{
				Logging.log( mDebugChannel, Logging.Level.DEBUG, "Sending queued events to %s", mStreamName );
				Logging.log( mDebugChannel, Logging.Level.DEBUG, data );

				// Marks the send in flight until its response, as flushCachedData does.
				mPendingData = data;
				postEventData( data, mStreamName );

				success = true;
			}
		}

        return success;
	}


	/**
	 * Get key components relating to the used key string.
	 *
	 * @return Key components object
	 */
	public Keys.Components getKeyComponents()
	{
		return mKeyComponents;
	}
	
	
	/**
	 * Get the persistent data hash map.
	 *
	 * @return Persistent data hash map object
	 */
	public HashMap<String, String> getPersistentData()
	{
		return mPersistentData;
	}
	
	
	/**
	 * Gets the player ID associated with a given instance of the metric manager.
	 *
	 * If the the player ID has been manually set with a call to Data.setPlayerId,
	 * then that value is returned.
	 *
	 * If the player ID hasn't been set manually, then the KeyIdentifier of the registered key is returned.
	 *
	 * @return Player ID, or null if no player ID has been set
	 */
	public String getPlayerId()
	{
		String playerId = mPlayerId;
		if( playerId == null )
		{
			// The fallback is resolved on each read. Calling setPlayerId(null) reverts to the key
			// identifier.
			playerId = mKeyComponents != null ? mKeyComponents.KeyIdentifier : null;
		}

		return playerId;
	}


	/**
	 * Get the current session ID.
	 *
	 * Returns the auto-generated session ID based on the key.
     *
     * @return Session ID
	 */
	public String getSessionId()
	{
		// mSessionId keeps its old value after endSession, but callers see null until a new ID is
		// generated.
		return !mSessionIdGenerated ? null : mSessionId;
	}


	/**
	 * Determine whether the specified key is reserved.
	 *
	 * @param key	Key to be checked
	 *
	 * @return True if the key is reserved, false otherwise
	 */
	public boolean isParameterKeyReserved( String key )
	{
		boolean reserved = false;
		for( String checkKey : Formatter.ReservedKeys )
		{
			// Matching ignores case. A null key never matches, so it is reported as not reserved.
			if( checkKey.equalsIgnoreCase( key ) )
			{
				reserved = true;
				break;
			}
		}

		return reserved;
	}


	/**
	 * Modify the current behaviour flags.
	 *
	 * @param flags		New set of flags
	 *
	 * @return True if the flags were successfully updated, false otherwise
	 */
	public boolean modifyBehaviour( int flags )
	{
		// Replaces every flag rather than combining with the old set.
		mFlags = flags;
		return true;
	}


	@Override
	public void onKeysRegistered( Keys.Components keyComponents )
	{
		// Keys may arrive after startSession. The session ID is then generated here instead.
		mKeyComponents = keyComponents;
		generateSessionId();
	}


	/**
	 * Checks whether the metrics data instance can be used.
	 *
	 * @return True if the instance is ready for use, false otherwise
	 */
	public boolean readyToUse()
	{
		return mKeyComponents != null;
	}
	
	
	/**
	 * Set a persistent data pair to be logged against all metrics data.
	 *
	 * @param	key		Persistent data key
	 * @param	value	Persistent data value
	 *
	 * @return True if the data pair was successfully added, false otherwise
	 */
	public boolean setMetricEventDataPair( String key, String value )
	{
		boolean success = false;
		if( mPersistentData == null )
		{
			Logging.log( mDebugChannel, Logging.Level.ERROR, "Data.setMetricEventDataPair: Persistent data has not been intialised - has the system been initialised correctly?" );
			Error.setLastError( Error.Type.NOT_INITIALISED );
		}
		else if( ( key == null ) ||
				 ( key.length() == 0 ) )
		{
			Logging.log( mDebugChannel, Logging.Level.ERROR, "Data.setMetricEventDataPair: A null OR 0 length key has been provided" );
			Error.setLastError( Error.Type.INVALID_PARAMETERS );
		}
		else if( ( value == null ) ||
				 ( value.length() == 0 ) )
		{
			Logging.log( mDebugChannel, Logging.Level.ERROR, "Data.setMetricEventDataPair: A null OR 0 length value has been provided" );
			Error.setLastError( Error.Type.INVALID_PARAMETERS );
		}
		else
		{
			// A fixed locale keeps lowercasing independent of the device language. "Level" and
			// "LEVEL" share one entry, and the last value wins.
			String lowerCaseKey = key.toLowerCase( Locale.UK );
			mPersistentData.put( lowerCaseKey, value );
			saveCurrentMetricsData();
			
			success = true;
		}

		return success;
	}
	
	
	/**
	 * Set a user-specified player ID.
	 *
	 * Manually set the player ID. The user-specified player ID takes priority over the default
	 * value determined from the identification key.
	 *
	 * @param playerId	The ID of the player
	 */
	public void setPlayerId( String playerId )
	{
		mPlayerId = playerId;
	}


	/**
	 * Shutdown the metrics data instance.
	 *
	 * Cancels any outstanding Kinesis and network requests.
	 *
	 * @return True if the metrics data instance was successfully shutdown, false otherwise
	 */
	public boolean shutdown()
	{
		Kinesis.cancelRequests();
		Request.cancelRequests();

		return true;
	}


	/**
	 * Start the current metrics session.
	 *
	 * Unless disabled by the behaviour flags, the cache list is initialised and any cached data
	 * is flushed; the session ID is then generated.
     *
     * @return Whether the session started request has been queued successfully.
	 */
	public boolean startSession()
	{
		// Cached data is flushed before the new session ID exists, so those sends use the ID
		// already held.
		if( ( mFlags & 0x2000 ) == 0 )
		{
			mMetricsCache.initialiseCacheList();
			flushCachedData();
		}

		generateSessionId();

		return true;
	}
}
