/*
 * Manages a user-edited list of website bookmarks shown in a ListView and saved as one delimited
 * string in the default SharedPreferences. onCreate loads the list from preferences. Clicks on the
 * add row, the import row or a list item either open a WebsiteDialog or import browser bookmarks.
 * The dialog reports back through the WebsiteDialogListener callbacks, which change mWebsites and
 * refresh the list's adapter. The list is written back only in onBackPressed, which also returns
 * the caller's "id" extra in a RESULT_OK intent.
 */
package com.galtalor.obsidian.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.obsidian.view.WebsiteDialog;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class WebsitesActivity extends ClayOptionsMenuActivity implements View.OnClickListener, WebsiteDialog.WebsiteDialogListener {

	private LinearLayout             mAddBookmark           = null;
	private LinearLayout             mImportBookmarks       = null;
	private ListView                 mWebsiteList           = null;
	private WebsitesAdapter          mAdapter               = null;
	/**
	 * Backing list shared by the adapter and every callback; each edit goes into it and is
	 * followed by notifyDataSetChanged on the list's adapter.
	 */
	private ArrayList<WebsiteVo>     mWebsites              = null;
	/**
	 * Separator between stored entries, read from a string resource; within an entry, title and
	 * url are separated by "|".
	 */
	private String                   mDelimiter             = null;
	/**
	 * Value of the "id" extra from the launching intent, sent back unchanged in the result.
	 */
	private String                   mActivityResultCallerId= null;
	private static int               COLUMN_BOOKMARK        = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.websites_activity);

		try {
			if (!Util.isOnline(this)) {
				Util.logE("WebsitesActivity.onCreate() :: Network is down. Ensure you have access to Internet");
			}

			Intent intent = getIntent();
			// getExtras() must be non-null here; otherwise the exception jumps to the catch and
			// the rest of the setup, including the list and the click listeners, is skipped.
			mActivityResultCallerId = intent.getExtras().getString("id");

			mDelimiter = getString(R.string.websites_delimiter);
			mWebsites  = new ArrayList<WebsiteVo>();

			// Runs before the adapter is built so the list is filled when first shown; it needs
			// mDelimiter and mWebsites set above.
			readFromPreferences();

			mWebsiteList = (ListView)findViewById(R.id.websiteList);
			mAdapter     = new WebsitesAdapter(this, mWebsites);
			mWebsiteList.setAdapter(new WebsitesAdapter(this, mWebsites));
			mWebsiteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Opens the dialog in edit mode for the tapped entry; its edit and remove
					// results arrive in onWebsiteDialogEdited and onWebsiteRemoved.
					WebsiteVo vo = mAdapter.getItem(position);
					if (vo != null) {
						WebsiteDialog dialog = new WebsiteDialog(WebsitesActivity.this, vo);
						dialog.setWebsiteDialogListener(WebsitesActivity.this);
						dialog.show();
					}
				}
			});

			mAddBookmark = (LinearLayout)findViewById(R.id.addBookmarkLayout);
			mAddBookmark.setOnClickListener(this);

			mImportBookmarks = (LinearLayout)findViewById(R.id.importBookmarksLayout);
			mImportBookmarks.setOnClickListener(this);
		}
		catch(Throwable e) {
			Util.logE("WebsitesActivity.onCreate :: Exception " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// The only place the list is saved, so changes persist when the user leaves with the back
		// key.
		writeToPreferences();
		Bundle bundle = new Bundle();
		bundle.putString("id", mActivityResultCallerId);
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
	}


	public void onClick(View view) {
		try {
			if (view == mAddBookmark) {
				// A null WebsiteVo opens the dialog for a new entry, which is answered by
				// onWebsiteDialogAdded.
				WebsiteDialog dialog = new WebsiteDialog(this, null);
				dialog.setWebsiteDialogListener(this);
				dialog.show();
			}
			else if (view == mImportBookmarks) {
				importDefaultBrowserBookmarks();
			}
		}
		catch(Throwable e) {
			Util.logE("WebsitesActivity.onClick :: Exception " + e.getMessage());
		}
	}

	public void onWebsiteDialogAdded(Dialog dialog, String title, String url) {
		try {
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
				// Normalises the typed URL; an empty result means it was rejected, and the dialog
				// stays open with an error message.
				url = XmlUtil.getValidUrl(url, true);
				if (TextUtils.isEmpty(url)) {
					Util.showMessage(this, getString(R.string.website_invalid_url));
				}
				else {
					mWebsites.add(new WebsiteVo(title, url));
					((WebsitesAdapter)this.mWebsiteList.getAdapter()).notifyDataSetChanged();
					// The dialog closes only after a successful add, so invalid input can be
					// corrected in place.
					dialog.dismiss();
				}
			}
			else {
				Util.showMessage(this, getString(R.string.website_empty_fields));
			}
		}
		catch(Throwable e) {
			Util.logE("WebsitesActivity.onWebsiteDialogAdded :: EXCEPTION:" + e.toString());
		}
	}

	public void onWebsiteDialogEdited(Dialog dialog, String title, String url, WebsiteVo original) {
		try {
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
				url = XmlUtil.getValidUrl(url, true);
				if (!TextUtils.isEmpty(url)) {
					for(WebsiteVo website : mWebsites) {
						// Matching is by title and url, so every entry identical to the original
						// is updated, not only the tapped one.
						if (website.equals(original)) {
							website.title(title);
							website.url(url);
						}
					}
					((WebsitesAdapter)this.mWebsiteList.getAdapter()).notifyDataSetChanged();
					dialog.dismiss();
				}
				else {
					Util.showMessage(this, getString(R.string.website_invalid_url));
				}
			}
			else {
				Util.showMessage(this, getString(R.string.website_empty_fields));
			}
		}
		catch(Throwable e) {
			Util.logE("WebsitesActivity.onWebsiteDialogEdited() :: Exception:" + e.toString());
		}
	}

	public void onWebsiteRemoved(Dialog dialog, WebsiteVo original) {
		try {
			for(WebsiteVo website : mWebsites) {
				if (website.equals(original)) {
					// The break is required, because continuing the for-each after removing from
					// the list would throw ConcurrentModificationException; only the first equal
					// entry is removed.
					mWebsites.remove(website);
					break;
				}
			}
			((WebsitesAdapter)this.mWebsiteList.getAdapter()).notifyDataSetChanged();
			dialog.dismiss();
		}
		catch(Throwable e) {
			Util.logE("WebsitesActivity.onWebsiteDialogEdited() :: Exception:" + e.toString());
		}
	}

	private void importDefaultBrowserBookmarks() {
		String[] BOOKMARK_PROJECTION = new String[] { "title", "url" };
		String   WHERE               = "bookmark=" + COLUMN_BOOKMARK;

		// Reads title and url of browser rows whose bookmark column equals COLUMN_BOOKMARK.
		Cursor cursor  = managedQuery(Browser.BOOKMARKS_URI, BOOKMARK_PROJECTION, WHERE, null, null);
		startManagingCursor(cursor);

		cursor.moveToFirst();
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			while (cursor.isAfterLast() == false) {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String url   = cursor.getString(cursor.getColumnIndex("url"));

				WebsiteVo importedVo = new WebsiteVo(title, url);
				// Skips rows without a URL and rows equal in both title and url to an entry
				// already in the list, so a second import adds nothing new.
				if (url != null && !mWebsites.contains(importedVo)) {
					mWebsites.add(importedVo);
				}

				cursor.moveToNext();
			}
		}

		// The message appears only when the query returned no rows, not when every row was skipped
		// as a duplicate.
		if (cursor.getCount() == 0) {
			Util.showMessage(this, getString(R.string.websites_no_bookmarks));
		}

		((WebsitesAdapter)this.mWebsiteList.getAdapter()).notifyDataSetChanged();
	}

	private void readFromPreferences() {
		try {
			SharedPreferences prefs      = PreferenceManager.getDefaultSharedPreferences(this);
			String            websiteLst = prefs.getString(getString(R.string.websites_key), "");

			if (!TextUtils.isEmpty(websiteLst)) {
				// split treats the delimiter as a regular expression and drops trailing empty
				// strings left by the final delimiter.
				String[] sites = websiteLst.split(mDelimiter);

				for(int i=0; i < sites.length; i++) {
					WebsiteVo vo = new WebsiteVo(sites[i]);
					// Entries whose url could not be parsed are discarded.
					if (vo.url() != null) {
						mWebsites.add(vo);
					}
				}
			}
		}
		catch(Throwable e) {
			Util.logE("WebsitesActivity.readFromPreferences() :: Exception:" + e.toString());
		}
	}

	private void writeToPreferences() {
		SharedPreferences        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit  = prefs.edit();
		String                   key   = getString(R.string.websites_key);

		// Each entry becomes the escaped title, "|", the escaped url and then the delimiter, the
		// format readFromPreferences parses. An empty list removes the key, so the next read falls
		// back to "" and starts empty.
		if (mWebsites.size() != 0) {
			String websiteList = "";

			for(WebsiteVo vo : mWebsites) {
				websiteList = websiteList + Util.escapeField(vo.title()) + "|" + Util.escapeField(vo.url()) + mDelimiter;
			}
			edit.putString(key, websiteList);
		}
		else {
			edit.remove(key);
		}

		edit.commit();
	}



	/**
	 * Shows only each entry's title; getView is overridden, so the R.id.url field given to the
	 * superclass is never filled.
	 */
	private class WebsitesAdapter extends ArrayAdapter<WebsiteVo> {

		public WebsitesAdapter(Context context, ArrayList<WebsiteVo> websites) {
			super(context, R.layout.website_item, R.id.url, websites);
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the recycled row when the ListView passes one and inflates only when there is
			// none.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.website_item, parent, false);
			}

			WebsiteVo website = getItem(position);

			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(website.title());

			return view;
		}
	}



	/**
	 * Holds one bookmark's title and url; the setters change an entry in place when it is edited.
	 */
	public final class WebsiteVo {
		public  String   mTitle;
		public  String   mUrl;

		public  String   title()              {return mTitle;                       }
		public  void     title(String title)  {mTitle = title;                      }
		public  String   url()                {return mUrl;               }
		public  void     url(String url)      {mUrl = url;                }

		public WebsiteVo(String title, String url) {
			mTitle              = title;
			mUrl              = url;
		}

		/**
		 * Parses one stored "title|url" entry, each field escaped with Util.escapeField.
		 * StringTokenizer skips empty tokens, so "|x" gives title "x", and the second nextToken
		 * throws. That exception is swallowed and mUrl stays null.
		 */
		public WebsiteVo(String value) {
			try {
				StringTokenizer st = new StringTokenizer(value, "|");

				mTitle              = Util.unescapeField(st.nextToken());
				mUrl              = Util.unescapeField(st.nextToken());
			}
			catch(Throwable e) {}
		}

		/**
		 * Two entries are equal when both title and url match, and TextUtils.equals treats two
		 * nulls as equal; contains and the edit and remove loops depend on this.
		 */
		public boolean equals(Object other) {
			WebsiteVo otherWebsite = (WebsiteVo)other;
			boolean bEquals = false;

			if ((other != null) && TextUtils.equals(otherWebsite.title(), this.title()) &&
					TextUtils.equals(otherWebsite.url(), this.url())) {

				bEquals = true;
			}

			return bEquals;
		}

		public String toString() {
			String output = "WebsiteVo :: " + title() + "\n";
			      output += "         " + url() + "\n";

			return output;
		}
	}
}
