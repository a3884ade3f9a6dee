/*
 * Works out where the app's data should live, on the device's own storage or on external storage,
 * and unpacks that data there. A single shared instance comes from getInstance.
 * checkInstallSituation must run first: it stores the Context, chooses the disk and fills the
 * static install_dir_location and install_base_dir_location that later path building reads.
 * set_download_file_strings picks skin file names from the screen size. attemptInstall then unzips
 * a downloaded archive when flagged, and the bundled data.zip asset, into INSTALL_DIR. It writes
 * marker files whose presence the is_app_installed_* checks read back on later runs to decide
 * whether the install is complete.
 */
package com.evsavo.fmh2015;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds install flags as plain instance fields and path strings as statics. Only getInstance is
 * synchronized, so callers must not drive one install from several threads at once.
 */
public class installState
{
	private static final String APP_TAG = "EvsaVo";
	/**
	 * Folder appended to either storage root. Every marker file and every unzipped entry is placed
	 * under it.
	 */
	private static final String INSTALL_DIR = "/fmh2015_data";
	/**
	 * Replaced by set_download_file_strings with the marker name for the chosen resolution.
	 * is_truck_loads_free_space also reads it to size the picture download.
	 */
	static String skin_check_file_string = "sd_installed.txt";
	
	/**
	 * Marker names read by the check_for_update_* methods and written by the create_update_*
	 * methods, each inside the INSTALL_DIR folder.
	 */
	static String UPDATE_MARKER_FILE_NAME = "fmh2015_update2.txt";
	static String UPDATE_ONE_MARKER_FILE_NAME = "fmh2015_update1.txt";
	
	/**
	 * Archive name and URL chosen by set_download_file_strings. Both stay null until that method
	 * has succeeded once.
	 */
	static String download_file_string;
	static String file_url;
	/**
	 * Storage root (files dir or external storage dir) without INSTALL_DIR. Set by
	 * checkInstallSituation; other methods append INSTALL_DIR to it.
	 */
	static String install_dir_location;
    /**
     * The same root with INSTALL_DIR appended, also set by checkInstallSituation.
     */
    static String install_base_dir_location;
	
	/**
	 * Stored by checkInstallSituation. Every method that calls getFilesDir or getAssets depends on
	 * it being set there first.
	 */
	private Context this_context;
	private static installState instance = null;
	private boolean setup = false;
	private boolean install_completed = false;
	private boolean display_debug = false;
	private boolean display_install_debug = false;
	private boolean unable_to_install = false;
	/**
	 * Free-space thresholds in whole megabytes. The space checks need strictly more than these, so
	 * exactly 110 MB free fails is_ample_free_space.
	 */
	private final int INSTALL_SPACE_REQUIRED_MB = 110;
	private final int LOADSA_MB = 180;
    /**
     * When true, attemptInstall unpacks the downloaded archive before the bundled data.zip.
     * attemptInstall clears it only after a fully successful run.
     */
    private boolean unpack_download_required = false;
    private boolean should_install_pics = false;
    /**
     * checkInstallSituation only ever sets this to true, never back to false, so once room was
     * seen it stays reported for the life of the instance.
     */
    private boolean is_room_to_install_pics = false;
    private boolean this_is_an_update = false;
    /**
     * Marks an update where only data.zip needs reinstalling. checkInstallSituation keeps it true
     * while that case holds and clears it in every other external-storage branch.
     */
    private boolean needs_data_zip_install_only = false;
    
    /**
     * Results of checkInstallSituation, left package-visible so code in the same package can read
     * them directly.
     */
    boolean needs_install = false;
    boolean unable_to_find_disk_space = false;
    boolean install_local = false;
    
    /**
     * Private so that getInstance is the only way to obtain the shared object.
     */
    private installState()
    {
    }
    
    public boolean get_unpack_download_required()
    {
    	return unpack_download_required;
    }
    public void set_unpack_download_required()
    {
    	unpack_download_required = true;
    }
    public void clear_unpack_download_required()
    {
    	unpack_download_required = false;
    }
	
	public boolean get_install_local()
	{
		return(install_local);
	}
	public boolean get_needs_install()
	{
		return(needs_install);
	}
	public void clear_unable_to_find_disk_space()
	{
		unable_to_find_disk_space = false;
	}
	public boolean get_unable_to_find_disk_space()
	{
		return(unable_to_find_disk_space);
	}
	public static String get_install_dir_string()
	{
		return(install_dir_location);
	}
    public static String get_install_base_dir_string()
    {
        return(install_base_dir_location);
    }
	
	
	
	
	public boolean isSetup()
	{
		return(setup);
	}
	public boolean was_install_completed()
	{
		return(install_completed);
	}
	public boolean was_unable_to_install()
	{
		return(unable_to_install);
	}
	public static String get_download_file_string()
	{
		return(download_file_string);
	}
	public static String get_skin_check_file_string()
	{
		return(skin_check_file_string);
	}
	public static String get_file_url()
	{
		return(file_url);
	}
    public boolean get_should_install_pics()
    {
        return(should_install_pics);
    }
    public void set_should_install_pics()
    {
        should_install_pics = true;
    }
    public void clear_should_install_pics()
    {
        should_install_pics = false;
    }
    public boolean get_is_room_to_install_pics()
    {
        return(is_room_to_install_pics);
    }
    public boolean get_only_install_data_zip_for_update()
    {
        return(this.needs_data_zip_install_only);
    }
	

