package com.app.downloadmanager.filemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.utils.Storage;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A file or folder of the file manager, kept as a row of FFileDB. Depth 0 is the home (a
 * virtual root, id 0), depth 1 the five categories, depth 2 their folders, depth 3 the files.
 * On disk every entry lives under the storage folder by ids: storage/category/folder/file.
 */
public class FFile implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Sort {
		ASC, DESC
	}

	/**
	 * Weight first, then name ignoring case. Every listing ends with this order, so ties sort the
	 * same way.
	 */
	private static final String DEFAULT_ORDER = FFileDB.WEIGHT + ", " + FFileDB.NAME + " COLLATE NOCASE";

	private Integer id;
	private Integer parentId;
	// name, title, artist and album are read by name for the search index
	private String name;
	private String title;
	private String artist;
	private String album;
	private String mime;
	private boolean file;
	private FFileType type;
	/**
	 * Default weight 1; lower weights are listed first.
	 */
	private int weight = 1;
	private boolean locked;
	private int depth;
	private String path;
	private int duration;
	/** What this folder's last listing to show it returned; mkdir adds to it, so the list on screen shows the new folder. */
	private transient ArrayList<FFile> listing;

	/**
	 * A new entry, not yet stored: create(db) inserts it. parentId is null for a category.
	 */
	public FFile(Integer parentId, String name, String mime, boolean isFile, String title, String artist, FFileType type) {
		this.parentId = parentId;
		this.name = name;
		this.mime = mime;
		this.file = isFile;
		this.title = title;
		this.artist = artist;
		this.type = type;
	}

	FFile(Cursor c) {
		id = c.getInt(c.getColumnIndex(FFileDB.ID));
		int p = c.getColumnIndex(FFileDB.PARENT);
		// A NULL parent marks a category; it is kept as null rather than read as a number.
		parentId = c.isNull(p) ? null : c.getInt(p);
		name = c.getString(c.getColumnIndex(FFileDB.NAME));
		mime = c.getString(c.getColumnIndex(FFileDB.MIME));
		file = c.getInt(c.getColumnIndex(FFileDB.IS_FILE)) == 1;
		title = c.getString(c.getColumnIndex(FFileDB.TITLE));
		artist = c.getString(c.getColumnIndex(FFileDB.ARTIST));
		album = c.getString(c.getColumnIndex(FFileDB.ALBUM));
		type = FFileType.fromValue(c.getInt(c.getColumnIndex(FFileDB.TYPE)));
		weight = c.getInt(c.getColumnIndex(FFileDB.WEIGHT));
		locked = c.getInt(c.getColumnIndex(FFileDB.LOCKED)) == 1;
		depth = c.getInt(c.getColumnIndex(FFileDB.DEPTH));
		path = c.getString(c.getColumnIndex(FFileDB.PATH));
		duration = c.getInt(c.getColumnIndex(FFileDB.DURATION));
	}

	/** Inserts this entry into db, gives it its id and returns it. */
	public FFile create(SQLiteDatabase db) {
		// Held so that the insert and the later path update are not interleaved with other writers
		// that use FFileDB.LOCK.
		synchronized (FFileDB.LOCK) {
			String parentPath = "";
			depth = 1;
			// A category gets depth 1 and a path equal to its id. A parent id missing from the
			// table also leaves depth 1 and an empty parent path.
			if (parentId != null) {
				Cursor c = db.query(FFileDB.TABLE, new String[] { FFileDB.DEPTH, FFileDB.PATH }, FFileDB.ID + "=?",
						new String[] { parentId.toString() }, null, null, null);
				try {
					if (c.moveToFirst()) {
						depth = c.getInt(0) + 1;
						parentPath = c.getString(1) + "/";
					}
				} finally {
					c.close();
				}
			}
			ContentValues v = new ContentValues();
			v.put(FFileDB.PARENT, parentId);
			v.put(FFileDB.NAME, name);
			v.put(FFileDB.MIME, mime);
			v.put(FFileDB.IS_FILE, file ? 1 : 0);
			v.put(FFileDB.TITLE, title);
			v.put(FFileDB.ARTIST, artist);
			v.put(FFileDB.ALBUM, album);
			v.put(FFileDB.TYPE, type.value());
			v.put(FFileDB.WEIGHT, weight);
			v.put(FFileDB.LOCKED, locked ? 1 : 0);
			v.put(FFileDB.DEPTH, depth);
			v.put(FFileDB.DURATION, duration);
			// insertOrThrow throws SQLException on failure, which mkdir catches.
			id = (int) db.insertOrThrow(FFileDB.TABLE, null, v);
			// The path needs the new id, so it is written by a second update, e.g. parent path
			// 3/17 and id 42 give 3/17/42.
			path = parentPath + id;
			update(db, FFileDB.PATH, path);
		}
		return this;
	}

	private void update(SQLiteDatabase db, String column, Object value) {
		ContentValues v = new ContentValues();
		// Every value is written as a string, e.g. weight 2 as "2".
		v.put(column, value == null ? null : value.toString());
		db.update(FFileDB.TABLE, v, FFileDB.ID + "=?", new String[] { id.toString() });
	}

	public void setWeight(int weight, SQLiteDatabase db) {
		this.weight = weight;
		update(db, FFileDB.WEIGHT, weight);
	}

	public void setLocked(boolean locked, SQLiteDatabase db) {
		this.locked = locked;
		update(db, FFileDB.LOCKED, locked ? 1 : 0);
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** An audio file's ID3 title, null if it has none. */
	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	/** Length of an audio file in seconds (0 if unknown). */
	public int getDuration() {
		return duration;
	}

	public String getMime() {
		return mime;
	}

	public FFileType getType() {
		return type;
	}

	public int depth() {
		return depth;
	}

	public boolean isDirectory() {
		return !file;
	}

	public boolean isLocked() {
		return locked;
	}

	/** True for the home (depth 0), the folder the files page shows itself. */
	public boolean isRoot() {
		return depth == 0;
	}

	/** Absolute path on disk (the storage folder for the home). */
	public String getFullPath() {
		String base = Storage.getCurrentStorageFolder(Manager.get().context).getPath();
		// The home's path is empty, so it maps to the storage folder itself; path 3/17 maps to
		// storage/3/17.
		return path.length() == 0 ? base : base + File.separator + path;
	}

	/** Size in bytes on disk; for a folder, of everything in it. */
	public long length() {
		return sizeOf(new File(getFullPath()));
	}

	private static long sizeOf(File f) {
		// listFiles is null for a plain file or an unreadable folder, which then counts by its own
		// length.
		File[] kids = f.listFiles();
		if (kids == null)
			return f.length();
		long size = 0;
		for (File k : kids)
			size += sizeOf(k);
		return size;
	}

	/** The home for a category, null for the home. */
	public FFile getParent() {
		if (depth == 0)
			return null;
		// A category has a null parentId and belongs to the home, which has no row.
		if (parentId == null)
			return Manager.get().root;
		return Manager.get().findFileById(parentId);
	}

	/** Id of this entry as a parent in the table (null for the home). */
	private Integer rowId() {
		// Children of the home are stored with a NULL parent, not with 0.
		return depth == 0 ? null : id;
	}

	private String childSelection() {
		// The home's children are matched with IS NULL, since "=NULL" matches nothing in SQL;
		// childArgs then adds no id.
		return depth == 0 ? FFileDB.PARENT + " IS NULL" : FFileDB.PARENT + "=?";
	}

	/** The arguments of childSelection() followed by more. */
	private String[] childArgs(String... more) {
		ArrayList<String> args = new ArrayList<String>();
		if (depth != 0)
			args.add(id.toString());
		for (String m : more)
			args.add(m);
		// null when there are no arguments, for a selection with no ? in it.
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	private ArrayList<FFile> children() {
		// Ordered by id; used by the recursive move and delete.
		return Manager.get().query(childSelection(), childArgs(), FFileDB.ID);
	}

	/** Lists this folder to show it: it becomes the Manager's current folder. */
	public ArrayList<FFile> ls(boolean foldersOnly) {
		return show(ls(foldersOnly, false, DEFAULT_ORDER));
	}

	/**
	 * Lists this folder without making it the current one: the players' lists of a file's
	 * siblings, which the files page also builds for a search hit while it shows the home.
	 */
	public ArrayList<FFile> ls(boolean foldersOnly, boolean filesOnly) {
		return ls(foldersOnly, filesOnly, DEFAULT_ORDER);
	}

	/** Lists this folder to show it, ordered by the column orderBy (an FFileDB column name). */
	public ArrayList<FFile> ls(boolean foldersOnly, String orderBy, Sort sort) {
		// orderBy goes into the SQL as it is. With DESC the order is orderBy DESC, then weight,
		// then name.
		return show(ls(foldersOnly, false, orderBy + (sort == Sort.DESC ? " DESC, " : " ASC, ") + DEFAULT_ORDER));
	}

	private ArrayList<FFile> show(ArrayList<FFile> list) {
		// From now on this folder is what current() returns.
		Manager.get().current = this;
		listing = list;
		return list;
	}

	private ArrayList<FFile> ls(boolean foldersOnly, boolean filesOnly, String order) {
		String selection = childSelection();
		if (foldersOnly)
			selection += " AND " + FFileDB.IS_FILE + "=0";
		if (filesOnly)
			selection += " AND " + FFileDB.IS_FILE + "=1";
		return Manager.get().query(selection, childArgs(), order);
	}

	/** Whether this folder holds an entry called name. */
	public boolean contains(String name) {
		return DatabaseUtils.queryNumEntries(Manager.get().db(), FFileDB.TABLE, childSelection() + " AND " + FFileDB.NAME + "=?",
				childArgs(name)) > 0;
	}

	/**
	 * The other folders beside this one (itself too with includeSelf): where a selection in this
	 * folder can move. Null when there are none.
	 */
	public ArrayList<FFile> getSiblings(boolean includeSelf) {
		// Siblings share the parentId. For a category or the home, both with a null parentId, they
		// are the categories.
		String selection = (parentId == null ? FFileDB.PARENT + " IS NULL" : FFileDB.PARENT + "=?") + " AND "
				+ FFileDB.IS_FILE + "=0";
		ArrayList<FFile> list = Manager.get().query(selection, parentId == null ? null : new String[] { parentId.toString() },
				DEFAULT_ORDER);
		// remove matches by equals, that is by id.
		if (!includeSelf)
			list.remove(this);
		return list.isEmpty() ? null : list;
	}

	/** Makes a folder called name in this folder; null if it can't. */
	public FFile mkdir(String name) {
		try {
			// Through rowId(), a folder made in the home becomes a category with a NULL parent.
			// The new folder takes this folder's type.
			FFile dir = new FFile(rowId(), name, null, false, null, null, type).create(Manager.get().db());
			File f = new File(dir.getFullPath());
			// mkdirs returns false when the folder already exists, so isDirectory decides. On
			// failure the new row is removed again.
			if (!f.mkdirs() && !f.isDirectory()) {
				dir.delete();
				return null;
			}
			// Set only when this folder was last listed to be shown; keeps the list on screen in
			// step with the table.
			if (listing != null)
				listing.add(dir);
			return dir;
		} catch (SQLException e) {
			return null;
		}
	}

	/** Renames this entry. On disk entries are named by id, so only the table changes. */
	public void renameTo(String name) {
		this.name = name;
		update(Manager.get().db(), FFileDB.NAME, name);
	}

	public void setTitle(String title) {
		this.title = title;
		update(Manager.get().db(), FFileDB.TITLE, title);
	}

	/** Moves this entry (with its content) into the folder destination, on disk and in the table. */
	public void move(FFile destination) {
		synchronized (FFileDB.LOCK) {
			// On disk the entry is named by its id, so only its folder changes.
			File to = new File(destination.getFullPath(), String.valueOf(id));
			// Creates the destination folder first, since renameTo fails when it is missing.
			to.getParentFile().mkdirs();
			// Disk first: when the rename fails, the table is left unchanged.
			if (!new File(getFullPath()).renameTo(to))
				return;
			relocate(Manager.get().db(), destination);
		}
	}

	private void relocate(SQLiteDatabase db, FFile parent) {
		parentId = parent.rowId();
		depth = parent.depth + 1;
		// The path is rebuilt from the parent's, e.g. parent 3 and id 17 give 3/17; directly under
		// the home it is just 17.
		path = parent.depth == 0 ? String.valueOf(id) : parent.path + "/" + id;
		ContentValues v = new ContentValues();
		v.put(FFileDB.PARENT, parentId);
		v.put(FFileDB.DEPTH, depth);
		v.put(FFileDB.PATH, path);
		db.update(FFileDB.TABLE, v, FFileDB.ID + "=?", new String[] { id.toString() });
		// children() selects by this entry's id, which does not change, so each child is still
		// found and gets the new path prefix.
		for (FFile child : children())
			child.relocate(db, this);
	}

	/** Deletes this entry and everything in it, from disk and from the table. */
	public void delete() {
		synchronized (FFileDB.LOCK) {
			// Rows first, each child's rows before its parent's. The disk walk after that needs no
			// rows.
			deleteRows(Manager.get().db());
			deleteFromDisk(new File(getFullPath()));
		}
	}

	private void deleteRows(SQLiteDatabase db) {
		for (FFile child : children())
			child.deleteRows(db);
		db.delete(FFileDB.TABLE, FFileDB.ID + "=?", new String[] { id.toString() });
	}

	/**
	 * Contents are deleted first, because File.delete removes only empty folders.
	 */
	private static void deleteFromDisk(File f) {
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				deleteFromDisk(k);
		f.delete();
	}

	/** Fills title, artist, album and duration from the ID3 tags of the mp3 at path. */
	void readTags(String path) {
		try {
			Mp3File mp3 = new Mp3File(path);
			duration = (int) mp3.getLengthInSeconds();
			// An ID3v2 tag is preferred over ID3v1; both are read through the v1 fields.
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
			if (tag != null) {
				title = emptyToNull(tag.getTitle());
				artist = emptyToNull(tag.getArtist());
				album = emptyToNull(tag.getAlbum());
			}
		} catch (Exception e) {
			// not an mp3, or unreadable tags: no tags
		}
	}

	private static String emptyToNull(String s) {
		// Blank tags become null; other tags are stored trimmed.
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// An entry with no id yet equals only itself.
		return o instanceof FFile && id != null && id.equals(((FFile) o).id);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: every entry with no id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The process-wide access to the file database, and the folder on screen (current()).
	 */
	public static class Manager {
		private static Manager instance;

		private final Context context;
		private final FFileDB helper;
		private final FFile root;
		private volatile FFile current;

		private Manager(Context context) {
			this.context = context;
			helper = new FFileDB(context);
			root = new FFile(null, context.getString(R.string.app_name), null, false, null, null, FFileType.UNKNOWN);
			// The home has no row. Depth 0 makes rowId and childSelection treat it as the NULL
			// parent.
			root.id = 0;
			root.depth = 0;
			root.path = "";
			current = root;
		}

		/** The instance made by getInstance(Context[, IFFile]), null before. */
		public static Manager getInstance() {
			return instance;
		}

		public static synchronized Manager getInstance(Context context) {
			Context app = context.getApplicationContext();
			// A different application context gets a new Manager; the old database helper is
			// closed first.
			if (instance == null || instance.context != app) {
				if (instance != null)
					instance.helper.close();
				instance = new Manager(app);
			}
			return instance;
		}

		/** Opens the database; seeder fills it when it has no categories yet. */
		public static synchronized Manager getInstance(Context context, IFFile seeder) {
			Manager m = getInstance(context);
			SQLiteDatabase db = m.db();
			synchronized (FFileDB.LOCK) {
				// Seeded only when there are no categories, in one transaction, so a failing
				// seeder leaves no partial rows.
				if (seeder != null && DatabaseUtils.queryNumEntries(db, FFileDB.TABLE, FFileDB.PARENT + " IS NULL", null) == 0) {
					db.beginTransaction();
					try {
						seeder.onCreate(db);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
			return m;
		}

		static Manager get() {
			Manager m = instance;
			// Falls back to the application's context when no instance has been made yet.
			return m != null ? m : getInstance(DMApplication.getApplication());
		}

		SQLiteDatabase db() {
			return helper.getWritableDatabase();
		}

		/** The folder last listed with ls, at first the home. */
		public FFile current() {
			return current;
		}

		public FFile findFileById(int id) {
			ArrayList<FFile> list = query(FFileDB.ID + "=?", new String[] { String.valueOf(id) }, null);
			return list.isEmpty() ? null : list.get(0);
		}

		/** Every stored entry (not the home). */
		public ArrayList<FFile> getAll() {
			// A null selection returns every row.
			return query(null, null, FFileDB.ID);
		}

		/** The locked Default folder of the category of type, null if there is none. */
		FFile getDefaultFolder(FFileType type) {
			// A category's Default folder is its locked depth-2 folder of that type; with several,
			// the lowest id wins.
			ArrayList<FFile> list = query(FFileDB.DEPTH + "=2 AND " + FFileDB.LOCKED + "=1 AND " + FFileDB.TYPE + "=?",
					new String[] { String.valueOf(type.value()) }, FFileDB.ID);
			return list.isEmpty() ? null : list.get(0);
		}

		ArrayList<FFile> query(String selection, String[] args, String orderBy) {
			ArrayList<FFile> list = new ArrayList<FFile>();
			Cursor c = db().query(FFileDB.TABLE, FFileDB.COLUMNS, selection, args, null, null, orderBy);
			try {
				while (c.moveToNext())
					list.add(new FFile(c));
			} finally {
				c.close();
			}
			return list;
		}
	}
}
