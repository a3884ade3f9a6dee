package com.calvotor.hlsdk.network;

/**
 * Receives the outcome of a request.
 */
public abstract class Result
{
	/**
	 * Called once the request has finished.
	 *
	 * @param statusCode	The HTTP status, or -1 when the request got none
	 * @param response		The response body, or the error's message when the request got no status
	 */
	public abstract void response( int statusCode, String response );
}
