package com.app.downloadmanager.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * All methods must run on a thread with a Looper, normally the UI thread, for the Toast to show.
 */
public class ToastUtils {
	
	//Display in standard position
	public static void display(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	//Display in standard position
	public static void display(Context context, int resourceId)
	{
		Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
	}
	
	//Display in standard position
	public static void displayShort(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	//Display in standard position
	public static void displayShort(Context context, int resourceId)
	{
		Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
	}
}
