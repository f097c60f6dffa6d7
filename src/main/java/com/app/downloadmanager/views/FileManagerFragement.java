/*
 * Shows the app's own file tree in a list or a grid and lets the user browse folders, open files
 * in viewers, and, in a selection mode, rename, move, delete, export, import or extract archives.
 * The tree's records come from FFile.Manager, which is backed by a SQLite database. Navigation
 * runs through displayFolderContent, which calls setAdapter to pick an adapter by depth and type,
 * then calls updateMenuBarOptions to decide which header and bottom-bar buttons show. The
 * selection lives in selectionFiles, or in selectionEntries inside an archive; both sets are
 * shared with the adapters, and the background tasks read them before clearing them in
 * onPostExecute. The archiveMode and selectionMode flags route every click, and onAttach must run
 * before onCreate because onCreate reads the activity field.
 */
package com.app.downloadmanager.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FFileDB;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.filemanager.FileWriter;
import com.app.downloadmanager.filemanager.IFFile;
import com.app.downloadmanager.utils.InvertedIndex;
import com.app.downloadmanager.utils.Storage;
import com.app.downloadmanager.utils.ToastUtils;
import com.app.downloadmanager.utils.archive.Archive;
import com.app.downloadmanager.utils.archive.Entry;
import com.app.downloadmanager.utils.archive.UnsupportedArchiveException;
import com.app.downloadmanager.viewers.AudioPlayerActivity;
import com.app.downloadmanager.viewers.Image;
import com.app.downloadmanager.viewers.ImageViewerActivity;
import com.app.downloadmanager.viewers.Song;
import com.app.downloadmanager.viewers.VideoPlayerActivity;
import com.app.downloadmanager.views.adapters.ArchiveAdapter;
import com.app.downloadmanager.views.adapters.FileManagerAdapter;
import com.app.downloadmanager.views.adapters.FileManagerAudioListAdapter;
import com.app.downloadmanager.views.adapters.FileManagerGridAdapter;
import com.app.downloadmanager.views.adapters.FileManagerListAdapter;
import com.app.downloadmanager.views.adapters.FilemanagerSearchSuggestionsAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object receives the button clicks, item clicks and item long clicks for the whole screen. In
 * the tree, depth 0 lists the five type folders, depth 1 is a type folder, depth 2 is one of its
 * subfolders, and anything deeper is a file or directory opened by item type.
 */
