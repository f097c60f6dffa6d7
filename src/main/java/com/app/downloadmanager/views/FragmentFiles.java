/*
 * This is the home screen of the file manager. It builds the top-level list of file categories,
 * runs a live text search over an index of stored files, and sends each tap to a folder screen, a
 * media viewer or a settings, support or purchase action. onAttach stores the hosting Home
 * activity and onCreate reads its preferences. onCreateView then opens the file database, seeding
 * five locked categories that each have a locked default child, inflates the layout, shows the
 * current folder and starts a background task that fills the shared search index. Only the root is
 * listed here; any other folder is handed to FileManagerActivity. A receiver registered from
 * onResume to onPause reloads the list on each "new_file" broadcast.
 */
package com.app.downloadmanager.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.app.downloadmanager.DMApplication;
import com.app.downloadmanager.R;
import com.app.downloadmanager.filemanager.FFile;
import com.app.downloadmanager.filemanager.FFileDB;
import com.app.downloadmanager.filemanager.FFileType;
import com.app.downloadmanager.filemanager.IFFile;
import com.app.downloadmanager.utils.InvertedIndex;
import com.app.downloadmanager.utils.archive.Archive;
import com.app.downloadmanager.utils.archive.Entry;
import com.app.downloadmanager.viewers.AudioPlayerActivity;
import com.app.downloadmanager.viewers.Image;
import com.app.downloadmanager.viewers.ImageViewerActivity;
import com.app.downloadmanager.viewers.Song;
import com.app.downloadmanager.viewers.VideoPlayerActivity;
import com.app.downloadmanager.views.adapters.FileManagerAdapter;
import com.app.downloadmanager.views.adapters.FileManagerListAdapter;
import com.app.downloadmanager.views.adapters.FilemanagerSearchSuggestionsAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.kontagent.Kontagent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FragmentFiles extends AbstractFilesFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG = FragmentFiles.class.getSimpleName();
	public static final int DIALOG_NEW_FOLDER = 0;
	public static final int DIALOG_RENAME = 1;
	public static final int DIALOG_MOVE = 2;
	public static final int DIALOG_CONFIRM_DELETE = 3;
	
	/**
	 * Hosting activity, set in onAttach. Preferences, the application object, system services and
	 * navigation are all reached through it, so it is null until the fragment is attached.
	 */
	private Home home;
	/**
	 * Shared by the settings and purchase screens. onActivityResult treats any OK result with this
	 * code as a completed upgrade.
	 */
	public final static int REQ_CODE = 2;
	private FFile.Manager filemanager;
	private FileManagerAdapter adapter;
	private View viewer;
	/**
	 * Declared as AbsListView but only ever assigned a ListView. It is cast back to ListView
	 * wherever footers or adapters are set.
	 */
	private AbsListView gridlist;
	private TextView settings, support, review, quickTour, mBuyButton;
	private DMApplication app;
	/**
	 * Holds the settings, review, support and quick-tour links. The layout depends on premium
	 * state. It is attached to the list only while the root is shown.
	 */
	private View aboutSettingsFooter;
	private EditText headerSearch;
	private ListView searchResults;
	private RelativeLayout headerBar;
	private SharedPreferences prefs;
	/**
	 * Index owned by the application. InitSearchIndexTask fills it, and every keystroke in the
	 * search box queries it.
	 */
	private InvertedIndex searchIndex;
	private FilemanagerSearchSuggestionsAdapter searchAdapter;
	private BroadcastReceiver newFileReceiver;
	private static FragmentFiles instance;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 * There is no synchronization, so callers are expected to stay on the main thread.
	 */
	public static FragmentFiles getInstance(){
		if(instance == null)
			instance = new FragmentFiles();
		
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// home is already set here because the fragment lifecycle calls onAttach before onCreate.
		// Registering this fragment lets onSharedPreferenceChanged relabel the buy button when the
		// stored product name changes.
		prefs = home.getSharedPreferences("dm_preferences",
        		Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent because setAdapter later attaches it with addFooterView, and
		// only at the root.
		if (!DMApplication.isPremium()) {
			aboutSettingsFooter = inflater.inflate(R.layout.about_settings_layout, null);
		} else {
			aboutSettingsFooter = inflater.inflate(R.layout.about_settings_layout_premium, null);
		}
		
		app = (DMApplication) home.getApplication();
		searchIndex = app.getFileManagerIndex();
        // The IFFile callback receives a SQLiteDatabase and seeds it with the category tree that
        // the root list shows.
        filemanager = FFile.Manager.getInstance(home, new IFFile() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Each category is created with a null parent id, which places it directly under
                // the home, and is tagged with its FFileType so later files can be sorted into it.
                FFile vid = new FFile(null, home.getResources().getString(R.string.file_manager_video), null, false, null, null, FFileType.VIDEO).create(db);
                FFile img = new FFile(null, home.getResources().getString(R.string.file_manager_images), null, false, null, null, FFileType.IMAGE).create(db);
                FFile aud = new FFile(null, home.getResources().getString(R.string.file_manager_audio), null, false, null, null, FFileType.AUDIO).create(db);
                FFile arc = new FFile(null, home.getResources().getString(R.string.file_manager_archives), null, false, null, null, FFileType.ARCHIVE).create(db);
                FFile doc = new FFile(null, home.getResources().getString(R.string.file_manager_documents), null, false, null, null, FFileType.DOCUMENT).create(db);

                // The weights set the top-level order, because setAdapter lists the root by WEIGHT
                // ascending: audio 1, documents 2, images 3, archives 4, video 5. Locking is
                // applied to every category.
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
                
                // Each default folder takes its category's id as parent and its type. The
                // categories must therefore already be created, and so have ids, before these
                // lines run.
                FFile defVid = new FFile(vid.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, vid.getType()).create(db);
                FFile defImg = new FFile(img.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, img.getType()).create(db);
                FFile defAud = new FFile(aud.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, aud.getType()).create(db);
                FFile defArc = new FFile(arc.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, arc.getType()).create(db);
                FFile defDoc = new FFile(doc.getId(), home.getResources().getString(R.string.file_manager_default), null, false, null, null, doc.getType()).create(db);
                
                // Weight 0 is below every category weight, and each default folder is locked like
                // its parent.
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

        if (!DMApplication.isPremium()) {
			viewer = inflater.inflate(R.layout.file_manager_home, container,
					false);
		} else {
			viewer = inflater.inflate(R.layout.file_manager_home_premium, container,
					false);
		}
        
        // initView looks up widgets in both viewer and aboutSettingsFooter, so both must be
        // inflated before this call.
        initView();
        // At the root this fills the list; for any other current folder it opens
        // FileManagerActivity instead.
        displayFolderContent(filemanager.current());
        home.setfFilesTag(getTag());
        
		EasyTracker.getInstance().setContext(home);
        // From Honeycomb on, plain execute runs AsyncTasks one at a time on a single thread. The
        // thread-pool executor keeps indexing from queuing behind other tasks. Older versions keep
        // plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	new InitSearchIndexTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        	new InitSearchIndexTask().execute();
		return viewer;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a Home activity.
		home = (Home) activity;
	}
	
	private void initView() {
		headerBar = (RelativeLayout) viewer.findViewById(R.id.header_bar);
		headerSearch = (EditText) viewer.findViewById(R.id.search_box);
		
		// Returns to the browser and records a navigation event.
		viewer.findViewById(R.id.goback_to_browser).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				home.goToBrowser();
				Map<String, String> params = new HashMap<String, String>();
				params.put("st1", "Navigation");
				params.put("st2", "NavBar");
				Kontagent.customEvent("MainMenuToBrowser", params);
			}
		});
		
		searchResults = (ListView) viewer.findViewById(R.id.filemanager_search_results_listview);
		mBuyButton = (TextView) viewer.findViewById(R.id.buy_button);
		gridlist = (ListView) viewer.findViewById(R.id.list_folders);
		settings = (TextView) aboutSettingsFooter.findViewById(R.id.settings);
		review = (TextView) aboutSettingsFooter.findViewById(R.id.review);
		support = (TextView) aboutSettingsFooter.findViewById(R.id.support);
		quickTour = (TextView) aboutSettingsFooter.findViewById(R.id.quick_tour);
		// The label falls back to the upgrade string until a "product_name" preference exists.
		mBuyButton.setText(prefs.getString("product_name", getResources().getString(R.string.upgrade)));
		headerSearch.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Enter is consumed so the search box never acts on it; every other key passes
		        // through to the EditText.
		        return (keyCode == KeyEvent.KEYCODE_ENTER);
		    }
		});
		// All four footer links share this fragment's onClick, which tells them apart by view id.
		settings.setOnClickListener(this);
		review.setOnClickListener(this);
		support.setOnClickListener(this);
		quickTour.setOnClickListener(this);
		// onItemClick serves both this results list and the folder list. The folder list gets its
		// listener in displayFolderContent.
		searchResults.setOnItemClickListener(this);
		
		headerSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The index is reset before each query, so results never build on the previous
				// keystroke's search.
				searchIndex.reset();
				// before 0 with a length of 1 means a first character was typed into an empty box,
				// so the event fires once per fresh query. Typing "ab" fires only at "a". Deleting
				// back to "a" has before 1 and fires nothing.
				if (before == 0 && s.length() == 1) {
					EasyTracker.getTracker().sendEvent("filesystem", "search", "typetext", 0L);
					Map<String, String> params = new HashMap<String, String>();
					params.put("st1", "search");
					Kontagent.customEvent("filesystem", params);
				}
				// Keeps only ASCII letters, digits, underscore and space. For example,
				// "rock-n'roll.mp3" becomes "rocknrollmp3". The cleaned text is also the highlight
				// pattern passed to the adapter.
				String searchQuery = headerSearch.getText().toString().replaceAll("[^A-Za-z0-9_ ]", "");
				displayResults(searchIndex.search(searchQuery), searchQuery);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Called by the new-file receiver. If onCreateView has not yet set the manager, this obtains
	 * it without the seeding callback.
	 */
	public void refresh() {
		if(filemanager == null)
			filemanager = FFile.Manager.getInstance(home);
		
		displayFolderContent(filemanager.current());
	}

	public void displayFolderContent(FFile f) {
		// Only the root is shown in this fragment. Any other folder opens in FileManagerActivity,
		// which receives it as the "file" extra.
		if (!f.isRoot()) {
				Intent intent = new Intent(home, FileManagerActivity.class);
				intent.putExtra("file", f);
				startActivity(intent);	
		} else {
			// Click listeners are detached and the list is hidden while the adapter is replaced,
			// then visibility and the item-click listener are restored. The long-click listener
			// stays cleared.
			gridlist.setOnItemClickListener(null);
			gridlist.setOnItemLongClickListener(null);
			gridlist.setVisibility(View.GONE);
			setAdapter(f);
			gridlist.setVisibility(View.VISIBLE);
			gridlist.setOnItemClickListener(this);
			updateMenuBarOptions(f);
		}
	}
	
	/**
	 * Each search result is an FFile, listed once however many of its words match. A null result
	 * leaves the list empty.
	 */
	private void displayResults(List<Object> search, String query) {
	    // This first call is overridden below: results stay visible only when at least one match
	    // exists, otherwise the folder list returns.
	    showSearchResults(true);
	    ArrayList<FFile> results = new ArrayList<FFile>();
	    
	    if (search != null) {
    	    for (Object obj : search) {
    	        // Each element is cast to FFile; any other element type would throw
    	        // ClassCastException.
    	        results.add((FFile) obj);
    	    }
	    }
        
        showSearchResults(results.size() > 0);
        // The adapter is created on the first search and reused afterwards, with its items and
        // highlight pattern swapped each time.
        if (searchAdapter == null) {
            searchAdapter = new FilemanagerSearchSuggestionsAdapter(home, results);
            searchAdapter.setPattern(query);
            searchResults.setAdapter(searchAdapter);
        } else {
            searchAdapter.setItems(results);
            searchAdapter.setPattern(query);
            searchAdapter.notifyDataSetChanged();
        }
    }
	
	private void setAdapter(FFile f) {
		ArrayList<FFile> files = null;
		// Depth 0 is the root. It is listed by weight ascending so the categories keep their
		// seeded order; deeper folders use the plain listing order.
		int depth = f.depth();
		
		if(depth == 0)
			files = f.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC);
		else
			files = f.ls(false);
		gridlist = (ListView) viewer.findViewById(R.id.list_folders);
		
		ListView list = (ListView) gridlist;
		// The footer-count check keeps the footer from being added twice at the root. The footer
		// is removed again once depth is 1 or more. It is added as non-selectable, so taps on it
		// never reach onItemClick.
		if (list.getFooterViewsCount() == 0 && aboutSettingsFooter != null && depth == 0)
			list.addFooterView(aboutSettingsFooter, null, false); 
		else if (list.getFooterViewsCount() > 0 && aboutSettingsFooter != null && depth >= 1)
			list.removeFooterView(aboutSettingsFooter);
		
		// A fresh adapter is built on every call, starting with an empty selection set.
		adapter = new FileManagerListAdapter(this, files, new HashSet<FFile>());
		((ListView) gridlist).setAdapter(adapter);
		
		// Non-premium layouts keep 92dp at the bottom and sit below the buy button. Premium
		// layouts keep 40dp and sit below the header bar. Both are anchored to the parent's
		// bottom.
		if(!DMApplication.isPremium()) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (depth == 0) {
				params.setMargins(0, 0, 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 92));

			} else {
				params.setMargins(0, 0, 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 92));
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			params.addRule(RelativeLayout.BELOW, R.id.buy_button);
			gridlist.setLayoutParams(params);	
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 40));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			params.addRule(RelativeLayout.BELOW, R.id.header_bar);
			gridlist.setLayoutParams(params);
		}
	}
	
	/**
	 * At the root, getParent returns null and nothing happens.
	 */
	public void showParentFolder() {
		FFile f = filemanager.current().getParent();
		if(f != null)
			displayFolderContent(f);
	}
	
	/**
	 * Only valid after setAdapter has run at least once, since adapter is null before that.
	 */
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Handles three cases: shown with focus, shown without focus, and hidden.
	 */
	private void enableSearchMode(boolean enable, boolean hasFocus) {
	    headerSearch.setVisibility(enable ? View.VISIBLE : View.GONE);
	    
	    InputMethodManager mgr = (InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Showing with focus also opens the soft keyboard and hides the results list until text is
        // typed.
        if (enable && hasFocus) {
            headerSearch.requestFocus();
            mgr.showSoftInput(headerSearch, InputMethodManager.SHOW_IMPLICIT);
            showButtonsBar(false);
            showSearchResults(false);
        } else if (enable && !hasFocus) {
            headerSearch.requestFocus();
        } else {
            mgr.hideSoftInputFromWindow(headerSearch.getWindowToken(), 0);
            showSearchResults(false);
            showButtonsBar(true);
        }
	}
	
	/**
	 * Search mode is tracked only through the search box's visibility.
	 */
	public boolean isSearchModeEnabled() {
	    return headerSearch.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Never forces focus. At the root the search box becomes visible and takes focus, but the
	 * keyboard is not opened.
	 */
	private void setHomeHeader(boolean state) {
	    enableSearchMode(state, false);
	}
	
	/**
	 * Builds bottom-anchored layout parameters with an 86dp bottom margin for non-premium and 34dp
	 * for premium.
	 */
	private void showButtonsBar(boolean b) {
	    LayoutParams params;
	    int margin;
		if(!DMApplication.isPremium()) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			margin = 86;
			params.setMargins(0, 0, 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), margin));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				
		} else {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 34));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		}
	}
	
	/**
	 * Chooses header state by depth. At 0 the footer, buy button and search box are shown. At 1
	 * all three are hidden and the buttons bar is requested. At 2 they are hidden. Deeper levels
	 * leave everything as it is.
	 */
	public void updateMenuBarOptions(FFile f){
		Integer depth = f.depth();
		f.getSiblings(false);
		
		switch(depth){
			case 0:
				showButtonsBar(false);
				showSettingsAndAbout(true);
				setHomeHeader(true);
				break;
			case 1:
				showSettingsAndAbout(false);
				setHomeHeader(false);
				showButtonsBar(true);
				break;
			case 2:
				showSettingsAndAbout(false);
				setHomeHeader(false);
				break;
			default: 
				break;
		}
	}
	
	/**
	 * The results list and the folder list are kept mutually exclusive: showing one hides the
	 * other.
	 */
	private void showSearchResults(boolean state) {
	    searchResults.setVisibility(state ? View.VISIBLE : View.GONE);
	    gridlist.setVisibility(state ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Does nothing before the footer is inflated. When shown, the buy button appears only for
	 * non-premium users.
	 */
	private void showSettingsAndAbout(boolean state) {
		if (aboutSettingsFooter != null) {
			if (!state) {
				aboutSettingsFooter.setVisibility(View.GONE);
				mBuyButton.setVisibility(View.GONE);
			} else {
				aboutSettingsFooter.setVisibility(View.VISIBLE);
				if (!DMApplication.isPremium()) {
					mBuyButton.setVisibility(View.VISIBLE);
				} else {
					mBuyButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Subtracts the header height, any ad and menu margin, and 80dp in pixels from the screen
	 * height. For example, a premium screen of 800px with a 100px header at density 240 gives
	 * 80*240/160 = 120, so 800-100-120 = 580.
	 */
	public int getListViewRowHeight() {
	    int margin = DMApplication.isPremium() ? 0 : (DMApplication.getBottomMenuMargin()+DMApplication.getAdMargin());

	    return (int) (DMApplication.getScreenHeight() - headerBar.getLayoutParams().height - margin - 80.0*(DMApplication.getScreenDensity()/160.0));
	}
	
	/**
	 * The top level has no multi-select. The selection hooks are empty and isSelectionMode always
	 * reports false.
	 */
	@Override
	public void updateMultipleItemsSelection(FFile selectedFile) { }

	@Override
	public boolean isSelectionMode() { return false; }

	@Override
	public void updateMultipleItemsSelection(Archive file, Entry entry) { }

	@Override
	public void onResume() {
		super.onResume();
		updateMenuBarOptions(filemanager.current());
		// A new receiver is created and registered on each resume, paired with the unregister call
		// in onPause.
		newFileReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
		home.registerReceiver(newFileReceiver, new IntentFilter("new_file"));
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Any exception from unregistering, such as when nothing is registered, is swallowed so
		// that pausing always completes.
		try {
			home.unregisterReceiver(newFileReceiver);
		} catch (Exception e){};

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
    public void onClick(View v) {
        // Buttons are told apart by comparing view ids.
        if (v.getId() == review.getId()) {
            // Opens the app's store listing through a market URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.app.downloadmanager"));
            EasyTracker.getTracker().sendView("Review");
            Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "MainMenu");
            params.put("st2", "Settings");
            Kontagent.customEvent("RateApp", params);
            startActivity(intent);
        } else if (v.getId() == support.getId()) {
	    	// Offers a chooser of mail apps with a prefilled subject, then clears home.lock.
	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
            Uri data = Uri.parse("mailto:support@downloader.example?subject=Downloader App Support&body=");
	    	emailIntent.setData(data);
            EasyTracker.getTracker().sendView("Support");
            Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "MainMenu");
            params.put("st2", "Settings");
            Kontagent.customEvent("Support", params);
	    	startActivity(Intent.createChooser(emailIntent, "Send mail with "));
	    	home.lock = false;
        } else if (v.getId() == settings.getId()) {
        	// Started for a result with REQ_CODE, so an OK result from settings also reaches the
        	// upgrade path in onActivityResult.
        	startActivityForResult(new Intent(home, SettingsActivity.class), REQ_CODE);
        	Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "MainMenu");
            params.put("st2", "Settings");
        	Kontagent.customEvent("OpenSettings", params);
        } else if(v.getId() == quickTour.getId()) {
    		// commit writes both flags synchronously, so the restarted Home reads the help and
    		// overlay flags as true.
    		SharedPreferences prefs = home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("show_overlay", true);
    		editor.putBoolean("show_help", true);
    		editor.commit();
    		if (home != null) {
				home.finish();
				home.startActivity(new Intent(home, Home.class));
    		}
            final Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "MainMenu");
            params.put("st2", "Settings");
            Kontagent.customEvent("StartTutorialFromMainMenu", params);
        } else if (v.getId() == mBuyButton.getId()) {
    		Intent intent = new Intent(home.getApplicationContext(), BuyPremiumActivity.class);
        	startActivityForResult(intent, REQ_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The upgrade itself is delegated to the downloads fragment held by home.
    	if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "Monetization");
            params.put("st2", "TapUpgrade");
            Kontagent.customEvent("TapUpgradeFromMainMenu", params);
    		home.getFragDownloads().purchasePremium();
    	}
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The results list is hidden first, so the folder list is back in view before anything
        // opens.
        showSearchResults(false);
        
        FFile f = null;
        // Taps that came from the search list log one extra event before the shared handling.
        if (listView.getAdapter() instanceof FilemanagerSearchSuggestionsAdapter) {
            EasyTracker.getTracker().sendEvent("filesystem", "search", "clickonresult", 0L);
            Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "MainMenu");
            params.put("st2", "ClickOnresult");
            Kontagent.customEvent("SearchForResult", params);
        }
        
        // The same lookup works for both lists because it goes through whichever adapter the
        // tapped list holds.
        f = (FFile)listView.getAdapter().getItem(position);
        Map<String, String> params = new HashMap<String, String>();
        params.put("st1", "MainMenu");
        params.put("st2", f.getType().toString());
        Kontagent.customEvent("Open" + f.getType(), params);
        
        if (f != null) {
            // Items up to depth 2 are always treated as folders. Deeper items open as folders only
            // if they are directories; otherwise they are played or viewed.
            if (f.depth() <= 2)
                displayFolderContent((FFile) listView.getAdapter().getItem(position));
            else
                if (f.isDirectory())
                    displayFolderContent(f);
                else
                    playFile(f);
        }
    }
    
    /**
     * Dispatches on file type. Audio and images become a playlist or album, video and archives
     * open their own screens, and any other type goes to the system viewer.
     */
    public void playFile(FFile file) {
        if(file.getType() == FFileType.AUDIO) {
        	final Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "DwnloadMenu");
            params.put("st2", "Audio");
            Kontagent.customEvent("PlayAudio", params);
            
            // The playlist is the parent's listing. The tapped file's position in it, from
            // indexOf, tells the player where to start.
            ArrayList<FFile> files = file.getParent().ls(false, false);
            
            ArrayList<Song> songs = new ArrayList<Song>(files.size());
            
            for(FFile f : files){
                songs.add(new Song(f));
            }
            
            Intent intent = new Intent(home, AudioPlayerActivity.class);
            intent.putExtra("songs", songs);
            intent.putExtra("current", files.indexOf(file));
            intent.putExtra("collectionName", files.get(0).getParent().getName());
            startActivity(intent);
        } else if(file.getType() == FFileType.IMAGE) {
        	final Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "DwnloadMenu");
            params.put("st2", "Images");
            Kontagent.customEvent("PlayImages", params);
            // Built the same way as the audio playlist: all entries of the parent folder, starting
            // at the tapped image.
            ArrayList<FFile> files = file.getParent().ls(false, false);
            
            ArrayList<Image> images = new ArrayList<Image>(files.size());
            
            for(FFile f : files){
                images.add(new Image(f));
            }
            
            Intent intent = new Intent(home, ImageViewerActivity.class);
            intent.putExtra("album", images);
            intent.putExtra("current", files.indexOf(file));
            startActivity(intent);
        } else if (file.getType() == FFileType.VIDEO) {
        	final Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "DwnloadMenu");
            params.put("st2", "Video");
            Kontagent.customEvent("PlayVideo", params);
        	// Video opens on its own, with only the tapped file passed as the extra.
        	Intent intent = new Intent(home, VideoPlayerActivity.class);
        	intent.putExtra("file", file);
        	startActivity(intent);
        } else if (file.getType() == FFileType.ARCHIVE) {
        	final Map<String, String> params = new HashMap<String, String>();
            params.put("st1", "DwnloadMenu");
            params.put("st2", "Archives");
            Kontagent.customEvent("PlayArchive", params);
            // Archives open in the folder screen, which receives the archive file as its "file"
            // extra.
            Intent intent = new Intent(home, FileManagerActivity.class);
        	intent.putExtra("file", file);
        	startActivity(intent);
        } else {
            // Other types are handed to whichever app handles the file's MIME type for a file URI.
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(new File(file.getFullPath()));
            intent.setDataAndType(uri, file.getMime());
            startActivity(intent);
        }
    }

    /**
     * Returns true when the press was used here. Non-empty search results are cleared first, which
     * fires onTextChanged with an empty query. Otherwise the folder moves up one level unless
     * already at the root. At the root it returns false, leaving the press to the host.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (searchResults.getAdapter() != null && searchResults.getAdapter().getCount() > 0) {
            headerSearch.setText("");
            handled = true;
        } else {
            boolean consume = filemanager.current().depth() > 0;
            if(consume) {
                showParentFolder();
                handled = true;
            }
        }
        return handled;
    }

	/**
	 * Hides the soft keyboard for the search box by calling showKeyboard with false.
	 */
	public void hideKeyboard() {
		DMApplication.showKeyboard(headerSearch, false);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Only the product name matters here; it keeps the buy button label in sync with
		// initView's fallback.
		if (key.equals("product_name")) {
			mBuyButton.setText(sharedPreferences.getString("product_name", home.getResources().getString(R.string.upgrade)));
		}
	}
    
	/**
	 * When billing works, the buy button is shown unless the user is premium, and this fragment
	 * handles its clicks. Without billing, the button is hidden and the list is repositioned
	 * exactly as in the premium layout.
	 */
	public void adaptLayoutForAdds(boolean isBillingServiceSupported) {
		if (isBillingServiceSupported) {
			int visibility = View.VISIBLE;
			if (DMApplication.isPremium()) {
				visibility = View.GONE;
			}
			
			mBuyButton.setVisibility(visibility);
			mBuyButton.setOnClickListener(this);
		} else {
			mBuyButton.setVisibility(View.GONE);

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, ImageViewerActivity.convertDip2Pixels(home.getApplicationContext(), 40));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			params.addRule(RelativeLayout.BELOW, R.id.header_bar);
			gridlist.setLayoutParams(params);
		}
	}
	
	/**
	 * Builds the search index off the main thread from every file the manager returns.
	 */
	private class InitSearchIndexTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<FFile> files = filemanager.getAll();
            for (FFile file : files) {
                // Only the home is a root, and getAll never lists it: the categories are indexed
                // with the folders and files beneath them, and a hit on one opens it.
                if (!file.isRoot()) // do not add root folders
                    try {
                        // Each file is indexed under the four listed field names. If any of the
                        // caught exceptions occurs, it is swallowed and the loop moves on to the
                        // next file.
                        searchIndex.add(file, new String[] {"name", "title", "artist", "album"});
                    } catch (SecurityException e) {
                    } catch (IllegalArgumentException e) {
                    } catch (NoSuchFieldException e) {
                    } catch (IllegalAccessException e) {
                    }
            }
            // Returns null because the task's Void result carries no data.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the main thread once indexing ends, and only then does the search box
            // become focusable.
            headerSearch.setFocusable(true);
        }
    }
}
