package com.app.downloadmanager.views;

import android.support.v4.app.Fragment;

import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.utils.archive.Archive;
import com.app.downloadmanager.utils.archive.Entry;

/**
 * Base of the two file screens (FragmentFiles on Home, FileManagerFragement in FileManagerActivity);
 * the adapters talk to their screen only through these members.
 */
public abstract class AbstractFilesFragment extends Fragment {

	public abstract boolean isSelectionMode();

	/**
	 * Used for a file on storage.
	 */
	public abstract void updateMultipleItemsSelection(FFile file);

	/**
	 * Used for an entry inside an archive instead of a file on storage.
	 */
	public abstract void updateMultipleItemsSelection(Archive archive, Entry entry);
}