    /**
     * Lazily creates the one instance. synchronized keeps two first callers from each building
     * their own copy.
     */
    public static synchronized installState getInstance()
    {
         if(instance == null)
         {
            instance = new installState();
         }
         return instance;
    }
    
    
    /**
     * Chooses the install disk and records what still needs doing. The priority order is an
     * existing external install, then an existing internal install, then external storage with
     * enough free space, then internal storage with enough free space. If none apply, it flags
     * that no disk space was found. It then resolves the path strings and marks the object as set
     * up.
     */
    public void checkInstallSituation(Context calling_context)
    {
    	// Once set up and nothing is pending or failed, re-running is skipped. A previous failure
    	// or a pending install forces a full re-evaluation with the failure flag reset.
    	if(isSetup())
    	{
    		if((!unable_to_install) && (!needs_install))
    		{
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - already initialised, early exit");
    			return;
    		}
    		else
    		{
    			unable_to_install = false;
    		}
    	}
    	
    	if(display_debug)
    		Log.i(APP_TAG,"installState::checkInstallSituation() called");
    	
    	boolean is_external_card_mounted = false;
    	
    	this_context = calling_context;
    	// Only a mounted state counts as present. Read-only or removed media make the code fall
    	// back to internal-only logic.
    	is_external_card_mounted = is_external_storage();
    	if(is_external_card_mounted)
    	{
    		if(display_debug)
    			Log.i(APP_TAG,"installState::checkInstallSituation() - Not installed on internal card - external storage present");
    		
    		// The false argument asks only whether a base install exists, without requiring the
    		// second update marker.
    		if(is_app_installed_externally(false))
    		{
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - External Storage Found (already present)");
    			// A base install exists but the newer update marker is missing, so something must
    			// still be installed on the same disk.
    			if((this_is_an_update) && (!is_app_installed_externally(true)))
    			{
    				// Work out if we're virtually up to date or not
    				if((is_app_installed_externally(false)) && (needs_data_zip_install_only == true))
    				{
    					// Both update branches demand an install on external storage. They differ
    					// only in whether the data-zip-only flag set earlier is kept or cleared.
    					install_local = false;
    					needs_install = true;
    				    needs_data_zip_install_only = true;  // leave this semi-constant until we clear it specifically
    					unable_to_find_disk_space = false;
    				}
    				else
    				{
    					install_local = false;
    					needs_install = true;
    					unable_to_find_disk_space = false;
    				    needs_data_zip_install_only = false;
    				}
    			}
    			else
    			{
    				// Installed and current on external storage, so nothing is left to do.
    				install_local = false;
    				needs_install = false;
    				unable_to_find_disk_space = false;
    			    needs_data_zip_install_only = false; // should be false already, just need to be sure
    			}
    		}
    		else if(is_app_installed_internally(false))
    		{
    			// Reached only when no complete external install exists, so an internal copy is
    			// used in place of the mounted card.
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage (already present)");
    			if((this_is_an_update) && (!is_app_installed_internally(true)))
    			{
    				// Work out if we're virtually up to date or not
    				if((is_app_installed_internally(false)) && (needs_data_zip_install_only == true))
    				{
    					install_local = false;
    					needs_install = true;
    				    needs_data_zip_install_only = true;  // leave this semi-constant until we clear it specifically
    					unable_to_find_disk_space = false;
    				}
    				else
    				{
    					// The update goes onto internal storage, where the existing data sits.
    					needs_install = true;
    					install_local = true;
    					unable_to_find_disk_space = false;
    				    needs_data_zip_install_only = false; // this should already be false, just make sure
    				}
    			}
    			else
    			{
    				// Internal install is present and current, so the local disk is kept and
    				// nothing is installed.
    				needs_install = false;
    				install_local = true;
    				unable_to_find_disk_space = false;
    			    needs_data_zip_install_only = false; // this should already be false, just make sure
    			}
    		}
    		else if(is_ample_free_space(false))
    		{
    			// No install anywhere yet. External storage is preferred whenever it has more than
    			// INSTALL_SPACE_REQUIRED_MB free.
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - Using External Storage (ample space)");
    			needs_install = true;
    			install_local = false;
    		    needs_data_zip_install_only = false; // this should already be false, just make sure
    			unable_to_find_disk_space = false;
    		}
    		else if(is_ample_free_space(true))
    		{	
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage (ample space)");
    			// External storage is too full, so internal storage is used if it has more than
    			// the threshold free.
    			needs_install = true;
    			install_local = true;
    		    needs_data_zip_install_only = false; // this should already be false, just make sure
    			unable_to_find_disk_space = false;
    		}
    		else
    		{
        			if(display_debug)
        				Log.i(APP_TAG,"installState::checkInstallSituation() - Big Problems, no free space anywhere?");
        			// Neither disk has room. needs_install stays true so callers still see that
        			// data is missing, and unable_to_find_disk_space tells them why.
        			unable_to_find_disk_space = true;
        			needs_install = true;
        		    needs_data_zip_install_only = false; // this should already be false, just make sure
        			install_local = false;
    		}
    	}
    	else // External mount not present
    	{
    		// Without mounted external storage, only the app's private files directory is
    		// considered.
    		if(is_app_installed_internally(false))
    		{
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage (already present)");
    			if((this_is_an_update) && (!is_app_installed_internally(true)))
    			{
    				needs_install = true;
    				install_local = true;
    				unable_to_find_disk_space = false;
    			}
    			else
    			{
    				needs_install = false;
    				install_local = true;
    				unable_to_find_disk_space = false;
    			}
    		}
    		else if(is_ample_free_space(true))
    		{
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - Using Internal Storage");
    			needs_install = true;
    			install_local = true;
    			unable_to_find_disk_space = false;
    		}
    		else
    		{
    			if(display_debug)
    				Log.i(APP_TAG,"installState::checkInstallSituation() - Big Problems, no disk at all ... how did the app boot?");
    			// install_local is set to true here so the path setup below still points at the
    			// files directory.
    			this.unable_to_find_disk_space = true;
    			this.needs_install = true;
    			this.install_local = true;
    		}
    	}
    	
    	// Set up location
        File root_install_storage_folder;
        File root_storage_folder;
        // Checked against whichever disk was just chosen, using the threshold for the current
        // skin_check_file_string.
        if(this.is_truck_loads_free_space(this.install_local))
        	this.is_room_to_install_pics = true;
        
        // Same disk choice the marker and install methods repeat from install_local. For a files
        // dir F, the base folder becomes F/fmh2015_data.
        if(this.install_local)
        {
            root_install_storage_folder = new File(this_context.getFilesDir() + INSTALL_DIR);
            root_storage_folder = this_context.getFilesDir();
        }
        else
        {
            root_install_storage_folder = new File(Environment.getExternalStorageDirectory() + INSTALL_DIR);
            root_storage_folder = Environment.getExternalStorageDirectory();
        }
        
        // install_dir_location deliberately excludes INSTALL_DIR because
        // is_skin_already_installed, create_skin_check_file and set_download_file_strings append
        // it themselves.
        install_dir_location = root_storage_folder.getAbsolutePath();
        install_base_dir_location = root_install_storage_folder.getAbsolutePath();
    	
    	// Marking set up last means a failure partway through leaves setup false, and the next
    	// call re-runs the whole decision.
    	setup = true;
    }
    
