/*
 * Wraps Android's Base64 with NO_WRAP, so long input comes out as one unbroken line, returned as a
 * char array.
 */
package com.calvotor.hlsdk.utilities;

import android.util.Base64;

/**
 * Base64Coder class.
 *
 * Encodes bytes as standard Base64 text.
 */
public final class Base64Coder
{
	private Base64Coder()
	{
	}

	/**
	 * @param data	The bytes to encode
	 *
	 * @return The Base64 text, without line breaks
	 */
	public static char[] encode( byte[] data )
	{
		return Base64.encodeToString( data, Base64.NO_WRAP ).toCharArray();
	}
}
