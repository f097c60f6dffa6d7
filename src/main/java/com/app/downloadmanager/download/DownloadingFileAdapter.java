/*
 * Binds each DownloadingFile to a row and turns taps on the row's buttons into IDownloadService
 * calls. getView sets the text, the progress bar and the visible buttons from the status code.
 * show stores the row's file as each button's tag, and onClick reads the tag back to get the
 * download id. The adapter itself is the click listener of every button.
 */
package com.app.downloadmanager.download;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.downloadmanager.R;

import java.util.List;

/**
 * Rows of the Downloads page: name, state, progress and the buttons the row's state allows,
 * which act through FragmentDownloads.mService.
 */
public class DownloadingFileAdapter extends ArrayAdapter<DownloadingFile> implements View.OnClickListener {

	/**
	 * Indexed by status code; there is no status 3, so its slot is empty.
	 */
	private static final String[] STATES = { "Waiting", "Paused", "Completed", "", "Failed", "Downloading", "Cancelled" };

	private int resource;
	private LayoutInflater inflater;

	public DownloadingFileAdapter(Context context, int resource, List<DownloadingFile> objects) {
		super(context, resource, objects);
		this.resource = resource;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
			// Listeners are attached only when a row is inflated; a recycled row keeps them, and
			// show updates the tags on every bind.
			for (int id : new int[] { R.id.pause, R.id.resume, R.id.reload, R.id.cancel, R.id.delete })
				convertView.findViewById(id).setOnClickListener(this);
		}
		DownloadingFile file = getItem(position);
		int status = file.getStatus();
		// An out-of-range code, such as 7 or -1, shows no state text instead of throwing.
		String state = status >= 0 && status < STATES.length ? STATES[status] : "";
		((TextView) convertView.findViewById(R.id.name)).setText(file.getName());
		((TextView) convertView.findViewById(R.id.downloadingInfo)).setText(status == 2 ? state : state + " " + file.getProgress() + "%");
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
		progressBar.setProgress(file.getProgress());
		// The bar shows for waiting (0), paused (1) and downloading (5).
		progressBar.setVisibility(status == 0 || status == 1 || status == 5 ? View.VISIBLE : View.GONE);
		show(convertView, R.id.pause, file, status == 5);
		show(convertView, R.id.resume, file, status == 1);
		show(convertView, R.id.reload, file, status == 4);
		show(convertView, R.id.cancel, file, status == 0 || status == 1 || status == 5);
		show(convertView, R.id.delete, file, status == 2 || status == 4 || status == 6);
		return convertView;
	}

	private void show(View row, int id, DownloadingFile file, boolean visible) {
		View button = row.findViewById(id);
		button.setTag(file);
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		IDownloadService service = FragmentDownloads.mService;
		// Until the service is bound, taps do nothing.
		if (service == null)
			return;
		int id = ((DownloadingFile) v.getTag()).getId();
		try {
			switch (v.getId()) {
			case R.id.pause:
				service.pause(id);
				break;
			// Resuming a paused download and reloading a failed one make the same service call.
			case R.id.resume:
			case R.id.reload:
				service.resume(id);
				break;
			case R.id.cancel:
				service.cancel(id);
				break;
			case R.id.delete:
				service.delete(id);
				break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Redraws the rows from the adapter's current items.
		notifyDataSetChanged();
	}
}
