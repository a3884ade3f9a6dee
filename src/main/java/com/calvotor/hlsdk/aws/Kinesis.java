/*
 * Gives the library a Kinesis entry point that forwards every record to Request. postData passes
 * the stream name as the URL and passes the flags and Result unchanged. cancelRequests clears
 * Request's background queue, so both paths share one sender.
 */
package com.calvotor.hlsdk.aws;

import com.calvotor.hlsdk.network.Request;
import com.calvotor.hlsdk.network.Result;

/**
 * STAND-IN: AWS Kinesis and its sign-in can't be had here, so this class only lets the library
 * run. It hands each record to Request, posted to the same location with the same flags and
 * Result, and cancels through it; the stream name is that location and the partition key is not
 * sent.
 */
public final class Kinesis
{
	private Kinesis()
	{
	}

	/**
	 * Drop the records that have not been sent yet.
	 */
	public static void cancelRequests()
	{
		Request.cancelRequests();
	}

	/**
	 * Put a record on a stream.
	 *
	 * @param data			The record
	 * @param streamName	The stream's location
	 * @param partitionKey	The record's partition key
	 * @param flags			Request flags
	 * @param result		Receives the status and response
	 */
	public static void postData( byte[] data, String streamName, String partitionKey, int flags, Result result )
	{
		// The null debug channel means a failed send here is never logged, because Logging.log
		// returns at once for a null channel.
		Request.postData( data, streamName, flags, null, result );
	}
}
