/*
 * Lists the entries of one folder inside an archive file as rows with a folder or file-type icon
 * and a selection checkbox. The constructor opens the archive from the file's path and MIME type
 * and starts at its root directory. setEntry and showParent then replace currentFolder with the
 * children of another entry and refresh the list. Row checkboxes report toggles to the owning
 * fragment, and the shared selection set decides which rows are drawn checked.
 */
package com.app.downloadmanager.views.adapters;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.filemanager.ThumbnailsManager;
import com.app.downloadmanager.utils.archive.Archive;
import com.app.downloadmanager.utils.archive.Entry;
import com.app.downloadmanager.utils.archive.UnsupportedArchiveException;
import com.app.downloadmanager.views.AbstractFilesFragment;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArchiveAdapter extends BaseAdapter {
	
	public static final String TAG = ArchiveAdapter.class.getSimpleName();
	
	private AbstractFilesFragment fragment;
	private LayoutInflater inflater;
	private Drawable iconZipFolder;
	private Drawable iconUnknown;
	private int rowHeight;
	/**
	 * Entries now selected; only read here to set each checkbox, so the caller keeps it current
	 * and swaps it in with setSelection.
	 */
	private HashSet<Entry> selection;
	
	private FFile archiveFile;
	private Archive archive;
	private ThumbnailsManager tManager;
	/**
	 * Children of the folder being shown; getCount, getItem and getView all index into it.
	 */
	private List<Entry> currentFolder;
	/**
	 * Folder entry being shown; null until setEntry is first called, which isRoot treats as the
	 * root.
	 */
	private Entry currentEntry;
	/**
	 * Auxiliar variable used to don't trigger the onCheckedChanged from the CheckBox
	 * with view that it's recycled.
	 * Set onCheckedChangeDontTriggerAction = false when creating the list;
	 */
	private boolean onCheckedChangeDontTriggerAction = false;
	
	public ArchiveAdapter(AbstractFilesFragment fragment, FFile archiveFile, HashSet<Entry> selection) throws IOException, UnsupportedArchiveException {
		this.fragment = fragment;
		this.archiveFile = archiveFile;
		this.selection = selection;
		this.iconZipFolder = fragment.getActivity().getResources().getDrawable(R.drawable.files_home_icon_zip);
		this.iconUnknown = fragment.getActivity().getResources().getDrawable(R.drawable.file_icon_unknown);
		// Fixed row height in pixels, 60 scaled by the density ratio, e.g. 120 at a ratio of 2.0.
		this.rowHeight = (int) (60 * DMApplication.getScreenDensityRatio());
		// Opening the archive can throw IOException or UnsupportedArchiveException, which the
		// constructor passes on to its caller.
		this.archive = new Archive(archiveFile.getFullPath(), archiveFile.getMime());
		this.tManager = new ThumbnailsManager(fragment.getActivity());
		this.currentFolder = archive.getRootDir();
		this.inflater = LayoutInflater.from(fragment.getActivity());
	}

	/**
	 * The entry must not be null, because its full name is logged before its folder is loaded.
	 */
	public void setEntry(Entry entry) {
		this.currentEntry = entry;
		Log.d(TAG, currentEntry.getFullName());
		this.currentFolder = archive.getDir(entry);
		notifyDataSetChanged();
	}
	
	public Entry getParentEntry() {
		return archive.getParent(currentEntry);
	}
	
	/**
	 * Moves up one level by asking the archive for the parent of currentEntry and showing that
	 * folder.
	 */
	public void showParent() {
		setEntry(getParentEntry());
	}
	
	/**
	 * Counts slashes in the current entry's full name: with zero or one the view counts as the
	 * root, with two or more it does not, e.g. a/ gives 1 and true, a/b/ gives 2 and false; with
	 * no entry set the result is true.
	 */
	public boolean isRoot() {
		boolean result = true;
		if (currentEntry != null) {
			Pattern pattern = Pattern.compile("/");
			Matcher matcher = pattern.matcher(currentEntry.getFullName());
			int i = 0;
			while (matcher.find()) i++;
			Log.d(TAG, currentEntry.getFullName() + " " + i);
			if (i > 1) result = false;
		}
		return result;
	}
	
	public void setSelection(HashSet<Entry> selection) {
		this.selection = selection;
	}
	
	public FFile getFile() {
		return archiveFile;
	}
	
	public Archive getArchive() {
		return archive;
	}
	
	public List<Entry> getItems() {
		return currentFolder;
	}

	@Override
	public int getCount() {
		return currentFolder.size();
	}

	@Override
	public Object getItem(int position) {
		return currentFolder.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Entry entry = currentFolder.get(position);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			// Inflated without a parent, so the row is given AbsListView layout params below to
			// fix its height at rowHeight.
			convertView = inflater.inflate(R.layout.file_manager_archive_entry_item, null);
			
			vh.container = (RelativeLayout) convertView.findViewById(R.id.archive_row_layout);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
			vh.container.setLayoutParams(lp);
			
			vh.entryName = (TextView) convertView.findViewById(R.id.archive_entry_name);
			vh.icon = (ImageView) convertView.findViewById(R.id.archive_filetype_icon);
			vh.check = (CheckBox) convertView.findViewById(R.id.archive_item_select);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.entryName.setText(entry.getDisplayName());
		// Checkboxes are shown only while the fragment is in selection mode.
		vh.check.setVisibility(fragment.isSelectionMode() ? View.VISIBLE : View.GONE);
		String filename = entry.getDisplayName();
		Drawable icon;
		if (entry.isDirectory()) {
			icon = iconZipFolder;
		} else if (filename.lastIndexOf(".") > -1) {
			String extension = filename.substring(filename.lastIndexOf(".")+1);
			FFileType type = FFileType.getFileTypeFromExtension(extension);
			icon = tManager.getDefaultThumb(type);
		} else {
			icon = iconUnknown;
		}
		vh.icon.setImageDrawable(icon);
		// A new listener is set on every bind so a recycled checkbox reports the entry now in this
		// row, not the one it showed before.
		vh.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!onCheckedChangeDontTriggerAction) {
					fragment.updateMultipleItemsSelection(archive, entry);
				}
			}
		});
		// The flag is raised around setChecked so restoring the state from the selection does not
		// count as a user toggle and reach the fragment.
		onCheckedChangeDontTriggerAction = true;
		boolean selected = selection.contains(entry);
		vh.check.setChecked(selected);
		onCheckedChangeDontTriggerAction = false;
		return convertView;
	}
	
	static class ViewHolder {
		TextView entryName;
		ImageView icon;
		CheckBox check;
		RelativeLayout container;
	}
}
