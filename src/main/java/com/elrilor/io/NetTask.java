/*
 * Turns AsyncTask callbacks into four optional listeners, so subclasses only do the HTTP work in
 * doInBackground and publish integer codes. On the main thread, onProgressUpdate maps the -2 code
 * to onStart and codes of 0 and above to onProgress; -1 and -3 reach no listener there. When the
 * background run ends, onPostExecute reports success or failure depending on whether throwable was
 * set. A cancelled run goes to onCancelled instead.
 */
package com.elrilor.io;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;

/**
 * Base of the HTTP tasks. Subclasses publish -2 when the response arrived (entity and totalLength
 * are set), 0..100 as percent, -1 on an error (throwable is set) and -3 when a cancel stopped them.
 */
public abstract class NetTask extends AsyncTask<HttpRequest, Integer, Object> {

	public interface OnProcessListener {
		public void onSuccess(Object result);
		public void onFailure(Throwable e);
	}

	public interface OnStartListener {
		public void onStart();
	}

	public interface OnProgressListener {
		public void onProgress(int p);
	}

	public interface OnCancelListener {
		public void onCancel();
	}

	protected HttpClient client;
	protected HttpRequest httpRequest;
	protected HttpEntity entity;
	protected long totalLength;
	protected long offset;
	protected Throwable throwable;

	private OnProcessListener onProcessListener;
	private OnStartListener onStartListener;
	private OnProgressListener onProgressListener;
	private OnCancelListener onCancelListener;

	public NetTask(OnProcessListener onProcessListener) {
		this.onProcessListener = onProcessListener;
	}

	public void setOnStartListener(OnStartListener l) {
		onStartListener = l;
	}

	public void setOnProgressListener(OnProgressListener l) {
		onProgressListener = l;
	}

	public void setOnCancelListener(OnCancelListener l) {
		onCancelListener = l;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public long getTotalLength() {
		return totalLength;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only the first published value is read, so a subclass publishing several values in one
		// call loses the rest.
		int p = values[0];
		if (p == -2) {
			if (onStartListener != null)
				onStartListener.onStart();
		} else if (p >= 0) {
			if (onProgressListener != null)
				onProgressListener.onProgress(p);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// With no process listener, both the result and any stored error are dropped silently.
		if (onProcessListener == null)
			return;
		if (throwable == null)
			onProcessListener.onSuccess(result);
		else
			onProcessListener.onFailure(throwable);
	}

	@Override
	protected void onCancelled() {
		if (onCancelListener != null)
			onCancelListener.onCancel();
	}
}
