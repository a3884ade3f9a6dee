/*
 * GZIP-compresses a byte array in memory; on failure it logs and returns null instead of throwing.
 */
package com.calvotor.hlsdk.utilities;

import com.calvotor.hlsdk.debug.Logging;
import com.calvotor.hlsdk.debug.Logging.DebugChannel;
import com.calvotor.hlsdk.debug.Logging.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compression class.
 */
public final class Compression
{
	private Compression()
	{
	}

	/**
	 * Compress data in the GZIP format.
	 *
	 * @param data			The bytes to compress
	 * @param debugChannel	The debug channel to log to
	 *
	 * @return The GZIP bytes, or null if they could not be made
	 */
	public static byte[] compressDataAsGzip( byte[] data, DebugChannel debugChannel )
	{
		byte[] compressedData = null;
		try
		{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			GZIPOutputStream gzipStream = new GZIPOutputStream( outputStream );
			gzipStream.write( data );
			// Closing the GZIP stream writes the trailer; reading outputStream before this would
			// give incomplete data.
			gzipStream.close();
			compressedData = outputStream.toByteArray();
		}
		catch( IOException exception )
		{
			Logging.log( debugChannel, Level.ERROR, "Unable to compress the data - %s", exception.getMessage() );
		}

		// Callers must handle null, which only an IOException from the streams produces.
		return compressedData;
	}
}
