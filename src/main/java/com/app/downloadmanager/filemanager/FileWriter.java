package com.app.downloadmanager.filemanager;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Registers files that are on disk with the file manager.
 */
public class FileWriter {
	/** Sent after a file was registered; the file screens refresh on it. */
	public static final String ACTION_NEW_FILE = "new_file";

	/**
	 * Registers the file at path as an FFile called name, of the type contentType gives (or, if
	 * that type is unknown, the type of name's extension), in the folder parentId or, with -1, in
	 * the Default folder of its type. The file goes under the FFile's id into the storage folder:
	 * moved if move, else copied. Sends "new_file". Returns null if the file can't be registered.
	 */
	public static FFile write(Context context, String name, String path, String contentType, boolean move, long parentId) {
		File source = new File(path);
		if (!source.isFile())
			return null;
		String mime = contentType == null ? null : contentType.split(";")[0].trim();
		FFileType type = FFileType.getFileType(mime);
		// A generic type such as "application/octet-stream" falls back to the name, so "song.mp3"
		// still becomes AUDIO.
		if (type == FFileType.UNKNOWN) {
			mime = getMimeType(name);
			type = FFileType.getFileType(mime);
		}
		// Neither the type nor the extension is known: nothing is stored or copied.
		if (type == FFileType.UNKNOWN)
			return null;

		FFile.Manager manager = FFile.Manager.getInstance(context);
		FFile parent = parentId == -1 ? manager.getDefaultFolder(type) : manager.findFileById((int) parentId);
		if (parent == null)
			return null;

		FFile file = new FFile(parent.getId(), name, mime, true, null, null, type);
		if (type == FFileType.AUDIO)
			file.readTags(path);
		try {
			// The row comes first: the destination path is built from the id it gets.
			file.create(manager.db());
		} catch (SQLException e) {
			return null;
		}
		File dest = new File(file.getFullPath());
		dest.getParentFile().mkdirs();
		// renameTo fails across mount points; then the file is copied, and with move the source is
		// deleted only after the copy succeeds.
		if (!move || !source.renameTo(dest)) {
			try {
				copy(new FileInputStream(source), dest);
			} catch (IOException e) {
				file.delete();
				return null;
			}
			if (move)
				source.delete();
		}
		// Sent only on success.
		context.sendBroadcast(new Intent(ACTION_NEW_FILE));
		return file;
	}

	/** The MIME type of a file name by its extension, null if unknown. */
	public static String getMimeType(String name) {
		if (name == null)
			return null;
		// "a.tar.gz" gives "gz"; "README" gives null.
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : FFileType.mimeFromExtension(name.substring(dot + 1));
	}

	/** Writes in into the file to and closes in; archive extraction uses it too. */
	public static void copy(InputStream in, File to) throws IOException {
		// in is closed even if out can't be opened. A failed copy leaves a partial file at to.
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
