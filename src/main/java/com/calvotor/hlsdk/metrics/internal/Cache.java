/*
 * Persists metrics in three files in the app's private files folder: the current session's text,
 * an ordered queue of undelivered packages, and the ping events. The queue is mirrored in memory
 * by mCachedData, loaded from its file on first use. Every change rewrites the whole file, so list
 * and file agree after each call. peekCachedData returns the head without removing it and
 * popCachedData removes it, so a package stays queued until it is popped.
 */
package com.calvotor.hlsdk.metrics.internal;

import android.content.Context;

import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.debug.Logging.DebugChannel;
import com.calvotor.hlsdk.debug.Logging.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache class.
 *
 * Keeps the metrics data on the device, in the app's private files, until it has been sent: the
 * current session's data, the packages not yet delivered (oldest first) and the ping events. Each
 * file holds one entry a line, as serialised JSON has no line breaks. Sends answer on other
 * threads, so every method is synchronized.
 */
public class Cache
{
	private static final String	CURRENT_DATA_FILE_NAME	= "app.hlsdk.metrics.current";
	private static final String	CACHE_LIST_FILE_NAME	= "app.hlsdk.metrics.cache";
	private static final String	PING_DATA_FILE_NAME		= "app.hlsdk.metrics.ping";

	private Context				mContext		= null;
	private DebugChannel		mDebugChannel	= null;

	/** The packages not yet delivered, loaded from file on first use */
	private ArrayList<String>	mCachedData		= null;

	/**
	 * Class constructor.
	 *
	 * @param context		Android context
	 * @param debugChannel	Debug channel used to output logging messages
	 */
	public Cache( Context context, DebugChannel debugChannel )
	{
		mContext		= context;
		mDebugChannel	= debugChannel;
	}


	//
	// PRIVATE HELPER METHODS
	//


	private ArrayList<String> getCacheList()
	{
		if( mCachedData == null )
		{
			initialiseCacheList();
		}

		return mCachedData;
	}


	private ArrayList<String> readLines( String fileName )
	{
		ArrayList<String> lines = new ArrayList<String>();
		String text = readText( fileName );
		if( text != null )
		{
			// Splitting on newlines and skipping empty pieces means the trailing newline that
			// writeLines adds gives no extra entry; a missing or unreadable file gives an empty
			// list, not null.
			for( String line : text.split( "\n" ) )
			{
				if( line.length() != 0 )
				{
					lines.add( line );
				}
			}
		}

		return lines;
	}


	private String readText( String fileName )
	{
		String text = null;
		File file = new File( mContext.getFilesDir(), fileName );
		if( file.exists() )
		{
			try
			{
				FileInputStream inputStream = new FileInputStream( file );
				byte[] data = new byte[(int) file.length()];
				// The buffer is sized from the file's length and filled in a loop, since one read
				// may return fewer bytes than asked. The loop stops when the buffer is full or the
				// stream ends early, and only offset bytes are decoded.
				int offset = 0;
				int count;
				while( ( offset < data.length ) &&
					   ( ( count = inputStream.read( data, offset, data.length - offset ) ) != -1 ) )
				{
					offset += count;
				}
				inputStream.close();
				text = new String( data, 0, offset, "UTF-8" );
			}
			catch( IOException exception )
			{
				Logging.log( mDebugChannel, Level.ERROR, "Unable to read the metrics cache file %s - %s", fileName, exception.getMessage() );
			}
		}

		return text;
	}


	private void writeLines( String fileName, ArrayList<String> lines )
	{
		StringBuilder text = new StringBuilder();
		for( String line : lines )
		{
			text.append( line ).append( '\n' );
		}
		writeText( fileName, text.toString() );
	}


