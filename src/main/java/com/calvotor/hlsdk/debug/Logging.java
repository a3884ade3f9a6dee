/*
 * Sends library messages to the Android log and, if asked, to a per-channel file in the app's
 * files folder. createLogChannel fixes a channel's tag and file once. log checks the enabled flag,
 * formats the text, maps the level to an Android priority and appends a line to the file.
 * closeLogChannel clears the flag and may delete the file. The channel object is the lock that
 * keeps an append and the delete from overlapping.
 */
package com.calvotor.hlsdk.debug;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Logging class.
 *
 * Writes the library's messages to the Android log under the name of a channel and, for a file
 * channel, to a log file in the app's files folder.
 */
public final class Logging
{
	/**
	 * The severity of a message.
	 */
	public static enum Level
	{
		DEBUG,
		WARNING,
		ERROR
	}

	/**
	 * A named log channel, made by createLogChannel.
	 */
	public static final class DebugChannel
	{
		private final String	mName;
		private final File		mLogFile;
		/**
		 * Volatile because closeLogChannel may clear it on one thread while log reads it on
		 * another; no method here sets it back to true, so a closed channel stays silent.
		 */
		private volatile boolean	mEnabled;

		private DebugChannel( String name, boolean enabled, File logFile )
		{
			mName		= name;
			mEnabled	= enabled;
			mLogFile	= logFile;
		}
	}

	private Logging()
	{
	}

	/**
	 * Create a log channel.
	 *
	 * @param context	Android context, used to find the files folder; may be null, then no file is kept
	 * @param name		Name of the channel, used as the log tag and for the log file
	 * @param enabled	Whether messages are written at all
	 * @param logToFile	Whether messages are also appended to the channel's log file
	 *
	 * @return The new channel
	 */
	public static DebugChannel createLogChannel( Context context, String name, boolean enabled, boolean logToFile )
	{
		File logFile = null;
		if( ( context != null ) &&
			logToFile )
		{
			logFile = getLogFile( context, name );
		}

		return new DebugChannel( name, enabled, logFile );
	}

	/**
	 * Close a log channel; later messages to it are dropped.
	 *
	 * @param context		Android context
	 * @param channel		The channel to close
	 * @param keepLogFiles	Whether the channel's log file stays on disk
	 */
	public static void closeLogChannel( Context context, DebugChannel channel, boolean keepLogFiles )
	{
		if( channel != null )
		{
			// The flag is cleared before the delete so new log calls stop first; the delete then
			// takes the channel lock so it cannot land in the middle of an append.
			channel.mEnabled = false;
			if( ( channel.mLogFile != null ) &&
				!keepLogFiles )
			{
				synchronized( channel )
				{
					channel.mLogFile.delete();
				}
			}
		}
	}

	/**
	 * Get the log file of the named channel.
	 *
	 * @param context	Android context
	 * @param name		Name of the channel
	 *
	 * @return The log file
	 */
	private static File getLogFile( Context context, String name )
	{
		return new File( context.getFilesDir(), name + ".log" );
	}

	/**
	 * Write a message to a channel.
	 *
	 * @param channel	The channel; nothing is written for a null or disabled one
	 * @param level		The message's severity
	 * @param message	The message, a format string when args are given
	 * @param args		The format arguments
	 */
	public static void log( DebugChannel channel, Level level, String message, Object... args )
	{
		if( ( channel == null ) ||
			!channel.mEnabled )
		{
			return;
		}

		// Formatting only when arguments are given lets a plain message with a percent sign
		// through unchanged; Locale.UK keeps decimal points the same on every device, so 1.5 never
		// becomes 1,5.
		String text = ( ( args != null ) && ( args.length != 0 ) ) ? String.format( Locale.UK, message, args ) : String.valueOf( message );
		// Any level other than WARNING or ERROR, including null, falls back to debug priority.
		int priority = Log.DEBUG;
		if( level == Level.WARNING )
		{
			priority = Log.WARN;
		}
		else if( level == Level.ERROR )
		{
			priority = Log.ERROR;
		}
		Log.println( priority, channel.mName, text );

		if( channel.mLogFile != null )
		{
			synchronized( channel )
			{
				try
				{
					FileWriter writer = new FileWriter( channel.mLogFile, true );
					// Each file line starts with the level's enum name, for example "WARNING
					// Unable to ...".
					writer.write( level + " " + text + "\n" );
					writer.close();
				}
				catch( IOException exception )
				{
					Log.e( channel.mName, "Unable to write the log file - " + exception.getMessage() );
				}
			}
		}
	}
}
