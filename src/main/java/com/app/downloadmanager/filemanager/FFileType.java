/*
 * Sorts files into five categories by MIME type or extension. A static block fills two lookup
 * tables from "extension mime" pairs. getFileType strips parameters and case from a MIME string,
 * looks it up, and falls back to the part before the slash. getMimeType asks a server for a URL's
 * content type over HTTP.
 */
package com.app.downloadmanager.filemanager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * The five file categories. value() indexes per-category arrays (0..4); UNKNOWN is -1.
 */
public enum FFileType {
	VIDEO(0), IMAGE(1), AUDIO(2), ARCHIVE(3), DOCUMENT(4), UNKNOWN(-1);

	/**
	 * Maps an extension to its first listed MIME type; MIME_TYPE below maps a MIME type to its
	 * category.
	 */
	private static final HashMap<String, String> EXT_MIME = new HashMap<String, String>();
	private static final HashMap<String, FFileType> MIME_TYPE = new HashMap<String, FFileType>();

	static {
		// Each string holds comma-separated "extension mime" pairs with one space between. An
		// extension of "-" links a MIME type to the category without giving any extension that
		// type.
		add(VIDEO, "mp4 video/mp4,m4v video/x-m4v,3gp video/3gpp,3g2 video/3gpp2,mkv video/x-matroska,webm video/webm,"
				+ "avi video/x-msvideo,mov video/quicktime,wmv video/x-ms-wmv,flv video/x-flv,mpg video/mpeg,mpeg video/mpeg,ts video/mp2t");
		add(IMAGE, "jpg image/jpeg,jpeg image/jpeg,png image/png,gif image/gif,bmp image/bmp,webp image/webp,ico image/x-icon,"
				+ "tif image/tiff,tiff image/tiff");
		add(AUDIO, "mp3 audio/mpeg,m4a audio/mp4,aac audio/aac,ogg audio/ogg,oga audio/ogg,wav audio/x-wav,flac audio/flac,"
				+ "wma audio/x-ms-wma,amr audio/amr,mid audio/midi,midi audio/midi,- application/ogg");
		add(ARCHIVE, "zip application/zip,rar application/x-rar-compressed,7z application/x-7z-compressed,tar application/x-tar,"
				+ "gz application/gzip,tgz application/gzip,bz2 application/x-bzip2,- application/x-zip-compressed,- application/x-zip,"
				+ "- application/x-rar,- application/x-gzip,- application/x-compressed");
		add(DOCUMENT, "pdf application/pdf,txt text/plain,htm text/html,html text/html,xml text/xml,csv text/csv,rtf application/rtf,"
				+ "doc application/msword,docx application/vnd.openxmlformats-officedocument.wordprocessingml.document,"
				+ "xls application/vnd.ms-excel,xlsx application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,"
				+ "ppt application/vnd.ms-powerpoint,pptx application/vnd.openxmlformats-officedocument.presentationml.presentation,"
				+ "odt application/vnd.oasis.opendocument.text,ods application/vnd.oasis.opendocument.spreadsheet,"
				+ "odp application/vnd.oasis.opendocument.presentation,epub application/epub+zip,json application/json,- application/xml");
	}

	private static void add(FFileType type, String pairs) {
		for (String pair : pairs.split(",")) {
			String[] p = pair.split(" ");
			// The containsKey check keeps the first MIME type seen for an extension. A pair
			// without a space would throw while the class initializes.
			if (!p[0].equals("-") && !EXT_MIME.containsKey(p[0]))
				EXT_MIME.put(p[0], p[1]);
			// Runs for every pair, so a MIME type listed under two categories ends up in the later
			// one.
			MIME_TYPE.put(p[1], type);
		}
	}

	private final int value;

	private FFileType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Linear search over the constants; any number other than 0..4 gives UNKNOWN.
	 */
	static FFileType fromValue(int value) {
		for (FFileType t : values())
			if (t.value == value)
				return t;
		return UNKNOWN;
	}

	/** The MIME type of a file extension (without the dot), or null if it is not known. */
	static String mimeFromExtension(String ext) {
		// Locale.US keeps lowercasing stable whatever the device locale, so "JPG" finds "jpg".
		return ext == null ? null : EXT_MIME.get(ext.toLowerCase(Locale.US));
	}

	public static FFileType getFileType(String mime) {
		if (mime == null)
			return UNKNOWN;
		// "Text/HTML; charset=UTF-8" becomes "text/html", which the table maps to DOCUMENT.
		String m = mime.split(";")[0].trim().toLowerCase(Locale.US);
		FFileType t = MIME_TYPE.get(m);
		if (t != null)
			return t;
		// Types absent from the table go by their prefix: "video/x-foo" gives VIDEO, while an
		// unlisted "application/..." gives UNKNOWN.
		if (m.startsWith("video/"))
			return VIDEO;
		if (m.startsWith("image/"))
			return IMAGE;
		if (m.startsWith("audio/"))
			return AUDIO;
		if (m.startsWith("text/"))
			return DOCUMENT;
		return UNKNOWN;
	}

	public static FFileType getFileTypeFromExtension(String ext) {
		return getFileType(mimeFromExtension(ext));
	}

	/**
	 * Asks the server for the content type of url (HEAD, or GET when HEAD is refused).
	 * Blocks: call it off the UI thread.
	 */
	public static String getMimeType(String url) throws IOException {
		String type = null;
		// HEAD is tried first. GET runs only when HEAD gets 405 or 501.
		for (String method : new String[] { "HEAD", "GET" }) {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setRequestMethod(method);
			// Sends the request; a network failure throws IOException out of this method.
			int code = c.getResponseCode();
			type = c.getContentType();
			c.disconnect();
			// Needs both a status below 400 and a Content-Type header; "application/pdf; name=a"
			// returns "application/pdf".
			if (code < 400 && type != null)
				return type.split(";")[0].trim();
			if (code != HttpURLConnection.HTTP_BAD_METHOD && code != HttpURLConnection.HTTP_NOT_IMPLEMENTED)
				break;
		}
		// Reached when a response stops the loop or when GET fails as well.
		throw new IOException("No content type for " + url);
	}
}
