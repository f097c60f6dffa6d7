/*
 * Downloads an HTTP response body into a local file and resumes from the file's current length
 * when the server honours a byte range. doInBackground sends the first request with fixed timeouts
 * and writes the stream at the resume offset in 1 KB chunks. It reports percent progress through
 * publishProgress, sending -2 before reading, -3 after a cancellation and -1 after a failure
 * stored in throwable.
 */
package com.elrilor.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetFileTask extends NetTask {
	protected File file;

	/**
	 * Leaves client unset, so doInBackground falls back to Utils.getHTTPClient().
	 */
	public NetFileTask(File file, OnProcessListener onProcessListener) {
		super(onProcessListener);
		this.file = file;
	}

	public NetFileTask(File file, OnProcessListener onProcessListener,
			HttpClient httpClient) {
		super(onProcessListener);
		this.file = file;
		client = httpClient;
	}

	public NetFileTask(String fileName, OnProcessListener onProcessListener,
			HttpClient httpClient) throws IOException {
		super(onProcessListener);
		// Creates a missing file empty, so a first download starts at offset 0.
		file = new File(fileName);
		if (!file.exists())
			file.createNewFile();
		this.client = httpClient;
	}

	protected File doInBackground(HttpRequest... params) {
		RandomAccessFile fd = null;
		InputStream rs = null;
		httpRequest = params[0];
		if (client == null)
			client = Utils.getHTTPClient();
		// These timeouts replace any parameters already set on the request.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		httpRequest.setParams(httpParams);

		try {
			offset = file.length();// 已下载的文件长度
			if (offset > 0) {
				// 告诉服务器请求的下载区间，不设此参数每次都会从头开始下载
				httpRequest.setHeader("Range", "bytes=" + offset + "-");
			}
			HttpResponse response = client.execute((HttpUriRequest) httpRequest);
			entity = response.getEntity();
			rs = entity.getContent();
			if (response.getStatusLine().getStatusCode() >= 400)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			// A server that ignores the range sends the whole file: it is written from the start
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT)
				offset = 0;
			fd = new RandomAccessFile(file.getAbsolutePath(), "rw");
			// On a fresh or restarted download this is 0, so the bytes overwrite the file from its
			// start.
			fd.seek(offset);
			// Example: 500 bytes on disk and a 206 reply of 1500 bytes gives a totalLength of
			// 2000.
			totalLength = entity.getContentLength() + offset;
			int len = -1;
			byte[] buffer = new byte[1024];
			publishProgress(-2);
			while ((len = rs.read(buffer)) != -1 && !isCancelled()) {
				fd.write(buffer, 0, len);
				offset += len;
				// Continuing the example, after one 1024-byte chunk the offset is 1524 and the
				// progress is 1524*100/2000 = 76.
				publishProgress((int) (offset * 100 / totalLength));
			}
			if (isCancelled()) {
				((HttpUriRequest) httpRequest).abort();
				publishProgress(-3);
			}
			// A cancelled download also returns the file, with only the bytes written so far; null
			// is returned only after an exception.
			return file;
		} catch (Exception e) {
			throwable = e;
			publishProgress(-1);
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public File getFile() {
		return file;
	}
}
