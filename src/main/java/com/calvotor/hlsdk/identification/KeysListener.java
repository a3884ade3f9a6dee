package com.calvotor.hlsdk.identification;

/**
 * Receives the key components once Keys has generated them.
 */
public interface KeysListener
{
	/**
	 * Called with the generated key components.
	 *
	 * @param keyComponents	The key components of this install
	 */
	void onKeysRegistered( Keys.Components keyComponents );
}
