package com.galtalor.apps.videos;

import android.database.Cursor;
import android.provider.MediaStore.Video;

import com.galtalor.framework.util.Util;

/**
 * Video fields read from a MediaStore cursor. mSize is never read from the cursor, so it stays 0
 * unless setSize is called.
 */
public class VideoVO {
	//-------------------------------------------------------------------------
	// ATTRIBUTES
	//-------------------------------------------------------------------------
	private String mId;
	private String mTitle;
	private String mPath;
	private String mDescription;
	private String mBucketName;
	private String mBucketId;
	private String mDateTaken;
	private String mThumb;
	private String mLongitude;
	private String mLatitude;
	private String mIsPrivate;
	private int mSize;
	private String mDuration;
	private String mAuthor;
	private String mDurationMin;
	private String mDurationSec;

	//-------------------------------------------------------------------------
	// CONSTRUCTORS
	//-------------------------------------------------------------------------
	public VideoVO(Cursor cursor) {
		// For a null or empty cursor every field stays null, and the cursor is not closed here.
		if ((cursor != null) && (cursor.getCount() > 0)) {
			// Each row overwrites the fields, so only the last row's values remain.
			while (cursor.moveToNext()) {
				mId = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns._ID));
				mTitle = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.TITLE));
				mDescription = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.DESCRIPTION));
				mPath = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.DATA));
				mBucketName = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.BUCKET_DISPLAY_NAME));
				mBucketId = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.BUCKET_ID));
				mDateTaken = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.DATE_TAKEN));
				mThumb = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.MINI_THUMB_MAGIC));
				mDuration = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.DURATION));
				// DURATION is in milliseconds and becomes whole seconds, so 125000 gives "125".
				mDuration = String.valueOf((Util.parseInteger(mDuration)/1000));
				// 125 seconds gives "2" minutes and "5" seconds.
				mDurationMin = String.valueOf(Util.parseInteger(mDuration)/60);
				mDurationSec = String.valueOf(Util.parseInteger(mDuration)%60);
				// Seconds below 10 get a leading zero, so "5" becomes "05" and getDuration returns
				// "2:05".
				mDurationSec = (Util.parseInteger(mDurationSec) < 10) ? "0"+mDurationSec : mDurationSec;
				mAuthor = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.ARTIST));
				mLongitude = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.LONGITUDE));
				mLatitude = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.LATITUDE));
				mIsPrivate = cursor.getString(cursor.getColumnIndexOrThrow(Video.VideoColumns.IS_PRIVATE));
			}
			// Closed only after all rows are read, and only in the non-empty case.
			cursor.close();
		}
	}
	
	//-------------------------------------------------------------------------
	// GETTERS / SETTERS
	//-------------------------------------------------------------------------
	/**
	 * @return the mId
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.mId = id;
	}

	/**
	 * @return the mTitle
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * @return the mPath
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.mPath = path;
	}

	/**
	 * @return the mDescription
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * @return the mBucketName
	 */
	public String getBucketName() {
		return mBucketName;
	}

	/**
	 * @param bucketName the bucketName to set
	 */
	public void setBucketName(String bucketName) {
		this.mBucketName = bucketName;
	}

	/**
	 * @return the mBucketId
	 */
	public String getBucketId() {
		return mBucketId;
	}

	/**
	 * @param bucketId the bucketId to set
	 */
	public void setBucketId(String bucketId) {
		this.mBucketId = bucketId;
	}

	/**
	 * @return the mDateTaken
	 */
	public String getDateTaken() {
		return mDateTaken;
	}

	/**
	 * @param dateTaken the dateTaken to set
	 */
	public void setDateTaken(String dateTaken) {
		this.mDateTaken = dateTaken;
	}

	/**
	 * @return the mThumb
	 */
	public String getThumb() {
		return mThumb;
	}

	/**
	 * @param thumb the thumb to set
	 */
	public void setThumb(String thumb) {
		this.mThumb = thumb;
	}

	/**
	 * @return the mLongitude
	 */
	public String getLongitude() {
		return mLongitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.mLongitude = longitude;
	}

	/**
	 * @return the mLatitude
	 */
	public String getLatitude() {
		return mLatitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(String latitude) {
		this.mLatitude = latitude;
	}

	/**
	 * @return the mIsPrivate
	 */
	public String getIsPrivate() {
		return mIsPrivate;
	}

	/**
	 * @param isPrivate the isPrivate to set
	 */
	public void setIsPrivate(String isPrivate) {
		this.mIsPrivate = isPrivate;
	}

	/**
	 * @return the mSize
	 */
	public int getSize() {
		return mSize;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.mSize = size;
	}
	
	public String getDuration() {
		// Built from the minute and second fields set in the constructor, not from mDuration.
		return new StringBuilder(String.valueOf(mDurationMin)).append(":").append(mDurationSec).toString();
	}
	
	public void setDuration(String duration) {
		mDuration = duration;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public void setAuthor(String author) {
		mAuthor = author;
	}
}
