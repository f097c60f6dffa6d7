/*
 * Shows the browser history in an expandable list and opens a tapped entry through Home.
 * onCreateView wires the list and the close and clear buttons, then calls load. load rebuilds the
 * parallel lists groupTitles and groups from Browser.getHistory and refreshes the inner adapter.
 * The adapter reads those lists by position, so any change to them must be followed by
 * notifyDataSetChanged, as load does.
 */
package com.app.downloadmanager.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.browser.Browser;
import com.app.downloadmanager.browser.History;
import com.app.downloadmanager.browser.History.HistoryItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The browser's history grouped as today, last 7 days, last 30 days, older and most visited (empty
 * groups are left out). A tapped page opens in the browser.
 */
public class FragmentHistory extends Fragment {

	static final int MOST_VISITED = 10;
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Parallel to groups: index g of each list is the same group. Only addGroup appends, and it
	 * appends to both at once.
	 */
	private final ArrayList<String> groupTitles = new ArrayList<String>();
	private final ArrayList<List<HistoryItem>> groups = new ArrayList<List<HistoryItem>>();
	private ExpandableListView list;
	private HistoryAdapter adapter;

	/** Hands the URL to Home as a link to view (Home.onNewIntent and onResume load it) and closes the screen. */
	static void openInBrowser(Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), activity, Home.class);
		// CLEAR_TOP removes any activities above an existing Home in the task before the link
		// reaches it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history, container, false);
		list = (ExpandableListView) view.findViewById(R.id.history_list);
		adapter = new HistoryAdapter();
		list.setAdapter(adapter);
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// groups holds only the non-empty groups the adapter reports, so the positions
				// index it directly. Returning true marks the click as handled.
				openInBrowser(getActivity(), groups.get(groupPosition).get(childPosition).getUrl());
				return true;
			}
		});
		view.findViewById(R.id.history_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		view.findViewById(R.id.history_clear_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setMessage(R.string.history_clear_confirm_msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Browser.getHistory().clear();
								// Rebuilds the groups so the list reflects the cleared history.
								load();
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
			}
		});
		// Runs last because load writes to both list and adapter.
		load();
		return view;
	}

	private void load() {
		groupTitles.clear();
		groups.clear();
		History history = Browser.getHistory();
		if (history != null) {
			Calendar cal = Calendar.getInstance();
			// Midnight at the start of the current local day, from which the date groups are
			// measured.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long today = cal.getTimeInMillis();
			// Lower bounds for today, last 7 days (today plus the six days before), last 30 days
			// and older. Example: with today at D 00:00, a visit on D-3 at 10:00 is below today
			// but not below today - 6 days, so it joins the last 7 days group.
			long[] starts = { today, today - 6 * DAY, today - 29 * DAY, Long.MIN_VALUE };
			int[] titles = { R.string.history_today, R.string.history_last_7, R.string.history_last_30, R.string.history_older };
			List<HistoryItem> items = history.getItems();
			// First item not yet placed, carried over between groups. Every visit time is at least
			// Long.MIN_VALUE, so the older group takes all that remain and each item lands in
			// exactly one date group.
			int next = 0;
			for (int g = 0; g < starts.length; g++) {
				List<HistoryItem> group = new ArrayList<HistoryItem>();
				// Newest first, so each group takes the items up to its start.
				while (next < items.size() && items.get(next).getLastVisit() >= starts[g])
					group.add(items.get(next++));
				addGroup(getString(titles[g]), group);
			}
			// These items can also appear in a date group; MOST_VISITED is the count asked of the
			// history.
			addGroup(getString(R.string.history_most_visited), history.getMostVisited(MOST_VISITED));
		}
		// Also runs when the history is null, leaving the list empty.
		adapter.notifyDataSetChanged();
		// Expands each group after the adapter reports them, so the list opens fully expanded.
		for (int g = 0; g < groups.size(); g++)
			list.expandGroup(g);
	}

	private void addGroup(String title, List<HistoryItem> items) {
		// Dropping empty lists hides their titles and keeps both lists the same length.
		if (!items.isEmpty()) {
			groupTitles.add(title);
			groups.add(items);
		}
	}

	private class HistoryAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupTitles.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions, which shift whenever load rebuilds the groups; hasStableIds
			// therefore returns false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.history_group, parent, false);
			((TextView) convertView.findViewById(R.id.group_title)).setText(groupTitles.get(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.history_item, parent, false);
			HistoryItem item = groups.get(groupPosition).get(childPosition);
			((TextView) convertView.findViewById(R.id.history_item_title)).setText(item.getTitle());
			((TextView) convertView.findViewById(R.id.history_item_url)).setText(item.getUrl());
			ImageView favicon = (ImageView) convertView.findViewById(R.id.history_item_favicon);
			// A recycled row may still show another item's favicon, so both branches set the
			// image.
			if (item.getFavicon() != null)
				favicon.setImageBitmap(item.getFavicon());
			else
				favicon.setImageResource(R.drawable.ic_launcher);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for the child click listener set in onCreateView to
			// fire.
			return true;
		}
	}
}
