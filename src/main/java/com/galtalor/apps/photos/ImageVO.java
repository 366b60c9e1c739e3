/*
 * Holds the MediaStore image columns of one row: every value as a String except the size, which is
 * an int. The constructor fills the fields from a cursor. After that, each field is read and
 * replaced only through its getter and setter pair. Each field is assigned directly inside the
 * read loop, so the local variables only mirror the values.
 */
package com.galtalor.apps.photos;

import android.database.Cursor;
import android.provider.MediaStore;

public class ImageVO
{
	/**
	 * If the cursor has no rows, every String field keeps its default null (not the empty strings
	 * the constructor's locals start with), and mSize stays 0.
	 */
	private String	mId;
	private String mTitle;
	private String mPath;

	private String mDescription;
	private String mBucketName;
	private String mBucketId;
	private String mDateTaken;
	private String mThumb;
	private String mLongitude;
	private String mLatitude;
	private String mOrientation;
	private String mIsPrivate;
	private int mSize;

	/**
	 * Reads the image columns from every row of the cursor; the values of the last row are kept.
	 *
	 * @param cursor
	 */
	public ImageVO(Cursor cursor)
	{
		String id = "";
		String title = "";
		String path = "";
		String desc = "";
		String bucketName = "";
		String bucketId = "";
		String dateTaken = "";
		String thumb = "";
		String longitude = "";
		String latitude = "";
		String orientation = "";
		String isPrivate = "";
		int size = 0;

		// With no rows the loop is skipped, so the object is left with null strings and zero size
		// rather than an exception.
		if (cursor.getCount()>0)
		{
			 // moveToNext advances from wherever the caller left the cursor. From the usual start
			 // position of -1 it reaches row 0, but a cursor already sitting on row k is read from
			 // row k+1 onward.
			 while (cursor.moveToNext())
			{
				// getColumnIndex returns -1 for a column the query did not select. Every column
				// read below must therefore be in the cursor's projection, or the get call on
				// index -1 fails.
				id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				mId = id;

				 title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
				mTitle = title;

				 path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				mPath = path;

				desc = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION));
				mDescription = desc;

				bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
				mBucketName = bucketName;

				bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
				mBucketId = bucketId;

				// The date is kept as the raw column text and is not parsed into a number or a
				// date.
				dateTaken = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
				mDateTaken = dateTaken;

				thumb = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC));
				mThumb = thumb;

				longitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
				mLongitude = longitude;

				latitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
				mLatitude = latitude;

				orientation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
				mOrientation = orientation;

				isPrivate = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.IS_PRIVATE));
				mIsPrivate = isPrivate;

				// Size is the only column read with getInt, which is why it is the only numeric
				// field.
				size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
				mSize = size;
			}
		}
	}

	public String getId()
	{
		return mId;
	}
	public void setId(String id)
	{
		this.mId = id;
	}
	public String getTitle()
	{
		return mTitle;
	}
	public void setTitle(String title)
	{
		this.mTitle = title;
	}
	public String getPath()
	{
		return mPath;

	}
	public void setPath(String path)
	{
		this.mPath = path;
	}
	public String getDescription()
	{
		return mDescription;
	}
	public void setDescription(String description)
	{
		this.mDescription = description;
	}
	public String getBucketName()
	{
		return mBucketName;
	}
	public void setBucketName(String bucketName)
	{
		this.mBucketName = bucketName;
	}
	public String getBucketId()
	{
		return mBucketId;
	}
	public void setBucketId(String bucketId)
	{
		this.mBucketId = bucketId;
	}
	public String getDateTaken()
	{
		return mDateTaken;
	}
	public void setDateTaken(String dateTaken)
	{
		this.mDateTaken = dateTaken;
	}
	public String getThumb()
	{
		return mThumb;
	}
	public void setThumb(String thumb)
	{
		this.mThumb = thumb;
	}
	public String getLongitude()
	{
		return mLongitude;
	}
	public void setLongitude(String mLongitude)
	{
		this.mLongitude = mLongitude;
	}
	public String getLatitude()
	{
		return mLatitude;
	}
	public void setLatitude(String latitude)
	{
		this.mLatitude = latitude;
	}
	public String getOrientation()
	{
		return mOrientation;
	}
	public void setOrientation(String orientation)
	{
		this.mOrientation = orientation;
	}
	public String getIsPrivate()
	{
		return mIsPrivate;
	}
	public void setIsPrivate(String isPrivate)
	{
		this.mIsPrivate = isPrivate;
	}
	public int getSize()
	{
		return mSize;
	}
	public void setSize(int size)
	{
		this.mSize = size;
	}
}
