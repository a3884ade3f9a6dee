/*
 * Reports a device as rooted when the build tags contain test-keys or a file named su exists in
 * any of a fixed set of folders; every folder is checked, and any single hit is enough.
 */
package com.calvotor.hlsdk.drm;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * RootChecker class.
 *
 * Tells whether the device has been rooted.
 */
public final class RootChecker
{
	/** The system folders an su binary is put in */
	private static final String[]	SU_FOLDERS	= new String[] { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
																	 "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };

	private RootChecker()
	{
	}

	/**
	 * @param context	Android context
	 *
	 * @return True on a rooted device: an su binary in a system folder, or a build signed with test keys
	 */
	public static boolean detectRoot( Context context )
	{
		// The null check keeps contains from being called when the build has no tags, which would
		// throw.
		boolean rooted = ( Build.TAGS != null ) && Build.TAGS.contains( "test-keys" );
		for( String folder : SU_FOLDERS )
		{
			if( new File( folder + "su" ).exists() )
			{
				rooted = true;
			}
		}

		return rooted;
	}
}
