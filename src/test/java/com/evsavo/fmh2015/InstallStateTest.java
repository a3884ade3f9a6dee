/*
 * Tests how installState picks an install location, names the download pack for a screen size, and
 * unpacks a downloaded zip. Each test gets a new singleton and a plain Activity as its context.
 * Storage is faked with Robolectric's StatFs and Environment shadows. A directory with no
 * registered stats shows no free room, and external storage only counts once it is marked mounted.
 */
package com.evsavo.fmh2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InstallStateTest
{
	/** 4 KiB blocks: about 390 MB */
	static final int FREE_BLOCKS = 100000;

	private Activity mActivity;
	private installState mState;

	/** installState is a process-wide singleton: each test starts from a new one */
	static installState newInstallState() throws Exception
	{
		// The private static instance field is cleared so that getInstance builds a new object.
		Field instance = installState.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Static fields outlive the instance reset, and set_download_file_strings rewrites this
		// one, so it is put back to the HVGA check file name.
		installState.skin_check_file_string = "sd_installed.txt";
		return installState.getInstance();
	}

	@Before
	public void setUp() throws Exception
	{
		// A plain Activity is enough here, since it only serves as the context and files dir for
		// checkInstallSituation.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mState = newInstallState();
	}

	private void giveInternalSpace()
	{
		ShadowStatFs.registerStats(mActivity.getFilesDir(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
	}

	/** Places a downloaded HVGA pack with the given entries, marked for unpacking; returns the install folder */
	private File prepareDownloadedPack(String... entryNames) throws Exception
	{
		giveInternalSpace();
		// The location must be chosen before the file names. Only internal storage has room, so
		// the pack lands under the files dir. A 480 by 320 screen with false selects hvga.zip,
		// which is why the zip is written under that name.
		mState.checkInstallSituation(mActivity);
		installState.set_download_file_strings(480, 320, false);
		File installDir = new File(installState.get_install_base_dir_string());
		installDir.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(installDir, "hvga.zip")));
		for (String name : entryNames)
		{
			zip.putNextEntry(new ZipEntry(name));
			// A name ending in a slash is a directory entry, so it gets no data. Other entries
			// hold their own name as content, so they are not empty.
			if (!name.endsWith("/"))
			{
				zip.write(name.getBytes());
			}
			zip.closeEntry();
		}
		zip.close();
		mState.set_unpack_download_required();
		return installDir;
	}

	@Test
	public void choosesInternalWithoutExternalStorage()
	{
		giveInternalSpace();
		// Stats exist only for the files dir, and external storage keeps its default unmounted
		// state.
		mState.checkInstallSituation(mActivity);
		assertTrue(mState.get_install_local());
		assertTrue(mState.get_needs_install());
		assertFalse(mState.get_unable_to_find_disk_space());
		assertEquals(mActivity.getFilesDir() + "/fmh2015_data", installState.get_install_base_dir_string());
	}

	@Test
	public void choosesExternalWhenMountedWithRoom()
	{
		giveInternalSpace();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
		mState.checkInstallSituation(mActivity);
		assertFalse(mState.get_install_local());
		assertTrue(mState.get_needs_install());
		assertEquals(Environment.getExternalStorageDirectory() + "/fmh2015_data", installState.get_install_base_dir_string());
	}

	@Test
	public void reportsNoRoomAnywhere()
	{
		// External storage is mounted, but no stats are registered for it or for the files dir, so
		// neither has room.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mState.checkInstallSituation(mActivity);
		assertTrue(mState.get_unable_to_find_disk_space());
		assertTrue(mState.get_needs_install());
	}

	@Test
	public void downloadFileStringsFollowResolution() throws Exception
	{
		giveInternalSpace();
		mState.checkInstallSituation(mActivity);

		// Traced through the asserts: 1136 by 640 gives the retina names, and 800 by 480 with true
		// gives wvga_pics.zip, with the URL ending in that name. 480 by 320 with false gives
		// hvga.zip, and 320 by 240 with true gives hvga_pics.zip with the sd_installed.txt check
		// file.
		assertTrue(installState.set_download_file_strings(1136, 640, false));
		assertEquals("retina_installed.txt", installState.get_skin_check_file_string());
		assertEquals("retina.zip", installState.get_download_file_string());
		assertTrue(installState.set_download_file_strings(800, 480, true));
		assertEquals("wvga_installed.txt", installState.get_skin_check_file_string());
		assertEquals("wvga_pics.zip", installState.get_download_file_string());
		assertTrue(installState.get_file_url().endsWith("/wvga_pics.zip"));
		assertTrue(installState.set_download_file_strings(480, 320, false));
		assertEquals("hvga.zip", installState.get_download_file_string());
		assertTrue(installState.set_download_file_strings(320, 240, true));
		assertEquals("sd_installed.txt", installState.get_skin_check_file_string());
		assertEquals("hvga_pics.zip", installState.get_download_file_string());

		// Once an install has made the skin check file, no download is asked for
		assertFalse(mState.is_skin_already_installed());
		assertTrue(mState.attemptInstall());
		assertTrue(mState.is_skin_already_installed());
		assertFalse(installState.set_download_file_strings(320, 240, true));
	}

	@Test
	public void unpacksDownloadedPack() throws Exception
	{
		// A directory entry plus a file inside it. The asserts show the unpack adds a .nomedia
		// file to that directory and a data/readme.txt that the zip does not hold.
		File installDir = prepareDownloadedPack("data/skins/", "data/skins/pitch.txt");

		assertTrue(mState.attemptInstall());
		assertTrue(new File(installDir, "data/skins/pitch.txt").isFile());
		assertTrue(new File(installDir, "data/skins/.nomedia").exists());
		assertTrue(new File(installDir, "data/readme.txt").isFile());
		assertFalse(mState.get_unpack_download_required());
		assertTrue(mState.was_install_completed());
	}

	@Test
	public void refusesZipEntryOutsideInstallFolder() throws Exception
	{
		// The entry resolves to the install folder's parent. The install must fail, write nothing
		// there and leave no skin check file.
		File installDir = prepareDownloadedPack("../escaped.txt");

		assertFalse(mState.attemptInstall());
		assertTrue(mState.was_unable_to_install());
		assertFalse(new File(installDir.getParentFile(), "escaped.txt").exists());
		assertFalse(mState.is_skin_already_installed());
	}
}
