/*
 * Starts MainActivity under Robolectric against a local metrics server and checks what the start
 * leaves behind. The order of setup matters. A fresh installState and registered free space on the
 * files dir come first, and the server is listening before the activity is built. Then the
 * activity's install result and its metrics traffic are checked. Finally the activity is driven
 * through pause, stop, restart, resume and destroy, to see how each step acts on the metrics
 * session.
 */
package com.evsavo.fmh2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvotor.hlsdk.error.Error;
import com.calvotor.hlsdk.metrics.Metrics;
import com.calvotor.hlsdk.metrics.MetricsTest;

import java.io.File;

import metricsserver.MetricsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the game as a device would, with the metrics server stand-in running and free space on the
 * internal storage, and prints what the start did. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest
{
	/**
	 * Prints depth first, each folder before its contents. Paths are relative to base, which the
	 * caller sets to the install folder's parent, so every line begins with the install folder's
	 * own name.
	 */
	private static void listFiles(File folder, File base)
	{
		for (File file : folder.listFiles())
		{
			System.out.println("  " + base.toPath().relativize(file.toPath()));
			if (file.isDirectory())
			{
				listFiles(file, base);
			}
		}
	}

	@Test
	public void startInstallsDataAndRunsMetrics() throws Exception
	{
		// Must come before the activity is built, so the start works on a new singleton rather
		// than one left by another test in the same process.
		installState state = InstallStateTest.newInstallState();
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// Only internal storage gets room and external storage is never marked mounted, so the
		// install must go to the files dir, as the assertion below on fmh2015_data expects.
		ShadowStatFs.registerStats(filesDir, InstallStateTest.FREE_BLOCKS, InstallStateTest.FREE_BLOCKS, InstallStateTest.FREE_BLOCKS);
		MetricsServer server = new MetricsServer(MetricsServer.DEFAULT_PORT);
		server.start();
		try
		{
			ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();

			File installDir = new File(installState.get_install_base_dir_string());
			System.out.println("install location: " + installDir + (state.get_install_local() ? " (internal)" : " (external)"));
			System.out.println("installed: " + state.was_install_completed());
			System.out.println("install folder holds:");
			listFiles(installDir, installDir.getParentFile());

			assertTrue(state.was_install_completed());
			assertEquals(new File(filesDir, "fmh2015_data"), installDir);
			assertTrue(new File(installDir, "data/readme.txt").isFile());
			assertTrue(new File(installDir, "sd_installed.txt").exists());
			assertTrue(new File(installDir, ".nomedia").exists());

			// The metrics session is running and its ping reaches the server
			assertFalse(Metrics.startSession());
			// A false result alone does not say why startSession refused. This error type shows it
			// refused because the activity had already started a session.
			assertEquals(Error.Type.ALREADY_INITIALISED, Error.getLastError());
			assertEquals(MainActivity.GAME_ID, MetricsTest.awaitPackage(server, "\"ping\":\"yes\"").getString("gid"));

			// Stopping the game ends the session and sends its package
			System.out.println("game stopped");
			// Follows the Android lifecycle order, pause before stop. awaitPackage then waits for
			// a package whose text contains sessionended.
			game.pause().stop();
			JSONObject session = MetricsTest.awaitPackage(server, "sessionended");
			assertEquals(MainActivity.GAME_ID, session.getString("gid"));
			game.restart().resume();
			// endSession succeeds here, so a session is running again after the resume.
			assertTrue(Metrics.endSession());
			game.destroy();
			assertFalse(Metrics.shutdown());
		}
		finally
		{
			// Runs even when an assertion fails, so no session is left running and the port is
			// freed for the next run.
			Metrics.shutdown();
			server.stop();
		}
	}
}
