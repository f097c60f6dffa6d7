package com.app.downloadmanager.utils.archive;

/**
 * Thrown for an archive format that Archive can't read. Not an IOException: callers tell the two
 * apart.
 */
public class UnsupportedArchiveException extends Exception {
	/**
	 * Exceptions are Serializable; the id is fixed.
	 */
	private static final long serialVersionUID = 1L;

	public UnsupportedArchiveException(String message) {
		super(message);
	}
}
