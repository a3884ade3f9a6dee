/*
 * Performs HTTP POSTs and hands each finished send to its Result. postData wraps the send in a
 * Runnable. With the IMMEDIATE flag it runs on the caller's thread; otherwise it is queued on one
 * background thread shared by all callers, so queued sends go out one at a time in posting order.
 * cancelRequests throws that thread and its queue away, and the next queued send creates a new
 * one.
 */
package com.calvotor.hlsdk.network;

import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.debug.Logging.DebugChannel;
import com.calvotor.hlsdk.debug.Logging.Level;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Request class.
 *
 * Sends data as the body of an HTTP POST and hands the outcome to a Result.
 */
public final class Request
{
	/** Flag to send on the calling thread instead of the background thread */
	private static final int	IMMEDIATE		= 1;

	/**
	 * Applied to both connecting and reading, so each phase fails after about 15 seconds without
	 * progress.
	 */
	private static final int	TIMEOUT_MS		= 15000;

	/** Runs the sends one at a time; made on first use and dropped by cancelRequests */
	private static ExecutorService	sExecutor	= null;

	private Request()
	{
	}

	/**
	 * Drop the sends that have not started yet; their results are not called.
	 */
	public static synchronized void cancelRequests()
	{
		if( sExecutor != null )
		{
			// shutdownNow discards queued sends without calling their Results and tries to
			// interrupt a running one; clearing the field makes execute start a fresh thread next
			// time.
			sExecutor.shutdownNow();
			sExecutor = null;
		}
	}

	/**
	 * Post data to a location.
	 *
	 * @param data			The request body
	 * @param location		The URL to post to
	 * @param flags			IMMEDIATE to send on the calling thread, else 0
	 * @param debugChannel	The debug channel to log to
	 * @param result		Receives the status and response
	 */
	public static void postData( final byte[] data, final String location, int flags, final DebugChannel debugChannel, final Result result )
	{
		Runnable send = new Runnable()
		{
			@Override
			public void run()
			{
				send( data, location, debugChannel, result );
			}
		};

		if( ( flags & IMMEDIATE ) != 0 )
		{
			send.run();
		}
		else
		{
			execute( send );
		}
	}

	/**
	 * Synchronized with cancelRequests so a send is never handed to an executor that has just been
	 * shut down.
	 */
	private static synchronized void execute( Runnable send )
	{
		if( sExecutor == null )
		{
			sExecutor = Executors.newSingleThreadExecutor();
		}
		sExecutor.execute( send );
	}

	private static void send( byte[] data, String location, DebugChannel debugChannel, Result result )
	{
		int statusCode = -1;
		String response = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL( location ).openConnection();
			connection.setConnectTimeout( TIMEOUT_MS );
			connection.setReadTimeout( TIMEOUT_MS );
			connection.setRequestMethod( "POST" );
			connection.setDoOutput( true );
			// Fixed-length streaming sets Content-Length to data.length and sends the body without
			// buffering it first.
			connection.setFixedLengthStreamingMode( data.length );

			OutputStream outputStream = connection.getOutputStream();
			outputStream.write( data );
			outputStream.close();

			statusCode = connection.getResponseCode();
			// For status 400 and above the body is on the error stream, which can be null; below
			// that the normal stream is read.
			InputStream inputStream = ( statusCode < HttpURLConnection.HTTP_BAD_REQUEST ) ? connection.getInputStream() : connection.getErrorStream();
			if( inputStream != null )
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while( ( count = inputStream.read( buffer ) ) != -1 )
				{
					body.write( buffer, 0, count );
				}
				inputStream.close();
				response = body.toString( "UTF-8" );
			}
		}
		catch( Exception exception )
		{
			Logging.log( debugChannel, Level.ERROR, "Request to %s failed - %s", location, exception.getMessage() );
			// Any failure, including a bad URL or a timeout, turns the exception message into the
			// response; statusCode stays -1 unless the server had already answered.
			response = exception.getMessage();
		}
		finally
		{
			if( connection != null )
			{
				connection.disconnect();
			}
		}

		// The Result runs on whichever thread did the send: the caller's for IMMEDIATE, the
		// background thread otherwise.
		result.response( statusCode, response );
	}
}
