package com.app.downloadmanager.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.R;
import com.app.downloadmanager.ShadowWebIconDatabase;
import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FileWriter;
import com.app.downloadmanager.views.FileManagerActivity;
import com.app.downloadmanager.views.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The files page and the folder screen, driven as a user would: taps, typed names, dialogs. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class FileScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Home home;

	@Before
	public void setUp() {
		app.getSharedPreferences("dm_preferences", 0).edit().putBoolean("show_overlay", false).commit();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(AbsListView list) {
		ArrayList<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) != null)
				names.add(a.getItem(i).toString());
		return names;
	}

	private static void tap(AbsListView list, String name) {
		int i = names(list).indexOf(name);
		assertTrue(name + " in " + names(list), i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private ListView homeList() {
		return (ListView) home.getFragFiles().getView().findViewById(R.id.list_folders);
	}

	/** Taps a category on the files page and starts the screen it asks for. */
	private FileManagerActivity open(String category) {
		tap(homeList(), category);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
		idle();
		return fm;
	}

	@Test
	public void filesPageListsCategoriesAndOneOpensTheFolderScreen() {
		ListView list = homeList();
		assertEquals(java.util.Arrays.asList("Audio", "Documents", "Images", "Archives", "Video"), names(list));
		FileManagerActivity fm = open("Images");
		AbsListView folder = (AbsListView) fm.findViewById(R.id.list_folders);
		assertEquals(java.util.Arrays.asList("Default"), names(folder));
	}
}
