/*
 * Holds the SharedPreferences file name, the keys under which each app setting is stored, and the
 * int codes that some of those settings take. Storage reads the storage option key from the file
 * named by PREFRENCES_NAME and switches on the three storage codes. Key strings should stay
 * unchanged once values have been saved under them, since a renamed key no longer finds the
 * earlier value and reads return the caller's default.
 */
package com.app.downloadmanager.utils;

public class PreferencesConstants {

	/**
	 * Name of the preferences file itself; Storage opens it in private mode to read the storage
	 * option.
	 */
	public static final String PREFRENCES_NAME = "dm_preferences";
	public static final String SECRETE_QUESTION_PREFERENCES_NAME = "secerete_question";
	public static final String SECRETE_ANSWER_PREFERENCES_NAME = "secerete_answer";
	public static final String SAVE_LAST_VISITED_DOMAIN_PREFRENCES_NAME = "saveLastVisitedDomaines";
	public static final String LARGE_FILES_ON_WIFI_PREFRENCES_NAME = "largeFilesOnWifi";
	public static final String SIMULTANEOUS_DOWNLOADS_PREFRENCES_NAME = "simultaneousDownloads";
	public static final String VIBRATE_PREFRENCES_NAME = "vibrate";
	public static final String NOTIFICATIONS_PREFRENCES_NAME = "notifications";
	public static final String PORTRAIT_LOCK_PREFRENCES_NAME = "portrait_lock";
	public static final String PASSCODE_LOCK_PREFRENCES_NAME = "passcodeLock";
	public static final String PASSCODE_LOCK_VALUE_PREFRENCES_NAME = "passcodeLockValue";
	public static final String PROTECTED_PASSCODE_LOCK_PREFRENCES_NAME = "protectedFolderPasscodeLock";
	public static final String PROTECTED_PASSCODE_LOCK_VALUE_PREFRENCES_NAME = "protectedFolderPasscodeLockValue";
	public static final String AUDIOPLAYER_REPEAT_MODE_PREFRENCES_NAME = "audioplayer_repeat_mode_prefrences_name";
	public static final String AUDIOPLAYER_SHUFFLE_MODE_PREFRENCES_NAME = "shuffle_mode_prefrences_name";
	public static final String SHOW_TUTORIAL_AT_STARTUP_PREFERENCES_NAME = "show_tutorial";
	public static final String SHOW_HELP_AT_STARTUP_PREFERENCES_NAME = "show_help";
	public static final String SHOW_OVERLAY_AT_STARTUP_PREFERENCES_NAME = "show_overlay";
	public static final String IS_PREMIUM_PREFS_NAME = "is_premium";
	public static final String REQUEST_PHONE_SITE = "request_phone_site";
	public static final String REQUEST_DESKTOP_SITE = "request_desktop_site";
	public static final String YOUTUBE_REMAIND_PREFS_NAME = "youtube_remaind";
	/**
	 * Holds one of the storage codes below; Storage reads it with PRIMARY_SDCARD_STORAGE_OPTION as
	 * the default when nothing has been saved yet.
	 */
	public static final String STORAGE_OPTION_PREFRENCES_NAME = "storage_option";
	public static final String NO_THANKS_FOR_PREMIUM_PREFS_NAME = "no_thanks_for_premium_prefs_name";
	public static final String SHOW_ADDS_PREFS_NAME = "SHOW_ADDS_PREFS_NAME";
	public static final String FIKSU_REGISTRATION = "is_fiksu_registration_done";
	public static final String BUGSENSE_APIKEY = "YOUR_BUGSENSE_API_KEY";
	public static final String FIRST_DOWNLOAD = "FIRST_DOWNLOAD";
	public static final String DOWNLOADS_COUNT_PREFS_NAME = "DOWNLOADS_COUNT_PREFS_NAME";	
	public static final String LAUNCH_TIMES_PREFS_NAME = "launch_times_prefs_name";

	/**
	 * Two int codes, 0 and 1, for whether any download has happened.
	 */
	public static final int NO_FILES_DOWNLOADED_YET = 0;
	public static final int FILES_HAVE_BEEN_DOWNLOADED = 1;

	public static final String SESSION_COUNT_PREFS_NAME = "SESSION_COUNT_PREFS_NAME";

	public static final String KONTAGENT_APIKEY = "YOUR_KONTAGENT_API_KEY";
    public static final String KONTAGENT_INTEGRATION_MODE = "production";
    
    public static final String PRODUCT_NAME_PREFS_NAME = "product_name";
	public static final String PRODUCT_DESCRIPTION_PREFS_NAME = "product_description";


	
	/**
	 * Storage.getCurrentStorageFolder maps 0 to the app's files directory, 1 to the download
	 * folder on primary external storage and 2 to the external_sd folder found only on devices
	 * matching one manufacturer string. Codes 1 and 2 fall back to the app's files directory when
	 * that folder is absent, as does any unknown code.
	 */
	public final static int INTERNAL_PHONE_STORAGE_OPTION = 0; // use internal  phone storage
	public final static int PRIMARY_SDCARD_STORAGE_OPTION = 1;  // use primary sdcard
	public final static int SECONDARY_SDCARD_STORAGE_OPTION = 2;// use secondary sdcard
	
	/**
	 * Repeat-mode codes 0 to 2.
	 */
	public static final int AUDIOPLAYER_REPEAT_MODE_NOREPEAT = 0;
	public static final int AUDIOPLAYER_REPEAT_MODE_REPEAT = 1;
	public static final int AUDIOPLAYER_REPEAT_MODE_REPEAT_ONE = 2;
	/**
	 * These are preference keys, not URLs, like the other strings here.
	 */
	public static final String LOAD_ADS_URL  = "load_ads_url";
	public static final String LOAD_ADS_URL_LAST_TIME_SHOWN  = "load_ads_url_last_time_shown";
}
