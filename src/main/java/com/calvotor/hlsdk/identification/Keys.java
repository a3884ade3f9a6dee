/*
 * Gives this install a lasting identifier and hands it to listeners. The constructor only stores
 * the context and makes the list. registerListener must come before generateKeyIdentifiers,
 * because listeners are called only inside that method, on its thread. A listener added later
 * never hears of keys made earlier.
 */
package com.calvotor.hlsdk.identification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Keys class.
 *
 * Identifies this install of the game: the key is a random UUID made on first use and kept in the
 * app's shared preferences, so every launch gives the same key.
 */
public class Keys
{
	/**
	 * The identifiers handed to every listener.
	 */
	public static class Components
	{
		/** The key of this install */
		public String	KeyIdentifier	= null;
		/** Whether the user limited tracking; an install key is not an advertising id */
		public boolean	TrackingLimited	= false;
	}

	private static final String	PREFERENCES_NAME	= "com.calvotor.hlsdk.identification.keys";
	private static final String	KEY_IDENTIFIER		= "key_identifier";

	private Context					mContext	= null;
	private ArrayList<KeysListener>	mListeners	= null;

	/**
	 * Class constructor.
	 *
	 * @param context	Android context
	 */
	public Keys( Context context )
	{
		mContext	= context;
		mListeners	= new ArrayList<KeysListener>();
	}

	/**
	 * Read this install's key, making it on first use, and hand the components to every
	 * registered listener on the calling thread.
	 */
	public void generateKeyIdentifiers()
	{
		SharedPreferences preferences = mContext.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		String keyIdentifier = preferences.getString( KEY_IDENTIFIER, null );
		// A missing value means first use; the new UUID is saved, so every later call and launch
		// reads the same text back.
		if( keyIdentifier == null )
		{
			keyIdentifier = UUID.randomUUID().toString();
			// commit writes synchronously, so the key is on disk before any listener sees it.
			preferences.edit().putString( KEY_IDENTIFIER, keyIdentifier ).commit();
		}

		Components components = new Components();
		components.KeyIdentifier	= keyIdentifier;
		components.TrackingLimited	= false;

		// Listeners are called in the order they were registered; one that throws stops the ones
		// after it from being called.
		for( KeysListener listener : mListeners )
		{
			listener.onKeysRegistered( components );
		}
	}

	/**
	 * Register a listener for the key components.
	 *
	 * @param listener	The listener
	 */
	public void registerListener( KeysListener listener )
	{
		mListeners.add( listener );
	}
}
