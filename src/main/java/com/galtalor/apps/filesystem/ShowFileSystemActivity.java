/*
 * Shows a directory on external storage as a grid and opens the chosen file either in an activity
 * of this app or through another app. A context menu offers cut, copy, paste, delete, rename and
 * directory creation. browseTo starts a DirectoryWorker thread that lists the directory through
 * the "showing" filter and sorts it by the "sorting" preference. The worker turns each file into a
 * ClaystoneIntent appended to the inherited mIntentList, then posts to DirectoryHandler, which
 * calls viewing() on the UI thread to build a FileAdapter over that list. File operations check
 * write access and storage state, reload through browseTo on success, and update or remove
 * shortcuts kept in ClaystoneDatabaseHelper. Cut and copy state lives in the ClaystoneClipboard
 * singleton plus two static fields, so every instance of this activity sees it.
 */
package com.galtalor.apps.filesystem;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.dialog.FileSystemDialog;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.BackgroundWorker;
import com.galtalor.framework.util.ClaystoneClipboard;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.view.ClaystoneGridView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanWriteFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * The activity listens for preference changes, grid item clicks and long clicks, and clicks on
 * empty grid space; most callbacks wrap their work in a try block that sends OutOfMemoryError and
 * any other throwable to Stabilizer instead of letting it propagate.
 */
public class ShowFileSystemActivity extends BaseFolderActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		ClaystoneGridView.OnEmptySpaceListener {

	public final static String SEARCH_BY_FILE_EXTENSIONS = "searchByFileExtensions:";
	public final static String CLAYSTONE_MENU_FILE_EXTENSIONS = "claystoneMenuFileExtensions:";

	/**
	 * setGroupEnabled at the end of onCreateContextMenu switches on items in the enabled group and
	 * switches off those in the disabled group. The only item ever placed in the disabled group is
	 * Paste, when the clipboard is empty and the directory lists no files.
	 */
	private static final int CONTEXT_MENU_GROUP_ENABLED = -11;
	private static final int CONTEXT_MENU_GROUP_DISABLED = -12;

	/**
	 * Item ids matched in onContextItemSelected; the third argument of each menu.add call (1 to 9)
	 * fixes the display order, so Cut sits above Copy and Viewing comes last.
	 */
	private static final int CONTEXT_MENU_CUT = 101;
	private static final int CONTEXT_MENU_COPY = 102;
	private static final int CONTEXT_MENU_PASTE = 103;
	private static final int CONTEXT_MENU_DELETE = 104;
	private static final int CONTEXT_MENU_RENAME = 105;
	private static final int CONTEXT_MENU_CREATE_DIRECTORY = 106;
	private static final int CONTEXT_MENU_SORTING = 107;
	private static final int CONTEXT_MENU_SHOWING = 108;
	private static final int CONTEXT_MENU_VIEWING = 109;

	/**
	 * Message.what codes sent from DirectoryWorker to DirectoryHandler. They are negative because
	 * the worker also sends each file's index (0 and up) as a progress message, and the two ranges
	 * must not collide.
	 */
	private static final int DIRECTORY_WORKER_RESULT_DESTROY = -100;
	private static final int DIRECTORY_WORKER_RESULT_SHOWING = -101;
	private static final int DIRECTORY_WORKER_RESULT_SORTING = -102;
	private static final int DIRECTORY_WORKER_RESULT_VIEWING = -103;
	private static final int DIRECTORY_WORKER_RESULT_COMPLETE = -104;

	/**
	 * Static so that a Cut or Copy in one instance and a Paste in another agree on the mode; false
	 * means the next paste moves the source and clears the clipboard.
	 */
	private static boolean mIsCopy = false;
	/**
	 * The instance in which Cut was last chosen; onActivityShown reloads that instance's directory
	 * so an item moved out of it disappears when it returns to the front.
	 */
	private static ShowFileSystemActivity mMoveInstance = null;

	/**
	 * Passed to FileSystemDialog.createDialog to select which dialog it builds; each clash on
	 * paste and each delete, rename, create or preference action maps to one value.
	 */
	public enum DialogTypes {
		sorting, showing, viewing, createDirectory, copyDirectory, moveDirectory, deleteDirectory, renameDirectory, createFile, copyFile, moveFile, deleteFile, renameFile, copyFiles, deleteFiles, moveFiles
	};

	/**
	 * Known file extensions. Each entry holds the lower-case extension matched by
	 * getFileExtensionAsEnum, the MIME type used for ACTION_VIEW intents, the icon name given to
	 * setIconId, and the class of an activity in this app that opens the file, or null when
	 * another app must handle it.
	 */
	public enum Extensions {

