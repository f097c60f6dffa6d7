/*
 * Exercises the file tree model in a Robolectric application. FFile.Manager runs over a database
 * seeded with five locked categories, FileWriter registers downloaded files by type, and FFile
 * operations change the disk and the database together. Each test reaches the manager made in
 * setUp, and category() finds a category by scanning the manager's whole list. Broadcasts sent
 * while files are registered are read back from the application's Robolectric shadow.
 */
package com.app.downloadmanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.app.downloadmanager.AppTestRunner;
import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.PreferencesConstants;
import com.app.downloadmanager.utils.Storage;
import com.app.downloadmanager.utils.ThumbnailGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class FileManagerModelTest {
	private Application app;
	private FFile.Manager manager;

	/** The seeding FragmentFiles and FileManagerFragement give: five locked categories, each with a locked Default folder. */
	private static IFFile seeder(final Application app) {
		return new IFFile() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				int[] names = { R.string.file_manager_video, R.string.file_manager_images, R.string.file_manager_audio,
						R.string.file_manager_archives, R.string.file_manager_documents };
				FFileType[] types = { FFileType.VIDEO, FFileType.IMAGE, FFileType.AUDIO, FFileType.ARCHIVE, FFileType.DOCUMENT };
				// The weights give the order of a listing by weight: Audio 1, Documents 2, Images
				// 3, Archives 4, Video 5. That is the order
				// rootListsCategoriesByWeightAndLsSetsCurrent expects.
				int[] weights = { 5, 3, 1, 4, 2 };
				for (int i = 0; i < 5; i++) {
					// The category is created first because its id, from getId(), becomes the
					// parent of its Default folder.
					FFile cat = new FFile(null, app.getString(names[i]), null, false, null, null, types[i]).create(db);
					cat.setWeight(weights[i], db);
					cat.setLocked(true, db);
					FFile def = new FFile(cat.getId(), app.getString(R.string.file_manager_default), null, false, null, null, cat.getType()).create(db);
					def.setWeight(0, db);
					def.setLocked(true, db);
				}
			}
		};
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The tests below rely on the seeded categories and Default folders being present in the
		// manager returned here.
		manager = FFile.Manager.getInstance(app, seeder(app));
	}

	private File tempFile(String name, byte[] content) throws IOException {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	/**
	 * Categories are the entries at depth 1, just below the root. A missing one fails the test,
	 * with the type as the message.
	 */
	private FFile category(FFileType type) {
		for (FFile f : manager.getAll())
			if (f.depth() == 1 && f.getType() == type)
				return f;
		throw new AssertionError(type);
	}

	@Test
	public void writeLandsEachTypeInItsDefaultFolderAndSendsNewFile() throws Exception {
		// The PDF MIME type carries a parameter after a semicolon and must still map to DOCUMENT.
		String[][] files = { { "clip.mp4", "video/mp4" }, { "pic.png", "image/png" }, { "song.mp3", "audio/mpeg" },
				{ "pack.zip", "application/zip" }, { "doc.pdf", "application/pdf; charset=binary" } };
		FFileType[] types = { FFileType.VIDEO, FFileType.IMAGE, FFileType.AUDIO, FFileType.ARCHIVE, FFileType.DOCUMENT };
		for (int i = 0; i < files.length; i++) {
			File source = tempFile(files[i][0], new byte[] { 1, 2, 3 });
			// With the flag true the source is moved into storage, as the check that it no longer
			// exists shows. The copy case, with false, comes further down.
			FFile f = FileWriter.write(app, files[i][0], source.getPath(), files[i][1], true, -1);
			assertEquals(types[i], f.getType());
			assertEquals("Default", f.getParent().getName());
			assertTrue(f.getParent().isLocked());
			assertEquals(category(types[i]), f.getParent().getParent());
			// moved under its id, the id FragmentDownloads reads from the end of the path
			assertTrue(f.getFullPath().endsWith(File.separator + f.getId()));
			assertEquals(3, new File(f.getFullPath()).length());
			assertFalse(source.exists());
		}
		// One broadcast is sent per registered file, so five files give five intents; the last one
		// has the action new_file.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(5, sent.size());
		assertEquals("new_file", sent.get(4).getAction());

		// an unknown MIME type falls back to the name; copying (extraction) keeps the source
		File mp3 = tempFile("x.mp3", new byte[] { 1 });
		assertEquals(FFileType.AUDIO, FileWriter.write(app, "x.mp3", mp3.getPath(), "application/octet-stream", false, -1).getType());
		assertTrue(mp3.exists());
		// what has no known type, or no file, is not registered
		assertNull(FileWriter.write(app, "x.bin", tempFile("x.bin", new byte[] { 1 }).getPath(), "application/octet-stream", true, -1));
		assertNull(FileWriter.write(app, "gone.mp3", "/no/such/file", "audio/mpeg", true, -1));
		// Six broadcasts: five from the loop and one from x.mp3. The two null results sent none.
		assertEquals(6, shadowOf(app).getBroadcastIntents().size());
		// A name with several dots and an upper-case extension still maps to audio/mpeg.
		assertEquals("audio/mpeg", FileWriter.getMimeType("a.b.MP3"));
		assertNull(FileWriter.getMimeType("folder/"));
	}

	@Test
	public void withTheChosenSecondaryCardGoneFilesLandInTheAppsOwnStorage() throws Exception {
		// Stores the secondary card as the chosen storage. The write below must still give a real
		// file, and the app's temp folder must exist.
		app.getSharedPreferences(PreferencesConstants.PREFRENCES_NAME, 0).edit()
				.putInt(PreferencesConstants.STORAGE_OPTION_PREFRENCES_NAME, PreferencesConstants.SECONDARY_SDCARD_STORAGE_OPTION).commit();
		FFile pic = FileWriter.write(app, "pic.png", tempFile("pic.png", new byte[] { 1 }).getPath(), "image/png", true, -1);
		assertTrue(new File(pic.getFullPath()).isFile());
		assertTrue(Storage.getTempFolder(app).isDirectory());
	}

	@Test
	public void aVideoThumbnailLeavesTheVideoClosed() throws Exception {
		File clip = tempFile("clip.mp4", new byte[] { 1, 2, 3 });
		ThumbnailGenerator.getVideoThumbnail(clip.getPath(), 64);
		// Each descriptor this process has open appears under /proc/self/fd as a link, and none
		// may resolve to the clip once the thumbnail call returns. The clip holds three bytes
		// rather than a real video, so only the closing is checked.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(clip.getCanonicalPath().equals(fd.getCanonicalPath()));
	}

	@Test
	public void rootListsCategoriesByWeightAndLsSetsCurrent() {
		FFile root = manager.current();
		assertTrue(root.isRoot());
		assertEquals(0, root.depth());
		assertNull(root.getParent());
		// WEIGHT with ASC orders by the seeded weights, and ls makes the listed folder the
		// manager's current one.
		ArrayList<FFile> cats = root.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC);
		String names = "";
		for (FFile c : cats)
			names += c.getName() + " ";
		assertEquals("Audio Documents Images Archives Video ", names);
		FFile audio = cats.get(0);
		assertTrue(!audio.isRoot() && audio.isLocked() && audio.isDirectory());
		assertSame(root, audio.getParent());
		// Listing the category moves current to it, and listing its parent moves current back to
		// the root.
		assertEquals("Default", audio.ls(false).get(0).getName());
		assertSame(audio, manager.current());
		audio.getParent().ls(false);
		assertSame(root, manager.current());
	}

	@Test
	public void mkdirRenameMoveAndDeleteActOnDiskAndInTheDatabase() throws Exception {
		FFile audio = category(FFileType.AUDIO);
		assertFalse(audio.contains("Rock"));
		FFile rock = audio.mkdir("Rock");
		assertTrue(audio.contains("Rock"));
		// Depth counts from the root at 0, so a category is 1, Rock is 2, and a file moved into
		// Rock is 3.
		assertEquals(2, rock.depth());
		assertFalse(rock.isLocked());
		assertTrue(new File(rock.getFullPath()).isDirectory());

		rock.renameTo("Metal");
		assertEquals("Metal", manager.findFileById(rock.getId()).getName());
		assertTrue(audio.contains("Metal"));

		FFile song = FileWriter.write(app, "a.mp3", tempFile("a.mp3", new byte[] { 7 }).getPath(), "audio/mpeg", true, -1);
		FFile def = song.getParent();
		// Default's siblings are the other folders of its category, with Default itself left out.
		// Rock, now named Metal, is therefore the only target.
		ArrayList<FFile> targets = def.getSiblings(false);
		assertEquals(1, targets.size());
		assertEquals(rock, targets.get(0));
		String oldPath = song.getFullPath();
		song.move(targets.get(0));
		assertFalse(new File(oldPath).exists());
		FFile moved = manager.findFileById(song.getId());
		assertEquals(rock, moved.getParent());
		assertEquals(3, moved.depth());
		assertTrue(new File(moved.getFullPath()).isFile());
		// Rock's length matches the size of the one file it now holds.
		assertEquals(new File(moved.getFullPath()).length(), rock.length());
		assertTrue(def.ls(false).isEmpty());

		// Deleting the folder removes its contents too: both rows leave the database and both
		// paths leave the disk.
		rock.delete();
		assertNull(manager.findFileById(rock.getId()));
		assertNull(manager.findFileById(song.getId()));
		assertFalse(new File(moved.getFullPath()).exists());
		assertFalse(new File(rock.getFullPath()).exists());
		assertNull(def.getSiblings(false)); // nowhere left to move to
	}
}
