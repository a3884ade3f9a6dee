/*
 * Runs the metrics library end to end under Robolectric against a local MetricsServer. Each test
 * starts a fresh server, initialises Metrics with chosen flags, logs through the public calls,
 * then inspects the JSON packages the server received. The fields read are gid, platform, ping,
 * session_id and the event list l, whose entries carry a name e and parameters p. tearDown shuts
 * Metrics down before stopping the server.
 */
package com.calvotor.hlsdk.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvotor.hlsdk.error.Error;
import com.calvotor.hlsdk.identification.Keys;
import com.calvotor.hlsdk.identification.Platform;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import metricsserver.MetricsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest
{
	private static final String GAME_ID = "0123456789";
	/**
	 * Flag bit the tests pass when a send must finish before the call that triggers it returns.
	 */
	private static final int IMMEDIATE = 0x8000;

	private Activity mActivity;
	private MetricsServer mServer;

	@Before
	public void setUp() throws Exception
	{
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mServer = new MetricsServer(MetricsServer.DEFAULT_PORT);
		mServer.start();
	}

	@After
	public void tearDown()
	{
		Metrics.shutdown();
		mServer.stop();
	}

	private boolean init(int flags)
	{
		return Metrics.init(mActivity, Platform.Type.DEFAULT, GAME_ID, flags, new Keys(mActivity));
	}

	/** Waits for the server to receive a package whose text holds the given text, and returns it. */
	public static JSONObject awaitPackage(MetricsServer server, String text) throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds, and returns the first received
		// package whose raw text contains the given text; matching raw text lets callers search
		// for quoted JSON such as "ping":"yes".
		for (int i = 0; i < 200; i++)
		{
			for (String received : server.packages())
			{
				if (received.contains(text))
				{
					return new JSONObject(received);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No package with " + text + " in " + server.packages());
	}

	private static List<String> eventNames(JSONObject metricsPackage) throws Exception
	{
		List<String> names = new ArrayList<>();
		JSONArray events = metricsPackage.getJSONArray("l");
		for (int i = 0; i < events.length(); i++)
		{
			names.add(events.getJSONObject(i).getString("e"));
		}
		return names;
	}

	private static JSONObject event(JSONObject metricsPackage, String name) throws Exception
	{
		JSONArray events = metricsPackage.getJSONArray("l");
		for (int i = 0; i < events.length(); i++)
		{
			if (events.getJSONObject(i).getString("e").equals(name))
			{
				return events.getJSONObject(i);
			}
		}
		throw new AssertionError("No event " + name + " in " + metricsPackage);
	}

	@Test
	public void sessionPackageReachesServer() throws Exception
	{
		assertTrue(Metrics.init(mActivity, Platform.Type.DEFAULT, GAME_ID, new Keys(mActivity)));
		assertTrue(Metrics.logEvent("levelup"));
		assertTrue(Metrics.logEvent("score", Map.of("Points", "12")));
		assertTrue(Metrics.logPurchase("sku.coins", "receipt-1"));
		assertTrue(Metrics.endSession());

		JSONObject sent = awaitPackage(mServer, "sessionended");
		assertEquals(GAME_ID, sent.getString("gid"));
		assertEquals("and", sent.getString("platform"));
		assertEquals("no", sent.getString("ping"));
		assertEquals("1.0", sent.getString("bsv"));
		// A first session's package opens with the library's own initialboot and update events,
		// then the game's events in call order, and closes with sessionended; the purchase arrives
		// as inapppurchasecompleted.
		assertEquals(List.of("initialboot", "update", "levelup", "score", "inapppurchasecompleted", "sessionended"), eventNames(sent));
		// Parameter names arrive lower-cased, so Points is sent as points, and the receipt is sent
		// as transactionid.
		assertEquals("12", event(sent, "score").getJSONObject("p").getString("points"));
		assertEquals("receipt-1", event(sent, "inapppurchasecompleted").getJSONObject("p").getString("transactionid"));

		// After endSession this still fails with INVALID_PARAMETERS rather than NOT_INITIALISED,
		// so the name is checked before the library's state.
		assertFalse(Metrics.logEvent(""));
		assertEquals(Error.Type.INVALID_PARAMETERS, Error.getLastError());
	}

	@Test
	public void stringEventAndCaughtErrorAreSent() throws Exception
	{
		assertTrue(init(0));
		assertTrue(Metrics.logEvent("chapter", "two"));
		assertTrue(Metrics.logError(new IllegalStateException("boom"), false));
		assertFalse(Metrics.logEvent("chapter", ""));
		assertFalse(Metrics.logError(null, true));
		Metrics.endSession();

		JSONObject sent = awaitPackage(mServer, "sessionended");
		assertEquals("two", event(sent, "chapter").getString("p"));
		JSONObject error = event(sent, "exception thrown");
		// With false as the second argument, stack holds only the exception's toString text and
		// exp holds the class name.
		assertEquals("java.lang.IllegalStateException", error.getString("exp"));
		assertEquals("java.lang.IllegalStateException: boom", error.getString("stack"));
	}

	@Test
	public void customDataAndPlayerIdAreSent() throws Exception
	{
		assertTrue(init(0));
		assertTrue(Metrics.setCustomSessionData("Level", "5"));
		// GID is refused as a custom key while Level is accepted and arrives lower-cased as level
		// under pdata.
		assertFalse(Metrics.setCustomSessionData("GID", "5"));
		assertEquals(Error.Type.INVALID_PARAMETERS, Error.getLastError());
		assertFalse(Metrics.setCustomSessionData("level", ""));
		assertTrue(Metrics.setPlayerIdentifier("player-7"));
		Metrics.endSession();

		JSONObject sent = awaitPackage(mServer, "sessionended");
		assertEquals("5", sent.getJSONObject("pdata").getString("level"));
		JSONObject ended = event(sent, "sessionended").getJSONObject("p");
		assertEquals("player-7", ended.getString("playerid"));
		// The player id and the session length travel on the sessionended event, whose sessionkey
		// equals the package's session_id.
		assertEquals(sent.getString("session_id"), ended.getString("sessionkey"));
		assertTrue(Long.parseLong(ended.getString("sessionlength")) >= 0);
	}

	@Test
	public void callbacksFireOnSessionStartAndEnd()
	{
		List<Metrics.CallbackType> calls = new ArrayList<>();
		Metrics.Callback callback = new Metrics.Callback()
		{
			@Override
			public void onCalled(Metrics.CallbackType callbackType)
			{
				calls.add(callbackType);
			}
		};
		assertTrue(Metrics.registerCallback(Metrics.CallbackType.SESSION_START, callback));
		assertTrue(Metrics.registerCallback(Metrics.CallbackType.SESSION_END, callback));
		assertTrue(init(0));
		assertTrue(Metrics.endSession());
		// Registering null clears the SESSION_START callback, so the restart adds no second entry;
		// callbacks registered before init fire during it.
		assertTrue(Metrics.registerCallback(Metrics.CallbackType.SESSION_START, null));
		assertTrue(Metrics.startSession());
		assertEquals(List.of(Metrics.CallbackType.SESSION_START, Metrics.CallbackType.SESSION_END), calls);
	}

	@Test
	public void pingReachesServer() throws Exception
	{
		assertTrue(init(0));

		JSONObject ping = awaitPackage(mServer, "\"ping\":\"yes\"");
		assertEquals("ping", event(ping, "ping").getString("e"));
		// A ping package has its own session_id, ending in the game id, the platform code and PING
		// joined by hyphens.
		assertTrue(ping.getString("session_id").endsWith("-" + GAME_ID + "-and-PING"));
		assertEquals(GAME_ID, ping.getString("gid"));
	}

	@Test
	public void initRejectsBadParameters()
	{
		Keys keys = new Keys(mActivity);
		assertFalse(Metrics.logEvent("levelup"));
		assertEquals(Error.Type.NOT_INITIALISED, Error.getLastError());

		assertFalse(Metrics.init(null, Platform.Type.DEFAULT, GAME_ID, keys));
		assertEquals(Error.Type.INVALID_PARAMETERS, Error.getLastError());
		// An application context is refused; init needs an activity.
		assertFalse(Metrics.init(mActivity.getApplicationContext(), Platform.Type.DEFAULT, GAME_ID, keys));
		assertFalse(Metrics.init(mActivity, Platform.Type.DEFAULT, "", keys));
		// The game id must be exactly ten digits, so nine digits, or letters in the last places,
		// fail.
		assertFalse(Metrics.init(mActivity, Platform.Type.DEFAULT, "012345678", keys));
		assertFalse(Metrics.init(mActivity, Platform.Type.DEFAULT, "01234567ab", keys));
		assertFalse(Metrics.init(mActivity, Platform.Type.DEFAULT, GAME_ID, null));
		assertFalse(Metrics.init(mActivity, null, GAME_ID, keys));
		assertEquals(Error.Type.INVALID_PARAMETERS, Error.getLastError());

		assertTrue(Metrics.init(mActivity, Platform.Type.DEFAULT, GAME_ID, keys));
		// A second init and a startSession while a session runs both report ALREADY_INITIALISED;
		// endSession leaves the library uninitialised, so a second endSession reports
		// NOT_INITIALISED.
		assertFalse(Metrics.init(mActivity, Platform.Type.DEFAULT, GAME_ID, keys));
		assertEquals(Error.Type.ALREADY_INITIALISED, Error.getLastError());
		assertFalse(Metrics.startSession());
		assertEquals(Error.Type.ALREADY_INITIALISED, Error.getLastError());
		assertTrue(Metrics.endSession());
		assertFalse(Metrics.endSession());
		assertEquals(Error.Type.NOT_INITIALISED, Error.getLastError());
	}

	@Test
	public void reservedEventNamesAreRefused()
	{
		assertTrue(init(0));
		// SessionEnded is refused although the library itself sends the event as sessionended.
		assertFalse(Metrics.logEvent("SessionEnded"));
		assertEquals(Error.Type.INVALID_PARAMETERS, Error.getLastError());
		assertFalse(Metrics.logEvent("initialboot", Map.of("a", "b")));
		assertFalse(Metrics.logEvent("update", "x"));
		Metrics.shutdown();

		// Bit 4 turns off the internal initialboot event and frees its name for the game
		assertTrue(init(4));
		assertTrue(Metrics.logEvent("initialboot"));
		// Freeing initialboot does not free update, which stays reserved.
		assertFalse(Metrics.logEvent("update"));
	}

	@Test
	public void failedSendIsDeliveredAtNextSessionStart() throws Exception
	{
		mServer.stop();
		// With the server down, the session's package and its ping both fail and are kept;
		// IMMEDIATE makes those failures happen before endSession returns.
		assertTrue(init(IMMEDIATE));
		assertTrue(Metrics.logEvent("levelup"));
		assertTrue(Metrics.endSession());

		mServer = new MetricsServer(MetricsServer.DEFAULT_PORT);
		mServer.start();
		assertTrue(Metrics.startSession());
		JSONObject sent = awaitPackage(mServer, "levelup");
		// A package cached after a failed send reports saved_event no, while data recovered from
		// an earlier run reports yes.
		assertEquals("no", sent.getString("saved_event"));
		assertTrue(eventNames(sent).contains("sessionended"));
		// The ping that failed is sent along with this session's ping
		assertEquals(2, awaitPackage(mServer, "\"ping\":\"yes\"").getInt("event_count"));

		// The second session is not a first boot
		assertTrue(Metrics.logEvent("secondsession"));
		Metrics.endSession();
		// The second session's package holds only the game's event and sessionended, with no
		// initialboot or update.
		assertEquals(List.of("secondsession", "sessionended"), eventNames(awaitPackage(mServer, "secondsession")));
	}

	@Test
	public void packageInFlightIsSentOnce() throws Exception
	{
		assertTrue(init(0));
		awaitPackage(mServer, "\"ping\":\"yes\"");
		assertTrue(Metrics.logEvent("levelup"));
		// A request whose body never comes holds the server, so the session's package stays in flight
		try (Socket stall = new Socket("127.0.0.1", MetricsServer.DEFAULT_PORT))
		{
			// The headers promise nine body bytes that never arrive, keeping the connection open
			// until the socket closes at the end of the try block.
			stall.getOutputStream().write("POST / HTTP/1.1\r\nContent-Length: 9\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertTrue(Metrics.endSession());
			assertTrue(Metrics.startSession());
		}
		// Sends go out one at a time, so the new session's ping comes after any second send of the package
		for (int i = 0; i < 200 && count(mServer, "\"ping\":\"yes\"") < 2; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(2, count(mServer, "\"ping\":\"yes\""));
		// The ended session's package reaches the server once, even though startSession ran while
		// it was still in flight.
		assertEquals(1, count(mServer, "levelup"));
	}

	private static long count(MetricsServer server, String text)
	{
		return server.packages().stream().filter(received -> received.contains(text)).count();
	}

	@Test
	public void olderCachedPackageIsSentBeforeNewOne() throws Exception
	{
		mServer.stop();
		assertTrue(init(IMMEDIATE));
		assertTrue(Metrics.logEvent("levelup"));
		assertTrue(Metrics.endSession());
		assertTrue(Metrics.startSession());

		mServer = new MetricsServer(MetricsServer.DEFAULT_PORT);
		mServer.start();
		assertTrue(Metrics.logEvent("secondsession"));
		assertTrue(Metrics.endSession());
		// No wait is needed because IMMEDIATE sends finish inside endSession; the first session's
		// cached package goes out before the new one.
		List<String> received = mServer.packages();
		assertTrue(received.get(0).contains("levelup"));
		assertTrue(received.get(1).contains("secondsession"));
	}

	@Test
	public void dataLeftByEarlierRunIsRecoveredAsSaved() throws Exception
	{
		// Bit 0x400 keeps the session's events unsent at its end, as when the game is killed
		assertTrue(init(0x400));
		assertTrue(Metrics.logEvent("levelup"));
		// shutdown succeeds, and the session's unsent data stays on disk for the next init to
		// find.
		assertTrue(Metrics.shutdown());

		assertTrue(init(0));
		JSONObject recovered = awaitPackage(mServer, "levelup");
		// Data left by an earlier run is sent with saved_event yes and closed with a sessionended
		// event.
		assertEquals("yes", recovered.getString("saved_event"));
		assertTrue(eventNames(recovered).contains("sessionended"));
	}

	@Test
	public void shutdownDeletesOrKeepsLogFile()
	{
		File logFile = new File(mActivity.getFilesDir(), "HLS Metrics.log");
		assertTrue(init(0x20000));
		// With bit 0x20000, init has already written to HLS Metrics.log in the files folder; a
		// plain shutdown deletes the file, while adding 0x4000 keeps it.
		assertTrue(logFile.length() > 0);
		assertTrue(Metrics.shutdown());
		assertFalse(logFile.exists());

		assertTrue(init(0x20000 | 0x4000));
		assertTrue(Metrics.shutdown());
		assertTrue(logFile.exists());
		// Once shut down, a further shutdown fails with NOT_INITIALISED.
		assertFalse(Metrics.shutdown());
		assertEquals(Error.Type.NOT_INITIALISED, Error.getLastError());
	}
}
