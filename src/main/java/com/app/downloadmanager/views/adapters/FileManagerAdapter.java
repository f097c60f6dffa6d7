/*
 * Base adapter for file lists in the file manager: it holds the files, the selection set and sizes
 * shared by rows, and its own getView builds no row. The constructor reads the first file's depth,
 * the screen density and the app's memory class, from which it derives a cache size.
 * getDurationString formats a number of seconds as minutes and seconds.
 */
package com.app.downloadmanager.views.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.ThumbnailsManager;
import com.app.downloadmanager.views.AbstractFilesFragment;

import java.util.ArrayList;
import java.util.HashSet;

public class FileManagerAdapter extends BaseAdapter {

	public static final String TAG = FileManagerAdapter.class.getSimpleName();

	protected ArrayList<FFile> files;
	protected HashSet<FFile> selection;
	protected Context context;
	/**
	 * Depth of the first file; stays 0 when the list is null or empty.
	 */
	protected int depth;
	protected ThumbnailsManager tManager;
	protected boolean onCheckedChangeDontTriggerAction = false;
	protected LayoutInflater inflater;
	protected AbstractFilesFragment fragment;
	protected DMApplication app;
	protected float density;
	protected int memClass;
	protected int cacheSize;
	protected int thumbSize;
	protected Integer listViewHeight;

	public FileManagerAdapter(AbstractFilesFragment fragment, ArrayList<FFile> files, HashSet<FFile> selection) {
		this.files = files;
		this.selection = selection;
		this.context = fragment.getActivity();
		if (files != null && files.size() > 0) this.depth = files.get(0).depth();
		this.tManager = new ThumbnailsManager(context);
		inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		app = (DMApplication) context.getApplicationContext();
		// Screen density over the 160 baseline, e.g. 320 gives 2.0, which makes thumbSize 120
		// pixels.
		density = DMApplication.getScreenDensity() / 160f;
		memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The memory class is in megabytes, so this is an eighth of the app's heap limit in bytes,
		// e.g. 64 gives 8388608.
		cacheSize = 1024 * 1024 * memClass / 8;
		thumbSize = (int) (60 * density);
	}
	
	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	public ArrayList<FFile> getItems() {
		return files;
	}

	public void setSelection(HashSet<FFile> selection) {
		this.selection = selection;
	}

	@Override
	public int getCount() {
		return files != null ? files.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from each file's own id.
		return files.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public void setListViewHeight(int listViewHeight) {
		this.listViewHeight = listViewHeight;
	}
	
	/**
	 * Takes seconds and gives minutes, space-padded to two characters, then zero-padded seconds,
	 * e.g. 125 gives " 2:05" and 3725 gives "62:05".
	 */
	public String getDurationString(int duration) {
        return String.format("%2d:%02d", duration/60, duration%60);
    }
}