		/**
		 * Fallback for a missing or unlisted extension; with a null class such files go to
		 * IntentManager.launchExternalFile when clicked.
		 */
		unknown(null, null, "filesystem_file", null),
		/**
		 * Returned by getFileExtensionAsEnum(File) for every directory whatever its name; its null
		 * extension keeps it from matching in the string lookup.
		 */
		directory(null, null, "filesystem_directory",
				"com.galtalor.apps.filesystem.ShowFileSystemActivity"),
		/**
		 * The constant carries a letter prefix because a Java identifier cannot start with a
		 * digit; the lookup compares the name field "3gp", not the constant name.
		 */
		a3gp("3gp", "video/3gpp", "filesystem_file_video",
				"com.galtalor.apps.videos.ShowVideoActivity"),
		ai("ai", "application/postscript", "filesystem_file", null),
		aif("aif", "audio/x-aiff", "filesystem_file", null),
		aifc("aifc", "audio/x-aiff", "filesystem_file", null),
		aiff("aiff", "audio/x-aiff", "filesystem_file", null),
		asc("asc", "text/plain", "filesystem_file", null),
		atom("atom", "application/atom+xml", "filesystem_file", null),
		au("au", "audio/basic", "filesystem_file", null),
		avi("avi", "video/x-msvideo", "filesystem_file",
				"com.galtalor.apps.videos.ShowVideoActivity"),
		bcpio("bcpio", "application/x-bcpio", "filesystem_file", null),
		bin("bin", "application/octet-stream", "filesystem_file", null),
		bmp("bmp", "image/bmp", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		cdf("cdf", "application/x-netcdf", "filesystem_file", null),
		cgm("cgm", "image/cgm", "filesystem_file", null),
		css("css", "text/css", "filesystem_file", null),
		/**
		 * Uses the video icon but has no class, so clicking such a file builds an ACTION_VIEW
		 * intent typed video/x-dv instead of starting the video activity.
		 */
		dif("dif", "video/x-dv", "filesystem_file_video", null),
		djv("djv", "image/vnd.djvu", "filesystem_file", null),
		djvu("djvu", "image/vnd.djvu", "filesystem_file", null),
		doc("doc", "application/msword", "filesystem_file", null),
		dtd("dtd", "application/xml-dtd", "filesystem_file", null),
		gif("gif", "image/gif", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		htm("htm", "text/html", "filesystem_file", null),
		html("html", "text/html", "filesystem_file", null),
		ico("ico", "image/x-icon", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		jp2("jp2", "image/jp2", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		jpe("jpe", "image/jpeg", "filesystem_file", null),
		jpeg("jpeg", "image/jpeg", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		jpg("jpg", "image/jpeg", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		m4a("m4a", "audio/mp4a-latm", "filesystem_file", null),
		m4b("m4b", "audio/mp4a-latm", "filesystem_file", null),
		m4p("m4p", "audio/mp4a-latm", "filesystem_file", null),
		m4v("m4v", "video/x-m4v", "filesystem_file_video",
				"com.galtalor.apps.videos.ShowVideoActivity"),
		mp2("mp2", "audio/mpeg", "filesystem_file", null),
		mp3("mp3", "audio/mpeg", "filesystem_file", null),
		mp4("mp4", "video/mp4", "filesystem_file_video",
				"com.galtalor.apps.videos.ShowVideoActivity"),
		mpe("mpe", "video/mpeg", "filesystem_file",
				"com.galtalor.apps.videos.ShowVideoActivity"),
		pdb("pdb", "application/vnd.palm", "filesystem_file", null),
		pdf("pdf", "application/pdf", "filesystem_file", null),
		png("png", "image/png", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		ppt("ppt", "application/vnd.ms-powerpoint", "filesystem_file", null),
		psw("psw", "application/x-pocket-word", "filesystem_file", null),
		pxl("pxl", "application/x-pocket-excel", "filesystem_file", null),
		rtf("rtf", "text/rtf", "filesystem_file", null),
		tif("tif", "image/tiff", "filesystem_file",
				"com.galtalor.apps.photos.ShowPhotoActivity"),
		/**
		 * Unlike tif, this spelling has no class, so a .tiff file opens through ACTION_VIEW while
		 * a .tif file opens in the photo activity.
		 */
		tiff("tiff", "image/tiff", "filesystem_file", null),
		txt("txt", "text/plain", "filesystem_file", null),
		wav("wav", "audio/x-wav", "filesystem_file", null),
		webm("webm", "video/webm", "filesystem_file_video", null),
		xht("xht", "application/xhtml+xml", "filesystem_file", null),
		xhtml("xhtml", "application/xhtml+xml", "filesystem_file", null),
		xls("xls", "application/vnd.ms-excel", "filesystem_file", null),
		xml("xml", "application/xml", "filesystem_file", null),
		xsl("xsl", "application/xml", "filesystem_file", null),
		xslt("xslt", "application/xslt+xml", "filesystem_file", null),
		zip("zip", "application/zip", "filesystem_file", null);

		private String mName = null;
		private String mMime = null;
		private String mIcon = null;
		private String mClassName = null;

		/**
		 * Any of the four values may be null; the lookup checks getName, and onItemClick and
		 * setClaystoneIntentFromFile check getClassName, before using them.
		 */
		private Extensions(String name, String mime, String icon,
				String className) {
			mName = name;
			mMime = mime;
			mIcon = icon;
			mClassName = className;
		}

		public String getName() {
			return mName;
		}

		public String getMime() {
			return mMime;
		}

		public String getIcon() {
			return mIcon;
		}

		public String getClassName() {
			return mClassName;
		}

	};

	/**
	 * Keys are read through MainActivity.getInstance() while this object is being constructed,
	 * before onCreate, so they depend on that instance giving usable resources at construction
	 * time.
	 */
	public final String sortingKey = MainActivity.getInstance().getString(
			R.string.filesystem_preferences_sorting_key);
	public final String showingKey = MainActivity.getInstance().getString(
			R.string.filesystem_preferences_showing_key);
	public final String viewingKey = MainActivity.getInstance().getString(
			R.string.filesystem_preferences_viewing_key);

	/**
	 * Stored preference values; a preference string becomes a position by scanning its array, and
	 * that position picks the case in sorting(), showing() or viewing().
	 */
	public final String[] sortingKeyValues = MainActivity.getInstance()
			.getResources().getStringArray(R.array.filesystem_array_sorting);
	public final String[] showingKeyValues = MainActivity.getInstance()
			.getResources().getStringArray(R.array.filesystem_array_showing);
	public final String[] viewingKeyValues = MainActivity.getInstance()
			.getResources().getStringArray(R.array.filesystem_array_viewing);

	/**
	 * Positions used when the stored value is absent or matches no entry. Sorting 2 puts
	 * directories first and then sorts by name, showing 3 lists visible writable entries, and
	 * viewing 2 uses the list-and-details item layout.
	 */
	public final int sortingKeyDefaultValue = 2;
	public final int showingKeyDefaultValue = 3;
	public final int viewingKeyDefaultValue = 2;

	/**
	 * Read on the worker thread by sorting() and showing() and on the UI thread by viewing().
	 */
	private SharedPreferences mSharedPreferences = null;

	/**
	 * The thread loading mCurrentDirectory; replaced by setDirectoryWorker and cleared by
	 * destroyDirectoryWorker, both synchronized on this activity.
	 */
	private DirectoryWorker mDirectoryWorker = null;
	/**
	 * Created in onCreate on the main thread, so it is bound to the main looper and every worker
	 * message is handled on the UI thread.
	 */
	private DirectoryHandler mHandler = null;

	private FileAdapter mFileAdapter = null;
	/**
	 * Target of Cut, Copy, Delete and Rename; set by a long click on a grid item and by the add
	 * button, which points it at the current directory.
	 */
	private ClaystoneIntent mLongClickIntent = null;

	/**
	 * The directory on screen; also the destination of Paste and the parent for create and rename.
	 * browseTo changes it only when given an existing directory.
	 */
	private File mCurrentDirectory = null;

	/**
	 * Entries of mCurrentDirectory after filtering and sorting. showing() replaces the list object
	 * on each load, and its size tells the context menu and viewing() whether the directory is
	 * empty.
	 */
	private ArrayList<File> mFiles = null;

	private ClaystoneGridView mGrid = null;
	private FileSystemDialog mDialog = null;

	/**
	 * Set only by onEmptySpaceLongClick just before the menu opens and reset by
	 * onCreateContextMenu, so it marks exactly one menu as opened on empty space.
	 */
	private boolean mIsEmptySpace = false;

	/**
	 * Formats a byte count with one decimal and a unit prefix. It uses powers of 1000 when si is
	 * true and powers of 1024 with "i" prefixes otherwise.
	 */
	public static String setFileSizeAsFormattedString(long bytes, boolean si) {

		int unit = si ? 1000 : 1024;

		// Counts below one unit come back as whole bytes. This also covers 0, whose logarithm
		// would be negative infinity, and keeps exp at 1 or more for charAt(exp - 1).
		if (bytes < unit) {
			return bytes + " B";
		}

		// exp is the largest power of the unit not above bytes. Example: 1536 bytes with si false
		// gives log(1536)/log(1024) ≈ 1.06, so exp is 1.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// The prefix letter sits at exp - 1, so exp 1 gives k (or K) and exp 6 gives E; binary
		// prefixes get an i suffix, as in "Ki".
		String p = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");

		// Continuing the example, 1536 / 1024 = 1.5 gives "1.5 KiB", while si true gives 1536 /
		// 1000 = 1.536 and "1.5 kB". String.format uses the default locale, so the decimal
		// separator may be a comma.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), p);

	}

	/**
	 * Wires up the grid and listeners, picks the starting directory and starts the first load. The
	 * external storage root is the default; a path carried by the launching intent replaces it
	 * only if it names an existing directory.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.folder);

			// Changes to the sorting, showing or viewing keys made on any screen using the default
			// preferences trigger onSharedPreferenceChanged and a reload; onDestroy unregisters.
			PreferenceManager.getDefaultSharedPreferences(this)
					.registerOnSharedPreferenceChangeListener(this);

			mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			mHandler = new DirectoryHandler();
			mDialog = new FileSystemDialog(this);
			mFiles = new ArrayList<File>();
			mGrid = (ClaystoneGridView) findViewById(R.id.grid);
			// Empty-space clicks are enabled so a long press beside the items reaches
			// onEmptySpaceLongClick and opens the directory-level menu.
			mGrid.setEmptySpaceClickable(true);
			mGrid.setOnEmptySpaceListener(this);
			mGrid.setOnItemLongClickListener(this);
			mGrid.setOnItemClickListener(this);
			// One context menu on the whole grid serves item long presses, empty-space long
			// presses and the add button; onCreateContextMenu tells them apart through mFiles and
			// mIsEmptySpace.
			registerForContextMenu(mGrid);
			mCurrentDirectory = Environment.getExternalStorageDirectory();

			File file = null;
			// A blank path, a path that is not an existing directory, or an exception while
			// reading it all leave file null, so the storage root is used instead.
			try {
				String path = getOriginalIntent().getPath();
				if (path != null && path.trim().length() > 0) {
					file = new File(path);
				}
				if (file == null || !(file.exists() && file.isDirectory())) {
					file = null;
				}
			} catch (Exception e) {
				file = null;
				Util.logE("ShowFileSystemActivity.onCreate() :: EXCEPTION:"
						+ e.toString());
			}

			// When external storage is neither mounted nor mounted read-only, only a message is
			// shown; no load starts and the title is never set.
			if (!isMediaAccessible()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (file != null) {
					mCurrentDirectory = file;
				}
				browseTo(mCurrentDirectory);
				TextView headerText = (TextView) findViewById(R.id.title);
				headerText.setText(mCurrentDirectory.getAbsolutePath());
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Reloads the current directory once the base class has freed memory; a further
	 * OutOfMemoryError shows a folder error instead of going to Stabilizer.
	 */
	@Override
	public void onMemoryCleanupComplete() {

		try {

			super.onMemoryCleanupComplete();
			browseTo(mCurrentDirectory);

		} catch (OutOfMemoryError oe) {
			showFolderError(getString(R.string.main_error_load), "");
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Builds one of three menus. With no files listed it shows Paste and Create directory. After
	 * an empty-space long press it adds Sorting, Showing and Viewing. After an item long press it
	 * also adds Cut, Copy, Delete and Rename.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo info) {

		try {

			super.onCreateContextMenu(menu, view, info);
			// Clearing drops anything the base class added, so the menu holds only the items added
			// below.
			menu.clear();

			// True only when the clipboard holds a path that still exists; a file removed since
			// Cut or Copy therefore hides Paste in non-empty directories.
			boolean isClipboardIntentFile = false;
			ClaystoneIntent clipboardItent = ClaystoneClipboard.getInstance()
					.getIntent();
			if (clipboardItent != null
					&& !TextUtils.isEmpty(clipboardItent.getPath())) {
				File file = new File(clipboardItent.getPath());
				if (file.exists()) {
					isClipboardIntentFile = true;
				}
			}

			// An empty directory always gets this short menu whatever mIsEmptySpace says, and the
			// flag is still reset so it cannot carry into the next menu. Here Paste only checks
			// that the clipboard is non-empty; onContextItemSelected clears a clipboard whose
			// source has vanished.
			if (mFiles.size() == 0) {
				mIsEmptySpace = false;
				if (ClaystoneClipboard.getInstance().getIntent() == null) {
					menu.add(
							CONTEXT_MENU_GROUP_DISABLED,
							CONTEXT_MENU_PASTE,
							3,
							getResources().getString(
									R.string.filesystem_contextmenu_paste));
				} else {
					menu.add(
							CONTEXT_MENU_GROUP_ENABLED,
							CONTEXT_MENU_PASTE,
							3,
							getResources().getString(
									R.string.filesystem_contextmenu_paste));
				}
				menu.add(
						CONTEXT_MENU_GROUP_ENABLED,
						CONTEXT_MENU_CREATE_DIRECTORY,
						6,
						getResources()
								.getString(
										R.string.filesystem_contextmenu_create_directory));
				menu.setGroupEnabled(CONTEXT_MENU_GROUP_ENABLED, true);
				menu.setGroupEnabled(CONTEXT_MENU_GROUP_DISABLED, false);
			} else {
				if (mIsEmptySpace) {
					mIsEmptySpace = false;
					if (isClipboardIntentFile) {
						menu.add(
								CONTEXT_MENU_GROUP_ENABLED,
								CONTEXT_MENU_PASTE,
								3,
								getResources()
										.getString(
												R.string.filesystem_contextmenu_paste));
					}
					menu.add(
							CONTEXT_MENU_GROUP_ENABLED,
							CONTEXT_MENU_CREATE_DIRECTORY,
							6,
							getResources()
									.getString(
											R.string.filesystem_contextmenu_create_directory));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_SORTING,
							7, getResources().getString(
									R.string.filesystem_contextmenu_sorting));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_SHOWING,
							8,
							getResources().getString(R.string.text_show));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_VIEWING,
							9, getResources().getString(
									R.string.filesystem_contextmenu_viewing));
					menu.setGroupEnabled(CONTEXT_MENU_GROUP_ENABLED, true);
					menu.setGroupEnabled(CONTEXT_MENU_GROUP_DISABLED, false);
				} else {
					super.onCreateContextMenu(menu, view, info);
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_CUT, 1,
							getResources().getString(R.string.text_cut));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_COPY, 2,
							getResources().getString(R.string.text_copy));
					if (isClipboardIntentFile) {
						menu.add(
								CONTEXT_MENU_GROUP_ENABLED,
								CONTEXT_MENU_PASTE,
								3,
								getResources()
										.getString(
												R.string.filesystem_contextmenu_paste));
					}
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_DELETE,
							4,
							getResources().getString(R.string.text_delete));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_RENAME,
							5,
							getResources().getString(R.string.text_rename));
					menu.add(
							CONTEXT_MENU_GROUP_ENABLED,
							CONTEXT_MENU_CREATE_DIRECTORY,
							6,
							getResources()
									.getString(
											R.string.filesystem_contextmenu_create_directory));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_SORTING,
							7, getResources().getString(
									R.string.filesystem_contextmenu_sorting));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_SHOWING,
							8,
							getResources().getString(R.string.text_show));
					menu.add(CONTEXT_MENU_GROUP_ENABLED, CONTEXT_MENU_VIEWING,
							9, getResources().getString(
									R.string.filesystem_contextmenu_viewing));
					menu.setGroupEnabled(CONTEXT_MENU_GROUP_ENABLED, true);
					menu.setGroupEnabled(CONTEXT_MENU_GROUP_DISABLED, false);
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Runs the chosen action on the file of mLongClickIntent or on the current directory. Handled
	 * ids return true; other ids and caught errors fall through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		try {

			// file stays null when nothing has been long-pressed, which the directory-level
			// actions allow. A target whose file has since vanished makes every action, Paste and
			// Sorting included, return false.
			File file = null;
			if (mLongClickIntent != null) {
				file = new File(mLongClickIntent.getPath());
			}

			boolean isDirectory = false;
			if (file != null) {
				isDirectory = file.isDirectory();
			}

			if (file != null && !file.exists()) {
				return false;
			}

			switch (item.getItemId()) {

			// Cut only records the target and marks a move; the file stays where it is until
			// Paste.
			case CONTEXT_MENU_CUT: {
				ClaystoneClipboard.getInstance().setIntent(
						setClaystoneIntentFromFile(file));
				mIsCopy = false;
				mMoveInstance = ShowFileSystemActivity.this;
				return true;
			}

			// Copy leaves mMoveInstance alone, since only a move needs its source instance
			// refreshed.
			case CONTEXT_MENU_COPY: {
				ClaystoneClipboard.getInstance().setIntent(
						setClaystoneIntentFromFile(file));
				mIsCopy = true;
				return true;
			}

			// The destination is the current directory plus the source's own name. Example:
			// /sdcard/a/notes.txt pasted in /sdcard/b targets /sdcard/b/notes.txt. If an entry of
			// the same kind already has that name, the matching dialog opens with source and
			// current directory; otherwise the operation runs at once.
			case CONTEXT_MENU_PASTE: {
				ClaystoneIntent intent = ClaystoneClipboard.getInstance()
						.getIntent();
				String name = FilenameUtils.getName(intent.getPath());
				File source = new File(intent.getPath());
				File dest = new File(mCurrentDirectory.getAbsolutePath() + "/"
						+ name);
				// A source removed since Cut or Copy empties the clipboard and the menu closes
				// quietly.
				if (!source.exists()) {
					ClaystoneClipboard.getInstance().clear();
					return true;
				} else {
					if (!mIsCopy) {
						if (source.isDirectory()) {
							// Only a clash of the same kind goes to the dialog; a directory pasted
							// where a file of that name exists, or the reverse, goes straight to
							// moveDirectory or moveFile.
							if (dest.exists() && dest.isDirectory()) {
								mDialog.createDialog(DialogTypes.moveDirectory,
										new File[] { source,
												mCurrentDirectory });
							} else {
								moveDirectory(source, mCurrentDirectory);
							}
						} else {
							if (dest.exists() && !dest.isDirectory()) {
								mDialog.createDialog(DialogTypes.moveFile,
										new File[] { source,
												mCurrentDirectory });
							} else {
								moveFile(source, mCurrentDirectory);
							}
						}
						// The clipboard is cleared after any move, even when only the dialog was
						// opened, so a cut pastes once. Copies stay on the clipboard and can be
						// pasted again.
						ClaystoneClipboard.getInstance().clear();
					} else {
						if (source.isDirectory()) {
							if (dest.exists() && dest.isDirectory()) {
								mDialog.createDialog(DialogTypes.copyDirectory,
										new File[] { source,
												mCurrentDirectory });
							} else {
								copyDirectory(source, mCurrentDirectory);
							}
						} else {
							if (dest.exists() && !dest.isDirectory()) {
								mDialog.createDialog(DialogTypes.copyFile,
										new File[] { source,
												mCurrentDirectory });
							} else {
								copyFile(source, mCurrentDirectory);
							}
						}
					}
				}
				return true;
			}

			// The dialog variant is chosen by what the target is on disk right now, not by what it
			// was when listed.
			case CONTEXT_MENU_DELETE: {
				if (isDirectory) {
					mDialog.createDialog(DialogTypes.deleteDirectory, file);
				} else {
					mDialog.createDialog(DialogTypes.deleteFile, file);
				}
				return true;
			}

			case CONTEXT_MENU_RENAME: {
				if (isDirectory) {
					mDialog.createDialog(DialogTypes.renameDirectory, file);
				} else {
					mDialog.createDialog(DialogTypes.renameFile, file);
				}
				return true;
			}

			// Directory-level actions ignore the target and pass null to the dialog.
			case CONTEXT_MENU_CREATE_DIRECTORY: {
				mDialog.createDialog(DialogTypes.createDirectory, null);
				return true;
			}

			case CONTEXT_MENU_SORTING: {
				mDialog.createDialog(DialogTypes.sorting, null);
				return true;
			}

			case CONTEXT_MENU_SHOWING: {
				mDialog.createDialog(DialogTypes.showing, null);
				return true;
			}

			case CONTEXT_MENU_VIEWING: {
				mDialog.createDialog(DialogTypes.viewing, null);
				return true;
			}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		// Reached for ids not handled above and after a caught error.
		return super.onContextItemSelected(item);

	}

	/**
	 * Reloads only for the three keys this activity reads; other preference changes are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences,
			String key) {

		try {

			if (TextUtils.equals(key, sortingKey)
					|| TextUtils.equals(key, showingKey)
					|| TextUtils.equals(key, viewingKey)) {
				browseTo(mCurrentDirectory);
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * By default the view being clicked represents a file.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		// Directories and files whose listed extension has a class go to
		// IntentManager.startLocalActivity. Other listed extensions get an ACTION_VIEW intent
		// typed by their MIME, and unknown ones go to launchExternalFile. Example: photo.JPG
		// matches jpg and opens ShowPhotoActivity; report.pdf is sent as application/pdf. A file
		// that vanished since listing is ignored, and an unreadable one shows a message.
		try {

			final ClaystoneIntent claystoneIntent = (ClaystoneIntent) parent
					.getItemAtPosition(position);
			File file = new File(claystoneIntent.getPath());
			if (file.exists()) {
				Extensions extension = getFileExtensionAsEnum(file);
				if (file.isDirectory()) {
					IntentManager.startLocalActivity(claystoneIntent, v);
				} else {
					if (file.canRead()) {
						// Failures from starting the viewer, such as ActivityNotFoundException
						// when no app handles the MIME type, show an external-file error instead
						// of reaching Stabilizer.
						try {
							if (!extension.equals(Extensions.unknown)) {
								if (extension.getClassName() != null) {
									IntentManager.startLocalActivity(
											claystoneIntent, v);
								} else {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file),
											extension.getMime());
									startActivity(intent);
								}
							} else {
								IntentManager
										.launchExternalFile(claystoneIntent);
							}
						} catch (Exception e) {
							Util.showMessage(
									ShowFileSystemActivity.this,
									getString(R.string.main_error_external_file));
							Util.logE("ShowFileSystemActivity.inItemClick() :: EXCEPTION:"
									+ e.toString());
						}
					} else {
						Util.showMessage(
								ShowFileSystemActivity.this,
								getString(R.string.main_error_no_read_access));
						Util.logE("Util.setFileActivity() :: "
								+ getString(R.string.main_error_no_read_access));
					}
				}
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Only records the pressed item. Returning false leaves the long press unconsumed, so the grid
	 * goes on to open the registered context menu, which acts on mLongClickIntent.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		try {
			mLongClickIntent = (ClaystoneIntent) parent
					.getItemAtPosition(position);
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}
		return false;

	}

	/**
	 * Plain clicks on empty space do nothing; only long clicks open a menu.
	 */
	@Override
	public void onEmptySpaceClick() {

	}

	/**
	 * The flag must be set first because onCreateContextMenu runs inside openContextMenu and reads
	 * it to build the empty-space menu.
	 */
	@Override
	public void onEmptySpaceLongClick() {

		try {
			mIsEmptySpace = true;
			openContextMenu(mGrid);
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Switches to directory and starts an asynchronous reload; a null, missing or non-directory
	 * argument is ignored. Both lists are cleared first so the worker rebuilds them from scratch;
	 * the grid is refilled only when the worker posts its viewing message.
	 */
	public void browseTo(final File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			mCurrentDirectory = directory;
			if (mIntentList != null) {
				mIntentList.clear();
			}
			if (mFiles != null) {
				mFiles.clear();
			}
			setDirectoryWorker();
			updateFrameworkUI();
		}
	}

	public File getCurrentDirectory() {
		return mCurrentDirectory;
	}

	/**
	 * Returns true only after a successful create, at which point the list is reloaded and the
	 * dialog closed. Other outcomes show a message and return false.
	 */
	public boolean createDirectory(String name) {

		boolean result = false;

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					File file = new File(mCurrentDirectory.getAbsolutePath(),
							name);
					if (file.isDirectory() && file.exists()) {
						Util.showMessage(
								ShowFileSystemActivity.this,
								getResources().getString(
										R.string.text_already_exists));
					} else {
						// mkdirs also creates missing parents, so a name such as "a/b" creates
						// both levels. A false result covers an invalid name and a regular file
						// already using the name; both are reported as a bad file name.
						boolean created = file.mkdirs();
						if (created) {
							browseTo(mCurrentDirectory);
							mDialog.destroyDialog();
							Util.showMessage(
									ShowFileSystemActivity.this,
									getResources()
											.getString(
													R.string.filesystem_text_successfully_created));
							result = true;
						} else {
							Util.showMessage(
									ShowFileSystemActivity.this,
									getResources()
											.getString(
													R.string.filesystem_text_bad_file_name));
						}
					}
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	/**
	 * Write access is checked on destDir here, where the other operations check mCurrentDirectory.
	 * copyDirectoryToDirectory makes srcDir a new child of destDir: /sdcard/a/pics into /sdcard/b
	 * gives /sdcard/b/pics. The dialog is not closed here.
	 */
	public boolean copyDirectory(File srcDir, File destDir) {

		boolean result = false;

		try {

			if (!destDir.canWrite()) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					FileUtils.copyDirectoryToDirectory(srcDir, destDir);
					browseTo(mCurrentDirectory);
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.filesystem_text_successfully_copied));
					result = true;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			// After the specific message, every throwable, IOException included, still goes to
			// Stabilizer.fatalException; the same holds for the delete, move and create operations
			// below.
			if (e instanceof NullPointerException) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_exception_null_pointer));
				Util.logE("ShowFileSystemActivity.copyDirectory() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof IOException) {
				Util.showMessage(ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_exception_io));
				Util.logE("ShowFileSystemActivity.copyDirectory() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	/**
	 * forceDelete removes a directory with all its contents; shortcuts for the path are then
	 * removed and the list reloaded.
	 */
	public boolean deleteDirectory(File file) {

		boolean result = false;

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					FileUtils.forceDelete(file);
					mDialog.destroyDialog();
					ClaystoneDatabaseHelper.getInstance().removeShortcuts(
							setClaystoneIntentFromFile(file));
					browseTo(mCurrentDirectory);
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.filesystem_text_successfully_deleted));
					result = true;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof NullPointerException) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_exception_null_pointer));
				Util.logE("ShowFileSystemActivity.deleteDirectory() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof FileNotFoundException) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_not_found));
				Util.logE("ShowFileSystemActivity.deleteDirectory() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof IOException) {
				Util.showMessage(ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_exception_io));
				Util.logE("ShowFileSystemActivity.deleteDirectory() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	public boolean moveDirectory(File srcDir, File destDir) {

		boolean result = false;

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					// The new path is built before the move, while srcDir still names the source.
					// Example: /sdcard/a/photos moved to /sdcard/b gives /sdcard/b/photos, which
					// updateShortcuts uses as the new location.
					String path = destDir.getAbsoluteFile()
							+ "/"
							+ FilenameUtils.getName(srcDir.getAbsolutePath());
					// true makes the library create destDir if it is missing.
					FileUtils.moveDirectoryToDirectory(srcDir, destDir, true);
					mDialog.destroyDialog();
					updateShortcuts(srcDir, new File(path));
					browseTo(mCurrentDirectory);
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.filesystem_text_successfully_moved));
					result = true;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof NullPointerException) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_exception_null_pointer));
				Util.logE("ShowFileSystemActivity.moveDirectory() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof IOException) {
				Util.showMessage(ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_exception_io));
				Util.logE("ShowFileSystemActivity.moveDirectory() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	/**
	 * The new name is placed in the current directory, not in the target's own parent. The same
	 * name returns false without a message. A clashing directory is refused with a message; any
	 * other clash is left to renameTo. True is returned only when renameTo succeeds, and a failed
	 * rename shows no message.
	 */
	public boolean renameDirectory(File file, String newName) {

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					if (file.getName().equals(newName)) {
						return false;
					}
					String path = mCurrentDirectory.getAbsolutePath();
					File newFile = new File(path, newName);
					if (newFile.exists() && newFile.isDirectory()) {
						Util.showMessage(
								ShowFileSystemActivity.this,
								getResources().getString(
										R.string.text_already_exists));
						return false;
					}
					boolean result = file.renameTo(newFile);
					if (result) {
						mDialog.destroyDialog();
						updateShortcuts(file, newFile);
						browseTo(mCurrentDirectory);
						Util.showMessage(
								ShowFileSystemActivity.this,
								getResources()
										.getString(
												R.string.filesystem_text_successfully_renamed));
					}
					return result;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof SecurityException) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
				Util.logE("ShowFileSystemActivity.moveDirectory() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		// Reached after a permission or storage message, or after a caught error.
		return false;

	}

	/**
	 * false for preserveFileDate gives the copy the current time as its modification time, which
	 * affects date sorting. An IOException here is reported as missing write access rather than as
	 * a generic I/O error.
	 */
	public boolean copyFile(File srcFile, File destDirectory) {

		boolean result = false;

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					FileUtils.copyFileToDirectory(srcFile, destDirectory, false);
					browseTo(mCurrentDirectory);
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.filesystem_text_successfully_copied));
					result = true;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof NullPointerException) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_exception_null_pointer));
				Util.logE("ShowFileSystemActivity.copyFile() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof IOException) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_no_write_access));
				Util.logE("ShowFileSystemActivity.copyFile() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	/**
	 * Creates an empty file in the current directory. A name used by an existing directory passes
	 * the first check, but createNewFile then returns false and the same "already exists" message
	 * appears.
	 */
	public boolean createFile(String name) {

		boolean result = false;

		try {

			File file = new File(mCurrentDirectory.getAbsolutePath(), name);

			if (!file.isDirectory() && file.exists()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.text_already_exists));
			} else {
				if (!mCurrentDirectory.canWrite()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					if (!isMediaAccessible()) {
						Util.showMessage(
								ShowFileSystemActivity.this,
								getResources().getString(
										R.string.main_error_no_write_access));
					} else {
						boolean wasEmpty = (mFiles.size() == 0);
						if (!file.createNewFile()) {
							Util.showMessage(
									ShowFileSystemActivity.this,
									getResources().getString(
											R.string.text_already_exists));
							return false;
						}
						if (wasEmpty) {
							browseTo(mCurrentDirectory);
						} else {
							browseTo(mCurrentDirectory);
						}
						Util.showMessage(
								ShowFileSystemActivity.this,
								getResources()
										.getString(
												R.string.filesystem_text_successfully_created));
						result = true;
					}
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof IOException) {
				Util.showMessage(ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_exception_io));
				Util.logE("ShowFileSystemActivity.createFile() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	/**
	 * Same flow as deleteDirectory; forceDelete throws FileNotFoundException for a missing file,
	 * which gets the not-found message.
	 */
	public boolean deleteFile(File file) {

		boolean result = false;

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					FileUtils.forceDelete(file);
					mDialog.destroyDialog();
					ClaystoneDatabaseHelper.getInstance().removeShortcuts(
							setClaystoneIntentFromFile(file));
					browseTo(mCurrentDirectory);
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.filesystem_text_successfully_deleted));
					result = true;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof NullPointerException) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_exception_null_pointer));
				Util.logE("ShowFileSystemActivity.deleteFile() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof FileNotFoundException) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_not_found));
				Util.logE("ShowFileSystemActivity.deleteFile() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof IOException) {
				Util.showMessage(ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_exception_io));
				Util.logE("ShowFileSystemActivity.deleteFile() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	/**
	 * The move is a copy that keeps the modification date, followed by forceDelete of the source.
	 * It therefore also works where a rename cannot. If the delete fails, the copy stays at the
	 * destination and the I/O message appears.
	 */
	public boolean moveFile(File srcFile, File destDir) {

		boolean result = false;

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					String path = destDir.getAbsolutePath()
							+ "/"
							+ FilenameUtils.getName(srcFile.getAbsolutePath());
					FileUtils.copyFileToDirectory(srcFile, destDir, true);
					FileUtils.forceDelete(srcFile);
					mDialog.destroyDialog();
					updateShortcuts(srcFile, new File(path));
					browseTo(mCurrentDirectory);
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.filesystem_text_successfully_moved));
					result = true;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof NullPointerException) {
				Util.showMessage(ShowFileSystemActivity.this, getResources()
						.getString(R.string.main_error_exception_null_pointer));
				Util.logE("ShowFileSystemActivity.moveFile() :: EXCEPTION:"
						+ e.toString());
			} else if (e instanceof IOException) {
				Util.showMessage(ShowFileSystemActivity.this,
						getResources()
								.getString(R.string.main_error_exception_io));
				Util.logE("ShowFileSystemActivity.moveFile() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return result;

	}

	/**
	 * Mirror of renameDirectory, refusing only when a file, not a directory, already has the new
	 * name in the current directory.
	 */
	public boolean renameFile(File file, String newName) {

		try {

			if (!mCurrentDirectory.canWrite()) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
			} else {
				if (!isMediaAccessible()) {
					Util.showMessage(
							ShowFileSystemActivity.this,
							getResources().getString(
									R.string.main_error_no_write_access));
				} else {
					if (file.getName().equals(newName)) {
						return false;
					}
					String path = mCurrentDirectory.getAbsolutePath();
					File newFile = new File(path, newName);
					if (newFile.exists() && !newFile.isDirectory()) {
						Util.showMessage(
								ShowFileSystemActivity.this,
								getResources().getString(
										R.string.text_already_exists));
						return false;
					}
					boolean result = file.renameTo(newFile);
					if (result) {
						mDialog.destroyDialog();
						updateShortcuts(file, newFile);
						browseTo(mCurrentDirectory);
						Util.showMessage(
								ShowFileSystemActivity.this,
								getResources()
										.getString(
												R.string.filesystem_text_successfully_renamed));
					}
					return result;
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			if (e instanceof SecurityException) {
				Util.showMessage(
						ShowFileSystemActivity.this,
						getResources().getString(
								R.string.main_error_no_write_access));
				Util.logE("ShowFileSystemActivity.renameFile() :: EXCEPTION:"
						+ e.toString());
			}
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

		return false;

	}

	/**
	 * The field is cleared only while the worker is still running, but the local copy lets destroy
	 * and interrupt reach it either way. run() checks mDestroy between stages and before each
	 * item, so a stop takes effect at the next check. Synchronizing with setDirectoryWorker keeps
	 * a new worker from being stored while the old one is torn down.
	 */
	public synchronized void destroyDirectoryWorker() {
		DirectoryWorker worker = mDirectoryWorker;
		if (mDirectoryWorker != null && mDirectoryWorker.isStarted()
				&& mDirectoryWorker.getState() != Thread.State.TERMINATED) {
			mDirectoryWorker.destroy();
			mDirectoryWorker = null;
		}
		if (worker != null) {
			worker.destroy();
			worker.interrupt();
		}
	}

	/**
	 * Reloads only in the instance where the last Cut happened, so an item pasted elsewhere no
	 * longer shows here.
	 */
	@Override
	protected void onActivityShown(ClaystoneIntent intent) {

		try {

			super.onActivityShown(intent);

			if (mMoveInstance == ShowFileSystemActivity.this) {
				browseTo(mCurrentDirectory);
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Releases the listener, dialog, grid and worker. Errors here are only reported, and
	 * super.onDestroy runs even after one because it sits outside the try.
	 */
	@Override
	protected void onDestroy() {

		try {
			PreferenceManager.getDefaultSharedPreferences(this)
					.unregisterOnSharedPreferenceChangeListener(this);
			mDialog.destroyDialog();
			mDialog = null;
			if (mGrid != null) {
				mGrid.destroy();
				mGrid = null;
			}
			destroyDirectoryWorker();
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().report(e);
		}

		super.onDestroy();

	}

	/**
	 * The add button is shown only while no files are listed, so the menu that opens is the
	 * empty-directory menu. Pointing the target at the current directory lets the existence check
	 * in onContextItemSelected pass.
	 */
	@Override
	protected void onAddButtonClicked() {

		try {
			mLongClickIntent = setClaystoneIntentFromFile(mCurrentDirectory);
			openContextMenu(mGrid);
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Runs on the worker thread and sorts mFiles in place. The second comparator is consulted only
	 * when the first calls two entries equal.
	 */
	private void sorting() {

		Comparator<File> c1 = null;
		Comparator<File> c2 = null;

		try {
			String value = mSharedPreferences.getString(sortingKey,
					sortingKeyValues[sortingKeyDefaultValue]);
			int sortingPosition = sortingKeyDefaultValue;
			for (int i = 0; i < sortingKeyValues.length; i++) {
				if (TextUtils.equals(sortingKeyValues[i], value)) {
					sortingPosition = i;
					break;
				}
			}
			// Example for [b.txt, Music, a.txt]: case 2 gives Music, a.txt, b.txt; case 3 puts
			// files first as a.txt, b.txt, Music. Cases 6 and 7 order by modification time, oldest
			// first and newest first.
			switch (sortingPosition) {

			case 0: {
				c1 = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
				break;
			}
			case 1: {
				c1 = NameFileComparator.NAME_INSENSITIVE_REVERSE;
				break;
			}
			case 2: {
				c1 = DirectoryFileComparator.DIRECTORY_COMPARATOR;
				c2 = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
				break;
			}
			case 3: {
				c1 = DirectoryFileComparator.DIRECTORY_REVERSE;
				c2 = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
				break;
			}
			case 4: {
				c1 = DirectoryFileComparator.DIRECTORY_COMPARATOR;
				c2 = SizeFileComparator.SIZE_COMPARATOR;
				break;
			}
			case 5: {
				c1 = DirectoryFileComparator.DIRECTORY_COMPARATOR;
				c2 = SizeFileComparator.SIZE_REVERSE;
				break;
			}
			case 6: {
				c1 = LastModifiedFileComparator.LASTMODIFIED_COMPARATOR;
				break;
			}
			case 7: {
				c1 = LastModifiedFileComparator.LASTMODIFIED_REVERSE;
				break;
			}

			}
			CompositeFileComparator comparator;
			if (c2 != null) {
				comparator = new CompositeFileComparator(c1, c2);
			} else {
				comparator = new CompositeFileComparator(c1);
			}
			comparator.sort(mFiles);
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}
	}

	/**
	 * Runs on the worker thread and replaces mFiles with a new filtered list. Hidden means
	 * File.isHidden, a leading dot on Android.
	 */
	private void showing() {

		try {

			String value = mSharedPreferences.getString(showingKey,
					showingKeyValues[showingKeyDefaultValue]);
			int showingPosition = showingKeyDefaultValue;
			for (int i = 0; i < showingKeyValues.length; i++) {
				if (TextUtils.equals(showingKeyValues[i], value)) {
					showingPosition = i;
					break;
				}
			}
			switch (showingPosition) {

			case 0: {
				mFiles = toFileList(mCurrentDirectory.listFiles());
				break;
			}
			case 1: {
				mFiles = toFileList(mCurrentDirectory
						.listFiles((FileFilter) HiddenFileFilter.VISIBLE));
				break;
			}
			case 2: {
				mFiles = toFileList(mCurrentDirectory
						.listFiles((FileFilter) CanWriteFileFilter.CAN_WRITE));
				break;
			}
			// Case 3 keeps only entries that pass both filters.
			case 3: {
				AndFileFilter filter = new AndFileFilter();
				filter.addFileFilter(HiddenFileFilter.VISIBLE);
				filter.addFileFilter(CanWriteFileFilter.CAN_WRITE);
				File[] files = mCurrentDirectory
						.listFiles((FileFilter) filter);
				// listFiles returns null when the directory cannot be read; that becomes an empty
				// list, so an unreadable directory shows as empty.
				if (files != null) {
					mFiles = new ArrayList<File>(Arrays.asList(files));
				} else {
					mFiles = new ArrayList<File>();
				}
				break;
			}

			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Copies into an ArrayList because Arrays.asList is fixed-size and browseTo later calls clear
	 * on mFiles.
	 */
	private static ArrayList<File> toFileList(File[] files) {
		return files != null ? new ArrayList<File>(Arrays.asList(files))
				: new ArrayList<File>();
	}

	/**
	 * Runs on the UI thread from DirectoryHandler. An empty list shows the add button and returns
	 * without replacing the adapter.
	 */
	private void viewing(boolean createNewAdapter) {

		try {

			if (mFiles.size() == 0) {
				showAddButton();
				mGrid.setNumColumns(GridView.AUTO_FIT);
				return;
			} else {
				hideAddButton();
			}

			if (createNewAdapter) {
				int layoutId = R.layout.icon;
				int viewingPosition = viewingKeyDefaultValue;
				String value = mSharedPreferences.getString(viewingKey,
						viewingKeyValues[viewingKeyDefaultValue]);
				for (int i = 0; i < viewingKeyValues.length; i++) {
					if (TextUtils.equals(viewingKeyValues[i], value)) {
						viewingPosition = i;
						break;
					}
				}
				// Position 0 is an auto-fit icon grid; positions 1 and 2 use a single stretched
				// column with their own item layouts.
				switch (viewingPosition) {
				case 0: {
					layoutId = R.layout.icon;
					mGrid.setNumColumns(GridView.AUTO_FIT);
					break;
				}
				case 1: {
					layoutId = R.layout.filesystem_viewing_list_item;
					mGrid.setNumColumns(1);
					mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					break;
				}
				case 2: {
					layoutId = R.layout.filesystem_viewing_listanddetails_item;
					mGrid.setNumColumns(1);
					mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					break;
				}
				}
				// The adapter wraps mIntentList as filled by the worker and receives the viewing
				// position along with the layout.
				mFileAdapter = new FileAdapter(ShowFileSystemActivity.this,
						viewingPosition, layoutId, mIntentList);
				mGrid.setAdapter(mFileAdapter);
				// Each new load starts scrolled to the first item.
				mGrid.setSelection(0);

				updateFrameworkUI();

				animate(mGrid);
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this,
					R.string.base_activity_fatal_exception);
		}

	}

	/**
	 * Called after a move or rename, when oldFile no longer exists. An intent built from it would
	 * treat even a directory as a plain file, so class name, type and stack id are copied from the
	 * new intent to give the search key the item's real kind. Rows matching in the content, launch
	 * bar and home screen tables are then rewritten.
	 */
	private void updateShortcuts(File oldFile, File newFile) {
		if (oldFile != null && newFile != null) {
			ClaystoneDatabaseHelper helper = ClaystoneDatabaseHelper
					.getInstance();
			ClaystoneIntent oldIntent = setClaystoneIntentFromFile(oldFile);
			ClaystoneIntent newIntent = setClaystoneIntentFromFile(newFile);
			oldIntent.setClassName(newIntent.getClassName());
			oldIntent.setType(newIntent.getType());
			oldIntent.setStackId(newIntent.getStackId());
			ArrayList<ClaystoneIntent> list = helper.findIntents(
					ClaystoneDatabaseHelper.CONTENT_TABLE, oldIntent);
			if (list != null) {
				for (ClaystoneIntent item : list) {
					// The same newIntent is reused and takes each matched row's node id before
					// updateItem, so every matching row is updated under its own id.
					newIntent.setNodeId(item.getNodeId());
					helper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE,
							newIntent);
				}
			}
			list = helper.findIntents(
					ClaystoneDatabaseHelper.LAUNCHBAR_TABLE, oldIntent);
			if (list != null) {
				for (ClaystoneIntent item : list) {
					newIntent.setNodeId(item.getNodeId());
					helper.updateItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
							newIntent);
				}
			}
			list = helper.findIntents(
					ClaystoneDatabaseHelper.HOMESCREEN_TABLE, oldIntent);
			if (list != null) {
				for (ClaystoneIntent item : list) {
					newIntent.setNodeId(item.getNodeId());
					helper.updateItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE,
							newIntent);
				}
			}
		}
	}

	/**
	 * Returns null for a null file. Example: /sdcard/DCIM/a.jpg of 2,500,000 bytes gives stack
	 * CONTENT, size "2.5 MB", type 101, class ShowPhotoActivity and isExternalFile "false".
	 */
	private ClaystoneIntent setClaystoneIntentFromFile(File file) {

		ClaystoneIntent intent = null;
		if (file != null) {
			Bundle bundle = new Bundle();
			String path = file.getAbsolutePath();
			// Directories go to stack FILES and everything else to CONTENT.
			String stackId = file.isDirectory() ? "FILES" : "CONTENT";
			// Size is stored only for files, formatted in SI units.
			if (!file.isDirectory()) {
				bundle.putString("size",
						setFileSizeAsFormattedString(file.length(), true));
			}
			XmlUtil xmlUtil = new XmlUtil();
			// Both the date pattern and the locale come from string resources; XmlUtil turns the
			// locale string into a Locale.
			SimpleDateFormat simple = new SimpleDateFormat(getResources()
					.getString(R.string.filesystem_date_format), xmlUtil
					.getLocaleFromString(getResources().getString(
							R.string.main_locale)));
			Date date = new Date(file.lastModified());
			// A trailing space is appended to the formatted date.
			bundle.putString("updated", simple.format(date) + " ");
			Extensions extension = getFileExtensionAsEnum(file);
			int type;
			// isExternalFile is set only for files, "false" when an in-app class exists and "true"
			// otherwise; directories get neither it nor a size.
			if (!extension.equals(Extensions.directory)) {
				if (!extension.equals(Extensions.unknown)) {
					if (extension.getClassName() != null) {
						bundle.putString("isExternalFile", "false");
					} else {
						bundle.putString("isExternalFile", "true");
					}
				} else {
					bundle.putString("isExternalFile", "true");
				}
				// 101: opened by an activity of this app, 103: opened externally
				if (extension.getClassName() != null) {
					type = 101;
				} else {
					type = 103;
				}
			} else {
				type = 101;
			}
			// id and path both hold the absolute path; the title is the name after the last
			// separator.
			intent = new ClaystoneIntent();
			intent.setId(path);
			intent.setTitle(FilenameUtils.getName(path));
			intent.setIconId(extension.getIcon());
			intent.setPath(path);
			intent.setClassName(extension.getClassName());
			intent.setStackId(stackId);
			intent.setType(type);
			intent.putExtras(bundle);
		}
		return intent;

	}

	/**
	 * Directories are detected from the disk before any name check, so a directory named "x.jpg"
	 * still maps to directory.
	 */
	private Extensions getFileExtensionAsEnum(File file) {
		return file.isDirectory() ? Extensions.directory
				: getFileExtensionAsEnum(file.getAbsolutePath());
	}

	private static Extensions getFileExtensionAsEnum(String nameOrPath) {
		Extensions result = Extensions.unknown;
		// getExtension returns the text after the last dot of the name part, so "archive.tar.gz"
		// gives "gz" (unknown) and "README" gives an empty string (unknown).
		String extension = FilenameUtils.getExtension(nameOrPath);
		if (extension != null && extension.trim().length() > 0) {
			// Lowercasing lets "IMG.JPEG" match jpeg; entries with a null name are skipped in the
			// linear scan.
			extension = extension.toLowerCase();
			for (Extensions extEnum : Extensions.values()) {
				if (extEnum.getName() != null
						&& extEnum.getName().equals(extension)) {
					return extEnum;
				}
			}
		}
		return result;
	}

	/**
	 * Read-only media counts as accessible, so the canWrite checks in each operation are what
	 * guard against writing there.
	 */
	private boolean isMediaAccessible() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)
				|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			result = true;
		}
		return result;
	}

	/**
	 * Shows the preloader, stops any earlier worker, then starts a new one; DirectoryHandler hides
	 * the preloader on completion or cancellation.
	 */
	private synchronized void setDirectoryWorker() {
		showPreloader();
		destroyDirectoryWorker();
		mDirectoryWorker = new DirectoryWorker(mHandler);
		mDirectoryWorker.setPriority(Thread.NORM_PRIORITY);
		mDirectoryWorker.start();
	}

	/**
	 * One-shot loader thread started by setDirectoryWorker; it fills mFiles and mIntentList off
	 * the UI thread and reports progress through DirectoryHandler.
	 */
	private class DirectoryWorker extends BackgroundWorker {

		public DirectoryWorker(Handler handler) {
			super(handler);
		}

		@Override
		public void run() {

			try {
				// Every cancellation point sends DESTROY so the handler hides the preloader even
				// when the load is abandoned.
				if (mDestroy) {
					mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_DESTROY);
					return;
				} else {
					if (!mDestroy) {
						mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_SHOWING);
						showing();
						if (!mDestroy) {
							mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_SORTING);
							sorting();
							if (!mDestroy) {
								// A null mFiles skips the viewing message but still sends COMPLETE
								// below.
								if (mFiles != null) {
									int length = mFiles.size();
									// Each file becomes one intent appended to mIntentList,
									// followed by a message carrying its index, which the handler
									// ignores. A stop during this loop returns without COMPLETE.
									for (int i = 0; i < length; i++) {
										if (mDestroy) {
											mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_DESTROY);
											return;
										}
										ClaystoneIntent intent = setClaystoneIntentFromFile(mFiles
												.get(i));
										mIntentList.add(intent);
										mHandler.sendEmptyMessage(i);
									}
									mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_VIEWING);
								}
							} else {
								mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_DESTROY);
							}
							// Sent after VIEWING, so the preloader is hidden only after the grid
							// has been built.
							mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_COMPLETE);
							// The worker marks itself finished so a later destroyDirectoryWorker
							// finds nothing to stop.
							destroy();
						} else {
							mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_DESTROY);
						}
					} else {
						mHandler.sendEmptyMessage(DIRECTORY_WORKER_RESULT_DESTROY);
					}
				}
			} catch (OutOfMemoryError oe) {
				Stabilizer.getInstance().memoryError(oe, ShowFileSystemActivity.this);
			} catch (Throwable e) {
				Stabilizer.getInstance().fatalException(e,
						ShowFileSystemActivity.this,
						R.string.base_activity_fatal_exception);
			}

		}

	}

	/**
	 * Only three codes act: VIEWING builds the grid, and COMPLETE or DESTROY hide the preloader.
	 * SHOWING, SORTING and the per-item indices fall through the switch unhandled. Messages from
	 * the worker thread arrive in send order, so VIEWING is handled before COMPLETE.
	 */
	private class DirectoryHandler extends Handler {

		@Override
		public void handleMessage(Message message) {

			switch (message.what) {

			case DIRECTORY_WORKER_RESULT_COMPLETE: {
				hidePreloader();
				break;
			}

			case DIRECTORY_WORKER_RESULT_VIEWING: {
				viewing(true);
				break;
			}

			case DIRECTORY_WORKER_RESULT_DESTROY: {
				hidePreloader();
				break;
			}

			}

		}

	}

}
