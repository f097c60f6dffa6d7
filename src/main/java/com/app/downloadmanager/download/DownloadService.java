/*
 * Runs a bound Android service that queues and runs file downloads, keeping an in-memory list of
 * DownloadingFile records mirrored in DownloadingFileProvider storage. Client calls through the
 * binder create, pause, resume, cancel and delete entries. addDownloadingFile wraps an entry in a
 * NetFileTask and parks it in fileQueriesSparseArray, and nextDownload starts parked tasks while
 * currentDownloadsCount stays below simultaneousDownloads. Task callbacks update and persist the
 * record, release the slot, start the next parked task and push the record to the per-id listener
 * through notifyClients. Preference changes reload the settings, and a changed limit rebuilds the
 * task map from stored records.
 */
package com.app.downloadmanager.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FileWriter;
import com.app.downloadmanager.utils.Storage;
import com.app.downloadmanager.views.Home;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;
import com.elrilor.io.NetFileTask;
import com.elrilor.io.NetTask;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * Listens to its own "dm_preferences" file, which onCreate registers, so any change there reaches
 * onSharedPreferenceChanged.
 */
public class DownloadService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Newest first, because innerDownload inserts at index 0. initDownloads loads it from the
	 * provider, findDownloadingFileById scans it, and getAllFile hands it out as is.
	 */
	private List<DownloadingFile> downloads;
	/**
	 * Holds both parked and started tasks, keyed by record id. SparseArray keeps keys in ascending
	 * order, so nextDownload offers free slots to lower ids first.
	 */
	private SparseArray<NetFileTask> fileQueriesSparseArray;
	private DownloadingFileProvider downloadingFileProvider;
	/**
	 * Read in onCreate and again on every preference change; vibrate defaults to true,
	 * notifications to false.
	 */
	private boolean isVidrateOptionSet,isNotificationsOptionSet;
	private Vibrator vibrator;
	private NotificationManager mNotificationManager;	
	/**
	 * Filled by innerDownload (the value may be null) and setDownloadingListener; notifyClients
	 * reads it.
	 */
	private SparseArray<IDownloadingListener> listenersSparseArray;
	/**
	 * Counts tasks nextDownload has started and not yet released; nextDownload is the only place
	 * that raises it.
	 */
	private int currentDownloadsCount = 0;
	/**
	 * Slot limit from the "simultaneousDownloads" preference, 4 when unset.
	 */
	private int simultaneousDownloads;
	private SharedPreferences prefs;
	/**
	 * Absolute path of the current storage folder, set in onCreate and on every preference change;
	 * innerDownload gives it to each new record as its parent path.
	 */
	public static String ROOT;
	private IDownloadingCountChangeListener countChangeListener;
	/**
	 * AIDL stub returned by onBind; every client call arrives here and works on the service's
	 * shared fields.
	 */
	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {

		@Override

		public void resume(int id) throws RemoteException {
			Log.i("DMS", "resume id=" + id);
			if ( fileQueriesSparseArray.get(id) == null){
				DownloadingFile downloadingFile = findDownloadingFileById(id);
				if (downloadingFile != null){
					downloadingFile.setStatus(0);
					downloadingFileProvider.update(downloadingFile);			
					addDownloadingFile(downloadingFile);					
					notifyClients(downloadingFile);
				}
			}
		}

		@Override
		public void pause(int id) throws RemoteException {			
			Log.i("DMS", "pause id=" + id);		
			Log.i("DMS", "pause fileQueriesMap.get(id)=" + fileQueriesSparseArray.get(id) );
			if ( fileQueriesSparseArray.get(id) != null){
			DownloadingFile downloadingFile = findDownloadingFileById(id);
			downloadingFile.setStatus(1);
			downloadingFileProvider.update(downloadingFile);
			NetFileTask netFileTask = fileQueriesSparseArray.get(id);			
			// A task still queued holds no slot to give back.
			boolean holdsSlot = holdsSlot(netFileTask);
			// holdsSlot was read before this call because cancelling makes isCancelled true, and
			// holdsSlot would then report false.
			netFileTask.cancel(true);
			if (isNotificationsOptionSet){
				mNotificationManager.cancel(id);
			}
			// The entry is removed before nextDownload so that its walk over the map cannot offer
			// this task a slot again.
			fileQueriesSparseArray.remove(id);
			if (holdsSlot)
				decrimentCurrentDownloadsCount();
			nextDownload();			
			notifyClients(downloadingFile);
			
			}
		}

		@Override
		public void cancel(int id) throws RemoteException {
			Log.i("DMS", "cancel id=" + id);
			DownloadingFile downloadingFile = findDownloadingFileById(id);
			if (downloadingFile == null){
				return;
			}
			downloadingFile.setStatus(6);
			downloadingFileProvider.update(downloadingFile);
			// A cancelled file may have no task (for example, when paused), so the task is
			// optional here. Only a task that runs holds a slot to give back.
			NetFileTask netFileTask =fileQueriesSparseArray.get(id);
			boolean holdsSlot = holdsSlot(netFileTask);
			if (netFileTask != null)
				netFileTask.cancel(true);
			if (isNotificationsOptionSet){
				mNotificationManager.cancel(id);		
			}
			fileQueriesSparseArray.remove(id);
			if (holdsSlot)
				decrimentCurrentDownloadsCount();
			nextDownload();			
			notifyClients(downloadingFile);						
			

		}

		@Override
		public DownloadingFile getItem(int id) throws RemoteException {
			Log.i("DMS", "getItem id=" + id);
			return findDownloadingFileById(id);
		}

		@Override
		public int getDownloadsSize() throws RemoteException {
			Log.i("DMS", "getDownloadsSize =" + downloads.size());
			return downloads.size();
		}
		
		@Override
		public int downloadWithContentType(String url,String contentType) throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile downloadingFile = new DownloadingFile();
			downloadingFile.setType(contentType);
			downloadingFileProvider.update(downloadingFile);
			return innerDownload(url, downloadingFile,null);
		}

		@Override
		public int downloadWithNameAndContentType(String url,String name,String contentType) throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile downloadingFile = new DownloadingFile();
			downloadingFile.setName(name);
			downloadingFile.setType(contentType);
			downloadingFileProvider.update(downloadingFile);
			return innerDownload(url, downloadingFile,null);
		}

		@Override
		public int download(String url) throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile downloadingFile = new DownloadingFile();				
			return innerDownload(url, downloadingFile,null);
		}

		@Override
		public int downloadWithListener(String url,IDownloadingListener downloadingListener) throws RemoteException {
			Log.i("DMS", "downloadWithListener url=" + url);
			DownloadingFile downloadingFile = new DownloadingFile();				
			return innerDownload(url, downloadingFile,downloadingListener);
		}
		
		// Example: if the provider returns id 12, the data goes to ROOT/12_dm. The record is
		// persisted again with its id-based fields, put at the front of downloads, and handed to
		// addDownloadingFile, which may start it at once. The listener is stored afterwards, so
		// the notifyClients call inside addDownloadingFile finds none for a new id.
		private int innerDownload(String url,DownloadingFile downloadingFile,IDownloadingListener downloadingListener){
			
			downloadingFile.setUrl(url);
			if (downloadingFile.getName() == null){
				downloadingFile.setName(getFileNameFromUrl(url));
			}
			int id = (int) downloadingFileProvider.putDownloadingFile(downloadingFile);			
			downloadingFile.setId(id);
			downloadingFile.setFileName(id + "_dm");
			downloadingFile.setParentPath(ROOT);
			downloadingFileProvider.update(downloadingFile);
			downloads.add(0,downloadingFile);
			addDownloadingFile(downloadingFile);			
			listenersSparseArray.put(id, downloadingListener);			
			return id;
		}

		@Override
		public void clear() {			
			List<DownloadingFile> downloadingFilesToRemove =new ArrayList<DownloadingFile>();			
			Log.i("DMS", "Clear Downloaded, cancelled and failed");
			downloadingFileProvider.clear();
			for (int i = 0; i < downloads.size(); i++) {
				DownloadingFile downloadingFile = downloads.get(i);
				switch (downloadingFile.getStatus()) {
				// Cases 4 and 6 delete the data file and fall through into case 2, so all three
				// statuses leave the list; removeAll drops every occurrence. Records with other
				// statuses stay.
				case 4:
				case 6:
					File file = new File(downloadingFile.getParentPath() + "/" + downloadingFile.getFileName());
					if (file.exists()){
						file.delete();
					}
					downloadingFilesToRemove.add(downloadingFile);
				case 2:					
					downloadingFilesToRemove.add(downloadingFile);
					break;
				}
			}
			downloads.removeAll(downloadingFilesToRemove);						
		}

		@Override
		public List<DownloadingFile> getAllFile() throws RemoteException {
			Log.i("DMS", "getAllFile");
			return downloads;
		}

		@Override
		public void delete(int id) throws RemoteException {
			// A queued or running download stops and leaves the task map; a running one gives back its slot.
			NetFileTask netFileTask = fileQueriesSparseArray.get(id);
			if (netFileTask != null) {
				boolean holdsSlot = holdsSlot(netFileTask);
				netFileTask.cancel(true);
				fileQueriesSparseArray.remove(id);
				if (holdsSlot)
					decrimentCurrentDownloadsCount();
				nextDownload();
			}
			downloadingFileProvider.deleteDownloadingFileById(id);
			downloads.remove(findDownloadingFileById(id));
			if (isNotificationsOptionSet){
				mNotificationManager.cancel(id);
			}
		}

		@Override
		public void setDownloadingListener(IDownloadingListener downloadingListener, int id) throws RemoteException {
			listenersSparseArray.put(id, downloadingListener);
			
		}
		
		@Override
		public int downloadOnNormalMode(String url,IDownloadingListener downloadingListener) throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile downloadingFile = new DownloadingFile();				
			return innerDownload(url, downloadingFile,downloadingListener);
		}

		@Override
		public int downloadOnProtectedMode(String url,IDownloadingListener downloadingListener) throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile downloadingFile = new DownloadingFile();				
			return innerDownload(url, downloadingFile,downloadingListener);		
			
		}

		@Override
		public void setOnDownloadCountChangeListener(
				IDownloadingCountChangeListener countChangeListener)
				throws RemoteException {
			// Only one count listener is kept; a new one replaces the old.
			DownloadService.this.countChangeListener = countChangeListener;
			
		}

		@Override
		public int getActiveDownloadsCount() throws RemoteException {
			// Counts started tasks, not records with status 5.
			return currentDownloadsCount;
		}		

	};
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("DMS", "service onCreate");
		EasyTracker.getInstance().setContext(this);		
		Kontagent.startSession("YOUR_KONTAGENT_API_KEY", this, "production");	
		File file = Storage.getCurrentStorageFolder(getApplicationContext());
		ROOT = file.getAbsolutePath();
		Log.i("DMS","ROOT directory="+Environment.getExternalStorageDirectory());
		fileQueriesSparseArray = new SparseArray<NetFileTask>();
		listenersSparseArray = new SparseArray<IDownloadingListener>();
		downloadingFileProvider = new DownloadingFileProvider(getApplicationContext());
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		isVidrateOptionSet = prefs.getBoolean("vibrate", true);
		isNotificationsOptionSet = prefs.getBoolean("notifications", false);
		simultaneousDownloads = prefs.getInt("simultaneousDownloads", 4);
		initDownloads();
	}

	/**
	 * Rebuilds tasks from stored records and starts the count at zero. Records with status 5 are
	 * added in a first pass, so they take slots while they are the only tasks in the map; status-0
	 * records join in a second pass. Records with other statuses get no task.
	 */
	public void initDownloads() {
		downloads = downloadingFileProvider.getAllDownloadingFiles();
		currentDownloadsCount = 0;
		for (DownloadingFile downloadingFile : downloads) {
			if (downloadingFile.getStatus() == 5) {
				addDownloadingFile(downloadingFile);  
			}			
		}	
		for (DownloadingFile downloadingFile : downloads) {
			if (downloadingFile.getStatus() == 0) {
				addDownloadingFile(downloadingFile);  
			}			
		}		
	}

	/**
	 * Precondition: the record already has its id, parent path and file name. The data file is
	 * created empty if it is missing. The notification and its intent are final because the
	 * callbacks below reuse them. After the task is registered, nextDownload starts it if a slot
	 * is free; otherwise it waits in the map.
	 */
	private void addDownloadingFile(final DownloadingFile downloadingFile) {
		File file = new File(downloadingFile.getParentPath() + "/"
				+ downloadingFile.getFileName());
		if (!file.exists()){
			try {
				file.createNewFile();
				Log.i("DownloadService","new file");
			} catch (IOException e1) {				
				e1.printStackTrace();
			}
		} 		
		final Notification notification = new   Notification(R.drawable.ic_stat_download_media_center,downloadingFile.getName(), System.currentTimeMillis());
		final Intent notificationIntent = new Intent(getApplicationContext(), Home.class);
		notificationIntent.putExtra("show_downloads", true);
		final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);		
		notification.setLatestEventInfo(getApplicationContext(), downloadingFile.getName(),  "Downloading . . .",pendingIntent);			
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final NetFileTask task = new NetFileTask(file,
				new NetTask.OnProcessListener() {

					@Override
					public void onSuccess(Object response) {
						
						File cfile = new File(downloadingFile.getParentPath() + "/"
								+ downloadingFile.getFileName());
						// A file shorter than the length taken in onStart counts as a failure.
						// Example: a length of 2,000,000 with 1,500,000 bytes on disk goes to
						// onFailure and status 4.
						if (cfile.length()<downloadingFile.getLength()){
							Exception e = new Exception("file not complete");
							onFailure(e);
						}else{							
							SharedPreferences.Editor editor = prefs.edit();
							// Writes the fixed value 1 on each success; it is not a running total.
							editor.putInt("DOWNLOADS_COUNT_PREFS_NAME", 1);				
							editor.commit();							
							Log.i("DMS","success id=" + downloadingFile.getId());
							try {
								String host = new URL(downloadingFile.getUrl()).getHost();
								EasyTracker.getTracker().sendEvent("downloads", downloadingFile.getType(), host, (long) downloadingFile.getLength());
								// Integer division, e.g. 1,500,000 / 1024 = 1464.
								long fileSizeInKB = downloadingFile.getLength() / 1024;								
								Map<String, String> params = new HashMap<String, String>();
								params.put("st1","Downloads");
								params.put("data", "{'url':'"+new URL(downloadingFile.getUrl()).getHost()+"', 'content_type':'"+downloadingFile.getType() + "', 'content_length':"+downloadingFile.getLength()+"'}");								
								params.put("v", String.valueOf(fileSizeInKB));
							    Kontagent.customEvent("DownloadComplete", params);							       
							}catch(Exception e){
								e.printStackTrace();
							}						
							downloadingFile.setStatus(2);
							downloadingFile.setProgress(100);
							FFile file;
							String downloadedPath = downloadingFile.getParentPath() + File.separator+ downloadingFile.getFileName();
							// FileWriter.write gets the downloaded path plus the last path
							// component of the name. The FFile it returns replaces the URL with
							// its full path and the parent path with its string form, so after
							// success the record no longer holds the source address.
							file = FileWriter.write(DownloadService.this, lastPathComponent(downloadingFile.getName()),downloadedPath, downloadingFile.getType(),true, -1);
							Log.i("DMS","contentType="+downloadingFile.getType());
							downloadingFile.setUrl(file.getFullPath());
							downloadingFile.setParentPath(file.toString());
							downloadingFileProvider.update(downloadingFile);
							// The task is known to have run, so the slot is released without
							// holdsSlot. The entry is removed first so that nextDownload skips it.
							fileQueriesSparseArray.remove(downloadingFile.getId());
							decrimentCurrentDownloadsCount();
							nextDownload();
							notifyClients(downloadingFile);
							if (isNotificationsOptionSet){
								notificationIntent.putExtra("destination",2);
								// Request code 99 makes this PendingIntent distinct from the
								// request-code-0 one, since PendingIntent matching ignores extras;
								// without it the "destination" extra could be lost.
								PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),99, notificationIntent, 0);		
								notification.setLatestEventInfo(getApplicationContext(), downloadingFile.getName(), "Download complete",pendingIntent);
								mNotificationManager.notify(downloadingFile.getId(), notification);
							}
							if (isVidrateOptionSet){
								vibrator.vibrate(500);
							}
						}

					}

					@Override
					public void onFailure(Throwable e) {
						Log.i("DMS","failure id=" + downloadingFile.getId());
						downloadingFile.setStatus(4);
						downloadingFileProvider.update(downloadingFile);
						if (isNotificationsOptionSet){
							notification.setLatestEventInfo(getApplicationContext(), downloadingFile.getName(),"Download failed", pendingIntent);
							mNotificationManager.notify(downloadingFile.getId(), notification);
						}
						if (isVidrateOptionSet){
							vibrator.vibrate(500);
						}
						fileQueriesSparseArray.remove(downloadingFile.getId());
						decrimentCurrentDownloadsCount();
						nextDownload();
						notifyClients(downloadingFile);
						try {
							EasyTracker.getTracker().sendEvent("downloads", "failed", downloadingFile.getUrl(), (long) downloadingFile.getLength());
							long fileSizeInKB = downloadingFile.getLength() / 1024;
							Map<String, String> params = new HashMap<String, String>();
							params.put("st1","Downloads");
							params.put("data", "{'url':'"+new URL(downloadingFile.getUrl()).getHost()+"', 'content_type':'"+downloadingFile.getType() + "', 'content_length':"+downloadingFile.getLength()+"'}");								
							params.put("v", String.valueOf(fileSizeInKB));
						    Kontagent.customEvent("DownloadFailed", params);						
						}catch(Exception e1){
							e1.printStackTrace();
						}
						
					}
				});
		task.setOnStartListener(new NetTask.OnStartListener() {
			
			@Override
			public void onStart() {
				Log.i("DMS","start id=" + downloadingFile.getId());
			    long fileSizeInKB = downloadingFile.getLength() / 1024;
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("st1","Downloads");
					params.put("data", "{'url':'"+new URL(downloadingFile.getUrl()).getHost()+"', 'content_type':'"+downloadingFile.getType() + "', 'content_length':"+downloadingFile.getLength()+"'}");								
					params.put("v", String.valueOf(fileSizeInKB));
				    Kontagent.customEvent("DownloadStart", params);
				}catch (Exception e){
					e.printStackTrace();
				}
				// Status 5 is only set in memory here; the update at the end of this method
				// persists it along with the type and length.
				downloadingFile.setStatus(5);	
				// The content type from the response is used only when the caller gave none and
				// the response names one.
				if (downloadingFile.getType() == null && task.getEntity().getContentType() != null){
					downloadingFile.setType(task.getEntity().getContentType().getValue());
				}
				downloadingFile.setLength((int)task.getTotalLength());
				// If the reported size is larger than the free space, the task is cancelled and
				// the file is set to status 1. Its slot is released so the next queued file can
				// start, and its task is dropped so that resume can start it again.
				if (task.getTotalLength() > Storage.getFreeSpace(Storage.getCurrentStorageFolder(DownloadService.this))){
					Toast settingsToast = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.file_manager_archive_notenoughspace), Toast.LENGTH_LONG );
					settingsToast.show();
					settingsToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					settingsToast.setDuration(3000);
					task.cancel(true);
					fileQueriesSparseArray.remove(downloadingFile.getId());
					downloadingFile.setStatus(1);
					decrimentCurrentDownloadsCount();
					nextDownload();
				}else{
					if (isNotificationsOptionSet){
						mNotificationManager.notify(downloadingFile.getId(), notification);						
					}
				}
				// Runs in both branches, so the space check's status 1 is stored as well.
				downloadingFileProvider.update(downloadingFile);								
			}
		});
		task.setOnProgressListener(new NetTask.OnProgressListener() {
			
			@Override
			public void onProgress(int p) {
				// Progress stays in memory only; each tick goes straight to the listener.
				downloadingFile.setProgress(p);
				notifyClients(downloadingFile);
			}
		});
		task.setOnCancelListener(new NetTask.OnCancelListener() {
			
			@Override
			public void onCancel() {
				Log.i("DMS","cancel id=" + downloadingFile.getId());
			}
		});
		
		fileQueriesSparseArray.put(downloadingFile.getId(), task);
		nextDownload();
		notifyClients(downloadingFile);
	}

	/**
	 * Sets status 7 in memory only and releases one slot without calling holdsSlot; the task stays
	 * in fileQueriesSparseArray.
	 */
	private void cancel(DownloadingFile downloadingFile, NetFileTask task) {

		task.cancel(true);
		downloadingFile.setStatus(7);				
		decrimentCurrentDownloadsCount();
		nextDownload();	
	}

	@SuppressLint("NewApi")
	protected void nextDownload() {
		DownloadingFile downloadingFile;
		for (int i = 0; i < fileQueriesSparseArray.size(); i++){
		    int id = fileQueriesSparseArray.keyAt(i);
		    if (currentDownloadsCount >= simultaneousDownloads){			   
			    break;
		    }
		    try {
		    	
		    NetFileTask netFileTask =fileQueriesSparseArray.get(id);
		    if (netFileTask != null) {
		    	downloadingFile = findDownloadingFileById(id);
			// From Honeycomb on, plain execute runs AsyncTasks one after another, so the thread
			// pool executor is what lets several downloads run at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				netFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpGet(downloadingFile.getUrl()));
			} else {
				netFileTask.execute(new HttpGet(downloadingFile.getUrl()));
			}
			// This is the only place a slot is taken. It is released through
			// decrimentCurrentDownloadsCount on pause, cancel, delete, success, failure, lack of space and
			// a change to the limit.
			currentDownloadsCount++;
			if (countChangeListener != null){
				try {
					countChangeListener.onCountChange(currentDownloadsCount);
				} catch (RemoteException e) {					
					e.printStackTrace();
				}
			}
		    }
		    } catch (Exception e) { 

		    }
		    
		    }
		Log.i("DMS","rcurrentDownloadsCount="+currentDownloadsCount);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public static String getFileNameFromUrl(String url) {

		int index = url.lastIndexOf('/');

		String substring = url.substring(index + 1);
		String name = substring;
		if (substring.contains("?")) {
			name = substring.substring(0, substring.indexOf("?"));
		}
		try {
			name = URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return name;
	}
	/**
	 * Example: "a/b/c.mp3" gives "c.mp3"; a name without '/' is returned whole, and null stays
	 * null.
	 */
	private static String lastPathComponent(String name) {
		if (name == null) {
			return null;
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * Linear scan that returns the first match, or null.
	 */
	private DownloadingFile findDownloadingFileById(int id){
		for (DownloadingFile downloadingFile : downloads) {
			if (downloadingFile.getId() == id)
				return downloadingFile;
		}
		return null;
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.i("DMS", "onPreferenceChange");
		int newSimultaneousDownloads = prefs.getInt("simultaneousDownloads", 4);
		isVidrateOptionSet = prefs.getBoolean("vibrate", true);
		isNotificationsOptionSet = prefs.getBoolean("notifications", false);
		File file = Storage.getCurrentStorageFolder(getApplicationContext());
		ROOT = file.getAbsolutePath();
		if (!isNotificationsOptionSet){
			mNotificationManager.cancelAll();
		}
		// A new limit cancels every running task and empties the task map.
		// initDownloads then rebuilds it from stored state, so the new limit applies from the
		// first slot. Files with other statuses get no task until resumed.
		if (newSimultaneousDownloads != simultaneousDownloads){
			simultaneousDownloads = newSimultaneousDownloads;
			for (int i = 0; i < fileQueriesSparseArray.size(); i++){
		     int id = fileQueriesSparseArray.keyAt(i);
		     NetFileTask netFileTask =fileQueriesSparseArray.get(id);
		     // A task still waiting for the server's answer runs too, though its file is not yet status 5.
		     if (netFileTask != null && netFileTask.getStatus() == AsyncTask.Status.RUNNING){			   
			     // Only tasks found RUNNING give back a slot; parked tasks held none.
			     netFileTask.cancel(true);	
			     decrimentCurrentDownloadsCount();
		     }
			 
			}
			// Parked tasks are dropped as well; initDownloads recreates tasks for status 0 and 5
			// and resets the count.
			fileQueriesSparseArray.clear();
			initDownloads();
		}		

	}

	/**
	 * Sends every update to the id's listener, and a status-6 record also fires the cancel
	 * callback. A RemoteException from a client that has gone is logged, and its listener stays
	 * registered.
	 */
	private void notifyClients(DownloadingFile downloadingFile) {
		IDownloadingListener iDownloadingListener = listenersSparseArray.get(downloadingFile.getId());
		if (iDownloadingListener != null){
			try {
				iDownloadingListener.onValuesChange(downloadingFile);
				if (downloadingFile.getStatus()==6){
					iDownloadingListener.onDownloadingFileCancelled(downloadingFile);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}		
		}		
		
	}

	/**
	 * True only when the system reports a mobile network that is connected or connecting; false
	 * when there is no mobile network info.
	 */
	public static boolean isInMobileNetwork(Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo mobile = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null ? manager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()
				: false;
	}
	
	/** Only a task that runs, and was not cancelled, holds a slot; a queued one holds none. */
	private static boolean holdsSlot(NetFileTask netFileTask) {
		// A FINISHED task also returns false.
		return netFileTask != null && netFileTask.getStatus() == AsyncTask.Status.RUNNING && !netFileTask.isCancelled();
	}

	/**
	 * Never lets the count fall below zero. The listener is told the new value even when it was already zero.
	 */
	private void decrimentCurrentDownloadsCount(){
		if (currentDownloadsCount > 0){
			currentDownloadsCount--;
		}
    	if (countChangeListener != null){
			try {
				countChangeListener.onCountChange(currentDownloadsCount);
			} catch (RemoteException e) {					
				e.printStackTrace();
			}
		}

	}
}
