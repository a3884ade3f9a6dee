/*
 * Ties the activity's lifecycle to the metrics library and starts the game's data install.
 * onCreate initialises metrics with this activity. It then asks installState about the install
 * situation and passes it the screen's pixel size. attemptInstall runs only when an install is
 * needed and disk space was not reported missing.
 */
package com.evsavo.fmh2015;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.calvotor.hlsdk.identification.Keys;
import com.calvotor.hlsdk.identification.Platform;
import com.calvotor.hlsdk.metrics.Metrics;

/**
 * The game's launcher: starts the metrics library and installs the game's data.
 */
public class MainActivity extends Activity
{
	/** The game's 10 digit metrics id */
	static final String GAME_ID = "2015000001";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Metrics.init(this, Platform.Type.DEFAULT, GAME_ID, new Keys(this));

		installState install_state = installState.getInstance();
		install_state.checkInstallSituation(this);
		DisplayMetrics display_metrics = getResources().getDisplayMetrics();
		installState.set_download_file_strings(display_metrics.widthPixels, display_metrics.heightPixels, install_state.get_should_install_pics());
		if((install_state.get_needs_install()) && (!install_state.get_unable_to_find_disk_space()))
		{
			install_state.attemptInstall();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Metrics.endSession();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// onRestart follows onStop, so each return to the game opens a new session after the one
		// ended in onStop.
		Metrics.startSession();
	}

	@Override
	protected void onDestroy()
	{
		Metrics.shutdown();
		super.onDestroy();
	}
}
