package com.app.downloadmanager.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.utils.SessionFragmentActivity;
import com.app.downloadmanager.utils.ToastUtils;

import java.util.ArrayList;

/**
 * Folder screen: hosts a FileManagerFragement on the FFile given as the "file" extra, builds the
 * dialogs the fragment asks for with showDialog, and applies the passcode gate of HistoryActivity.
 */
public class FileManagerActivity extends SessionFragmentActivity {

	private FileManagerFragement fragment;
	private SharedPreferences prefs;
	/**
	 * Kept from onCreate until onStart, when the committed fragment is attached. It is cleared
	 * after one use so a later onStart does not open the archive again.
	 */
	private FFile archiveToOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager);

		FFile file = (FFile) getIntent().getSerializableExtra("file");
		// An archive file (FragmentFiles.playFile) is shown from its folder, opened as a tap on it
		// inside the folder would open it.
		if (file.getType() == FFileType.ARCHIVE && !file.isDirectory()) {
			archiveToOpen = file;
			file = file.getParent();
		}
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putSerializable("file", file);
			fragment = new FileManagerFragement();
			fragment.setArguments(args);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.main, fragment);
			ft.commit();
		} else
			fragment = (FileManagerFragement) getSupportFragmentManager().findFragmentById(R.id.main);

		prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (archiveToOpen != null) {
			fragment.playFile(archiveToOpen);
			archiveToOpen = null;
		}
	}

	@Override
	protected void onResume() {
		boolean lock = prefs.getBoolean("passcodeLock", false);

		if (lock)
			this.setLoginActivity(new CheckPasscodeActivity());
		else
			this.setLoginActivity(null);

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The fragment gets Back first; the activity closes only when the fragment returns false.
		if (!fragment.onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case FileManagerFragement.DIALOG_NEW_FOLDER:
			return createNameDialog(id, R.string.new_folder_dialog_title, "");
		case FileManagerFragement.DIALOG_RENAME:
			// The name of the first selected file fills the field; the selection must not be
			// empty, or next() throws.
			return createNameDialog(id, R.string.rename_dialog_title, fragment.getSelection().iterator().next().getName());
		case FileManagerFragement.DIALOG_MOVE:
			// Targets are read when the dialog is made. The names keep the same order, so which
			// picks the matching FFile.
			final ArrayList<FFile> targets = FFile.Manager.getInstance().current().getSiblings(false);
			String[] names = new String[targets.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = targets.get(i).getName();
			return forget(id, new AlertDialog.Builder(this).setTitle(R.string.move_dialog_title)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fragment.move(targets.get(which));
						}
					}).setNegativeButton(R.string.cancel, null));
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The dialog of builder, removed when it closes (by a button or Back), so the next one is
	 * made afresh for the selection and folders of that moment.
	 */
	private Dialog forget(final int id, AlertDialog.Builder builder) {
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Without removeDialog, showDialog would reuse this dialog instead of calling
				// onCreateDialog again.
				removeDialog(id);
			}
		});
		return dialog;
	}

	/**
	 * The new-folder and rename dialogs: one name in dialog_new_folder's field; an empty name (or
	 * only spaces) is refused.
	 */
	private Dialog createNameDialog(final int id, int title, String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_folder, null);
		final EditText nameText = (EditText) view.findViewById(R.id.new_folder_name);
		nameText.setText(text);
		// The whole name is selected, so typing replaces it.
		nameText.selectAll();
		return forget(id, new AlertDialog.Builder(this).setTitle(title).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK closes the dialog either way; an empty name only shows a toast. The
						// name is passed untrimmed.
						String name = nameText.getText().toString();
						if (name.trim().length() == 0) {
							ToastUtils.displayShort(FileManagerActivity.this, R.string.file_manager_name_cannot_be_empty);
						} else if (id == FileManagerFragement.DIALOG_NEW_FOLDER) {
							fragment.newFolder(name);
						} else {
							fragment.rename(name);
						}
					}
				}).setNegativeButton(R.string.cancel, null));
	}
}
