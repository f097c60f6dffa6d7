package com.app.downloadmanager.viewers;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.filemanager.FFile;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

/**
 * An audio file of the player's list. It keeps what the player shows of its FFile, so the list can
 * travel in an Intent extra.
 */
public class Song implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String title;
	private String fullPath;
	private boolean playing;
	private String thumbPath;
	/**
	 * Set before the lookup, so a file without art or with an unreadable tag is not read again for
	 * this object.
	 */
	private boolean thumbChecked;

	public Song(FFile file) {
		id = file.getId();
		name = file.getName();
		title = file.getTitle();
		fullPath = file.getFullPath();
	}

	public String getName() {
		return name;
	}

	/**
	 * The ID3 title, or null when the file has none.
	 */
	public String getTitle() {
		return title;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * Path of the album art taken from the file's ID3v2 tag and kept in the cache folder, or null
	 * when the file has none. The file is read once per song.
	 */
	public String getThumbPath() {
		if (!thumbChecked) {
			thumbChecked = true;
			// The cache file is named by the file's id. When it already exists, it is reused
			// without opening the mp3.
			File thumb = new File(DMApplication.getApplication().getCacheDir(), "album_art_" + id);
			if (thumb.exists()) {
				thumbPath = thumb.getAbsolutePath();
			} else {
				try {
					Mp3File mp3file = new Mp3File(fullPath);
					if (mp3file.hasId3v2Tag()) {
						ID3v2 tag = mp3file.getId3v2Tag();
						byte[] imageData = tag.getAlbumImage();
						if (imageData != null) {
							// thumbPath is set only after the bytes are written and the stream is
							// closed.
							FileOutputStream out = new FileOutputStream(thumb);
							out.write(imageData);
							out.close();
							thumbPath = thumb.getAbsolutePath();
						}
					}
				} catch (Exception e) {
					// No album art when the file or its tag can't be read
				}
			}
		}
		return thumbPath;
	}
}
