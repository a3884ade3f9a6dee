/*
 * STAND-IN for the game's metrics server, which can't be had here. It listens on 127.0.0.1, takes
 * each POST, decodes its body from Base64 then GZIP, keeps and prints the JSON package, and
 * answers 200 (400 for a body it can't decode).
 *
 * Run it alone with: java stubs/metricsserver/MetricsServer.java [port]   (default 18089)
 */
package metricsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class MetricsServer
{
	/** The port the app manifest's metrics location names */
	public static final int	DEFAULT_PORT	= 18089;

	private final HttpServer	mServer;
	private final List<String>	mPackages	= new ArrayList<>();

	public MetricsServer( int port ) throws IOException
	{
		mServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		mServer.createContext( "/", this::handle );
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		int status = 200;
		String answer = "OK";
		byte[] body = exchange.getRequestBody().readAllBytes();
		if( !"POST".equals( exchange.getRequestMethod() ) )
		{
			status = 405;
			answer = "POST only";
		}
		else
		{
			try
			{
				byte[] compressed = Base64.getDecoder().decode( new String( body, StandardCharsets.US_ASCII ).trim() );
				String json = new String( new GZIPInputStream( new ByteArrayInputStream( compressed ) ).readAllBytes(), StandardCharsets.UTF_8 );
				synchronized( mPackages )
				{
					mPackages.add( json );
				}
				System.out.println( "metrics server received: " + json );
			}
			catch( IllegalArgumentException | IOException exception )
			{
				status = 400;
				answer = "Undecodable package: " + exception.getMessage();
			}
		}

		byte[] response = answer.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status, response.length );
		OutputStream outputStream = exchange.getResponseBody();
		outputStream.write( response );
		outputStream.close();
	}

	/**
	 * @return A copy of the packages received so far, oldest first
	 */
	public List<String> packages()
	{
		synchronized( mPackages )
		{
			return new ArrayList<>( mPackages );
		}
	}

	public void start()
	{
		mServer.start();
	}

	public void stop()
	{
		mServer.stop( 0 );
	}

	public static void main( String[] args ) throws IOException
	{
		int port = ( args.length > 0 ) ? Integer.parseInt( args[0] ) : DEFAULT_PORT;
		new MetricsServer( port ).start();
		System.out.println( "metrics server listening on http://127.0.0.1:" + port + "/" );
	}
}
