/*
 * Chooses the URL the metrics go to: the app manifest's meta-data entry when it is present and the
 * override is not disabled, otherwise the built-in default.
 */
package com.calvotor.hlsdk.metrics.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Locations class.
 *
 * Works out where the metrics data is sent.
 */
public class Locations
{
	/** The library's own metrics location */
	private static final String	DEFAULT_LOCATION	= "https://metrics.calvotor.example/hlsdk/metrics";

	/** The app manifest's meta-data that overrides the default location */
	private static final String	LOCATION_META_DATA	= "com.calvotor.hlsdk.metrics.location";

	/**
	 * Prepare the location the metrics data is sent to.
	 *
	 * @param disableLocationOverride	True to ignore the app manifest's location
	 * @param context					Android context
	 *
	 * @return The app manifest's location when present and not disabled, else the default location
	 */
	public static String prepareLocation( boolean disableLocationOverride, Context context )
	{
		String location = DEFAULT_LOCATION;
		if( !disableLocationOverride )
		{
			try
			{
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
				// The entry is used only when the meta-data bundle exists and holds a string under
				// the key; a missing bundle or a non-string value leaves the default in place.
				if( ( applicationInfo.metaData != null ) &&
					( applicationInfo.metaData.getString( LOCATION_META_DATA ) != null ) )
				{
					location = applicationInfo.metaData.getString( LOCATION_META_DATA );
				}
			}
			catch( PackageManager.NameNotFoundException exception )
			{
				// A failed lookup keeps the default location instead of passing the exception to
				// the caller.
				location = DEFAULT_LOCATION;
			}
		}

		return location;
	}
}
