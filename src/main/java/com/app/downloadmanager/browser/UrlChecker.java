package com.app.downloadmanager.browser;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/** Tells what was typed in the address bar: an address (made a loadable URL) or words to search the web for. */
public class UrlChecker {

	static final String SEARCH_URL = "http://www.google.com/search?q=";
	/**
	 * http, https, ftp and file URLs pass as typed if they have no spaces; about:, javascript: and
	 * data: take any text after the colon.
	 */
	private static final Pattern SCHEME = Pattern.compile("^(https?|ftp|file)://\\S+$|^(about|javascript|data):.*$", Pattern.CASE_INSENSITIVE);
	/**
	 * A bare host with an optional port and path, e.g. example.com:8080/a. A single word such as
	 * foo is searched.
	 */
	private static final Pattern ADDRESS = Pattern.compile(
			"^(localhost|\\d{1,3}(\\.\\d{1,3}){3}|([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,})(:\\d{1,5})?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

	private final String url;
	private final boolean search;

	public UrlChecker(String typed) {
		String text = typed.trim();
		if (SCHEME.matcher(text).matches()) {
			url = text;
			search = false;
		} else if (ADDRESS.matcher(text).matches()) {
			url = "http://" + text;
			search = false;
		} else {
			String query;
			try {
				// Encoded so spaces and & keep the query intact, e.g. "a b&c" becomes a+b%26c.
				query = URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				query = text;
			}
			url = SEARCH_URL + query;
			search = true;
		}
	}

	public String getValidOrSearchUrl() {
		return url;
	}

	public boolean isSearch() {
		return search;
	}

	/** The host of the address, for the statistics. */
	public String getWebSiteAdress() {
		String host = Uri.parse(url).getHost();
		// Opaque URLs such as about: or javascript: have no host, so the whole URL is returned.
		return host != null ? host : url;
	}
}
