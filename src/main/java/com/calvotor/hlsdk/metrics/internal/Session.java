package com.calvotor.hlsdk.metrics.internal;

import android.content.Context;
import android.os.SystemClock;

import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.debug.Logging.DebugChannel;
import com.calvotor.hlsdk.debug.Logging.Level;
import com.calvotor.hlsdk.identification.Platform;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class representing the current session for the metrics system
 */
public class Session 
{
	/**
	 * Holds the serialized properties map in the app's private files.
	 */
	public static final String APP_STATE_FILE_NAME = "app.hlsdk.metrics.state";
	
	/**
	 * Static and shared. Ping reads it when generating its ids, so it must be set before then for
	 * pings to carry a non-null session id.
	 */
	public static String defaultSessionId = null;
	/**
	 * Specific keys for identifying important application counters and data
	 */
	private final String VersionIdentifierKey = "version";
	private final String PlayTimeIdentifierKey = "playtime";
	
	private boolean mInitialSession = false;
	private boolean mUpdatedSession = false;
	private long mTotalPlayTime = 0;
	private long mSessionStartTime = 0;
	private long mSessionLength = 0;
	private Context mCurrentContext = null;
	
	/** The debugging channel to log the output to */
	private DebugChannel mDebugChannel = null;
	
	/** Cached object holding the deserialised filed from the app state file */
	private HashMap<String, String> mAppProperties = null; // Store the outcome of the file loading results
	
	/**
	 * Constructor
	 * @param context Application context
	 * @param debugChannel The debugging channel to log the output to
	 */
	public Session(Context context, DebugChannel debugChannel)
	{
		mCurrentContext = context;
		mDebugChannel = debugChannel;
	}
	
	/**
	 * Generates a session ID for the metrics system to use for identifying cached / ping data. The
	 * session ID takes into account the app id and a device and app specific identifier that is
	 * passed into the method
	 * @return the unique session key, or null if the platform is not valid
	 */
	public static String GenerateSessionId(String keyIdentifier, String appId, Platform.Type platform, String postFix)
	{
		if (!Platform.validate(platform))
		{
			return null;
		}
		
		// Both values are milliseconds written in decimal. The cast keeps only the low 32 bits, so
		// the wall-clock part wraps and can be negative. With postFix "PING" the key reads
		// keyIdentifier-wallMillis-uptimeMillis-appId-shortCode-PING. Two calls in the same
		// millisecond with the same arguments give the same key.
		int uptimeMillis = (int) SystemClock.elapsedRealtime();
		int wallClockMillis = (int) System.currentTimeMillis();
		String shortCode = Platform.getShortCode(platform);
		
		// Format into the unique session UUID key to use for all auto collected data values
		String uniqueSessionKey = postFix == null ? 
				String.format(Locale.UK, "%s-%d-%d-%s-%s", keyIdentifier, wallClockMillis, uptimeMillis, appId, shortCode) :
				String.format(Locale.UK, "%s-%d-%d-%s-%s-%s", keyIdentifier, wallClockMillis, uptimeMillis, appId, shortCode, postFix);
		
		return uniqueSessionKey;
	}
	