    public boolean is_external_storage()
    {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Reports whether a complete install sits under external storage. When asked for the update
     * marker on a non-update run, it skips every disk check and returns its initial true.
     * Otherwise it needs the folder, the optional update marker, the update-one marker and finally
     * .nomedia.
     */
    public boolean is_app_installed_externally(boolean check_for_update_marker)
    {
    	boolean result = true;
    	
        File root_storage_folder = new File(Environment.getExternalStorageDirectory() + INSTALL_DIR);
        
        // Check that if we're looking for an application update that we're doing this on an update
        if((this_is_an_update) || (!check_for_update_marker))
        {
        
	        // does the root directory exist at all?
	        if(root_storage_folder.exists() && root_storage_folder.isDirectory())
	        {
	        	if(display_debug)
	        		Log.i(APP_TAG,"installState::is_app_installed_externally() - Root directory present on External SD Card, " + root_storage_folder.toString());
	            
	            // Check for the presence of the update marker.  If we're not looking for the update fall through.
	            if(check_for_update_marker)
	            {
	                // A missing newer marker returns false straight away, before the update-one
	                // and .nomedia checks.
	                if(!check_for_update_marker_file(root_storage_folder))
	                {
	                	if(display_debug)
	                		Log.i(APP_TAG,"installState::is_app_installed_externally() - Update not installed on External SD Card, " + root_storage_folder.toString());
	                    return(false);
	                }
	            }  
	            
	             // check_for_update_one_marker_file returns true when this is not an update, so on
	             // a plain run only .nomedia decides the result.
	             if(!check_for_update_one_marker_file(root_storage_folder))
	             {
	                 // Update one marker missing: a full download is required
	                 if(display_debug)
	                     Log.i(APP_TAG,"installState::is_app_installed_externally() - update one wasn't installed - full download required, " + root_storage_folder.toString());
	                 result = false;
	             }
	             else
	             {
	                 // Check to see if our no media marker file is here.  If it is we reckon the install was successful
	                 if(check_for_no_media_marker_file(root_storage_folder))
	                 {
	                     // Yup install completed
	                     if(display_debug)
	                     	Log.i(APP_TAG,"installState::is_app_installed_externally() - Files already installed on External SD Card, " + root_storage_folder.toString());
	                     result = true;
	                 }
	                 else
	                 result = false;
	             }
	        }
	        else
	        {
	        	result = false;
	        }
        }
        else
        {
        	Log.i(APP_TAG,"installState::is_app_installed_externally() - Checking for update marker when not an update");
        }
        return(result);
    }
    
    /**
     * Internal counterpart of is_app_installed_externally, reading from the files directory. It
     * returns early on every definite outcome.
     */
    public boolean is_app_installed_internally(boolean check_for_update_marker)
    {
    	boolean result = true;
    	
        File root_storage_folder = new File(this_context.getFilesDir() + INSTALL_DIR);
        
        if((this_is_an_update) || (!check_for_update_marker))
        {
	        // does the root directory exist at all?
	        if(root_storage_folder.exists() && root_storage_folder.isDirectory())
	        {
	        	if(display_debug)
	        		Log.i(APP_TAG,"installState::is_app_installed_internally() - Root directory found on Internal SD Card, " + root_storage_folder.toString());
	            
	            // Check for the presence of the update marker.  If we're not looking for the update fall through.
	            if(check_for_update_marker)
	            {
	                if(!check_for_update_marker_file(root_storage_folder))
	                {
	                	if(display_debug)
	                		Log.i(APP_TAG,"installState::is_app_installed_internally() - Update not installed on Internal SD Card, " + root_storage_folder.toString());
	                    return(false);
	                }
	             }
	
	            if(!check_for_update_one_marker_file(root_storage_folder))
	            {
	                // Update one marker missing: a full download is required
	                if(display_debug)
	                    Log.i(APP_TAG,"installState::is_app_installed_internally() - update one wasn't installed - full download required, " + root_storage_folder.toString());
	                return(false);
	            }
	            else
	            {
	                // update one was installed don't check the update base setting
	                // Check to see if our no media marker file is here.  If it is we reckon the install was successful
	                if(check_for_no_media_marker_file(root_storage_folder))
	                {
	                    // Yup install completed
	                    if(display_debug)
	                    	Log.i(APP_TAG,"installState::is_app_installed_internally() - Files already installed on Internal SD Card, " + root_storage_folder.toString());
	                    return(true);
	                }
	                else
	                result = false;
	            }
	        }
	        // Reaching this line means no early return of true happened, so the result is false
	        // whether or not the folder existed.
	        result = false;
        }
        else
        {
        	Log.i(APP_TAG,"installState::is_app_installed_internally() - Checking for update marker when not an update");
        }
        return(result);
    }
    
    /**
     * Decides whether the given disk has room for the picture pack. The required megabytes depend
     * on the resolution chosen earlier: 540 for retina, 260 for wvga and 180 otherwise. Example:
     * 4096-byte blocks with 100000 free give 409600000 / 1048576 = 390 MB, which fails retina
     * (540) but passes wvga (260). Any exception, such as a missing path, yields false.
     */
    public boolean is_truck_loads_free_space(boolean using_local_install_disk)
    {
        try
        {
            long mb_available;
            boolean result = false;
            
            long required_pic_install_space = LOADSA_MB;
            
            if(using_local_install_disk)
            {
                StatFs stat = new StatFs(this_context.getFilesDir().getPath());
                // restat refreshes the figures for the path just given, so the free-block count is
                // current.
                stat.restat(this_context.getFilesDir().getPath());
                // Both factors are widened to long before multiplying, so large cards do not
                // overflow int. Integer division then rounds down to whole megabytes.
                mb_available = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / (1024 * 1024);
                Log.i(APP_TAG,"installState::is_truck_loads_free_space() - Internal Space: " + mb_available + "Mb");
            }
            else
            {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
                mb_available = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / (1024 * 1024);
                Log.i(APP_TAG,"installState::is_truck_loads_free_space() - External Space: " + mb_available + "Mb");
            }
            
            // use the skin_check_file_string to work out the target resolution;
            if((skin_check_file_string == null) || (skin_check_file_string.length() == 0))
            {
            	// Covers a missing name as well as sd_installed.txt and any unknown name, so those
            	// all use the base 180 MB.
            	required_pic_install_space = LOADSA_MB;
            }
            else if(skin_check_file_string.equals("retina_installed.txt"))
            {
            	// 180 * 3 = 540 MB for the highest resolution pack.
            	required_pic_install_space = LOADSA_MB * 3;
            }
            else if(skin_check_file_string.equals("wvga_installed.txt"))
            {
            	required_pic_install_space = 260;
            }
           
            // is there anything to install with?
            if(mb_available > required_pic_install_space)
                result = true;
            else
                result = false;
            
            return(result);
        }
        catch(Exception e)
        {
            // Errors are logged and fall through to return false, so callers treat an unreadable
            // disk as one without room.
            Log.e(APP_TAG,"installState::is_truck_loads_free_space() - " + e.toString());
            e.printStackTrace();
        }
        return(false);
    }
	
	/**
	 * Same measurement as is_truck_loads_free_space, but with the fixed INSTALL_SPACE_REQUIRED_MB
	 * threshold. checkInstallSituation uses it to choose a disk for the base install.
	 */
	public boolean is_ample_free_space(boolean using_local_install_disk)
	{
        try
        {
            long mb_available;
            boolean result = false;
            if(using_local_install_disk)
            {
                StatFs stat = new StatFs(this_context.getFilesDir().getPath());
                stat.restat(this_context.getFilesDir().getPath());
                mb_available = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / (1024 * 1024);
                Log.i(APP_TAG,"installState::is_ample_free_space() - Internal Space: " + mb_available + "Mb");
            }
            else
            {
               StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
               stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
               mb_available = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / (1024 * 1024);
               Log.i(APP_TAG,"installState::is_ample_free_space() - External Space: " + mb_available + "Mb");
            }
            // is there anything to install with?
            if(mb_available > INSTALL_SPACE_REQUIRED_MB)
                result = true;
            else
               result = false;
           
            return(result);
        }
        catch(Exception e)
        {
            Log.e(APP_TAG,"checkFreeSpace :" + e.toString());
            e.printStackTrace();
        }
        return(false);
	}
    
    /**
     * Returns true without touching the disk when this is not an update, so callers effectively
     * skip this requirement then. On an update, it is true only if the marker exists inside
     * base_directory.
     */
    public boolean check_for_update_one_marker_file(File base_directory)
    {
    	boolean result = true;
    	
        // Only look for the marker when this is an update
        if(this_is_an_update)
        {
            // Look for and return if the update marker file is present
            String newFileName = base_directory + "/" + UPDATE_ONE_MARKER_FILE_NAME;

            File update_marker_file = new File(newFileName);

            if(display_debug)
                Log.i(APP_TAG,"installState::check_for_update_one_marker_file() - Location: " + newFileName);

            // Check if the file already exists (return true if it does)
            if(update_marker_file.exists())
            {
                if(display_debug)
                    Log.i(APP_TAG,"installState::check_for_update_one_marker_file() - File already exists, " + newFileName);
            }
            else
            {
                Log.i(APP_TAG,"installState::check_for_update_one_marker_file() - File not present, " + newFileName);
                result = false;
            }
        }
        else
        {
        	Log.i(APP_TAG,"installState::check_for_update_one_marker_file() - Checking for update marker when not an update");
        }
        return(result);
    }

    /**
     * Writes the newer update marker into the folder that install_local selects. It assumes
     * attemptInstall has already created that folder. A creation error is only logged, so a later
     * check may still report the update missing.
     */
    private void create_update_marker_file()
    {
        String newFileName;
        File update_marker_file;

        if(install_local)
        {
            newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + UPDATE_MARKER_FILE_NAME;                    
            update_marker_file = new File(newFileName);
            
            if(display_debug)
                Log.i(APP_TAG,"installState::create_update_marker_file() - Internal SD: " + newFileName);
        }
        else
        {
            newFileName = Environment.getExternalStorageDirectory() + INSTALL_DIR + "/" + UPDATE_MARKER_FILE_NAME;
            update_marker_file = new File(newFileName);
            if(display_debug)
                Log.i(APP_TAG,"installState::create_update_marker_file() - External SD: " + newFileName);
        }
          
        // Create the file unless it already exists
        if(update_marker_file.exists()) 
        {
            if(display_debug)
                Log.i(APP_TAG,"installState::create_update_marker_file() - File already exists" + newFileName);
        } 
        else 
        {
           try {
               update_marker_file.createNewFile();
               if(display_debug)
                    Log.i(APP_TAG,"installState::create_update_marker_file() - File Created" + newFileName);
           } catch (IOException e) {
               if(display_debug)
                    Log.i(APP_TAG,"installState::create_update_marker_file() - File Creation Error" + newFileName);
           }
        }
    }

    /**
     * Same as create_update_marker_file but for the update-one marker, so an install that reached
     * the newer update also passes the update-one check.
     */
    private void create_update_one_marker_file()
    {
        String newFileName;
        File update_marker_file;

        if(install_local)
        {
            newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + UPDATE_ONE_MARKER_FILE_NAME;
            update_marker_file = new File(newFileName);

            if(display_debug)
                Log.i(APP_TAG,"installState::create_update_one_marker_file() - Internal SD: " + newFileName);
        }
        else
        {
            newFileName = Environment.getExternalStorageDirectory() + INSTALL_DIR + "/" + UPDATE_ONE_MARKER_FILE_NAME;
            update_marker_file = new File(newFileName);

            if(display_debug)
                Log.i(APP_TAG,"installState::create_update_one_marker_file() - External SD: " + newFileName);
        }

        // Create the file unless it already exists
        if(update_marker_file.exists())
        {
            if(display_debug)
                Log.i(APP_TAG,"installState::create_update_one_marker_file() - File already exists" + newFileName);
        }
        else
        {
           try {
               update_marker_file.createNewFile();
               if(display_debug)
                    Log.i(APP_TAG,"installState::create_update_one_marker_file() - File Created" + newFileName);
           } catch (IOException e) {
               if(display_debug)
                    Log.i(APP_TAG,"installState::create_update_one_marker_file() - File Creation Error" + newFileName);
           }
        }
    }

    
    /**
     * Returns true on a non-update run without looking at the disk. On an update, it is true only
     * when the newer marker exists in base_directory.
     */
    public boolean check_for_update_marker_file(File base_directory)
    {
    	boolean result = true;
    	
        // Only look for the marker when this is an update
        if(this_is_an_update)
        {
            // Look for and return if the update marker file is present
            String newFileName = base_directory + "/" + UPDATE_MARKER_FILE_NAME;

            File update_marker_file = new File(newFileName);

            if(display_debug)
                Log.i(APP_TAG,"installState::check_for_update_marker_file() - Location: " + newFileName);

            // Check if the file already exists (return true if it does)
            if(update_marker_file.exists())
            {
                if(display_debug)
                    Log.i(APP_TAG,"installState::check_for_update_marker_file() - File already exists, " + newFileName);
            }
            else
            {
                Log.i(APP_TAG,"installState::check_for_update_marker_file() - File not present, " + newFileName);
                result = false;
            }
        }
        else
        {
        	Log.i(APP_TAG,"installState::check_for_update_marker_file() - Checking for update marker when not an update");
        }
        return(result);
    }

    /**
     * Checks for .nomedia inside the given folder. Android's media scanner skips folders that hold
     * this file, and this code also uses the file as its completion marker.
     */
    public boolean check_for_no_media_marker_file(File base_directory)
    {
        String newFileName = base_directory + "/" + ".nomedia";
        boolean result = false;

        File no_media_marker_file = new File(newFileName);
        if(display_debug)
            Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - Location: " + newFileName);

        // Check if the file already exists (return true if it does)
        if(no_media_marker_file.exists())
        {
            if(display_debug)
                Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File already exists, " + newFileName);
            result = true;
        }
        else
        {
            Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File not present, " + newFileName);
            result = false;
        }
      
        return(result);
    }
    
    /**
     * Same check, but the folder is chosen from install_local rather than passed in, so
     * checkInstallSituation must have run first.
     */
    public boolean check_for_no_media_marker_file()
    {
    	String newFileName;
    	boolean result = false;
        File no_media_marker_file;
        if(install_local)
        {
            newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + ".nomedia";
            no_media_marker_file = new File(newFileName);
            
            if(display_debug)
                Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - Internal SD: " + newFileName);
        }
        else
        {
            newFileName = Environment.getExternalStorageDirectory() + INSTALL_DIR + "/" + ".nomedia";
            no_media_marker_file = new File(newFileName);
            
            if(display_debug)
                Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - External SD: " + newFileName);
        }

     // Check if the file already exists (return true if it does)
        if(no_media_marker_file.exists()) 
        {
            if(display_debug)
                Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File already exists, " + newFileName);
            result = true;
        } 
        else 
        {
            Log.i(APP_TAG,"installState::check_for_no_media_marker_file() - File not present, " + newFileName);
            result = false;
        }
        return(result);
    }
    
    /**
     * Creates .nomedia in the chosen install folder. attemptInstall calls this only after both
     * unzip stages succeed, which makes the file a reliable completion marker.
     */
    private void create_no_media_marker_file()
    {
    	String newFileName;
        File no_media_marker_file;
        if(install_local)
        {
            newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + ".nomedia";
            no_media_marker_file = new File(newFileName);
            
            if(display_debug)
                Log.i(APP_TAG,"installState::create_no_media_marker_file() - Internal SD: " + newFileName);
        }
        else
        {
            newFileName = Environment.getExternalStorageDirectory() + INSTALL_DIR + "/" + ".nomedia";
            no_media_marker_file = new File(newFileName);
            
            if(display_debug)
                Log.i(APP_TAG,"installState::create_no_media_marker_file() - External SD: " + newFileName);
        }
          
        // Create the file unless it already exists
        if(no_media_marker_file.exists()) 
        {
            if(display_debug)
                Log.i(APP_TAG,"create_no_media_marker_file() - File already exists" + newFileName);
        } 
        else 
        {
           try {
               no_media_marker_file.createNewFile();
               if(display_debug)
                    Log.i(APP_TAG,"create_no_media_marker_file() - File Created" + newFileName);
           } catch (IOException e) {
               if(display_debug)
                    Log.i(APP_TAG,"create_no_media_marker_file() - File Creation Error" + newFileName);
           }
        }    
    }
    
    /**
     * Copies a file byte for byte through a 1 KB buffer, creating or truncating dst. If opening
     * dst throws, the finally block still closes the already opened source stream.
     */
    public void copyFile(String src_name, String dst_name) throws IOException
    {
        File src = new File(src_name);
        File dst = new File(dst_name);
        
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file. A positive count is written as is, so a short final
            // chunk is copied exactly.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } finally {
            close_stream(in);
            close_stream(out);
        }
    }
    
