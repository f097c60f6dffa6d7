/*
 * Builds each audio row from an FFile, reusing row views through a ViewHolder kept in the view's
 * tag. Like the other file adapters, it passes the icon and checkbox to
 * FileManagerListAdapter.bind.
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
 * Rows of an audio folder: album art, the title (the name when the file has none), artist - album
 * and the duration, with a checkbox in selection mode.
 */
public class FileManagerAudioListAdapter extends FileManagerAdapter {

	public FileManagerAudioListAdapter(AbstractFilesFragment fragment, ArrayList<FFile> files, HashSet<FFile> selection) {
		super(fragment, files, selection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FFile file = files.get(position);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_manager_audio_item, null);
			vh.icon = (ImageView) convertView.findViewById(R.id.filetype_icon);
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.info = convertView.findViewById(R.id.song_info);
			vh.artist = (TextView) convertView.findViewById(R.id.artist);
			vh.dash = convertView.findViewById(R.id.dash);
			vh.album = (TextView) convertView.findViewById(R.id.album);
			vh.duration = (TextView) convertView.findViewById(R.id.duration);
			vh.check = (CheckBox) convertView.findViewById(R.id.file_item_select);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.title.setText(file.getTitle() != null ? file.getTitle() : file.getName());
		String artist = file.getArtist(), album = file.getAlbum();
		// The artist and album line is hidden only when both are missing.
		vh.info.setVisibility(artist == null && album == null ? View.GONE : View.VISIBLE);
		// Empty text clears what a recycled row showed before.
		vh.artist.setText(artist != null ? artist : "");
		vh.album.setText(album != null ? album : "");
		// The dash shows only between two values; with only an artist, the line shows just the
		// artist.
		vh.dash.setVisibility(artist != null && album != null ? View.VISIBLE : View.GONE);
		// A duration of zero or less leaves the field empty; otherwise the formatted string is
		// trimmed of surrounding spaces.
		vh.duration.setText(file.getDuration() > 0 ? getDurationString(file.getDuration()).trim() : "");
		FileManagerListAdapter.bind(this, vh.icon, thumbSize, vh.check, file);
		return convertView;
	}

	/**
	 * Holds the row's views so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title, artist, album, duration;
		View info, dash;
		CheckBox check;
	}
}
