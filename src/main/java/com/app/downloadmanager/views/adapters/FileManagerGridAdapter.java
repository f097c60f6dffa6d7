/*
 * Builds each grid cell from an FFile, reusing views through a ViewHolder in the tag, and gives
 * the thumbnail the application's thumbnail size.
 */
package com.app.downloadmanager.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.views.AbstractFilesFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Cells of an image or video folder: the thumbnail (a third of the screen's width) with the name,
 * and a checkbox in selection mode.
 */
public class FileManagerGridAdapter extends FileManagerAdapter {

	public FileManagerGridAdapter(AbstractFilesFragment fragment, ArrayList<FFile> files, HashSet<FFile> selection) {
		super(fragment, files, selection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FFile file = files.get(position);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_manager_grid_item, null);
			vh.thumb = (ImageView) convertView.findViewById(R.id.video_item_thumbnail);
			// The height is set only when a cell is inflated; recycled cells keep it.
			vh.thumb.getLayoutParams().height = app.getThumbnailSize();
			vh.title = (TextView) convertView.findViewById(R.id.video_item_title);
			vh.check = (CheckBox) convertView.findViewById(R.id.file_item_select);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.title.setText(file.getName());
		// Passes app.getThumbnailSize rather than the thumbSize the list adapters use, so the
		// loaded thumbnail matches the height set above.
		FileManagerListAdapter.bind(this, vh.thumb, app.getThumbnailSize(), vh.check, file);
		return convertView;
	}

	static class ViewHolder {
		ImageView thumb;
		TextView title;
		CheckBox check;
	}
}
