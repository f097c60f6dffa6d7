/*
 * Lists file search hits from an FFile list that the caller replaces through setItems and
 * setPattern. Each row shows a folder icon or the type's default thumbnail, the name, and a line
 * built by describe. Both texts go through BrowserSearchSuggestionsAdapter.highlight with the
 * current pattern and are rendered with Html.fromHtml.
 */
package com.app.downloadmanager.views.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.ThumbnailsManager;

import java.util.ArrayList;

/**
 * Search hits of the files page: the name and, below it, the folders it is in and its title,
 * artist and album, with each typed word shown bold and white as in BrowserSearchSuggestionsAdapter.
 */
public class FilemanagerSearchSuggestionsAdapter extends BaseAdapter {

	private ArrayList<FFile> items;
	private Context context;
	private String pattern;
	private Typeface regular, italic;
	private ThumbnailsManager tManager;

	public FilemanagerSearchSuggestionsAdapter(Context c, ArrayList<FFile> items) {
		this.items = items;
		this.context = c;
		// Both fonts are loaded once per adapter and applied only when a row is inflated.
		this.regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
		this.tManager = new ThumbnailsManager(c);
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

	public void setItems(ArrayList<FFile> items) {
		this.items = items;
	}

	public void setPattern(String patt) {
		this.pattern = patt;
	}

	/** "Audio / Default", then the title, artist and album the file has. */
	private static String describe(FFile file) {
		String where = "";
		// Each ancestor with depth above 0 is prepended, so the root is left out and the nearest
		// folder ends up last.
		for (FFile p = file.getParent(); p != null && p.depth() > 0; p = p.getParent())
			where = where.length() == 0 ? p.getName() : p.getName() + " / " + where;
		String[] tags = { file.getTitle(), file.getArtist(), file.getAlbum() };
		// Null tags are skipped, and each present one is appended after a middle dot. A file
		// directly in the root with only an artist therefore gives a line starting with the dot.
		for (String tag : tags)
			if (tag != null)
				where += " \u00b7 " + tag;
		return where;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FFile file = items.get(position);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.filemanager_search_suggestions_item, null);
			vh.icon = (ImageView) convertView.findViewById(R.id.search_results_icon);
			vh.name = (TextView) convertView.findViewById(R.id.filemanager_autocomplete_filename);
			vh.name.setTypeface(regular);
			vh.where = (TextView) convertView.findViewById(R.id.filemanager_autocomplete_breadcrumb);
			vh.where.setTypeface(italic);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Files show only their type's default thumbnail here, with no per-file thumbnail loaded.
		if (file.isDirectory())
			vh.icon.setImageResource(FileManagerListAdapter.folderIcon(file));
		else
			vh.icon.setImageDrawable(tManager.getDefaultThumb(file.getType()));
		vh.name.setText(Html.fromHtml(BrowserSearchSuggestionsAdapter.highlight(file.getName(), pattern)));
		// The describe line is highlighted too, so a match in a folder name or tag is also shown
		// bold.
		vh.where.setText(Html.fromHtml(BrowserSearchSuggestionsAdapter.highlight(describe(file), pattern)));
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView where;
	}
}
