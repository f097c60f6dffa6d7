package com.app.downloadmanager.viewers;

import com.app.downloadmanager.filemanager.FFile;

import java.io.Serializable;

/**
 * An image of the viewer's album, made from its FFile so the album can travel in an Intent extra.
 */
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String fullPath;

	/**
	 * Keeps the file's name and path as they are when the Image is made.
	 */
	public Image(FFile file) {
		name = file.getName();
		fullPath = file.getFullPath();
	}

	public String getName() {
		return name;
	}

	public String getFullPath() {
		return fullPath;
	}
}