	/**
	 * Returns null if the file is missing, cannot be opened or read, or holds no map. Only a
	 * missing file goes unlogged.
	 */
	private HashMap<String, String> deserializeAppProperties(String fileName)
	{
		FileInputStream finputStream = null;
		ObjectInputStream objectInputStream = null;
		HashMap<String, String> dataToReturn = null;
		
		// Open the streams to read the data from
		try
		{
			finputStream = mCurrentContext.openFileInput(fileName);
			objectInputStream = new ObjectInputStream(finputStream);
		}
		catch (FileNotFoundException e)
		{
			objectInputStream = null;
		}
		catch (Exception e)
		{
			// Console error
			Logging.log(mDebugChannel, Level.ERROR, "Unable to open the metrics app state file %s from", fileName);
			Logging.log(mDebugChannel, Level.ERROR, e.getMessage());
			objectInputStream = null;
		}
		
		if (objectInputStream != null) 
		{
			try {
				// Read the data in from the ObjectInputStream
				dataToReturn = (HashMap<String, String>) objectInputStream.readObject();
			} catch (Exception e) {
				// Console error
				Logging.log(mDebugChannel, Level.ERROR, "Unable to read the metrics app state file %s from", fileName);
				Logging.log(mDebugChannel, Level.ERROR, e.getMessage());
			}
		}
		
		// Close all the open streams
		try 
		{ 
			if (objectInputStream != null)
			{
				objectInputStream.close();
			}
			
			// Close the input stream
			if (finputStream != null)
			{
				finputStream.close();
			}
		} 
		catch (Exception e)
		{
			// Console error
			Logging.log(mDebugChannel, Level.ERROR, "Unable to close the metrics app state file %s from", fileName);
			Logging.log(mDebugChannel, Level.ERROR, e.getMessage());
		}

		return dataToReturn;
	}

	/**
	 * A session without loaded properties never counts as updated. A missing or non-numeric stored
	 * version falls back to the current one and reads as not updated. Only a rise counts: stored
	 * "41" with a current 42 gives true, while a downgrade gives false.
	 */
	private boolean getUpdatedState()
	{
		boolean updatedVersion = false;
		if (mAppProperties != null)
		{
			int currentVersion = getVersionCode();
			
			int previousVersion = getVersionCode();
			
			try 
			{
				previousVersion = Integer.parseInt(mAppProperties.get(VersionIdentifierKey));
			}
			catch (Exception e)
			{
				previousVersion = getVersionCode();
			}

			updatedVersion = currentVersion > previousVersion;
	   }
		
		return updatedVersion;
	}
	
	/**
	 * Returns 0 if the package info cannot be read.
	 */
	private int getVersionCode()
	{
		int version = 0;
		try 
		{
			version = mCurrentContext.getPackageManager().getPackageInfo(mCurrentContext.getApplicationContext().getPackageName(), 0).versionCode;
		} 
		catch (Exception e)
		{
			// Console error
			Logging.log(mDebugChannel, Level.ERROR, "Unable to read the version code for the app");
			Logging.log(mDebugChannel, Level.ERROR, e.getMessage());
		}
		
		return version;
	}
	
	private HashMap<String, String> loadAppProperties()
	{
		return deserializeAppProperties(APP_STATE_FILE_NAME);
	}
	
	/**
	 * Returns 0 when no properties were loaded, the key is missing, or the value is not an int.
	 * The total is written as a long, so a stored value above Integer.MAX_VALUE also reads back as
	 * 0.
	 */
	private int readTotalPlayTime()
	{
		int totalPlayTime = 0;
		try 
		{
			totalPlayTime = Integer.parseInt(mAppProperties.get(PlayTimeIdentifierKey));
		}
		catch (Exception e) { /* Do nothing */ }
		
		return totalPlayTime;
	}
	
	/**
	 * An empty map is never written, so any previous file stays in place. MODE_PRIVATE replaces
	 * the file's contents.
	 */
	private void serialiseStringObject(HashMap<String, String> objectToSerialise, String fileName)
	{
		if (objectToSerialise.size() == 0)
		{
			return;
		}
		
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		// Open the streams to write the data to
		try
		{
			fos = mCurrentContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
		}
		catch (Exception e)
		{
			// Console error
			Logging.log(mDebugChannel, Level.ERROR, "Unable to save the app metrics state file to %s", fileName);
			Logging.log(mDebugChannel, Level.ERROR, e.getMessage());
		}
		
		if (null != os)
		{
			try 
			{
				// Write out the data to the ObjectOutputStream
				os.writeObject(objectToSerialise);
			} 
			catch (Exception e)
			{
				// Console error
				Logging.log(mDebugChannel, Level.ERROR, "Unable to save the app metrics state file to %s", fileName);
				Logging.log(mDebugChannel, Level.ERROR, e.getMessage());
			}
		}
		
		try 
		{ 
			if (null != os)
			{
				os.close();
			}
			
			if ( null != fos)
			{
				fos.close();
			}
		} 
		catch (Exception e)
		{
			// Console error
			Logging.log(mDebugChannel, Level.ERROR, "Unable to save the app metrics state file to %s", fileName);
			Logging.log(mDebugChannel, Level.ERROR, e.getMessage());
		}
	}
	
