/*
 * Drives Home's files page and the FileManagerActivity folder screen through Robolectric, as a
 * user would: tapping rows, pressing buttons, typing into name dialogs, confirming or cancelling
 * them, and reading toasts. The main looper is paused, so each UI step is followed by idle() to
 * run what was posted. Work on AsyncTask threads is awaited with waitUntil, which sleeps and idles
 * in turns. Files are put in place with FileWriter as a download would leave them, then checked on
 * screen, through FFile.Manager and on disk. Each test starts from a Home launched in setUp and
 * bound to a DownloadService built here.
 */
package com.app.downloadmanager.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.R;
import com.app.downloadmanager.ShadowWebIconDatabase;
import com.app.downloadmanager.download.DownloadService;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FileWriter;
import com.app.downloadmanager.utils.Storage;
import com.app.downloadmanager.viewers.AudioPlayerActivity;
import com.app.downloadmanager.views.FileManagerActivity;
import com.app.downloadmanager.views.FileManagerFragement;
import com.app.downloadmanager.views.Home;
import com.app.downloadmanager.views.adapters.FileManagerAudioListAdapter;
import com.app.downloadmanager.views.adapters.FileManagerGridAdapter;
import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The files page and the folder screen as a user drives them: taps, typed names, dialogs. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class FileScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Home home;

	@Before
	public void setUp() {
		// Set before Home is launched, so Home starts with show_overlay already false.
		app.getSharedPreferences("dm_preferences", 0).edit().putBoolean("show_overlay", false).commit();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Robolectric answers a bindService for DownloadService with this instance's binder, so
		// Home's binding is served by the service built just above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		launchHome();
	}

	private void launchHome() {
		home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
	}

	private static void idle() {
		// Runs each task posted to the paused main looper, including those posted by the steps
		// just taken.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done (work of AsyncTasks on their threads). */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Makes at most 1500 tries 20 ms apart, about 30 seconds, idling after each sleep so that
		// results posted from background threads are delivered. The final call fails the test if
		// the condition never held.
		for (int i = 0; i < 1500 && !done.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.call());
	}

	private static List<String> names(AbsListView list) {
		ArrayList<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// A null adapter gives an empty list. Null items are skipped, and each other item is named
		// by its toString.
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) != null)
				names.add(a.getItem(i).toString());
		return names;
	}

	private static View tap(AbsListView list, String name) {
		int i = names(list).indexOf(name);
		assertTrue(name + " in " + names(list), i >= 0);
		// The row is built fresh through the adapter and clicked with its index as both position
		// and id. It is returned so that select can rebind it.
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, i);
		idle();
		return row;
	}

	private static void click(FileManagerActivity fm, int id) {
		View v = fm.findViewById(id);
		// A hidden button fails the test instead of being clicked, since a user could not reach
		// it.
		assertEquals(View.VISIBLE, v.getVisibility());
		v.performClick();
		idle();
	}

	/** Types text into the latest name dialog and taps OK. */
	private static void typeAndOk(String text) {
		// The new-folder dialog and the rename dialog both hold their text field under
		// new_folder_name.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_folder_name)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static AbsListView shown(FileManagerActivity fm) {
		View grid = fm.findViewById(R.id.grid_videos);
		// Whichever of the grid and the folder list is visible is the one on screen; the grid is
		// checked first.
		return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : fm.findViewById(R.id.list_folders));
	}

	private ListView homeList() {
		return (ListView) home.getFragFiles().getView().findViewById(R.id.list_folders);
	}

	/** The screen that the files page asked for (the last startActivity). */
	private FileManagerActivity started() {
		// Takes the next started intent from Home's shadow, which removes it from the queue. It
		// must target FileManagerActivity, which is then built with it.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
		idle();
		return fm;
	}

	private FileManagerActivity open(String category) {
		tap(homeList(), category);
		return started();
	}

	/** A file as a download would leave it: registered in the Default folder of its type. */
	private FFile land(String name, byte[] content) throws Exception {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		// The MIME type comes from the name, and the source in the cache folder is moved rather
		// than copied.
		return FileWriter.write(app, name, f.getPath(), FileWriter.getMimeType(name), true, -1);
	}

	private FFile byName(String name) {
		// Returns the first match in the manager's list, or null when nothing has that name.
		for (FFile f : FFile.Manager.getInstance().getAll())
			if (f.getName().equals(name))
				return f;
		return null;
	}

	/** Images with a folder Trips beside Default, in which the picture beach.png is on screen. */
	private FileManagerActivity imagesDefaultWithAPicture() throws Exception {
		FileManagerActivity fm = open("Images");
		// Trips is made before the picture lands, so that Default has a sibling folder to move to.
		click(fm, R.id.btn_new_folder);
		typeAndOk("Trips");
		land("beach.png", new byte[] { 1, 2, 3 });
		tap(shown(fm), "Default");
		assertTrue(shown(fm) instanceof GridView);
		assertTrue(shown(fm).getAdapter() instanceof FileManagerGridAdapter);
		assertEquals(Arrays.asList("beach.png"), names(shown(fm)));
		return fm;
	}

	/** Edit, then a tap on the file: its checkbox shows it selected. */
	private void select(FileManagerActivity fm, String name) {
		click(fm, R.id.file_manager_edit);
		View row = tap(shown(fm), name);
		// Rebinding the tapped row through getView shows the state the adapter holds after the
		// tap, and the checkbox must read as selected.
		row = shown(fm).getAdapter().getView(names(shown(fm)).indexOf(name), row, shown(fm));
		assertTrue(((android.widget.CheckBox) row.findViewById(R.id.file_item_select)).isChecked());
	}

	@Test
	public void filesPageListsTheCategoriesAndACategoryOpensTheFolderScreen() {
		ListView list = homeList();
		// The files page lists the five categories in this fixed order, with one footer that holds
		// the Settings row.
		assertEquals(Arrays.asList("Audio", "Documents", "Images", "Archives", "Video"), names(list));
		View footer = home.getFragFiles().getView().findViewById(R.id.settings);
		assertEquals(View.VISIBLE, home.getFragFiles().getView().findViewById(R.id.buy_button).getVisibility());
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("Settings", ((TextView) ((View) footer.getParent()).findViewById(R.id.settings)).getText().toString());

		FileManagerActivity fm = open("Images");
		assertEquals("Images", ((TextView) fm.findViewById(R.id.file_manager_title)).getText().toString());
		assertEquals(Arrays.asList("Default"), names(shown(fm)));
		// Back climbs folder by folder and leaves the screen at the category
		tap(shown(fm), "Default");
		assertEquals("Default", ((TextView) fm.findViewById(R.id.file_manager_title)).getText().toString());
		fm.onBackPressed();
		assertEquals("Images", ((TextView) fm.findViewById(R.id.file_manager_title)).getText().toString());
		assertFalse(fm.isFinishing());
		fm.onBackPressed();
		assertTrue(fm.isFinishing());
		// Leaving the screen puts the manager's current folder back at the root.
		assertEquals(0, FFile.Manager.getInstance().current().depth());
	}

	@Test
	public void folderScreenRecreatedShowsOneListThatBackStillLeaves() {
		tap(homeList(), "Images");
		// recreate() destroys the activity and builds it again, as after a configuration change.
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().recreate().get();
		idle();
		// After recreation the main container holds exactly one child, so no second list is
		// stacked on the first.
		assertEquals(1, ((ViewGroup) fm.findViewById(R.id.main)).getChildCount());
		fm.onBackPressed();
		assertTrue(fm.isFinishing());
	}

	@Test
	public void newFolderIsMadeAndAnEmptyOrTakenNameRefused() {
		FileManagerActivity fm = open("Documents");
		click(fm, R.id.btn_new_folder);
		// Two spaces count as an empty name.
		typeAndOk("  ");
		assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
		click(fm, R.id.btn_new_folder);
		typeAndOk("Letters");
		assertEquals(Arrays.asList("Default", "Letters"), names(shown(fm)));
		assertTrue(new File(byName("Letters").getFullPath()).isDirectory());
		click(fm, R.id.btn_new_folder);
		// The same name again is refused with a toast, and the list stays as it was.
		typeAndOk("Letters");
		assertEquals("A folder named Letters already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Default", "Letters"), names(shown(fm)));
	}

	@Test
	public void renameGivesTheSelectedFileANewName() throws Exception {
		FileManagerActivity fm = imagesDefaultWithAPicture();
		select(fm, "beach.png");
		click(fm, R.id.btn_rename);
		// The rename dialog opens holding the file's current name.
		assertEquals("beach.png", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.new_folder_name)).getText().toString());
		typeAndOk("sea.png");
		assertEquals(Arrays.asList("sea.png"), names(shown(fm)));
		assertEquals("Default", byName("sea.png").getParent().getName());
	}

	@Test
	public void moveTakesTheSelectionToAnotherFolderOfTheCategory() throws Exception {
		FileManagerActivity fm = imagesDefaultWithAPicture();
		final FFile beach = byName("beach.png");
		select(fm, "beach.png");
		click(fm, R.id.btn_move);
		// Cancelling the first move dialog leaves the file in place. The dialog is opened again
		// later, once Walks exists.
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back
		idle();
		// Back returns from Default to Images, where Walks is made beside Default and Trips.
		fm.onBackPressed();
		click(fm, R.id.btn_new_folder);
		typeAndOk("Walks");
		tap(shown(fm), "Default");
		select(fm, "beach.png");
		click(fm, R.id.btn_move); // made afresh: the new folder is a target too
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The targets are the category's other folders, with Default left out; item 0 is Trips.
		assertEquals(Arrays.asList((CharSequence) "Trips", "Walks"), Arrays.asList(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(0);
		// The move finishes on another thread and is awaited in two steps: first the database
		// change, then the toast. Afterwards Default is empty and the file exists at its new path.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Trips".equals(FFile.Manager.getInstance().findFileById(beach.getId()).getParent().getName());
			}
		});
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("The file was moved to Trips", ShadowToast.getTextOfLatestToast().toString());
		assertEquals(new ArrayList<String>(), names(shown(fm)));
		assertTrue(new File(FFile.Manager.getInstance().findFileById(beach.getId()).getFullPath()).isFile());
		fm.onBackPressed();
		tap(shown(fm), "Trips");
		assertEquals(Arrays.asList("beach.png"), names(shown(fm)));
	}

	@Test
	public void deleteRemovesTheSelectionAfterConfirming() throws Exception {
		FileManagerActivity fm = imagesDefaultWithAPicture();
		final FFile beach = byName("beach.png");
		select(fm, "beach.png");
		click(fm, R.id.btn_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete 1 item?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion finishes on another thread. The toast marks the end, and only then are the
		// database, the disk and the list checked.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "File deleted".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(FFile.Manager.getInstance().findFileById(beach.getId()));
		assertFalse(new File(beach.getFullPath()).exists());
		assertEquals(new ArrayList<String>(), names(shown(fm)));
	}

	@Test
	public void deleteChangesTheShownListOnTheMainThreadOnly() throws Exception {
		final FileManagerActivity fm = imagesDefaultWithAPicture();
		File beach = new File(byName("beach.png").getFullPath());
		select(fm, "beach.png");
		((FileManagerFragement) fm.getSupportFragmentManager().findFragmentById(R.id.main)).delete();
		// The fragment's delete() was called directly, with no confirm click. This loop waits up
		// to 10 seconds for the file to go, without idling the looper.
		for (int i = 0; i < 500 && beach.exists(); i++)
			Thread.sleep(20); // the main looper does not run meanwhile
		assertFalse(beach.exists());
		// The file is gone from disk while the list still shows it, because nothing has run on the
		// main looper yet. The list changes only once waitUntil idles it.
		assertEquals(Arrays.asList("beach.png"), names(shown(fm)));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return names(shown(fm)).isEmpty();
			}
		});
	}

	@Test
	public void searchListsMatchesWithTheTypedWordHighlightedAndOpensOne() throws Exception {
		land("holiday_notes.pdf", new byte[] { 1 });
		// The MP3 matches only through its tag: the title Summer Holiday holds the searched word,
		// but the file name does not.
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle("Summer Holiday");
		tag.setArtist("The Band");
		tag.setAlbum("Greatest Hits");
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		mp3.write(tag.toBytes());
		// 40 frames of 1152 samples at 44.1 kHz last about 1.04 seconds, which the audio list
		// below shows as 0:01.
		for (int i = 0; i < 40; i++) {
			byte[] frame = new byte[417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			mp3.write(frame);
		}
		land("track01.mp3", mp3.toByteArray());
		launchHome(); // the files page indexes what is there when it starts

		final EditText box = (EditText) home.getFragFiles().getView().findViewById(R.id.search_box);
		final ListView results = (ListView) home.getFragFiles().getView().findViewById(R.id.filemanager_search_results_listview);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The box is cleared and typed into again on each try, so the search runs again
				// while indexing goes on; two results end the wait.
				box.setText("");
				box.setText("holiday");
				return results.getAdapter() != null && results.getAdapter().getCount() == 2;
			}
		});
		assertEquals(View.VISIBLE, results.getVisibility());
		assertTrue(names(results).containsAll(Arrays.asList("holiday_notes.pdf", "track01.mp3")));
		View row = results.getAdapter().getView(names(results).indexOf("holiday_notes.pdf"), null, results);
		Spanned name = (Spanned) ((TextView) row.findViewById(R.id.filemanager_autocomplete_filename)).getText();
		// The first bold span in the name must cover exactly the typed word.
		StyleSpan bold = name.getSpans(0, name.length(), StyleSpan.class)[0];
		assertEquals("holiday", name.subSequence(name.getSpanStart(bold), name.getSpanEnd(bold)).toString());
		row = results.getAdapter().getView(names(results).indexOf("track01.mp3"), null, results);
		String where = ((TextView) row.findViewById(R.id.filemanager_autocomplete_breadcrumb)).getText().toString();
		// The breadcrumb gives the category and folder, then the title, artist and album from the
		// tag, separated by middle dots.
		assertEquals("Audio / Default \u00b7 Summer holiday \u00b7 The Band \u00b7 Greatest Hits", where);

		tap(results, "holiday_notes.pdf");
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A document opens in another app through ACTION_VIEW, carrying the file's path and its
		// MIME type.
		assertEquals("application/pdf", view.getType());
		assertEquals(byName("holiday_notes.pdf").getFullPath(), view.getData().getPath());
		// a song plays, and the files page stays on the home
		tap(results, "track01.mp3");
		assertEquals(AudioPlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, FFile.Manager.getInstance().current().depth());

		// an audio folder lists title, artist, album and duration
		FileManagerActivity fm = open("Audio");
		tap(shown(fm), "Default");
		assertTrue(shown(fm).getAdapter() instanceof FileManagerAudioListAdapter);
		row = shown(fm).getAdapter().getView(0, null, shown(fm));
		assertEquals("Summer Holiday", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("The Band", ((TextView) row.findViewById(R.id.artist)).getText().toString());
		assertEquals("Greatest Hits", ((TextView) row.findViewById(R.id.album)).getText().toString());
		assertEquals("0:01", ((TextView) row.findViewById(R.id.duration)).getText().toString());
	}

	@Test
	public void aZipIsBrowsedAndUncompressed() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// docs/inner/ has no entry of its own, and docs/.. is a file entry whose name climbs out
		// of docs.
		String[] entries = { "docs/readme.txt", "docs/inner/deep.txt", "docs/..", "photo.png" };
		for (String e : entries) {
			zip.putNextEntry(new ZipEntry(e));
			zip.write(e.getBytes());
			zip.closeEntry();
		}
		zip.close();
		land("pack.zip", bytes.toByteArray());
		// the device's free space (Robolectric's StatFs knows none)
		ShadowStatFs.registerStats(Storage.getCurrentStorageFolder(app), 1000, 1000, 1000);
		launchHome(); // to be indexed
		final EditText box = (EditText) home.getFragFiles().getView().findViewById(R.id.search_box);
		final ListView results = (ListView) home.getFragFiles().getView().findViewById(R.id.filemanager_search_results_listview);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Typing once is enough here; the wait lasts until the archive is indexed and is
				// the only match.
				box.setText("pack");
				return results.getAdapter() != null && results.getAdapter().getCount() == 1;
			}
		});
		tap(results, "pack.zip");
		FileManagerActivity fm = started();
		// The archive opens in the folder screen, whose top level shows the folder docs/ and
		// photo.png.
		assertEquals(Arrays.asList("docs/", "photo.png"), names(shown(fm)));
		tap(shown(fm), "docs/");
		tap(shown(fm), "docs/inner/");
		assertEquals(Arrays.asList("docs/inner/deep.txt"), names(shown(fm)));
		fm.onBackPressed();
		// Back climbs one level inside the archive, to the contents of docs/.
		assertEquals(Arrays.asList("docs/inner/", "docs/..", "docs/readme.txt"), names(shown(fm)));

		click(fm, R.id.btn_uncompress);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("extracted");
			}
		});
		// docs/.. would land outside the temp folder
		assertEquals("3 files extracted. 1 entry skipped.", ShadowToast.getTextOfLatestToast());
		// Extracted files are registered by type, like downloads: the text file lands in a folder
		// under Documents and the picture in a folder under Images.
		assertEquals("Documents", byName("deep.txt").getParent().getParent().getName());
		assertEquals("Images", byName("photo.png").getParent().getParent().getName());
		assertTrue(new File(byName("readme.txt").getFullPath()).isFile());

		fm.onBackPressed(); // out of the archive, back in its folder
		assertEquals(Arrays.asList("pack.zip"), names(shown(fm)));
	}
}
