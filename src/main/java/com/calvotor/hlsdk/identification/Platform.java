/*
 * Maps the platform enum to the short code sent with the data. DEFAULT is the only constant and
 * gives "and", and validate accepts any non-null value, so every real Type passes.
 */
package com.calvotor.hlsdk.identification;

/**
 * Platform class.
 *
 * The platforms the library runs on, and the short code each is reported under.
 */
public final class Platform
{
	/**
	 * The supported platforms.
	 */
	public static enum Type
	{
		DEFAULT
	}

	private Platform()
	{
	}

	/**
	 * Get the short code a platform is reported under.
	 *
	 * @param type	The platform
	 *
	 * @return The lower-case short code, or null for a null platform
	 */
	public static String getShortCode( Type type )
	{
		String shortCode = null;
		// With DEFAULT the only constant, only a null type reaches the null result.
		if( type == Type.DEFAULT )
		{
			shortCode = "and";
		}

		return shortCode;
	}

	/**
	 * Check that a platform is one the library supports.
	 *
	 * @param type	The platform
	 *
	 * @return True for a supported platform, false otherwise
	 */
	public static boolean validate( Type type )
	{
		return type != null;
	}
}
