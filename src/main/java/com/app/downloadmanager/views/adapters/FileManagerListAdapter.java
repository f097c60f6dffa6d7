package com.app.downloadmanager.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.views.AbstractFilesFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows of categories, folders and files: an icon (the category's or folder's, or the file's
 * thumbnail) and the name, with a checkbox in selection mode.
 */
public class FileManagerListAdapter extends FileManagerAdapter {

	public FileManagerListAdapter(AbstractFilesFragment fragment, ArrayList<FFile> files, HashSet<FFile> selection) {
		super(fragment, files, selection);
	}

	/** The icon of a category (depth 1) or of a folder inside one. */
	static int folderIcon(FFile file) {
		FFileType type = file.getType();
		// Depth 1 is a category. Any other depth gets the folder icons. A type other than the four
		// listed gets the documents icon.
		if (file.depth() == 1) {
			if (type == FFileType.AUDIO) return R.drawable.files_home_icon_audio;
			if (type == FFileType.IMAGE) return R.drawable.files_home_icon_images;
			if (type == FFileType.VIDEO) return R.drawable.files_home_icon_video;
			if (type == FFileType.ARCHIVE) return R.drawable.files_home_icon_zip;
			return R.drawable.files_home_icon_documents;
		}
		if (type == FFileType.AUDIO) return R.drawable.collection_default_icon_audio;
		if (type == FFileType.IMAGE) return R.drawable.collection_default_icon_images;
		if (type == FFileType.VIDEO) return R.drawable.collection_default_icon_video;
		if (type == FFileType.ARCHIVE) return R.drawable.collection_default_icon_zips;
		return R.drawable.collection_default_icon_docs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FFile file = files.get(position);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_manager_folder_item, null);
			vh.name = (TextView) convertView.findViewById(R.id.folder_name);
			vh.icon = (ImageView) convertView.findViewById(R.id.filetype_icon);
			vh.check = (CheckBox) convertView.findViewById(R.id.file_item_select);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.name.setText(file.getName());
		// thumbSize comes from FileManagerAdapter; the grid passes its own size.
		bind(this, vh.icon, thumbSize, vh.check, file);
		return convertView;
	}

	/**
	 * The icon and checkbox of a row of any file adapter: a folder's icon or a file's thumbnail;
	 * the selection checkbox, handled as ArchiveAdapter handles its own, shown in selection mode
	 * and checked for a selected file without counting as a toggle.
	 */
	static void bind(final FileManagerAdapter adapter, ImageView icon, int size, CheckBox check, final FFile file) {
		// Directories never load a thumbnail.
		if (file.isDirectory())
			icon.setImageResource(folderIcon(file));
		else
			adapter.tManager.loadThumb(file, icon, size);
		check.setVisibility(adapter.fragment.isSelectionMode() ? View.VISIBLE : View.GONE);
		// Replaced on every bind because a recycled row now shows a different file, which this
		// listener holds.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!adapter.onCheckedChangeDontTriggerAction) {
					adapter.fragment.updateMultipleItemsSelection(file);
				}
			}
		});
		// The flag brackets setChecked, which calls the new listener at once. Showing a selected
		// file's state therefore never reaches updateMultipleItemsSelection. The flag is one per
		// adapter, so it is set and cleared within this call.
		adapter.onCheckedChangeDontTriggerAction = true;
		check.setChecked(adapter.selection.contains(file));
		adapter.onCheckedChangeDontTriggerAction = false;
	}

	static class ViewHolder {
		TextView name;
		ImageView icon;
		CheckBox check;
	}
}