    // Closes a stream left open when an install step fails; closing one twice does nothing
    private void close_stream(Closeable stream)
    {
        try {
            if(stream != null)
                stream.close();
        } catch (IOException e) {
            if(display_debug)
                Log.i(APP_TAG,"close_stream() - Close Error");
        }
    }
     
    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. Appending the
     * separator stops a sibling with a shared prefix, such as base/a versus base/ab, from passing.
     * An entry named ../x resolves outside the base and returns false.
     */
    private static boolean is_inside_directory(File base_directory, File target) throws IOException
    {
        String base_path = base_directory.getCanonicalPath();
        String target_path = target.getCanonicalPath();
        return target_path.equals(base_path) || target_path.startsWith(base_path + File.separator);
    }
     
    /**
     * Depth first: a subfolder's contents are removed before the subfolder itself is deleted. The
     * top folder given by uri is emptied but not deleted.
     */
    public void trashDirectory(String uri)
    {      
        File currentFile = new File(uri);
        File[] files = currentFile.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory()) {
                trashDirectory(files[i].toString());  
            }
            files[i].delete();
        } 
    }
    
	/**
	 * Runs the install in order: create the folder, unpack the download if flagged, write the skin
	 * check file, unpack the bundled data.zip, then write the markers. Any IOException in an unzip
	 * stage sets unable_to_install and returns false before later stages run. Only full success
	 * clears needs_install and unpack_download_required.
	 */
	public boolean attemptInstall()
	{
        String install_location;

        // Cleared at the start so a failure left over from an earlier attempt cannot block this
        // one.
        unable_to_install = false;

        if(display_debug)
            Log.i(APP_TAG,"installState::attemptInstall() - Started");

        // Rebuilt from install_local, so this matches install_base_dir_location as long as
        // checkInstallSituation has not since switched disks.
        if(install_local)
        {
            install_location = this_context.getFilesDir() + INSTALL_DIR;
        }
        else
        {
            install_location = Environment.getExternalStorageDirectory() + INSTALL_DIR;
        }

        File file = new File(install_location);
        // mkdirs also creates missing parents, which the marker and unzip steps below rely on.
        if(!file.exists())
        {
            file.mkdirs();
        }

        if(display_debug)
            Log.i(APP_TAG,"installState::attemptInstall() - Install Location: " + install_location);
		
		if(get_unpack_download_required())
		{
	        BufferedOutputStream bufferedOutputStream = null;
	        ZipInputStream inputStream = null;
	        try
	        {
	        	if(display_debug)
	                Log.i(APP_TAG,"installState::attemptInstall() - Unpacking downloaded data");
	        	
	        	// The downloaded archive is expected to sit directly inside the install folder
	        	// under the name set by set_download_file_strings.
	        	String stream_file_name = install_location + "/" + download_file_string;
	        	File downloaded_file = new File(stream_file_name);
	        	
	        	int BUFFER = 2048;
	            FileInputStream file_input_stream = new FileInputStream(downloaded_file);
	            inputStream = new ZipInputStream(file_input_stream);
	            ZipEntry entry;
	    		
		        // make a root data directory on target
		        String rootDirectoryFileName = install_location + File.separator + "data";
		  
	            // The data folder is created even when the archive contains no entries under it.
	            File rootDir = new File(rootDirectoryFileName);
	            
	            if(!rootDir.exists())
	            	rootDir.mkdirs();
	            
	            while ((entry = inputStream.getNextEntry()) != null)
	            {
	                // Any entry whose name contains .DS_Store is skipped. Closing the entry moves
	                // the stream on to the next one.
	                if(entry.getName().contains(".DS_Store"))
	                {
	                    inputStream.closeEntry();
	                    if(display_install_debug)
	                        Log.i(APP_TAG,"installState::attemptInstall() - Skipping problematic .DS_Store files ...");
	                }
	                else
	                {
		                if(display_install_debug)
		                    Log.i(APP_TAG,"installState::attemptInstall() - Extracting: " + entry.getName() + "...");
	
		                // Entry names are joined to the install folder as given, so the
		                // containment check below is what keeps them inside it.
		                String innerFileName = install_location + File.separator + entry.getName();
	                    File innerFile = new File(innerFileName);
	                    // An entry resolving outside the install folder aborts the whole unpack.
	                    // The IOException lands in the catch below and marks the install as
	                    // failed.
	                    if(!is_inside_directory(new File(install_location), innerFile))
	                    	throw new IOException("Zip entry outside install location: " + entry.getName());
	                    if(!innerFile.getParentFile().exists())
	                    {
	                    	if(display_install_debug)
	    			            Log.i(APP_TAG,"installState::attemptInstall() - Making parent directories");
	                    	innerFile.getParentFile().mkdirs();                 
	                    }
	                	// An existing directory is kept as is. An existing file is deleted so the
	                	// new entry is written fresh.
	                	if(innerFile.exists())
	                	{
	                		// If it's a directory that's fine otherwise delete the file and over write it
	                		if(entry.isDirectory() == true)
	                		{
	                    		if(display_install_debug)
	    	                        Log.i(APP_TAG,"installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");
	                    		// continue skips closeEntry, but getNextEntry closes the current
	                    		// entry itself, so the loop still advances correctly.
	                    		continue;
	                		}
	                		if(display_install_debug)
		                        Log.i(APP_TAG,"installState::attemptInstall() - Deleting existing instance of file");
	                		innerFile.delete();
	                	}
	                	if(entry.isDirectory() == false)
	                	{
		                    FileOutputStream outputStream = new FileOutputStream(innerFileName);
		                    bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER);
		                    byte data[] = new byte[BUFFER];
		                    
		                    int count;
		                    // ZipInputStream.read returns -1 at the end of the current entry, not
		                    // the whole archive, so this copies exactly one entry.
		                    while ((count = inputStream.read(data, 0, BUFFER)) != -1)
		                    {
		                        bufferedOutputStream.write(data, 0, count);
		                    }
		                    bufferedOutputStream.flush();
		                    // Closed per entry. The variable keeps the last stream, so the finally
		                    // block may close it again, which close_stream tolerates.
		                    bufferedOutputStream.close();
	                	}
	                	else
	                	{
	                		// Every directory from the downloaded archive gets its own .nomedia,
	                		// so the media scanner skips each one. The bundled data.zip stage
	                		// below does not do this.
	                		innerFile.mkdirs();
	                        // after making the skins data disable indexing
	                        String markerFileName = innerFileName + "/" + ".nomedia";
	                        File no_media_marker_file = new File(markerFileName);
	                        if(!no_media_marker_file.exists())
	                        	no_media_marker_file.createNewFile();
	                	}
	                    
	                    if(display_install_debug)
	                        Log.i(APP_TAG,"installState::attemptInstall() - Completed");
	                    inputStream.closeEntry();
	                }
	            }
	            inputStream.close();
	            Log.i(APP_TAG,"installState::attemptInstall() - Skin data downloaded and installed completely");
	        }
	        catch (IOException e)
	        {
	        	Log.i(APP_TAG,"installState::attemptInstall() - Exception occured: " + e.getMessage());
	            // The finally block still closes both streams. The flag is what stops the later
	            // stages.
	            unable_to_install = true;
	        }
	        finally
	        {
	        	close_stream(bufferedOutputStream);
	        	close_stream(inputStream);
	        }
		}        
        
		// After a failed download unpack, neither the skin check file nor data.zip is written, so
		// the skin still reads as not installed.
		if(unable_to_install)
		{
			Log.i(APP_TAG,"installState::attemptInstall() - Unable to install, skin download failed returning false");
			return(false);
		}
		
		// Written before data.zip is unpacked, so it marks only that the skin stage passed. Its
		// path comes from install_dir_location, not install_location.
		create_skin_check_file();		
		
        // unzip data directory from apk to local storage
        BufferedOutputStream bufferedOutputStream = null;
        ZipInputStream inputStream = null;
        try
        {
            int BUFFER = 2048;
            // Reads data.zip from the app's own assets rather than from disk, so this stage runs
            // on every successful attemptInstall call.
            inputStream = new ZipInputStream(this_context.getAssets().open("data.zip"));
            ZipEntry entry;
            while ((entry = inputStream.getNextEntry()) != null)
            {
                if(entry.getName().contains(".DS_Store"))
                {
                    inputStream.closeEntry();
                    if(display_install_debug)
                        Log.i(APP_TAG,"installState::attemptInstall() - Skipping problematic .DS_Store files ...");
                }
                else
                {
	                if(display_install_debug)
	                    Log.i(APP_TAG,"installState::attemptInstall() - Extracting: " + entry.getName() + "...");
	
	                // Same per-entry rules as the download stage: containment check, parent
	                // creation, replacing existing files and skipping existing directories.
	                String innerFileName = install_location + File.separator + entry.getName();
                    File innerFile = new File(innerFileName);
                    if(!is_inside_directory(new File(install_location), innerFile))
                    	throw new IOException("Zip entry outside install location: " + entry.getName());
                    if(!innerFile.getParentFile().exists())
                    {
                    	if(display_install_debug)
    			            Log.i(APP_TAG,"installState::attemptInstall() - Making parent directories");
                    	innerFile.getParentFile().mkdirs();                 
                    }
                	if(innerFile.exists())
                	{
                		// If it's a directory that's fine otherwise delete the file and over write it
                		if(entry.isDirectory() == true)
                		{
                    		if(display_install_debug)
    	                        Log.i(APP_TAG,"installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");
                    		continue;
                		}
                		if(display_install_debug)
	                        Log.i(APP_TAG,"installState::attemptInstall() - Deleting existing instance of file");
                		innerFile.delete();
                	}
                	if(entry.isDirectory() == false)
                	{
	                    FileOutputStream outputStream = new FileOutputStream(innerFileName);
	                    bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER);
	                    byte data[] = new byte[BUFFER];
	                    int count;
	                    while ((count = inputStream.read(data, 0, BUFFER)) != -1) 
	                    {
	                        bufferedOutputStream.write(data, 0, count);
	                    }
	                    bufferedOutputStream.flush();
	                    bufferedOutputStream.close();
                	}
                	else
                	{
                		// Unlike the download stage, directories from data.zip get no .nomedia of
                		// their own. Only the install root receives one below.
                		innerFile.mkdirs();
                	}
                    
                    if(display_install_debug)
                        Log.i(APP_TAG,"installState::attemptInstall() - Completed");
                    inputStream.closeEntry();
                }
            }
            
            inputStream.close();
            
            Log.i(APP_TAG,"installState::attemptInstall() - Unzipping complete");
        }
        catch (IOException e)
        {
        	Log.i(APP_TAG,"installState::attemptInstall() - Exception occured: " + e.getMessage());
            unable_to_install = true;
        }
        finally
        {
            close_stream(bufferedOutputStream);
            close_stream(inputStream);
        }
        
        // A data.zip failure returns before any marker is written, so the next check still reports
        // the install incomplete.
        if(unable_to_install)
        {
        	Log.i(APP_TAG,"installState::attemptInstall() - unable to install, returning false");
        	return(false);
        }
        
        // if we've got to here we've installed completely - disable media indexing
        create_no_media_marker_file();
        // Both update markers are written together, so an install that completed the newer update
        // also passes the update-one check.
        if(this_is_an_update)
        {
        	create_update_marker_file();
            // Also create update one marker file as we're now on update two so we must be one
            create_update_one_marker_file();
        }
        
        // needs_data_zip_install_only is not cleared here. It keeps its value until
        // checkInstallSituation changes it.
        install_completed = true;
        needs_install = false;
        unpack_download_required = false; 
        Log.i(APP_TAG,"installState::attemptInstall() - All is well, returning true");
        return(true);
	}
	
	/**
	 * Checks for the marker of the current skin_check_file_string under install_dir_location +
	 * INSTALL_DIR. It depends on checkInstallSituation having set install_dir_location.
	 */
	public boolean is_skin_already_installed()
	{
		boolean result = false;
		String full_skin_check_file_string = install_dir_location + INSTALL_DIR + "/" + get_skin_check_file_string();
		
		File skin_check_file = new File(full_skin_check_file_string);
		
        if(skin_check_file.exists())
        {
            Log.i(APP_TAG,"installState::is_skin_already_installed() - Skin already installed: " + full_skin_check_file_string);
            result = true;
        }
        else
        {
            Log.i(APP_TAG,"installState::is_skin_already_installed() - Skin not installed: " + full_skin_check_file_string);
            result = false;
        }
	 
        return(result);
	}
	/**
	 * Writes the marker of the current skin into the install folder. A creation error is only
	 * logged, so is_skin_already_installed may still report false afterwards.
	 */
	public void create_skin_check_file()
	{
		File skin_check_file = new File(install_dir_location + INSTALL_DIR + "/" + skin_check_file_string);
		if(skin_check_file.exists()) 
        {
            if(display_debug)
                Log.i(APP_TAG,"installState::create_skin_check_file() - File already exists (" + skin_check_file_string + ")");
        } 
        else 
        {
           try {
               skin_check_file.createNewFile();
               if(display_debug)
                    Log.i(APP_TAG,"installState::create_skin_check_file() - File Created (" + skin_check_file_string +")");
           } catch (IOException e) {
               if(display_debug)
                    Log.i(APP_TAG,"installState::create_skin_check_file() - File Creation Error unable to create " + skin_check_file_string);
           }
        }  
	}
	
	/**
	 * Chooses the skin marker, archive name and URL from the screen size. It returns false and
	 * changes nothing if the marker for the current skin_check_file_string already exists. Width
	 * and height are compared as given, so orientation matters. 1280x720 gives retina, 854x480
	 * gives wvga, and a portrait 720x1280 fails both width tests and gets the hvga pack.
	 */
	public static boolean set_download_file_strings(int display_width, int display_height, boolean should_install_pics)
	{
		boolean result = false;
		
		// This tests the marker name held before this call, which starts as sd_installed.txt,
		// ahead of any reassignment below.
		File skin_check_file = new File(install_dir_location + INSTALL_DIR + "/" + skin_check_file_string);
        if(skin_check_file.exists())
        {
        	result = false;
        }
        else
        {	
			// Both dimensions must reach each tier, so 1024x600 fails retina on height (600 < 640)
			// and falls to wvga.
			if((display_width >= 960) && (display_height >= 640))
			{
				skin_check_file_string = new String("retina_installed.txt");
                if(should_install_pics)
                {
                    download_file_string = new String("retina_pics.zip");
                    file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/retina_data/retina_pics/retina_pics.zip");
                }
                else
                {
                    download_file_string = new String("retina.zip");
    				file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/retina_data/retina/retina.zip");
                }
			}
			else if((display_width >= 800) && (display_height >= 480))
			{
				skin_check_file_string = new String("wvga_installed.txt");
                if(should_install_pics)
                {
                    download_file_string = new String("wvga_pics.zip");
                    file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/wvga_data/wvga_pics/wvga_pics.zip");
                }
                else
                {
                    download_file_string = new String("wvga.zip");
    				file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/wvga_data/wvga/wvga.zip");
                }
			}
			else if((display_width >= 480) && (display_height >= 320))
			{
				skin_check_file_string = new String("sd_installed.txt");
                if(should_install_pics)
                {
                    download_file_string = new String("hvga_pics.zip");
                    file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/hvga_data/hvga_pics/hvga_pics.zip");
                }
                else
                {
				    download_file_string = new String("hvga.zip");
    				file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/hvga_data/hvga/hvga.zip");
                }

			}
			else
			{
				// Anything smaller than 480x320 still gets the hvga pack and the sd_installed.txt
				// marker, so those devices share the lowest tier.
				Log.i(APP_TAG,"set_download_file_string() - Unsupported resolution, giving HVGA anyway");

				skin_check_file_string = new String("sd_installed.txt");
                if(should_install_pics)
                {
                    download_file_string = new String("hvga_pics.zip");
                    file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/hvga_data/hvga_pics/hvga_pics.zip");
                }
                else
                {
				    download_file_string = new String("hvga.zip");
    				file_url = new String("http://downloads.publisher.example/footballmanager/fmh2015/android/600/hvga_data/hvga/hvga.zip");
                }
			}

            if(should_install_pics)
            {
                Log.i(APP_TAG, "installState::set_download_file_strings() - Picture install requested");
                Log.i(APP_TAG, download_file_string);
                Log.i(APP_TAG, file_url);
            }
            else
            {
                Log.i(APP_TAG, "installState::set_download_file_strings() - No pics");
            }
			// True means the static strings were just reassigned for this screen size.
			result = true;
        }
		return(result);
	}
	
    /**
     * True whenever the install is local. An external install counts as reachable only while
     * external storage reports the mounted state.
     */
    public boolean is_install_disk_awake()
    {
    	boolean flag = false;
    	
        // A local install is always reachable; an external one needs mounted storage
        if((get_install_local()) || (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
        {
        	flag = true;
        }    	
    	return(flag);
    }
}
