package com.app.downloadmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.app.downloadmanager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds and creates download folders. Each folder getter also creates the folder and a .nomedia
 * file, so calling one writes to storage.
 */
public class Storage {

	public static final String TAG = Storage.class.getName();
	
	public static final String NOMEDIA_NAME = ".nomedia";
	public static final String DOWNLOAD_FOLDER_NAME = "downloadmanager";
	
	public static final String SAMSUNG = "samsung";
	public static final String LG = "lg";
	public static final String MOTOROLA = "motorola";
	public static final String SONY = "sony";
	public static final String HTC = "htc";

	/**
	 * @param ctx
	 * @return Returns an array of Strings with current storage options.
	 */
	public static String[] getStorageOptions(Context ctx) {
		ArrayList<String> options = new ArrayList<String>();
		// List positions must match the storage option constants 0, 1 and 2. If the primary card
		// is missing, a secondary card moves up to index 1.
		options.add(ctx.getResources().getString(R.string.storage_internal_app)); //first is for use internal  phone memory
		if (Storage.getSDStorageFolder() != null)
			options.add(ctx.getResources().getString(R.string.storage_internal_sd)); //second is for use primary sdcard
		if (Storage.getExternalSDStorageFolder() != null)
			options.add(ctx.getResources().getString(R.string.storage_external_sd)); //third is for secondary sdcard - currently only samsung is supported
		String[] resturnstring = new String[options.size()];
		return options.toArray(resturnstring);
	}

	public static File getInternalStorageFolder(Context ctx) {
		File folder = ctx.getFilesDir();
		setNoMedia(folder);
		return folder;
	}

	public static File getSDStorageFolder() {
		File folder =getStorageFolder(getInternalSD());
		setNoMedia(folder);
		return folder;
	}

	public static File getExternalSDStorageFolder() {
		File folder =getStorageFolder(getExternalSD());
		setNoMedia(folder);
		return folder;
	}

	/**
	 * @param ctx
	 * 
	 * @return The storage folder selected in the preferences of <code>ctx</code>
	 */
	public static File getCurrentStorageFolder(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PreferencesConstants.PREFRENCES_NAME, Context.MODE_PRIVATE);
		// With no stored choice, the primary card is used.
		int currentStorageOption = prefs.getInt(PreferencesConstants.STORAGE_OPTION_PREFRENCES_NAME, 
				PreferencesConstants.PRIMARY_SDCARD_STORAGE_OPTION);
		File currentStorageFolder = null;
		switch (currentStorageOption) {
			case PreferencesConstants.INTERNAL_PHONE_STORAGE_OPTION:
				currentStorageFolder = getInternalStorageFolder(ctx);
				break;
			case PreferencesConstants.PRIMARY_SDCARD_STORAGE_OPTION:
				currentStorageFolder = getSDStorageFolder();
				// Falls back to app-internal storage when the card is not mounted.
				if (currentStorageFolder == null) {
					currentStorageFolder = getInternalStorageFolder(ctx);
				}
				break;
			case PreferencesConstants.SECONDARY_SDCARD_STORAGE_OPTION:
				currentStorageFolder = getExternalSDStorageFolder();
				// Falls back to app-internal storage when no secondary card exists.
				if (currentStorageFolder == null) {
					currentStorageFolder = getInternalStorageFolder(ctx);
				}
				break;
			default:
				currentStorageFolder = getInternalStorageFolder(ctx);
				break;
		}
		return currentStorageFolder;
	}
	
	public static File getTempFolder(Context ctx){ 
		// mkdir creates only the last level.
		File file = new File(getCurrentStorageFolder(ctx).getPath()+File.separator+"temp");
		if(!file.exists()){
			file.mkdir();			
		}
		return file;
	}

	/**
	 * @return The external SD card file path or <code>null</code> if the device doesn't have external SD cards.
	 */
	public static File getExternalSD() {
		File path = null;
		// Only Samsung devices are checked; other makers always give null.
		if (isSamsung())
			path = new File("/" + getInternalSD() + "/external_sd/");
		if (path != null) {
			if (!path.exists())
				path = null;
		}
		return path;
	}

	public static String getDevice()
	{
		return Build.DEVICE;
	}
	
	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	private static boolean isSamsung() {
		return containsManufacturerString(SAMSUNG);
	}

	private static boolean isLG()
	{
		return containsManufacturerString(LG);
	}
	
	private static boolean isMotorola()
	{
		return containsManufacturerString(MOTOROLA);
	}
	
	private static boolean isSony()
	{
		return containsManufacturerString(SONY);
	}
	
	private static boolean isHTC()
	{
		return containsManufacturerString(HTC);
	}
	
	private static boolean containsManufacturerString(String manu)
	{
		// Checks the device name as well as the manufacturer, so a device name containing a maker
		// string also matches.
		return (Build.DEVICE.toLowerCase().contains(manu) || Build.MANUFACTURER.toLowerCase().contains(manu));
	}
	
	public static long getFreeSpace(File path) {
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Multiplied as long so large cards do not overflow, for example 1,000,000 blocks of 4096
		// bytes gives 4,096,000,000 bytes.
		return availableBlocks * blockSize;
	}

	public static boolean isSDWritable()
	{
		String state = Environment.getExternalStorageState();
		
		// Only the mounted state counts as writable; read-only, unmounted, removed or shared
		// storage returns false.
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			//Can't write: SD cards is not writable
			return false;
		}
		return true;
	}
	
	
	private static File getInternalSD() {
		return isInternalMounted() ? Environment.getExternalStorageDirectory() : null;
	}

	private static boolean isInternalMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Creates a <code>.nomedia</code> file into <code>folder</code> if it does not already exist.
	 */
	private static void setNoMedia(File folder) {
		if (folder != null) {
			// The .nomedia file keeps the media scanner from indexing downloaded files. A failure
			// to create it is only logged.
			File nomedia = new File(folder.getAbsoluteFile() + File.separator + NOMEDIA_NAME);
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static File getStorageFolder(File root) {
		if (root == null) return null;
		File storageFolder;
		// Example: /mnt/sdcard becomes /mnt/sdcard/downloadmanager.
		String storageFolderPath = String.format("%s/%s", root.getAbsolutePath(), DOWNLOAD_FOLDER_NAME);
		storageFolder = new File(storageFolderPath);
		if(!storageFolder.exists()) {
			storageFolder.mkdir();
		}
		return storageFolder;
	}

}