	private void writeText( String fileName, String text )
	{
		try
		{
			// openFileOutput in private mode without append replaces the file, so every save
			// overwrites the previous contents rather than adding to them.
			FileOutputStream outputStream = mContext.openFileOutput( fileName, Context.MODE_PRIVATE );
			outputStream.write( text.getBytes( "UTF-8" ) );
			outputStream.close();
		}
		catch( IOException exception )
		{
			Logging.log( mDebugChannel, Level.ERROR, "Unable to write the metrics cache file %s - %s", fileName, exception.getMessage() );
		}
	}


	//
	// PUBLIC HELPER METHODS
	//


	/**
	 * Append a package to the packages not yet delivered.
	 *
	 * @param data	The package; null or empty is not kept
	 */
	public synchronized void cacheData( String data )
	{
		if( ( data != null ) &&
			( data.length() != 0 ) )
		{
			getCacheList().add( data );
			// The whole queue is rewritten after each add, so a package outlives the process;
			// mCachedData is non-null here because getCacheList has just loaded it.
			writeLines( CACHE_LIST_FILE_NAME, mCachedData );
		}
	}


	/**
	 * Delete the current session's data.
	 */
	public synchronized void clearCurrentData()
	{
		new File( mContext.getFilesDir(), CURRENT_DATA_FILE_NAME ).delete();
	}


	/**
	 * Delete the saved ping events.
	 */
	public synchronized void clearPingData()
	{
		new File( mContext.getFilesDir(), PING_DATA_FILE_NAME ).delete();
	}


	/**
	 * @return The current session's data, or null when none is saved
	 */
	public synchronized String getCurrentData()
	{
		return readText( CURRENT_DATA_FILE_NAME );
	}


	/**
	 * Add the saved ping events to a list.
	 *
	 * @param pingEvents	The list to add to
	 */
	public synchronized void getPingData( ArrayList<JSONObject> pingEvents )
	{
		for( String line : readLines( PING_DATA_FILE_NAME ) )
		{
			try
			{
				// A line that is not valid JSON is logged and skipped, so one damaged entry does
				// not lose the others.
				pingEvents.add( new JSONObject( line ) );
			}
			catch( JSONException exception )
			{
				Logging.log( mDebugChannel, Level.ERROR, "Unable to read a saved ping event - %s", exception.getMessage() );
			}
		}
	}


	/**
	 * Load the packages that earlier runs left undelivered.
	 */
	public synchronized void initialiseCacheList()
	{
		mCachedData = readLines( CACHE_LIST_FILE_NAME );
	}


	/**
	 * @return The oldest package not yet delivered, or null when there is none
	 */
	public synchronized String peekCachedData()
	{
		// Peeking does not remove: with queue [A, B] it returns A on every call until
		// popCachedData runs, then B.
		return getCacheList().isEmpty() ? null : mCachedData.get( 0 );
	}


	/**
	 * Drop the oldest package not yet delivered.
	 */
	public synchronized void popCachedData()
	{
		if( !getCacheList().isEmpty() )
		{
			mCachedData.remove( 0 );
			// Removing index 0 keeps oldest-first order; popping an empty queue changes nothing
			// and writes no file.
			writeLines( CACHE_LIST_FILE_NAME, mCachedData );
		}
	}


	/**
	 * Save the current session's data, replacing what was saved before.
	 *
	 * @param data	The current data
	 */
	public synchronized void saveCurrentData( String data )
	{
		writeText( CURRENT_DATA_FILE_NAME, data );
	}


	/**
	 * Save the ping events, replacing those saved before.
	 *
	 * @param pingEvents	The ping events
	 */
	public synchronized void savePingData( ArrayList<JSONObject> pingEvents )
	{
		// Each event's toString is one line of JSON that getPingData parses back; an empty list
		// writes an empty file, which reads back as no events.
		ArrayList<String> lines = new ArrayList<String>();
		for( JSONObject pingEvent : pingEvents )
		{
			lines.add( pingEvent.toString() );
		}
		writeLines( PING_DATA_FILE_NAME, lines );
	}
}
