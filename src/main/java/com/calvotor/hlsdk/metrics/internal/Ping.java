package com.calvotor.hlsdk.metrics.internal;

import com.calvotor.hlsdk.aws.Kinesis;
import com.calvotor.hlsdk.aws.State;
import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.debug.Logging.DebugChannel;
import com.calvotor.hlsdk.debug.Logging.Level;
import com.calvotor.hlsdk.identification.Keys;
import com.calvotor.hlsdk.identification.KeysListener;
import com.calvotor.hlsdk.identification.Platform;
import com.calvotor.hlsdk.network.Request;
import com.calvotor.hlsdk.network.Result;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Class containing the functionality for handling the pinging of the server. This class takes care of all the 
 * ping request side of things for the metrics.
 */
public class Ping implements KeysListener
{
	/** Default to ping the server every 30 seconds */
	public static final int DEFAULT_PING_INTERVAL_IN_SECONDS = 30;
	
	/** The debug channel to output the logging statements to */
	private DebugChannel mDebugChannel = null;
	/** The stream name to sent all requests to */
	private String mStreamName = null;
	/** The total session id for this ping instance */
	private String mPingSessionId = null;
	/**
	 * Taken from Session.defaultSessionId when the ids are generated. It is sent as "session_id"
	 * in each ping and passed to Kinesis.postData, and it is null if that static was never set.
	 */
	private String mDataSessionId = null;
	/** The cache object being used */
	private Cache mCache = null;
	
	/** The shared list to hold any incoming ping data */
	private ArrayList<JSONObject> mPingEvents = null;
	/** Changeable behavior of the metrics system */
	private int mBehaviourFlags = 0;
	
	private String mGameId = null;
	private Platform.Type mPlatform = Platform.Type.DEFAULT;
	/**
	 * Ids are generated once per session. endSession clears this flag so the next session gets a
	 * new ping id.
	 */
	private boolean mSessionIdGenerated = false;
	
	/** The pool that is used to execute the ping data */
	private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor = null;
	/** The rejection policy for the system */
	private ThreadPoolExecutor.CallerRunsPolicy mScheduledThreadPoolPolicy = null;
	/** Current pending result future that has been submitted, so we can cancel ones that get 'stuck' */
	private ScheduledFuture<?> mScheduledPing = null;
	
	/** Flag when we have dispatched a ping request but not heard back from it, this prevents multiple pings being sent */
	private volatile boolean mPingRequestInProgress = false;
	/**
	 * These fields are read and written by the caller, the executor threads and the response
	 * callback, hence volatile.
	 */
	private volatile boolean mInSession = false;
	private volatile Keys.Components mKeyComponents = null;
	
	/**
	 * Constructor
	 * @param gameId The id of the game
	 * @param type The platform type
	 * @param cache The cache object to use for storing data
	 * @param debugChannel The debug channel to use
	 * @param streamName The stream name to send requests to
	 * @param behaviourFlags The changeable behavior flags for the metrics system
	 */
	public Ping(String gameId, Platform.Type type, Cache cache, DebugChannel debugChannel, String streamName, int behaviourFlags)
	{
		mGameId = gameId;
		mPlatform = type;
		mDebugChannel = debugChannel;
		mStreamName = streamName;
		mCache = cache;
		mBehaviourFlags = behaviourFlags;
	}
	
	/**
	 * Cancel any pending ping requests
	 */
	private void cancelPingRequest()
	{
		// Cancel any outstanding request
		if(mScheduledPing != null)
		{
			// Passing false does not interrupt a running task. postPingData cancels the very
			// future it may be running under and must not interrupt itself.
			mScheduledPing.cancel(false);
			mScheduledPing = null;
		}
	}
	
	/**
	 * Does nothing until key components arrive. The ping id carries the "PING" suffix.
	 */
	private void generateSessionId()
	{
		if (mKeyComponents != null && !mSessionIdGenerated)
		{
			// Generate the session ID
			mPingSessionId = Session.GenerateSessionId(mKeyComponents.KeyIdentifier, mGameId, mPlatform, "PING");
			mDataSessionId = Session.defaultSessionId;
			mSessionIdGenerated = true;
		}
	}
	
	/**
	 * The retry is scheduled before posting, so a ping repeats every 30 seconds until a 200
	 * response cancels it. When the post is skipped because a request is still in flight, the next
	 * retry stays scheduled.
	 */
	private void postPingData(String dataToSend)
	{
		// Schedule the next attempt at posting the data
		schedulePingRequest(dataToSend);
		
		// Only post if no other ping is waiting for a response
		if (!mPingRequestInProgress && dataToSend != null)
		{
			mPingRequestInProgress = true;
			
			Logging.log(mDebugChannel, Level.DEBUG, "Pinging '%s' to register this user with the following data", mStreamName);
			Logging.log(mDebugChannel, Level.DEBUG, "%s", dataToSend);

			// Package the data for sending
			byte[] body = Formatter.prepareMetricsPackage(dataToSend);
			
			Result resultCallback = new Result()
			{
				@Override
				public void response(int statusCode, final String bodyContent) 
				{
					Logging.log(mDebugChannel, Level.DEBUG, "Ping response recieved with status code %d (expected %d)", statusCode, HttpURLConnection.HTTP_OK);
					if (null != bodyContent)
					{
						Logging.log(mDebugChannel, Level.DEBUG, "- %s", bodyContent);
					}

					// Check the return value
					if (statusCode != HttpURLConnection.HTTP_OK)
					{
						Logging.log(mDebugChannel, Level.DEBUG, "Since the ping was not successful, it will be tried again later");
					}
					else
					{
						// If successfully, stop requesting data
						cancelPingRequest();
						// A success drops both the in-memory and the cached ping events so they
						// are not sent again.
						mPingEvents.clear();
						mCache.clearPingData();
						
						Formatter.PingSent();
					}
					
					// Allow the next ping call to post the data 
					mPingRequestInProgress = false;
				}
			};
			
			// Bit 0x8000 of the behaviour flags becomes request flag 1 for either transport.
			int flags = ((mBehaviourFlags & 0x8000) != 0) ? 1 : 0;
			
			if(State.awsAvailable())
			{
				Kinesis.postData(body, mStreamName, mDataSessionId, flags, resultCallback);
			}
			else
			{
				Request.postData(body, mStreamName, flags, mDebugChannel, resultCallback);
			}		
		}
	}
	
