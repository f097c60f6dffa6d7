/*
 * Lists the browser's bookmarks and switches between opening them and selecting them. The
 * selection set is shared with BookmarksAdapter, so each toggle followed by notifyDataSetChanged
 * redraws the marks. setSelectionMode is the one place that clears the set, hides the edit form
 * and swaps the bottom bar and the Edit/Done label. Editing works on exactly one selected bookmark
 * and checks the fields before Bookmarks.update, and deletion asks for confirmation first.
 */
package com.app.downloadmanager.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.browser.Bookmarks;
import com.app.downloadmanager.browser.Bookmarks.BookmarkItem;
import com.app.downloadmanager.browser.Browser;
import com.app.downloadmanager.browser.UrlChecker;
import com.app.downloadmanager.utils.ToastUtils;
import com.app.downloadmanager.views.adapters.BookmarksAdapter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The bookmarks: Add bookmarks the browser's current page, a tap opens one in the browser, Edit
 * starts selection, where the selected one can be edited and the selected ones deleted.
 */
public class FragmentBookmarks extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Final and handed to the adapter by reference, so it is cleared in place and never replaced.
	 */
	private final HashSet<BookmarkItem> selection = new HashSet<BookmarkItem>();
	private boolean selectionMode;
	private BookmarksAdapter adapter;
	private TextView editButton;
	private View bottomBar, editForm;
	private EditText editTitle, editUrl;
	/**
	 * The bookmark the edit form was opened for; saveEdit updates it and compares ids against it.
	 */
	private BookmarkItem editing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bookmarks, container, false);
		ListView list = (ListView) view.findViewById(R.id.bookmarks_list);
		adapter = new BookmarksAdapter(this, selection);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		bottomBar = view.findViewById(R.id.bookmarks_bottom_bar);
		editForm = view.findViewById(R.id.bookmarks_edit_container_include);
		editTitle = (EditText) view.findViewById(R.id.bookmarks_edit_title);
		editUrl = (EditText) view.findViewById(R.id.bookmarks_edit_url);
		editButton = (TextView) view.findViewById(R.id.bookmarks_edit);

		view.findViewById(R.id.bookmarks_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		view.findViewById(R.id.bookmarks_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Browser.addCurrentToBookmarks();
				// Redraws the list so the newly added bookmark shows.
				adapter.notifyDataSetChanged();
			}
		});
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectionMode(!selectionMode);
			}
		});
		view.findViewById(R.id.bookmarks_btn_edit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit needs exactly one selected bookmark; with none or several the button does
				// nothing.
				if (selection.size() == 1)
					showEditForm(selection.iterator().next());
			}
		});
		view.findViewById(R.id.bookmarks_btn_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selection.isEmpty())
					confirmDelete();
			}
		});
		view.findViewById(R.id.edit_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEdit();
			}
		});
		setSelectionMode(false);
		return view;
	}

	public boolean getSelectionMode() {
		return selectionMode;
	}

	/** In selection mode the bookmark is selected or unselected, otherwise it opens in the browser. */
	public void clickOnItem(BookmarkItem item) {
		if (selectionMode) {
			// remove returns false when the item was absent, so one call both unselects and tells
			// the add case apart.
			if (!selection.remove(item))
				selection.add(item);
		} else {
			FragmentHistory.openInBrowser(getActivity(), item.getUrl());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is mapped back to a bookmark through Bookmarks.findByPosition, then the
		// list redraws the changed mark.
		clickOnItem(Browser.getBookmarks().findByPosition(position));
		adapter.notifyDataSetChanged();
	}

	private void setSelectionMode(boolean on) {
		selectionMode = on;
		// Entering or leaving selection always starts from an empty set and a closed form.
		selection.clear();
		editForm.setVisibility(View.GONE);
		bottomBar.setVisibility(on ? View.VISIBLE : View.GONE);
		editButton.setText(on ? "Done" : "Edit");
		adapter.notifyDataSetChanged();
	}

	private void showEditForm(BookmarkItem item) {
		editing = item;
		editTitle.setText(item.getTitle());
		editUrl.setText(item.getUrl());
		editForm.setVisibility(View.VISIBLE);
	}

	private void saveEdit() {
		String title = editTitle.getText().toString().trim();
		String url = editUrl.getText().toString().trim();
		if (title.length() == 0 || url.length() == 0) {
			ToastUtils.displayShort(getActivity(), R.string.bookmarks_edit_fields_cannot_be_empty);
			return;
		}
		UrlChecker checker = new UrlChecker(url);
		// Text the checker would treat as a search is refused rather than saved as a search
		// address.
		if (checker.isSearch()) {
			ToastUtils.displayShort(getActivity(), R.string.bookmarks_edit_invalid_url);
			return;
		}
		// Stored in the checker's normalized form, so the duplicate check below compares like with
		// like.
		url = checker.getValidOrSearchUrl();
		Bookmarks bookmarks = Browser.getBookmarks();
		BookmarkItem other = bookmarks.findByUrl(url);
		// Another bookmark with the same address blocks the save, but the edited one may keep its
		// own address, e.g. when only the title changed.
		if (other != null && other.getId() != editing.getId()) {
			ToastUtils.displayShort(getActivity(), R.string.bookmarks_edit_url_already_bookmarked);
			return;
		}
		bookmarks.update(editing, title, url);
		setSelectionMode(false);
	}

	private void confirmDelete() {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.bookmarks_delete_confirmation)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passed as a list copy of the selection, which setSelectionMode empties
						// right after.
						Browser.getBookmarks().delete(new ArrayList<BookmarkItem>(selection));
						ToastUtils.displayShort(getActivity(), R.string.web_browser_bookmark_removed);
						setSelectionMode(false);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}
}
