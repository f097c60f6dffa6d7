package com.app.downloadmanager.utils.archive;

import com.app.downloadmanager.filemanager.FileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only folder tree of a zip archive (java.util.zip). Other archive kinds throw
 * UnsupportedArchiveException.
 */
public class Archive {
	private final String path;
	/** Every entry by full name, folders included (also those the zip only implies). */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();

	private static final Comparator<Entry> ORDER = new Comparator<Entry>() {
		@Override
		public int compare(Entry a, Entry b) {
			// Folders first, then names ignoring case.
			if (a.isDirectory() != b.isDirectory())
				return a.isDirectory() ? -1 : 1;
			return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
		}
	};

	public Archive(String path, String mime) throws IOException, UnsupportedArchiveException {
		// Parameters are ignored: "application/zip; x=y" passes.
		String m = mime == null ? "" : mime.split(";")[0].trim().toLowerCase();
		if (!m.equals("application/zip") && !m.equals("application/x-zip-compressed") && !m.equals("application/x-zip"))
			throw new UnsupportedArchiveException("Unsupported archive type: " + mime);
		this.path = path;
		ZipFile zip = new ZipFile(path);
		try {
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				// Backslashes become '/' and leading slashes go, so "\a\b.txt" and "/a/b.txt" both
				// give "a/b.txt"; a name of only slashes is skipped.
				String name = ze.getName().replace('\\', '/');
				while (name.startsWith("/"))
					name = name.substring(1);
				if (name.length() == 0)
					continue;
				// The stored name is kept for extract(), since ZipFile.getEntry needs it
				// unchanged.
				Entry entry = new Entry(name, ze.isDirectory() ? 0 : ze.getSize(), ze.getName());
				// A later entry with the same name replaces an earlier one, so an explicit folder
				// replaces the one implied before it.
				entries.put(name, entry);
				// Folders a zip leaves implicit ("a/b/c.txt" without "a/" and "a/b/")
				for (String p = entry.getParentName(); p.length() > 0 && !entries.containsKey(p); p = entries.get(p).getParentName())
					entries.put(p, new Entry(p, 0, null));
			}
		} finally {
			zip.close();
		}
	}

	public List<Entry> getRootDir() {
		return getDir(null);
	}

	/** The entries directly inside dir (null: the top level), folders first. */
	public List<Entry> getDir(Entry dir) {
		// Only direct children: the parent name must equal parent exactly.
		String parent = dir == null ? "" : dir.getFullName();
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : entries.values())
			if (e.getParentName().equals(parent))
				list.add(e);
		Collections.sort(list, ORDER);
		return list;
	}

	/** The folder holding entry, or null for a top-level entry or null. */
	public Entry getParent(Entry entry) {
		// Top-level entries have parent "", which is never a key, so they give null.
		return entry == null ? null : entries.get(entry.getParentName());
	}

	/** Every file (not folder) of the archive. */
	public List<Entry> getAllFiles() {
		return getAllFilesInDir(null);
	}

	/** Every file below dir at any depth (null: the whole archive); empty for a file. */
	public List<Entry> getAllFilesInDir(Entry dir) {
		List<Entry> list = new ArrayList<Entry>();
		if (dir != null && !dir.isDirectory())
			return list;
		// Folder names end in '/', so prefix "a/" matches "a/b/c.txt" but not "ab/x".
		String prefix = dir == null ? "" : dir.getFullName();
		for (Entry e : entries.values())
			if (!e.isDirectory() && e.getFullName().startsWith(prefix))
				list.add(e);
		return list;
	}

	/** Writes the file entry to the file destination, in a folder that exists. */
	public void extract(Entry entry, String destination) throws IOException {
		// The zip is opened again for each extraction.
		ZipFile zip = new ZipFile(path);
		try {
			// Only for file entries: a folder the zip only implies has no zipName.
			FileWriter.copy(zip.getInputStream(zip.getEntry(entry.zipName)), new File(destination));
		} finally {
			zip.close();
		}
	}
}
