package com.calvotor.hlsdk.network;

/**
 * Identifies a request.
 */
public enum Identifier
{
	/** A request that can't be tracked */
	InvalidRequest
}
