/*
 * Shows the browser's bookmarks as rows with title, URL, favicon and a selection checkbox. The
 * bookmarks are read from Browser at construction and can be replaced with setBookmarks. Rows are
 * looked up by position, while getItem looks a bookmark up by its id. Toggling a row's checkbox
 * passes that bookmark to the fragment, and the selection set decides how each row is drawn.
 */
package com.app.downloadmanager.views.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.browser.Bookmarks;
import com.app.downloadmanager.browser.Browser;
import com.app.downloadmanager.views.FragmentBookmarks;

import java.util.HashSet;

public class BookmarksAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public static final String TAG = BookmarksAdapter.class.getSimpleName();
	private Context context;
	private FragmentBookmarks fragment;
	private HashSet<Bookmarks.BookmarkItem> selection;
	private Bookmarks bookmarks;
	private boolean onCheckedChangeDontTriggerAction = false;
	
	public BookmarksAdapter(FragmentBookmarks fragment, HashSet<Bookmarks.BookmarkItem> selection) {
		this.context = fragment.getActivity();
		this.fragment = fragment;
		this.bookmarks = Browser.getBookmarks();
		this.selection = selection;
	}

	@Override
	public int getCount() {
		// With no bookmarks loaded the list is empty instead of failing.
		return bookmarks != null ? bookmarks.size() : 0;
	}

	@Override
	public Object getItem(int bookmarkItemId) {
		return bookmarks.findById(bookmarkItemId);
	}
	
	public Bookmarks getItems() {
		return bookmarks;
	}

	public void setBookmarks(Bookmarks bookmarks) {
		this.bookmarks = bookmarks;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the bookmarks' own ids, found through their position.
		return bookmarks.findByPosition(position).getId();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup viewGroup) {
		final Bookmarks.BookmarkItem item = bookmarks.findByPosition(position);
		final ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Premium users get a different row layout; the holder reads both with the same view
			// ids.
			if (!DMApplication.isPremium()) {
				convertView = inflater.inflate(R.layout.bookmark_item, null);
			} else {
				convertView = inflater.inflate(R.layout.bookmark_item_premium, null);
			}
			
			vh.title = (TextView) convertView.findViewById(R.id.bookmarks_item_title);
			vh.url = (TextView) convertView.findViewById(R.id.bookmarks_item_url);
			vh.favicon = (ImageView) convertView.findViewById(R.id.bookmarks_item_favicon);
			vh.selected = (CheckBox) convertView.findViewById(R.id.bookmark_item_select);
			// The favicon view is held at 32 by 32 whatever the size of the stored bitmap.
			vh.favicon.setMinimumHeight(32);
			vh.favicon.setMinimumWidth(32);
			vh.favicon.setMaxHeight(32);
			vh.favicon.setMaxWidth(32);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		vh.selected.setVisibility(fragment.getSelectionMode() ? View.VISIBLE : View.GONE);
		// Rebound on each call so a recycled row's checkbox reports the bookmark it now shows.
		vh.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!onCheckedChangeDontTriggerAction) {
					fragment.clickOnItem(item);
				}
			}
		});
		// The flag stops the setChecked calls below from reaching fragment.clickOnItem.
		onCheckedChangeDontTriggerAction = true;
		if (selection.contains(item)) {
			vh.selected.setChecked(true);
		} else {
			vh.selected.setChecked(false);
		}
		onCheckedChangeDontTriggerAction = false;
		
		// A new drawable wraps the bookmark's favicon bitmap on each bind.
		Drawable faviconImg = new BitmapDrawable(context.getResources(), item.getFavicon());
		faviconImg.setBounds(0, 0, 32, 32);
		vh.title.setText(item.getTitle());
		vh.url.setText(item.getUrl());
		vh.favicon.setImageDrawable(faviconImg);
		return convertView;
	}
	
	public void setSelection(HashSet<Bookmarks.BookmarkItem> selection) {
		this.selection = selection;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}

	@Override
	public void onClick(View v) {

	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView title;
		TextView url;
		ImageView favicon;
		CheckBox selected;
	}
}
