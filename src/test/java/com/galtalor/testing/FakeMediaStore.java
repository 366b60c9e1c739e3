package com.galtalor.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's media provider (authority "media") as tests need it: images and videos kept in SQLite tables with the
 * MediaStore columns the apps read; queries run with the caller's projection, selection and order. Other media
 * paths (thumbnails) answer null, as on a device without them.
 */
public class FakeMediaStore extends ContentProvider {
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, description TEXT, bucket_id TEXT,"
			+ " bucket_display_name TEXT, datetaken INTEGER, mini_thumb_magic INTEGER, longitude REAL, latitude REAL,"
			+ " orientation INTEGER, isprivate INTEGER, _size INTEGER, duration INTEGER, artist TEXT, album TEXT, _display_name TEXT";
	private SQLiteDatabase mDb;

	public static FakeMediaStore install() {
		return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE images (" + COLUMNS + ")");
		mDb.execSQL("CREATE TABLE video (" + COLUMNS + ")");
		return true;
	}

	/** Adds a row given as column, value, column, value...; returns its _id. */
	public long add(Uri table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return mDb.insert(table(table), null, values);
	}

	private static String table(Uri uri) {
		if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) return "images";
		if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) return "video";
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table = table(uri);
		if (table == null) return null;
		// The device's provider knows the LOCALIZED collation; this SQLite orders with its default one.
		String order = sortOrder == null ? null : sortOrder.replace(" COLLATE LOCALIZED", "");
		return mDb.query(table, projection, selection, args, null, null, order);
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

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
