package com.app.downloadmanager.utils.archive;

/**
 * One file or folder of an Archive. The full name is the path inside the archive; folders end
 * with '/'.
 */
public class Entry {
	private final String fullName;
	private final long size;
	/** The name in the zip file, null for a folder the zip only implies. */
	final String zipName;

	Entry(String fullName, long size, String zipName) {
		this.fullName = fullName;
		// ZipEntry gives -1 for an unknown size; it is stored as 0.
		this.size = size < 0 ? 0 : size;
		this.zipName = zipName;
	}

	public String getFullName() {
		return fullName;
	}

	/** The last part of the full name, without the folder's '/'. */
	public String getDisplayName() {
		// "a/b/" gives "b"; "a/c.txt" gives "c.txt".
		String n = isDirectory() ? fullName.substring(0, fullName.length() - 1) : fullName;
		return n.substring(n.lastIndexOf('/') + 1);
	}

	/** Uncompressed size in bytes. */
	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return fullName.endsWith("/");
	}

	/** Full name of the folder holding this entry, "" at the top level. */
	String getParentName() {
		String n = isDirectory() ? fullName.substring(0, fullName.length() - 1) : fullName;
		// "a/b/c.txt" gives "a/b/", "a/b/" gives "a/", "x.txt" gives "".
		return n.substring(0, n.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(Object o) {
		// Equal by full name only; size and zipName don't count.
		return o instanceof Entry && ((Entry) o).fullName.equals(fullName);
	}

	@Override
	public int hashCode() {
		return fullName.hashCode();
	}

	@Override
	public String toString() {
		return fullName;
	}
}
