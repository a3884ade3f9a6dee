/*
 * Keeps one process-wide error code, starting at NONE, that setLastError overwrites and
 * getLastError reads; only the latest value is held, so an earlier failure's reason is lost once
 * another call sets a new one.
 */
package com.calvotor.hlsdk.error;

/**
 * Error class.
 *
 * Holds the reason why the last library call failed, so that a caller that was given false can
 * ask for it.
 */
public final class Error
{
	/**
	 * The reasons a library call can fail for.
	 */
	public static enum Type
	{
		NONE,
		NOT_INITIALISED,
		INVALID_PARAMETERS,
		ALREADY_INITIALISED,
		NO_IDENTIFIERS,
		NO_DATA,
		EXCEPTION
	}

	/** Set from the caller's thread and from network responses, hence volatile */
	private static volatile Type	sLastError	= Type.NONE;

	private Error()
	{
	}

	/**
	 * Get the error set by the last failing call, or NONE.
	 *
	 * @return The last error
	 */
	public static Type getLastError()
	{
		return sLastError;
	}

	/**
	 * Set the last error.
	 *
	 * @param error	The error to be reported by getLastError
	 */
	public static void setLastError( Type error )
	{
		sLastError = error;
	}
}