	/**
	 * Returns null until keys are registered. Each call adds one new "ping" event before merging
	 * with the cache and saving, so the request carries this ping along with any unsent ones.
	 */
	private String preparePingData()
	{
		if (mKeyComponents == null)
		{
			return null;
		}
		
		// Make sure the data structure is good to go
		if (mPingEvents == null)
		{
			mPingEvents = new ArrayList<>();
		}
		
		// Build the parameters for the ping event
		Map<String, String> jsonParam = new HashMap<>();
		jsonParam.put("session_id", mDataSessionId);
		
		// Encode the current ping data
		JSONObject jsonEventObject = Formatter.formatEventDataAsJsonObject("ping", new JSONObject(jsonParam));
		mPingEvents.add(jsonEventObject);
		
		// Load any previous ping data out and then save this ping back out to storage
		mCache.getPingData(mPingEvents);
		mCache.savePingData(mPingEvents);
		
		return Formatter.generateMetricsRequestData(mPingEvents, mPingSessionId, true);
	}
	
	private void schedulePingRequest(String dataToSend)
	{
		// Start the timer that will post data as soon as the timer completes
		cancelPingRequest();
		if (mScheduledThreadPoolExecutor != null)
		{
			// This is a one-shot task, not a periodic one; each run of postPingData schedules the
			// next.
			mScheduledPing = mScheduledThreadPoolExecutor.schedule(new RunnablePingEventData(dataToSend), DEFAULT_PING_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Does nothing if bit 0x800 is set, or unless a session has started and keys are registered.
	 * Whichever of startSession and onKeysRegistered happens second starts pinging. Synchronized
	 * because those calls may come from different threads.
	 */
	private synchronized void startPingingServer()
	{
		if ((mBehaviourFlags & 0x800) != 0)
		{
			return;
		}
		
		if (!mInSession || mKeyComponents == null)
		{
			return;
		}
		
		// A pool left by an earlier start is stopped before it is replaced, with its queued retries.
		if (mScheduledThreadPoolExecutor != null)
		{
			mScheduledThreadPoolExecutor.shutdownNow();
		}
		
		// CallerRunsPolicy runs a rejected task on the submitting thread instead of dropping it.
		mScheduledThreadPoolPolicy = new ThreadPoolExecutor.CallerRunsPolicy();
		mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(10, mScheduledThreadPoolPolicy);
		// With these settings, shutdown discards delayed retries instead of running them.
		mScheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		mScheduledThreadPoolExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		
		postPingData(preparePingData());
	}

	/**
	 * Tells the system that the current user is ending their session with the app
	 * @return true if the session was ended successfully
	 */
	public boolean endSession()
	{
		// Clearing mSessionIdGenerated makes the next startSession or key registration create a
		// fresh ping session id.
		mInSession = false;
		mSessionIdGenerated = false;
		// Cancel any outstanding request
		cancelPingRequest();
		
		if(mScheduledThreadPoolExecutor != null)
		{
			// shutdownNow interrupts a running ping task and drops queued retries.
			mScheduledThreadPoolExecutor.shutdownNow();
			mScheduledThreadPoolExecutor = null;	
		}
		
		// Reset here so a response that never arrives cannot block pings in the next session.
		mPingRequestInProgress = false;
		
		if (mPingEvents != null)
		{
			// Only the in-memory list is cleared; cached ping data stays for preparePingData to
			// load later.
			mPingEvents.clear();
		}
		
		return true;
	}
	
	@Override
	public void onKeysRegistered(Keys.Components keyComponents)
	{
		// Must be stored before generateSessionId runs, because it reads this field.
		mKeyComponents = keyComponents;
		generateSessionId();
		startPingingServer();
	}
	
	/**
	 * Stops any future pings and cancels any outstanding requests
	 * @return true if the system was shutdown successfully
	 */
	public boolean shutdown()
	{
		// Leaves the executor, the session flag and the pending list as they are; only endSession
		// tears those down.
		cancelPingRequest();
		Kinesis.cancelRequests();
		Request.cancelRequests();
		return true;
	}	
	
	/**
	 * Tells the system that the current user is starting a new session with the app
	 * @return true if the session was started successfully
	 */
	public boolean startSession()
	{
		generateSessionId();
		mInSession = true;
		startPingingServer();
		
		return true;
	}
	
	/**
	 * Private class used for tracking the ping request data
	 */
	private class RunnablePingEventData implements Runnable
	{
		/**
		 * The payload is fixed when the retry is scheduled, so every retry resends the same data.
		 */
		private String mDataToSend = null;
		
    	RunnablePingEventData(String dataToSend)
    	{
    		mDataToSend = dataToSend;
    	}
    	
		@Override
		public void run() 
		{
			postPingData(mDataToSend);
		}   	
    }
}
