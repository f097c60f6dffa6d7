/*
 * Builds small zip files on disk and checks that Archive shows them as a folder tree, walks
 * parents and children, counts files and extracts an entry, and that a RAR MIME type is refused
 * when the Archive is constructed. TemporaryFolder gives each test its own directory.
 */
package com.app.downloadmanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.app.downloadmanager.utils.archive.Archive;
import com.app.downloadmanager.utils.archive.Entry;
import com.app.downloadmanager.utils.archive.UnsupportedArchiveException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins the entries' full names with single spaces. The trim drops the trailing space, and an
	 * empty list gives an empty string.
	 */
	private static String names(List<Entry> entries) {
		String s = "";
		for (Entry e : entries)
			s += e.getFullName() + " ";
		return s.trim();
	}

	@Test
	public void zipTreeListsExtractsAndCountsFiles() throws Exception {
		File zip = tmp.newFile("a.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// "a/" and "a/b/" are only implied by their files; "e/" is an explicit empty folder
		for (String name : new String[] { "top.txt", "a/b/c.txt", "a/d.txt", "e/" }) {
			out.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/"))
				out.write(name.getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();

		Archive archive = new Archive(zip.getPath(), "application/zip");
		List<Entry> root = archive.getRootDir();
		// The root shows a/ and e/ as folders, though a/ has no entry of its own and exists only
		// through the paths of its files.
		assertEquals("a/ e/ top.txt", names(root));
		Entry a = root.get(0);
		List<Entry> inA = archive.getDir(a);
		assertEquals("a/b/ a/d.txt", names(inA));
		Entry c = archive.getDir(inA.get(0)).get(0);
		assertEquals("c.txt", c.getDisplayName());
		// 9 is the byte length of the UTF-8 text "a/b/c.txt", which was written as this entry's
		// content.
		assertEquals(9, c.getSize());
		assertEquals(inA.get(0), archive.getParent(c));
		assertEquals("b", archive.getParent(c).getDisplayName());
		assertNull(archive.getParent(a));

		// Counts reach into subfolders: a/ holds c.txt and d.txt, e/ holds nothing, and the whole
		// archive holds three files because the folder entry e/ is not counted.
		assertEquals(2, archive.getAllFilesInDir(a).size());
		assertEquals(0, archive.getAllFilesInDir(root.get(1)).size());
		assertEquals(3, archive.getAllFiles().size());

		File dest = new File(tmp.getRoot(), "c.txt");
		archive.extract(c, dest.getPath());
		assertEquals("a/b/c.txt", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
	}

	@Test
	public void anArchiveThatIsNotAZipIsUnsupported() throws Exception {
		File rar = tmp.newFile("a.rar");
		try {
			new Archive(rar.getPath(), "application/x-rar-compressed");
			fail();
		} catch (UnsupportedArchiveException expected) {
		}
	}
}
