/*
 * Stands in for the contacts content provider during tests. onCreate must run first: it builds
 * three tables in an in-memory SQLite database that the other methods read and write. The seeding
 * helpers contact, data and group add rows and return the ids that tests later compare against.
 * query serves the app's reads from those tables, choosing the table from the URI's first path
 * segment. update serves only the contacts table.
 */
package com.galtalor.apps.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Test double of the system contacts provider: the contacts, data (phones, emails, IM, group
 * memberships) and groups tables in an in-memory SQLite database, queried with the caller's own
 * selection, so a bad sort order fails with SQLite's message as the real provider does.
 */
public class FakeContactsProvider extends ContentProvider {
	/**
	 * Package-visible so the tests can insert rows that the helpers can't make and read results
	 * back directly.
	 */
	SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// create(null) opens a database that lives only in memory, so each provider a test sets up
		// starts with empty tables.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INT DEFAULT 0, in_visible_group INT DEFAULT 1, has_phone_number INT DEFAULT 0, lookup TEXT)");
		// contact_id and raw_contact_id are separate columns, so a test can give them different
		// values to check which one the app joins on.
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INT, contact_id INT, mimetype TEXT, data1 TEXT, data2 TEXT, data5 INT, display_name TEXT)");
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, summ_count INT, system_id TEXT, account_name TEXT, account_type TEXT)");
		return true;
	}

	/**
	 * Returns the new row's _id. has_phone_number stays at its default of 0 until data adds a
	 * phone row for this contact.
	 */
	public long contact(String name, int starred) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("starred", starred);
		return mDb.insert("contacts", null, v);
	}

	/**
	 * Stores the same id as both raw_contact_id and contact_id. A row where the two differ has to
	 * be inserted through mDb.
	 */
	public void data(long contactId, String mimetype, String data1, String data2, int data5) {
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", contactId);
		v.put("contact_id", contactId);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		v.put("data2", data2);
		v.put("data5", data5);
		mDb.insert("data", null, v);
		// Keeps has_phone_number in step with the data table. For example, adding a
		// "vnd.android.cursor.item/phone_v2" row for contact 3 sets that column to 1 on contact 3.
		if (mimetype.endsWith("phone_v2")) {
			mDb.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = " + contactId);
		}
	}

	public long group(String title, int count, String accountName, String accountType) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("summ_count", count);
		v.put("account_name", accountName);
		v.put("account_type", accountType);
		return mDb.insert("groups", null, v);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// A first segment of "groups_summary" reads the groups table. Any other first segment is
		// used as the table name as it stands.
		String table = path.get(0).equals("groups_summary") ? "groups" : path.get(0);
		// Any contacts URI with more than one segment gets no cursor, so callers must cope with
		// null.
		if (table.equals("contacts") && path.size() > 1) {
			return null; // photo
		}
		// The phones and emails sub-paths read the data table. They are narrowed to one mimetype
		// by putting its test in front of the caller's selection.
		if (path.size() > 1 && path.get(1).equals("phones")) {
			selection = "mimetype = 'vnd.android.cursor.item/phone_v2' AND " + selection;
		} else if (path.size() > 1 && path.get(1).equals("emails")) {
			selection = "mimetype = 'vnd.android.cursor.item/email_v2' AND " + selection;
		}
		if (sortOrder != null) {
			// Only the COLLATE LOCALIZED clause is removed. For example, "display_name COLLATE
			// LOCALIZED ASC" becomes "display_name  ASC", and the rest still goes to SQLite
			// unchanged.
			sortOrder = sortOrder.replace("COLLATE LOCALIZED", "");
		}
		return mDb.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Ignores the URI's table and the caller's selection, and updates the contacts row whose
		// _id is the URI's last segment. For example, ".../contacts/7" changes row 7, and the
		// method returns the number of rows changed.
		return mDb.update("contacts", values, "_id = ?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
