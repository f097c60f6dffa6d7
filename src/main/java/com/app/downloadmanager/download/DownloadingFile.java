/*
 * Holds one download's fields and can be sent across processes as a Parcel; IDownloadService sends
 * it in getItem and getAllFile. DownloadingFileProvider stores the same fields as table columns.
 * The Parcel constructor and writeToParcel must handle the nine fields in the same order and with
 * the same types. Otherwise every field after the first mismatch is read wrongly.
 */
package com.app.downloadmanager.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download. Status: 0 waiting, 1 paused, 2 done, 4 failed, 5 downloading, 6 cancelled.
 */
public class DownloadingFile implements Parcelable {

	private int id;
	private String name;
	private String url;
	private String type;
	private String fileName;
	private String parentPath;
	private int length;
	/**
	 * DownloadingFileAdapter shows it as a percentage and as the progress bar value.
	 */
	private int progress;
	private int status;

	public DownloadingFile() {
	}

	/**
	 * Private: other code rebuilds instances from a Parcel only through CREATOR.
	 */
	private DownloadingFile(Parcel in) {
		id = in.readInt();
		name = in.readString();
		url = in.readString();
		type = in.readString();
		fileName = in.readString();
		parentPath = in.readString();
		length = in.readInt();
		progress = in.readInt();
		status = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(url);
		out.writeString(type);
		out.writeString(fileName);
		out.writeString(parentPath);
		out.writeInt(length);
		out.writeInt(progress);
		out.writeInt(status);
	}

	/**
	 * 0: the Parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The IDownloadService proxy uses it to rebuild instances from replies, one at a time or as a
	 * typed list.
	 */
	public static final Parcelable.Creator<DownloadingFile> CREATOR = new Parcelable.Creator<DownloadingFile>() {
		public DownloadingFile createFromParcel(Parcel in) {
			return new DownloadingFile(in);
		}

		public DownloadingFile[] newArray(int size) {
			return new DownloadingFile[size];
		}
	};

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getParentPath() { return parentPath; }
	public void setParentPath(String parentPath) { this.parentPath = parentPath; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