public class FileManagerFragement extends AbstractFilesFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Dialog ids passed to the activity's showDialog from onClick; the activity builds the
	 * matching dialog and calls newFolder, rename or move back on this fragment.
	 */
	public static final int DIALOG_NEW_FOLDER = 0;
	public static final int DIALOG_RENAME = 1;
	public static final int DIALOG_MOVE = 2;
	public static final int DIALOG_CONFIRM_DELETE = 3;
	/**
	 * Request code for the picker started in importFiles; onActivityResult only handles results
	 * carrying this code.
	 */
	public static final int REQUEST_CODE = 4;
	public static final String TAG = FragmentFiles.class.getSimpleName();

	/**
	 * Tree manager whose current() is the folder on screen; nearly every menu and task decision
	 * reads it.
	 */
	private FFile.Manager filemanager;

	private View viewer;
	private ImageView headerBack;
	private TextView btnDelete, btnMove, btnNewFolder, btnRename, btnUncompress;
	/**
	 * Points either at the list view or at the grid view; setAdapter reassigns it, so always read
	 * it after a display call rather than caching it.
	 */
	private AbsListView gridlist;
	private BroadcastReceiver newFileReceiver;

	/**
	 * When true, item clicks toggle the selection instead of opening items.
	 */
	private boolean selectionMode = false;
	/**
	 * When true, the list shows archive entries through archiveAdapter instead of tree records.
	 */
	private boolean archiveMode = false;

	private TextView headerEdit, headerTitle, headerDone;

	private TextView btnExport, btnImport;

	private FileManagerActivity fileManagerActivity;

	private FileManagerAdapter adapter;

	/**
	 * Indexed by FFileType.value() for the type-specific back icons; displayFolderContent uses
	 * them only below depth 1.
	 */
	private Drawable[] backIcons;

	private LinearLayout bottomBar;

	private View header_bar;

	private View headerDivider;

	private View btnImportDivider;

	/**
	 * Cached by getInstance, so every caller of getInstance gets this same fragment.
	 */
	private static FileManagerFragement instance;
	private ArchiveAdapter archiveAdapter;
	/**
	 * Handed by reference to each FileManagerAdapter in setAdapter, so changes here are what the
	 * adapters draw as checked.
	 */
	private HashSet<FFile> selectionFiles;
	/**
	 * Created lazily on the first archive display and handed to ArchiveAdapter by reference.
	 */
	private HashSet<Entry> selectionEntries;

	/**
	 * Application-wide index, filled in the background by InitSearchIndexTask.
	 */
	private InvertedIndex searchIndex;
	private DMApplication app;

	/**
	 * Creates the fragment once and returns that same object afterwards; onCreateView expects its
	 * argument bundle to carry a "file" entry, so a bundle holding it must be set on the fragment
	 * before it is shown.
	 */
	public static FileManagerFragement getInstance() {
		if (instance == null) {
			instance = new FileManagerFragement();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fileManagerActivity is set in onAttach, which the framework calls before onCreate, so it
		// is already available here.
		app = (DMApplication) fileManagerActivity.getApplication();
		searchIndex = app.getFileManagerIndex();

		// Six slots: the type-specific back icons at their type values plus the generic icon in
		// slot 5.
		backIcons = new Drawable[6];
		// Slot 5 holds the generic back icon used at the top levels
		backIcons[5] = getResources().getDrawable(R.drawable.icon_back_selector);
		// Premium builds fill the same slots with their own drawables, so lookups by type value
		// work in both builds.
		if(!DMApplication.isPremium())
		{
			backIcons[FFileType.AUDIO.value()] = getResources().getDrawable(R.drawable.icon_back_audio_selector);
			backIcons[FFileType.VIDEO.value()] = getResources().getDrawable(R.drawable.icon_back_video_selector);
			backIcons[FFileType.IMAGE.value()] = getResources().getDrawable(R.drawable.icon_back_images_selector);
			backIcons[FFileType.DOCUMENT.value()] = getResources().getDrawable(R.drawable.icon_back_documents_selector);
			backIcons[FFileType.ARCHIVE.value()] = getResources().getDrawable(R.drawable.icon_back_zips_selector);
		}
		else
		{
			backIcons[FFileType.AUDIO.value()] = getResources().getDrawable(R.drawable.premium_audioplayer_icon_audio_back);
			backIcons[FFileType.VIDEO.value()] = getResources().getDrawable(R.drawable.premium_videoplayer_icon_video_back);
			backIcons[FFileType.IMAGE.value()] = getResources().getDrawable(R.drawable.premium_icon_back_images);
			backIcons[FFileType.DOCUMENT.value()] = getResources().getDrawable(R.drawable.premium_icon_back_documents);
			backIcons[FFileType.ARCHIVE.value()] = getResources().getDrawable(R.drawable.premium_icon_back_zips);
		}
		
		// The callback receives a SQLiteDatabase and seeds it with five parentless type folders,
		// each holding one default subfolder; all of the writes go through the db handle it is
		// given.
		filemanager = FFile.Manager.getInstance(fileManagerActivity, new IFFile() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Default folders
				FFile vid = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_video), null,
						false, null, null, FFileType.VIDEO).create(db);
				FFile img = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_images), null,
						false, null, null, FFileType.IMAGE).create(db);
				FFile aud = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_audio), null,
						false, null, null, FFileType.AUDIO).create(db);
				FFile arc = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_archives), null,
						false, null, null, FFileType.ARCHIVE).create(db);
				FFile doc = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_documents), null,
						false, null, null, FFileType.DOCUMENT).create(db);

				// Weights 1 to 5 fix the order of the top listing, because setAdapter sorts depth
				// 0 by FFileDB.WEIGHT ascending: audio, documents, images, archives, then video.
				// Locking keeps them out of the selection, since updateMultipleItemsSelection
				// never adds a locked file.
				aud.setWeight(1, db);
				aud.setLocked(true, db);
				doc.setWeight(2, db);
				doc.setLocked(true, db);
				img.setWeight(3, db);
				img.setLocked(true, db);
				arc.setWeight(4, db);
				arc.setLocked(true, db);
				vid.setWeight(5, db);
				vid.setLocked(true, db);

				// Default folder in each default folder
				FFile defVid = new FFile(vid.getId(), fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
						false, null, null, vid.getType()).create(db);
				FFile defImg = new FFile(img.getId(), fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
						false, null, null, img.getType()).create(db);
				FFile defAud = new FFile(aud.getId(), fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
						false, null, null, aud.getType()).create(db);
				FFile defArc = new FFile(arc.getId(), fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
						false, null, null, arc.getType()).create(db);
				FFile defDoc = new FFile(doc.getId(), fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
						false, null, null, doc.getType()).create(db);

				// Weight 0 and locked, so the default folder can be neither selected nor
				// long-pressed into selection mode.
				defVid.setWeight(0, db);
				defVid.setLocked(true, db);
				defImg.setWeight(0, db);
				defImg.setLocked(true, db);
				defAud.setWeight(0, db);
				defAud.setLocked(true, db);
				defArc.setWeight(0, db);
				defArc.setLocked(true, db);
				defDoc.setWeight(0, db);
				defDoc.setLocked(true, db);
			}
		});

		// Created here and not at the field, so onCreateView, which reaches displayFolderContent
		// and reads the set's size, relies on onCreate having run first.
		selectionFiles = new HashSet<FFile>();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Premium builds inflate a separate layout; initView looks up the same ids in either one.
		if(!DMApplication.isPremium())
		{
			viewer = inflater.inflate(R.layout.fragment_file_manager, container, false);
		}
		else
		{
			viewer = inflater.inflate(R.layout.fragment_file_manager_premium, container, false);
		}
		// initView must run before displayFolderContent, because the display code writes to the
		// header and list widgets it looks up.
		initView();
		EasyTracker.getInstance().setContext(fileManagerActivity);

		// On Honeycomb and later, executeOnExecutor with the thread pool runs the task in parallel
		// with other AsyncTasks instead of waiting in the default serial queue; the same pattern
		// recurs in every task below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new InitSearchIndexTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new InitSearchIndexTask().execute();
		}

		// The folder to open first comes from the fragment arguments under the key "file".
		FFile file = (FFile) getArguments().get("file");
		displayFolderContent(file);
		
		return viewer;
	}

	/**
	 * Adds every non-root record to the search index under four field names. Any of the four
	 * exceptions that add declares is caught per file, so one failing record is skipped without
	 * stopping the rest.
	 */
	private class InitSearchIndexTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<FFile> files = filemanager.getAll();

			for (FFile file : files) {
				if (!file.isRoot()) {
					try {
						searchIndex.add(file, new String[] { "name", "title", "artist", "album" });
					} catch (SecurityException e) {
					} catch (IllegalArgumentException e) {
					} catch (NoSuchFieldException e) {
					} catch (IllegalAccessException e) {
					}
				}
			}
			return null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fileManagerActivity = (FileManagerActivity) activity;
	}

	/**
	 * Looks up every widget, wires this fragment as click listener, and leaves the screen in
	 * non-selection state.
	 */
	private void initView() {
		// View, btn, ...
		header_bar = viewer.findViewById(R.id.header_bar);
		headerTitle = (TextView) viewer.findViewById(R.id.file_manager_title);
		headerBack = (ImageView) viewer.findViewById(R.id.file_manager_back);
		
		btnUncompress = (TextView) viewer.findViewById(R.id.btn_uncompress);
		
		headerEdit = (TextView) viewer.findViewById(R.id.file_manager_edit);
		headerDone = (TextView) viewer.findViewById(R.id.done);

		bottomBar = (LinearLayout) viewer.findViewById(R.id.file_manager_bottom_bar);
		// The list view is the starting target; setAdapter may later swap in the grid view for
		// image and video folders.
		gridlist = (ListView) viewer.findViewById(R.id.list_folders);
		btnDelete = (TextView) viewer.findViewById(R.id.btn_delete);
		btnMove = (TextView) viewer.findViewById(R.id.btn_move);
		btnExport = (TextView) viewer.findViewById(R.id.btn_export);
		btnRename = (TextView) viewer.findViewById(R.id.btn_rename);
		btnNewFolder = (TextView) viewer.findViewById(R.id.btn_new_folder);
		btnImport = (TextView) viewer.findViewById(R.id.btn_import_file);
		headerDivider = viewer.findViewById(R.id.header_divider);
		btnImportDivider = viewer.findViewById(R.id.btn_import_divider);
		// Hides the uncompress button and its divider; this also makes the header divider visible,
		// which the show calls that follow adjust again.
		showUncompressBtn(false);
		// Listeners
		headerBack.setOnClickListener(this);
		showNewFolderBtn(true);
		btnDelete.setOnClickListener(this);
		btnNewFolder.setOnClickListener(this);
		btnImport.setOnClickListener(this);
		btnRename.setOnClickListener(this);
		btnMove.setOnClickListener(this);
		headerEdit.setOnClickListener(this);
		headerDone.setOnClickListener(this);
		btnUncompress.setOnClickListener(this);
		btnExport.setOnClickListener(this);

		// Selection mode off by default
		enableSelectionMode(false);
	}

	/**
	 * The name is trimmed before the duplicate check, so "  Trips " is tested and created as
	 * "Trips". A duplicate only produces a toast; if mkdir returns null, the list and menu are
	 * left as they were.
	 */
	public void newFolder(String name) {
		String s = name.trim();
		if (filemanager.current().contains(s)) {
			String m = getResources().getString(R.string.foldername_already_exists, s);
			Toast.makeText(getActivity(), m, Toast.LENGTH_SHORT).show();
		} else {
			FFile newFolder = filemanager.current().mkdir(s);
			if (newFolder != null) {
				adapter.notifyDataSetChanged();
				updateMenuBarOptions(filemanager.current());
			}
		}
	}

	/**
	 * Acts only when exactly one item is selected; with zero or several selected it does nothing
	 * and keeps the selection.
	 */
	public void rename(String name) {
		String s = name.trim();
		if (selectionFiles.size() == 1) {
			FFile file = selectionFiles.iterator().next();
			// Audio files that have a title are renamed by changing the title only. Everything
			// else is renamed via renameTo.
			if (file.getType() == FFileType.AUDIO && file.getTitle() != null) {
				file.setTitle(s);
			} else {
				file.renameTo(s);
			}
			// Clearing before refresh lets displayFolderContent see an empty selection and leave
			// selection mode.
			selectionFiles.clear();
			refresh();
		}
	}

	/**
	 * Moves every selected record to the destination on a background thread, advancing a
	 * non-cancelable progress dialog one step per file.
	 */
	@SuppressLint("NewApi")
	public void move(final FFile destination) {
		AsyncTask<FFile, Integer, Boolean> asyncTask = new AsyncTask<FFile, Integer, Boolean>() {
			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				// Hides the action buttons while the task runs; updateMenuBarOptions in
				// onPostExecute shows the right ones again.
				disableAllButtons();
				progress = new ProgressDialog(fileManagerActivity);
				// One unit per selected file, matching the single publishProgress made after each
				// move.
				progress.setMax(selectionFiles.size());
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(fileManagerActivity.getResources().getString(R.string.file_manager_move_progress, destination.toString()));
				progress.setCancelable(false);
				progress.setProgressDrawable(fileManagerActivity.getResources().getDrawable(R.drawable.progress_bar_background));
				progress.show();
			}

			@Override
			protected Boolean doInBackground(FFile... params) {
				// Iterates the shared set directly on the worker thread; the non-cancelable dialog
				// keeps the user from changing the selection until onPostExecute clears it.
				for (FFile file : selectionFiles) {
					file.move(params[0]);
					publishProgress(1);
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				progress.incrementProgressBy(1);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Moved records no longer belong to this folder, so they are dropped from the
				// adapter's own list instead of reloading the folder.
				adapter.getItems().removeAll(selectionFiles);
				notifyDataSetChanged();
				updateMenuBarOptions(filemanager.current());
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				// The plural is picked from the selection size before the set is cleared a few
				// steps later.
				String confirm = fileManagerActivity.getResources().getQuantityString(R.plurals.file_manager_move_confirmation,
						selectionFiles.size());
				confirm = String.format(confirm, destination.toString());
				Toast.makeText(fileManagerActivity, Html.fromHtml(confirm), Toast.LENGTH_LONG).show();

				selectionFiles.clear();

				int depth = getDepth();
				// At depth 1, more than one item is needed because the locked default folder is
				// always there; deeper, one item is enough. For example, depth 1 holding only the
				// default folder gives 1 and turns the edit button and selection mode off.
				boolean canEditSomething = ((depth == 1 && adapter.getCount() > 1) || (depth >= 2 && adapter.getCount() > 0)) ? true : false;
				showHeaderEdit(canEditSomething);
				enableSelectionMode(canEditSomething);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destination);
		} else {
			asyncTask.execute(destination);
		}
	}

	/**
	 * Copies the selected files into the public Music, Movies or Pictures directory, chosen by the
	 * current folder's type, and asks the media scanner to index each copy.
	 */
	@SuppressLint("NewApi")
	public void exportFiles() {
		AsyncTask<Void, Integer, Boolean> asyncTask = new AsyncTask<Void, Integer, Boolean>() {
			ProgressDialog progress;
			File file = null;

			@Override
			protected void onPreExecute() {
				disableAllButtons();
				
				progress = new ProgressDialog(fileManagerActivity);
				// The bar counts kibibytes: the maximum is the total size divided by 1024, and
				// each read of up to 1024 bytes adds one step. A single 10240-byte file gives a
				// maximum of 10 and ten reads.
				progress.setMax((int) (getSelectedFilesSize() / 1024));
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setProgressNumberFormat("");
				progress.setMessage("Exporting");
				progress.setCancelable(false);
				progress.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				File path;
				// Audio goes to Music, video to Movies, and every other type falls through to
				// Pictures.
				if (filemanager.current().getType() == FFileType.AUDIO) {
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
				} else if (filemanager.current().getType() == FFileType.VIDEO) {
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				} else {
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				}

				// mkdirs creates any missing parent directories as well.
				if (!path.exists()) {
					path.mkdirs();
				}
				boolean exported = true;
				// The set is turned into an array on each use; the index stays valid because the
				// set is not modified during the loop.
				for (int i = 0; i < selectionFiles.size(); i++) {
					InputStream in = null;
					OutputStream out = null;
					try {
						String name = ((FFile) selectionFiles.toArray()[i]).getName();
						// The copy keeps the record's name, and FileOutputStream replaces an
						// existing file of that name in the target directory.
						file = new File(path.toString(), name);
						in = new FileInputStream(((FFile) selectionFiles.toArray()[i]).getFullPath());
						out = new FileOutputStream(file);

						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							publishProgress(1);
						}
						// Streams are closed here on success; the finally block closes them again
						// through close(), which ignores the repeat.
						in.close();
						out.flush();
						out.close();
					} catch (FileNotFoundException fnfe1) {
						exported = false;
						Log.e("tag", fnfe1.getMessage());
					} catch (Exception e) {
						exported = false;
						Log.e("tag", e.getMessage());
					} finally {
						close(in);
						close(out);
					}

					// The scanner broadcast makes the copy visible to other apps that read the
					// media store.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(file);
					mediaScanIntent.setData(contentUri);
					fileManagerActivity.sendBroadcast(mediaScanIntent);
				}
				return exported;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				progress.incrementProgressBy(1);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				updateMenuBarOptions(filemanager.current());
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast t = Toast.makeText(fileManagerActivity, result ? fileManagerActivity.getResources().getString(R.string.files_successfully_exported) : "Some files could not be exported", Toast.LENGTH_LONG);
				t.show();
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.setDuration(3000);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	/**
	 * Opens a content picker filtered by the current folder's media type; updateMenuBarOptions
	 * shows the import button only in audio, image and video folders at depth 2.
	 */
	@SuppressLint("InlinedApi")
	public void importFiles() {
		Intent intent = new Intent(Intent.ACTION_PICK);

		if (filemanager.current().getType() == FFileType.IMAGE) {
			intent.setType("image/*");
		} else if (filemanager.current().getType() == FFileType.VIDEO) {
			intent.setType("video/*");
		} else if (filemanager.current().getType() == FFileType.AUDIO) {
			intent.setType("audio/*");
		}
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		// setAction replaces the ACTION_PICK given to the constructor, so the chooser is built for
		// ACTION_GET_CONTENT with the type set above.
		intent.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_CODE);

	}

	/**
	 * Resolves the picked content URI to a file path through the media DATA column, checks space
	 * and type, then hands the file to startImporting.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				Uri selectedFileUri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = fileManagerActivity.managedQuery(selectedFileUri, projection, null, null, null);
				// A null cursor means the URI could not be queried for a path, so the pick is
				// rejected.
				if(cursor == null){
					Toast.makeText(fileManagerActivity, "Media not Supported", Toast.LENGTH_LONG).show();
					return;
				}
				
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				final File importingFile = new File(cursor.getString(column_index));

				// The whole file must fit in the storage folder's free space before any copy
				// starts.
				if (importingFile.length() > Storage.getFreeSpace(Storage.getCurrentStorageFolder(fileManagerActivity))) {
					Toast t = Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.file_manager_archive_notenoughspace), Toast.LENGTH_LONG);
					t.show();
					t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					t.setDuration(3000);
					return;
				}
				String fileName = importingFile.getName();
				// The extension is the text after the last dot: "song.mp3" gives "mp3", and with
				// no dot lastIndexOf returns -1, so "README" yields the whole name.
				String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
				
				
				// Only files whose extension maps to the open folder's type are accepted, so an
				// image picked inside an audio folder is refused.
				if(filemanager.current().getType() == FFileType.getFileTypeFromExtension(extension))
				{
					startImporting(importingFile);
					
				}else{
					Toast.makeText(fileManagerActivity, "Media not Supported", Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Copies a file into the app's storage folder and registers it under the current folder
	 * through FileWriter.write; the import counts as done only when that call returns non-null.
	 */
	@SuppressLint("NewApi")
	public void startImporting(final File importingFile) {
		AsyncTask<Void, Integer, Boolean> asyncTask = new AsyncTask<Void, Integer, Boolean>() {
			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				disableAllButtons();
				progress = new ProgressDialog(fileManagerActivity);
				// Progress in kibibytes, one step per 1024-byte read, as in exportFiles.
				progress.setMax((int) (importingFile.length() / 1024));
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage("Importing");
				progress.setProgressNumberFormat("");
				progress.setCancelable(false);
				progress.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				InputStream in = null;
				OutputStream out = null;
				boolean imported = false;
				try {
					String fileName = importingFile.getName();
					in = new FileInputStream(importingFile);
					// The file name is appended straight to the storage folder value, so that
					// value must end with a separator for the copy to land inside the folder.
					out = new FileOutputStream(Storage.getCurrentStorageFolder(fileManagerActivity) + fileName);

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						publishProgress(1);
					}
					in.close();
					out.flush();
					out.close();

					// The MIME type is guessed from the source file name, and the current folder's
					// id becomes the new record's parent.
					imported = FileWriter.write(fileManagerActivity, fileName, Storage.getCurrentStorageFolder(fileManagerActivity) + fileName, URLConnection.guessContentTypeFromName(importingFile.getPath()), true,
							filemanager.current().getId()) != null;
				} catch (MalformedURLException mue) {
					mue.printStackTrace();
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					close(in);
					close(out);
					// A copy that failed or was not registered is not left behind; with no copy
					// opened, nothing of this import is there to delete.
					if (!imported && out != null)
						new File(Storage.getCurrentStorageFolder(fileManagerActivity) + importingFile.getName()).delete();
				}

				return imported;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				updateMenuBarOptions(filemanager.current());
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				// Reloads the folder so the newly registered record appears in the list.
				refresh();
				Toast t = Toast.makeText(fileManagerActivity, result ? fileManagerActivity.getResources().getString(R.string.files_successfully_imported) : "The file could not be imported", Toast.LENGTH_LONG);
				t.show();
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.setDuration(3000);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				progress.incrementProgressBy(1);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	/**
	 * Deletes every selected record in the background behind a non-cancelable progress dialog,
	 * then updates the list and menus on the main thread.
	 */
	@SuppressLint("NewApi")
	public void delete() {
		AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>() {
			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				String msg = fileManagerActivity.getResources().getString(R.string.file_manager_delete_progress);
				progress = new ProgressDialog(fileManagerActivity);
				progress.setMax(selectionFiles.size());
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(msg);
				progress.setCancelable(false);
				progress.setProgressDrawable(fileManagerActivity.getResources().getDrawable(R.drawable.progress_bar_background));
				progress.show();
			}

			@Override
			protected Boolean doInBackground(String... s) {
				// Iterates a copy of the selection, so the shared selectionFiles is left untouched
				// until onPostExecute has read its size for the confirmation plural and taken the
				// files out of the adapter's list on the main thread.
				HashSet<FFile> deleteFiles = new HashSet<FFile>();
				deleteFiles.addAll(selectionFiles);
				Iterator<FFile> it = deleteFiles.iterator();
				while (it.hasNext()) {
					FFile file = it.next();
					file.delete();
				}
				publishProgress(1);
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Besides moving the bar, each progress update redraws the adapter.
				progress.incrementProgressBy(1);
				notifyDataSetChanged();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// selectionFiles still holds the deleted records here, so they can be removed from
				// the adapter's list and counted for the plural.
				adapter.getItems().removeAll(selectionFiles);
				adapter.notifyDataSetChanged();
				updateMenuBarOptions(filemanager.current());
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				String confirm = fileManagerActivity.getResources().getQuantityString(R.plurals.file_manager_delete_confirmation,
						selectionFiles.size());

				ToastUtils.display(fileManagerActivity, confirm);

				selectionFiles.clear();

				int depth = getDepth();
				// Same rule as after a move: depth 1 needs more than the locked default folder,
				// deeper folders need one item.
				boolean canEditSomething = ((depth == 1 && adapter.getCount() > 1) || (depth >= 2 && adapter.getCount() > 0)) ? true : false;
				showHeaderEdit(canEditSomething);
				
				enableSelectionMode(canEditSomething);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			asyncTask.execute("");
		}
	}

	/**
	 * Reads the depth of the manager singleton's current folder.
	 */
	public int getDepth() {
		return FFile.Manager.getInstance().current().depth();
	}

	/**
	 * Opens each selected file as an Archive using its stored MIME type and starts one extraction
	 * task per archive for all of its file entries; an archive that fails to open is logged and
	 * skipped.
	 */
	public void uncompress(HashSet<FFile> selection) {
		for (FFile f : selection) {
			try {
				Archive a = new Archive(f.getFullPath(), f.getMime());
				uncompress(a, a.getAllFiles());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnsupportedArchiveException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Extracts the given entries into the temp folder and registers each one through
	 * FileWriter.write, after first checking that their total size fits in free space.
	 */
	@SuppressLint("NewApi")
	public void uncompress(final Archive archive, final List<Entry> entries) {
		AsyncTask<List<Entry>, Integer, String> asyncTask = new AsyncTask<List<Entry>, Integer, String>() {
			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				String msg = fileManagerActivity.getResources().getString(R.string.file_manager_archive_extracting);
				progress = new ProgressDialog(fileManagerActivity);
				progress.setMax(entries.size());
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(msg);
				progress.setCancelable(false);
				progress.setProgressDrawable(fileManagerActivity.getResources().getDrawable(R.drawable.progress_bar_background));
				progress.show();
			}

			@Override
			protected String doInBackground(List<Entry>... params) {
				List<Entry> entries = params[0];

				// Sums the entry sizes so the space check covers the whole batch; if it fails,
				// nothing is extracted.
				long size = 0;
				for (Entry e : entries) {
					size += e.getSize();
				}

				long freespace = Storage.getFreeSpace(Storage.getCurrentStorageFolder(fileManagerActivity));
				String confirm = "";
				if (freespace >= size) {
					int skipped = 0;
					for (Entry e : entries) {
						if (e != null) {
							// Each entry is written straight under the temp folder by its display
							// name.
							File tempFolder = Storage.getTempFolder(fileManagerActivity);
							String destination = tempFolder.getPath() + File.separator
									+ e.getDisplayName();
							try {
								// Canonical paths resolve ".." and links, so a name such as "../x"
								// that would land outside the temp folder is counted as skipped
								// and not written.
								if (!isInsideFolder(tempFolder, new File(destination))) {
									skipped++;
									continue;
								}
								// Entries with no known MIME type are not extracted.
								String type = FileWriter.getMimeType(e.getFullName());
								if (type != null && type.length() > 0) {
									archive.extract(e, destination);
									File f = new File(destination);
									if (f.exists()) {
										// A parent id of -1 is passed for extracted files; when
										// registration returns null the entry counts as skipped
										// even though it was extracted.
										if (FileWriter.write(fileManagerActivity, e.getDisplayName(), destination, type, false, -1) == null) {
											skipped++;
										}
										publishProgress(1);
									}
								}
							} catch (IOException ioe) {
								skipped++;
								ioe.printStackTrace();
							}
						}
					}

					// The success count is entries minus skipped; with 10 entries and 2 skipped,
					// the extraction plural reports 8 and the skipped plural for 2 is appended.
					confirm = String.format(
							getResources().getQuantityString(R.plurals.file_manager_archive_extraction_confirmation, entries.size() - skipped),
							entries.size() - skipped);
					if (skipped > 0) {
						confirm += String.format(
								getResources().getQuantityString(R.plurals.file_manager_archive_extraction_skipped, skipped), skipped);
					}
				} else {
					confirm = fileManagerActivity.getResources().getString(R.string.file_manager_archive_notenoughspace);
				}
				return confirm;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				progress.incrementProgressBy(1);
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread, so the toast and the selection-mode reset
				// are made there.
				ToastUtils.display(fileManagerActivity, result);
				enableSelectionMode(false);
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entries);
		} else {
			asyncTask.execute(entries);
		}
	}

	/**
	 * Returns true when the target's canonical path lies under the folder. A separator is appended
	 * to the base so that folder "/tmp/a" does not accept "/tmp/ab/f".
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	/** Closes a stream that may be null or already closed, as an export or import ends. */
	private static void close(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Re-displays the current folder, fetching the manager through the one-argument getInstance if
	 * the field is still null.
	 */
	public void refresh() {
		if (filemanager == null) {
			filemanager = FFile.Manager.getInstance(fileManagerActivity);
		}

		displayFolderContent(filemanager.current());
	}

	/**
	 * Shows a tree folder. It leaves archive mode, drops selection mode only when nothing is
	 * selected, sets the back icon, swaps in a new adapter and updates the menus.
	 */
	public void displayFolderContent(FFile f) {
		if (archiveMode == true) {
			enableArchiveMode(false);
		}
		if (selectionFiles.size() == 0) {
			enableSelectionMode(false);
		}

		// Folders below depth 1 get their type's back icon; depths 0 and 1 use the generic one in
		// slot 5.
		if (f.depth() > 1) {
			headerBack.setImageDrawable(backIcons[f.getType().value()]);
		} else {
			headerBack.setImageDrawable(backIcons[5]);
		}

		headerTitle.setText(f.getName());

		// Listeners are removed from the current view before setAdapter can switch gridlist
		// between list and grid, then attached to whichever view it ends up as.
		gridlist.setOnItemClickListener(null);
		gridlist.setOnItemLongClickListener(null);

		// GONE applies to the view shown before the swap and VISIBLE to the one chosen by
		// setAdapter, so moving between grid and list hides the old view.
		gridlist.setVisibility(View.GONE);
		setAdapter(f);
		gridlist.setVisibility(View.VISIBLE);

		gridlist.setOnItemClickListener(this);
		gridlist.setOnItemLongClickListener(this);

		updateMenuBarOptions(f);
	}

	public void displayArchiveContent(FFile f) {
		displayArchiveContent(f, null);
	}

	/**
	 * Shows an archive's entries in the list view. It reuses the adapter when the same archive is
	 * open, moving it to the given entry if there is one; otherwise it builds a new adapter.
	 */
	@SuppressWarnings("unchecked")
	public void displayArchiveContent(FFile f, Entry entry) {
		headerTitle.setText(f.getName());

		if (selectionEntries == null) {
			selectionEntries = new HashSet<Entry>();
		}

		// Archive content is always shown in the list view, even when a grid was on screen before.
		gridlist = (ListView) viewer.findViewById(R.id.list_folders);
		if (archiveAdapter != null && archiveAdapter.getFile().equals(f)) {
			if (entry != null) {
				archiveAdapter.setEntry(entry);
			}
		} else {
			try {
				archiveAdapter = new ArchiveAdapter(this, f, selectionEntries);
				((ListView) gridlist).setAdapter(archiveAdapter);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnsupportedArchiveException e) {
				ToastUtils.display(getActivity(), R.string.file_manager_unsupported_archive);
				enableArchiveMode(false);
				displayFolderContent(f.getParent());
			}
		}
	}

	/**
	 * Loads the folder's children and picks the adapter: a grid for image and video folders at
	 * depth 2 and below, an audio list for audio, and a plain list for everything else.
	 */
	@SuppressWarnings("unchecked")
	private void setAdapter(FFile f) {
		ArrayList<FFile> files;
		final int depth = f.depth();
		// The top level is sorted by weight ascending, which gives the fixed order seeded in
		// onCreate; other levels use ls's default order.
		if (depth == 0) {
			files = f.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC);
		} else {
			files = f.ls(false);
		}
		if (depth >= 2 && (f.getType() == FFileType.IMAGE || f.getType() == FFileType.VIDEO)) {
			gridlist = (GridView) viewer.findViewById(R.id.grid_videos);
			adapter = new FileManagerGridAdapter(this, files, selectionFiles);
			((GridView) gridlist).setAdapter(adapter);
			showHeaderEdit(adapter.getCount() > 0);
		} else if (depth >= 2 && f.getType() == FFileType.AUDIO) {
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerAudioListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);
			showHeaderEdit(adapter.getCount() > 0 ? true : false);
		} else if (depth >= 2 && f.getType() == FFileType.DOCUMENT) {
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);
			showHeaderEdit(adapter.getCount() > 0 ? true : false);
		} else if (depth >= 2 && f.getType() == FFileType.ARCHIVE) {
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);
			showHeaderEdit(adapter.getCount() > 0 ? true : false);
		} else {
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);
			// In this branch at least two items are needed before edit shows, because a type
			// folder always holds its locked default folder; at depth 0, updateMenuBarOptions
			// hides edit afterwards anyway.
			showHeaderEdit(adapter.getCount() > 1 ? true : false);
		}
	}

	/**
	 * The selection is cleared before the display call so displayFolderContent leaves selection
	 * mode; with no parent, nothing changes on screen.
	 */
	public void showParentFolder() {
		selectionMode = false;
		selectionFiles.clear();
		FFile f = filemanager.current().getParent();
		if (f != null) {
			displayFolderContent(f);
		}
	}

	/**
	 * Pushes the current selection into the adapter before redrawing, so checked states match
	 * selectionFiles.
	 */
	public void notifyDataSetChanged() {
		adapter.setSelection(selectionFiles);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Entering archive mode hides the edit and new-folder buttons and shows uncompress; leaving
	 * does the reverse.
	 */
	private void enableArchiveMode(boolean b) {
		archiveMode = b;

		showHeaderEdit(!b);
		showUncompressBtn(b);
		showNewFolderBtn(!b);

		if (true) {
			updateArchiveMenuBar();
		}
	}

	/**
	 * Switches selection mode and rebuilds the header and bottom bar. Delete, move and rename are
	 * hidden first, then updateMenuBarOptions or updateArchiveMenuBar shows whichever the
	 * selection allows.
	 */
	private void enableSelectionMode(boolean b) {
		selectionMode = b;

		enableDeleteBtn(false);
		enableMoveBtn(false);
		enableRenameBtn(false);

		showDone(this.selectionMode);
		showNewFolderBtn(!selectionMode);

		// Leaving selection mode empties both selection sets and restores the normal header
		// background for the build.
		if (!selectionMode) {
			selectionFiles.clear();
			if (selectionEntries != null) {
				selectionEntries.clear();
			}
			if(!DMApplication.isPremium())
			{
				header_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.browser_bottom_bar));
			}
			else
			{
				header_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.browser_bottom_bar_premium));
			}
			
		} else {
			header_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_top_bar_bg));
		}

		if (archiveMode) {
			if (archiveAdapter != null) {
				archiveAdapter.notifyDataSetChanged();
			}

			updateArchiveMenuBar();
		} else {
			updateMenuBarOptions(filemanager.current());

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		// In selection mode the title and back arrow give way to the Done button.
		showTitle(!selectionMode);
		showHomeBack(!selectionMode);
	}

	/**
	 * Sets button visibility from the folder depth and the selection. Depth 0 hides new folder,
	 * edit and import; depth 1 allows new folder outside selection; depth 2 allows import only for
	 * audio, image and video; deeper depths match no case and leave those buttons as they are.
	 */
	public void updateMenuBarOptions(FFile f) {
		Integer depth = f.depth();
		ArrayList<FFile> siblings = f.getSiblings(false);
		switch (depth) {
		case 0:
			showNewFolderBtn(false);
			showHeaderEdit(false);
			showImportFileBtn(false);
			break;
		case 1:
			showNewFolderBtn(!selectionMode);
			showImportFileBtn(false);
			break;
		case 2:
			showNewFolderBtn(false);
			showImportFileBtn(filemanager.current().getType() == FFileType.AUDIO
					|| filemanager.current().getType() == FFileType.IMAGE || filemanager.current().getType() == FFileType.VIDEO);
			break;
		}

		// Move is reset before the selection check, so it stays hidden outside selection mode.
		enableMoveBtn(false);
		if (selectionMode) {
			// Example: selection mode in an audio folder at depth 2 with two files selected shows
			// delete, move and export, but not rename, which needs exactly one file.
			enableRenameBtn(depth > 0 && selectionFiles.size() == 1);
			enableDeleteBtn(selectionFiles.size() > 0);
			enableMoveBtn(depth >= 2 && selectionFiles.size() > 0 && siblings != null);
			enableExportBtn(depth >= 2
					&& selectionFiles.size() >= 1
					&& (filemanager.current().getType() == FFileType.AUDIO
							|| filemanager.current().getType() == FFileType.IMAGE || filemanager.current().getType() == FFileType.VIDEO));
		}
	}

	/**
	 * Each enable method sets one button and its divider, then recalculates whether the bottom bar
	 * has anything to show.
	 */
	private void enableDeleteBtn(boolean b) {
		btnDelete.setVisibility(b ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_delete_divider).setVisibility(b ? View.VISIBLE : View.GONE);

		updateBottomBar();
	}

	private void enableMoveBtn(boolean b) {
		btnMove.setVisibility(b ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_delete_divider).setVisibility(b ? View.VISIBLE : View.GONE);

		updateBottomBar();
	}

	private void enableExportBtn(boolean b) {
		btnExport.setVisibility(b ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_rename_divider).setVisibility(b ? View.VISIBLE : View.GONE);
		updateBottomBar();
	}

	private void enableRenameBtn(boolean b) {
		btnRename.setVisibility(b ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_move_divider).setVisibility(b ? View.VISIBLE : View.GONE);

		updateBottomBar();
	}

	/**
	 * The bar stays visible while any of delete, move or rename is showing.
	 */
	private void updateBottomBar() {
		if (btnDelete.getVisibility() == View.GONE && btnMove.getVisibility() == View.GONE && btnRename.getVisibility() == View.GONE) {
			bottomBar.setVisibility(View.GONE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The header divider only shows when both new folder and edit are visible; showHeaderEdit
	 * applies the same rule from the other side.
	 */
	private void showNewFolderBtn(boolean b) {
		btnNewFolder.setVisibility(b ? View.VISIBLE : View.GONE);
		headerDivider.setVisibility((b && headerEdit.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The import divider likewise needs the edit button to be visible as well.
	 */
	private void showImportFileBtn(boolean b) {
		btnImport.setVisibility(b ? View.VISIBLE : View.GONE);
		btnImportDivider.setVisibility((b && headerEdit.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
	}

	private void showTitle(boolean b) {
		headerTitle.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private void showHomeBack(boolean b) {
		headerBack.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private void showDone(boolean b) {
		headerDone.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private void showHeaderEdit(boolean b) {
		headerEdit.setVisibility(b ? View.VISIBLE : View.GONE);
		headerDivider.setVisibility((b && btnNewFolder.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
	}
	/**
	 * Hides the header divider while uncompress shows and shows it again otherwise; later show
	 * calls may adjust it.
	 */
	private void showUncompressBtn(boolean b)
	{
		btnUncompress.setVisibility(b ? View.VISIBLE : View.GONE);
		ImageView divider = (ImageView)viewer.findViewById(R.id.file_manager_uncompress);
		divider.setVisibility(b ? View.VISIBLE : View.GONE);
		
		headerDivider.setVisibility(b ? View.GONE : View.VISIBLE);
	}
	/**
	 * Leaves the button visible but stops it from reacting to clicks.
	 */
	private void enableUncompressBtn(boolean b)
	{
		btnUncompress.setClickable(b);
		btnUncompress.setEnabled(b);
	} 
	/**
	 * Called at the start of move, export and import so no second operation can start; each task's
	 * onPostExecute calls updateMenuBarOptions to restore the buttons.
	 */
	private void disableAllButtons() {
		enableMoveBtn(false);
		enableExportBtn(false);
		showNewFolderBtn(false);
		showImportFileBtn(false);
		enableUncompressBtn(false);
	}

	/**
	 * Toggles one record in the selection; a locked record can be removed but is never added.
	 * Menus are recomputed for the record's parent folder.
	 */
	@Override
	public void updateMultipleItemsSelection(FFile file) {
		if (selectionFiles.contains(file)) {
			selectionFiles.remove(file);
		} else {
			if (!file.isLocked()) {
				selectionFiles.add(file);
			}
		}

		notifyDataSetChanged();
		updateMenuBarOptions(file.getParent());
	}
	
	/**
	 * Toggles an archive entry. For a folder entry it shows a plural toast with the number of
	 * files inside; for a file entry the message stays empty.
	 */
	@Override
	public void updateMultipleItemsSelection(Archive archive, Entry entry) {
		String message = "";

		int count = archive.getAllFilesInDir(entry).size();

		if (selectionEntries.contains(entry)) {
			selectionEntries.remove(entry);
			if (entry.isDirectory()) {
				message = getResources().getQuantityString(R.plurals.file_manager_archive_removefolder, count);
			}
		} else {
			selectionEntries.add(entry);
			if (entry.isDirectory()) {
				message = getResources().getQuantityString(R.plurals.file_manager_archive_addfolder, count);
			}
		}

		ToastUtils.displayShort(fileManagerActivity, String.format(message, count));

		archiveAdapter.setSelection(selectionEntries);
		archiveAdapter.notifyDataSetChanged();
		updateArchiveMenuBar();
	}

	/**
	 * Uncompress reacts to clicks only outside selection mode.
	 */
	public void updateArchiveMenuBar() {
		enableUncompressBtn(!selectionMode);
	}

	@Override
	public boolean isSelectionMode() {
		return selectionMode;
	}

	/**
	 * Sets the flag alone, without the UI changes that enableSelectionMode makes.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	/**
	 * Registers a receiver for "new_file" broadcasts while the fragment is resumed; onPause
	 * removes it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		updateMenuBarOptions(filemanager.current());
		newFileReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				FFile current = filemanager.current();
				// The refresh is skipped while archive contents are shown or when the current
				// folder is an archive folder at depth 2 or below, so the list is not reloaded
				// under the user.
				if (!archiveMode && (current.depth() < 2 || current.getType() != FFileType.ARCHIVE)) {
					refresh();
				}
			}
		};
		
		fileManagerActivity.registerReceiver(newFileReceiver, new IntentFilter("new_file"));
	}
 	
	@Override
	public void onPause() {
		super.onPause();
		// Exceptions from unregistering, such as a receiver that was never registered, are
		// ignored.
		try {
			fileManagerActivity.unregisterReceiver(newFileReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Dispatches header and bottom-bar clicks by view id. Delete asks for confirmation first; new
	 * folder, rename and move go through the activity's dialogs using the constants above.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == headerBack.getId()) {
			fileManagerActivity.onBackPressed();
		} else if (v.getId() == headerEdit.getId()) {
			enableSelectionMode(true);
		} else if (v.getId() == headerDone.getId()) {
			enableSelectionMode(false);
		} else if (v.getId() == btnDelete.getId()) {
			
			 
			View confirmDeleteLayout = LayoutInflater.from(fileManagerActivity).inflate(R.layout.dialog_confirm_delete, null);

			// The confirmation text uses the plural for the current selection size.
			int count = getSelection().size();
			String message = getResources().getQuantityString(R.plurals.file_manager_delete_are_you_sure, count);
			message = String.format(message, count);
			AlertDialog deleteBuilder = new AlertDialog.Builder(fileManagerActivity)
					.setTitle(R.string.file_manager_delete_are_you_sure_title)
					.setMessage(message)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(confirmDeleteLayout)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							delete();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			deleteBuilder.show();
		} else if (v.getId() == btnNewFolder.getId()) {
			fileManagerActivity.showDialog(DIALOG_NEW_FOLDER);
		} else if (v.getId() == btnRename.getId()) {
			fileManagerActivity.showDialog(DIALOG_RENAME);
		} else if (v.getId() == btnMove.getId()) {
			fileManagerActivity.showDialog(DIALOG_MOVE);
		} else if (v.getId() == btnUncompress.getId()) {
			// In archive mode every file of the open archive is extracted; otherwise each selected
			// archive file is opened and extracted in full.
			if (archiveMode) {
				if (archiveAdapter != null) {
					Archive archive = archiveAdapter.getArchive();
					if (archive != null) {
						List<Entry> files = archive.getAllFiles();
						if (files != null) {
							uncompress(archive, files);
						}
					}
				}
			} else {
				uncompress(selectionFiles);
			}
		} else if (v.getId() == btnExport.getId()) {
			double selectedFilesize = getSelectedFilesSize();
			// Export is refused when the total selected size in bytes exceeds the free space of
			// the current storage folder.
			if (selectedFilesize > Storage.getFreeSpace(Storage.getCurrentStorageFolder(fileManagerActivity))) {
				Toast t = Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.file_manager_archive_notenoughspace), Toast.LENGTH_LONG);
				t.show();
				t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				t.setDuration(3000);
				return;

			} else {
				exportFiles();
			}

		} else if (v.getId() == btnImport.getId()) {
			importFiles();
		}
	}

	/**
	 * Sums the selected records' lengths, in bytes, as a double.
	 */
	private double getSelectedFilesSize() {
		double selectedFilesize = 0;

		for (int i = 0; i < selectionFiles.size(); i++) {
			selectedFilesize += ((FFile) selectionFiles.toArray()[i]).length();
		}

		return selectedFilesize;
	}

	/**
	 * Outside selection mode a click opens the item: archive folders are entered, while archive
	 * file entries do nothing. In selection mode it toggles the item in the matching selection
	 * set.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		if (!selectionMode) {
			if (archiveMode) {
				Entry e = (Entry) listView.getAdapter().getItem(position);
				if (e.isDirectory()) {
					displayArchiveContent(archiveAdapter.getFile(), e);
				}
			} else {
				// Clicks on search results also send analytics events.
				if (listView.getAdapter() instanceof FilemanagerSearchSuggestionsAdapter) {
					EasyTracker.getTracker().sendEvent("filesystem", "search", "clickonresult", 0L);

					Map<String, String> params = new HashMap<String, String>();
					params.put("st1", "Search");
					params.put("st2", "ClickOnResult");
					Kontagent.customEvent("MainMenu", params);
				}

				FFile f = (FFile) listView.getAdapter().getItem(position);
				if (f != null) {
					// Items at depth 2 or less are always opened as folders; deeper items open as
					// folders only when they are directories and are otherwise played.
					if (f.depth() <= 2) {
						displayFolderContent((FFile) listView.getAdapter().getItem(position));
					} else {
						if (f.isDirectory()) {
							displayFolderContent(f);
						} else {
							playFile(f);
						}
					}
				}
			}
		} else {
			if (archiveMode) {
				Entry e = (Entry) listView.getAdapter().getItem(position);
				updateMultipleItemsSelection(archiveAdapter.getArchive(), e);
			} else {
				updateMultipleItemsSelection((FFile) listView.getAdapter().getItem(position));
			}
		}
	}

	/**
	 * Returning true consumes the long press. In archive mode it flips selection mode; in the tree
	 * it enters selection mode only for an unlocked item deeper than depth 1, and a long press
	 * while already selecting turns the mode off.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (archiveMode) {
			enableSelectionMode(!selectionMode);
		} else {
			FFile current = ((FFile) adapter.getItem(position));
			enableSelectionMode(current.depth() > 1 && !selectionMode && !current.isLocked());
		}
		// When the long press just entered selection mode, it is replayed as a click so the
		// pressed item becomes the first selected one.
		if (selectionMode) {
			onItemClick(parent, view, position, id);
		}
		return true;
	}

	/**
	 * Opens a file by type: audio and images start their viewer with every item in the parent
	 * folder plus the index of this one, video passes the record itself, archives switch the list
	 * into archive mode, and any other type goes to an ACTION_VIEW intent with its MIME type.
	 */
	public void playFile(FFile file) {
		if (file.getType() == FFileType.AUDIO) {
			

			Map<String, String> params = new HashMap<String, String>();
			params.put("st1", "MainMenu");
			params.put("st2", "Audio");
			Kontagent.customEvent("PlayAudio", params);

			ArrayList<FFile> files = file.getParent().ls(false, false);
			ArrayList<Song> songs = new ArrayList<Song>(files.size());
			for (FFile f : files) {
				songs.add(new Song(f));
			}

			Intent intent = new Intent(fileManagerActivity, AudioPlayerActivity.class);
			intent.putExtra("songs", songs);
			intent.putExtra("current", files.indexOf(file));
			// The list holds the clicked file, so it is never empty and its first item's parent
			// names the collection.
			intent.putExtra("collectionName", files.get(0).getParent().getName());
			startActivity(intent);
			
		} else if (file.getType() == FFileType.IMAGE) {
			

			Map<String, String> params = new HashMap<String, String>();
			params.put("st1", "MainMenu");
			params.put("st2", "Images");
			Kontagent.customEvent("PlayImages", params);

			ArrayList<FFile> files = file.getParent().ls(false, false);
			ArrayList<Image> images = new ArrayList<Image>(files.size());
			for (FFile f : files) {
				images.add(new Image(f));
			}

			Intent intent = new Intent(fileManagerActivity, ImageViewerActivity.class);
			intent.putExtra("album", images);
			intent.putExtra("current", files.indexOf(file));
			startActivity(intent);
		} else if (file.getType() == FFileType.VIDEO) {
			

			Map<String, String> params = new HashMap<String, String>();
			params.put("st1", "MainMenu");
			params.put("st2", "Video");
			Kontagent.customEvent("PlayVideo", params);

			Intent intent = new Intent(fileManagerActivity, VideoPlayerActivity.class);
			intent.putExtra("file", file);

			startActivity(intent);
		} else if (file.getType() == FFileType.ARCHIVE) {
			// Refreshes the tree view first, then switches into archive mode and shows the
			// archive's top-level entries.
			refresh();
			updateMenuBarOptions(file);
			enableArchiveMode(true);
			displayArchiveContent(file);

			Map<String, String> params = new HashMap<String, String>();
			params.put("st1", "MainMenu");
			params.put("st2", "Archives");
			Kontagent.customEvent("PlayArchive", params);
		} else {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(new File(file.getFullPath()));
			// startActivity throws ActivityNotFoundException when no installed app handles this
			// MIME type.
			i.setDataAndType(uri, file.getMime());
			startActivity(i);
		}
	}

	/**
	 * Returns the live set rather than a copy; changes made through it show up in the adapters on
	 * their next redraw.
	 */
	public HashSet<FFile> getSelection() {
		return selectionFiles;
	}

	/**
	 * Returns true when the back press was handled here and false to let the activity handle it.
	 * Inside an archive it moves up one level, or at the archive root returns to the folder view;
	 * in the tree, folders below depth 1 show their parent.
	 */
	public boolean onBackPressed() {
		boolean result = true;

		if (archiveMode) {
			if (archiveAdapter != null && !archiveAdapter.isRoot()) {
				archiveAdapter.showParent();
			} else {
				displayFolderContent(FFile.Manager.getInstance().current());
				archiveAdapter = null;
			}
		} else if (filemanager.current().depth() > 1) {
			showParentFolder();
		} else {
			FFile parent = filemanager.current().getParent();
			if (parent != null) {
				parent.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC);
			}
			result = false;
		}
		return result;
	}
}