	/**
	 * Runs at session start as well as at the end, so the current version is on disk even if the
	 * session never ends. Until endSession runs, the stored play time leaves out the current
	 * session.
	 */
	private void updateAppProperties()
	{
		if (mAppProperties == null)
		{
			mAppProperties = new HashMap<>();
		}
		
		// Update the version dictionary key
		int versionCode = getVersionCode();
		
		mAppProperties.put(VersionIdentifierKey, Integer.toString(versionCode));

		// Update the play time
		mAppProperties.put(PlayTimeIdentifierKey, Long.toString(mTotalPlayTime));
			
		// Write the application state back to file.
		serialiseStringObject(mAppProperties, APP_STATE_FILE_NAME);
	}
	
	/**
	 * Informs the system that the current session has ended. By updating this session, some
	 * of the auto collected data is cached at this point
	 * @return true if the session has ended successfully
	 */
	public boolean endSession()
	{
		// Seconds since startSession, measured with elapsedRealtime so wall-clock changes do not
		// affect it: a start at 1000 s and an end at 1300 s give 300. Every call adds to the total
		// again. Without startSession the start time is 0, so the length equals the whole uptime.
		mSessionLength = (SystemClock.elapsedRealtime() / 1000L) - (mSessionStartTime);
		mTotalPlayTime += mSessionLength;
		
		updateAppProperties();
		return true;
	}
	
	/**
	 * Get's the current state of the sessions initial status. Is this the first time the user
	 * has run the app
	 * @return Returns true if this is the initial for the app; otherwise false
	 */
	public boolean getInitialSession()
	{
		return mInitialSession;
	}
	
	/**
	 * The time this session has been active for, measured in seconds.<p>
	 * 
	 * The only difference between this function and the getTotalPlayTime function is that this function
	 * only relates to this session and the getTotalPlayTime will include all previous playtimes.
	 * @return The duration of the this session only, in seconds
	 */
	public long getSessionLength()
	{
		return mSessionLength;
	}
	
	/**
	 * The total time this app has been active on this device for. This is measure in seconds.
	 * So from when the app was first started up, until the point of this current session. This time will
	 * continue to grow wth each session. <p>
	 * 
	 * The only difference between this function and the getSessionLength function is that the getSessionLength
	 * will only include the current session when this function will include all the session up till now.
	 * @return Get the total play time for this app on this device, including this current session
	 */
	public long getTotalPlayTime()
	{
		return mTotalPlayTime;
	}
	
	/**
	 * Retrieves whether or not this session is a user who has updated the app to this session
	 * version. This differs from the initial session as this is when a user progresses from
	 * V1 to V2 etc etc. On the users initial session this value is false.
	 * @return True if this session is a session after an update has occurred to the app
	 */
	public boolean getUpdatedSession()
	{
		return mUpdatedSession;
	}
	
	/**
	 * Informs the system that the current session is starting. Automatically collect all the start up use metrics
	 * @return true if the session was started successfully
	 */
	public boolean startSession()
	{
		// Load the state data from file so we can modify it. If no state was saved before,
		// this is the initial session
		mAppProperties = loadAppProperties();
		// An unreadable file also yields null and so also counts as a first session.
		mInitialSession = (mAppProperties == null);
		mUpdatedSession = getUpdatedState();
		mTotalPlayTime = readTotalPlayTime();
		
		// Saves the current version before the start time is taken, so the next launch does not
		// report this version as an update.
		updateAppProperties();
		// Stored in seconds to match the divide in endSession.
		mSessionStartTime = SystemClock.elapsedRealtime() / 1000L;
		return true;
	}
}
