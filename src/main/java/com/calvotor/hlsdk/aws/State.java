/*
 * Holds one process-wide switch that any thread can read through the volatile field; it starts
 * enabled, so awsAvailable is true until disableAwsSupport(true) is called.
 */
package com.calvotor.hlsdk.aws;

/**
 * State class.
 *
 * Whether the library sends through Kinesis or through plain network requests.
 */
public final class State
{
	private static volatile boolean	sAwsDisabled	= false;

	private State()
	{
	}

	/**
	 * @return True unless AWS support has been disabled
	 */
	public static boolean awsAvailable()
	{
		return !sAwsDisabled;
	}

	/**
	 * @param disable	True to send through plain network requests only
	 */
	public static void disableAwsSupport( boolean disable )
	{
		sAwsDisabled = disable;
	}
}
