/*
 * Feeds the browser's search suggestion list: each row shows a page title and URL with each word
 * of the typed text highlighted. setPattern must be called with the typed text before rows are
 * drawn, since getView passes it to highlight for both lines and renders the result as HTML.
 * setItems replaces the list without notifying observers.
 */
package com.app.downloadmanager.views.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.browser.WebPageItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BrowserSearchSuggestionsAdapter extends BaseAdapter {

	public static final String TAG = BrowserSearchSuggestionsAdapter.class.getSimpleName();
	private ArrayList<WebPageItem> items;
	private Context context;
	private String pattern;
	/**
	 * Loaded once from assets: regular for titles, light italic for URLs.
	 */
	private Typeface regular,italic;

	public BrowserSearchSuggestionsAdapter(Context c, ArrayList<WebPageItem> items) {
		this.items = items;
		this.context = c;
		this.regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setItems(ArrayList<WebPageItem> items) {
		this.items = items;
	}

	public ArrayList<WebPageItem> getItems() {
		return items;
	}

	public void setPattern(String patt) {
		this.pattern = patt;
	}

	/** The text with each word of the typed pattern shown bold and white, as HTML. */
	static String highlight(String text, String pattern) {
		// Splits on runs of whitespace; one-character words are skipped, so typing a single letter
		// highlights nothing.
		String[] words = pattern.split("\\s+");
		try {
			for (String word : words) {
				if (word.length() > 1) {
					// Pattern.quote makes the word match literally, (?i) ignores case and
					// quoteReplacement keeps $ and backslashes literal; each match becomes the
					// typed word itself inside the tags, e.g. typing news turns News into a bold
					// white news.
					text = text.replaceAll("(?i)" + Pattern.quote(word), Matcher.quoteReplacement("<font color='#ffffff'><b>" + word + "</b></font>"));
				}
			}
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		}
		return text;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WebPageItem item = items.get(position);
		final ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.browser_search_suggestions_item, null);
			vh.title = (TextView) convertView.findViewById(R.id.browser_autocomplete_title);
			vh.title.setTypeface(regular);
			vh.url = (TextView) convertView.findViewById(R.id.browser_autocomplete_url);
			vh.url.setTypeface(italic);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		String title = highlight(item.getTitle(), pattern);
		String url = highlight(item.getUrl(), pattern);
		// Html.fromHtml turns the inserted font and b tags into styled text.
		vh.title.setText(Html.fromHtml(title));
		vh.url.setText(Html.fromHtml(url));
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView url;
	}

}
