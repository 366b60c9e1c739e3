/*
 * Models a photo in the device's external image store, keyed by intentId as the row's _ID. Date
 * taken, description and size are fetched lazily through queryData, one single-column query per
 * value, and then cached in fields. The thumbnail is an AsyncImageField created on first use with
 * this object as its change listener, so when the image arrives onAsyncFieldChanged tells the
 * content listener to redraw. Calling toString runs every one of these lookups.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.galtalor.obsidian.fields.AsyncField;
import com.galtalor.obsidian.fields.AsyncImageField;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of the models for Photo items.
///
public class PhotoIntent extends ClayIntent implements AsyncField.OnAsyncFieldChangedListener
{
    private AsyncImageField mThumbField;
    private String mPath = null;
    private String mDateTaken;
    private String mDescription;
    /**
     * -1 marks the size as not yet fetched.
     */
    private int mSize = -1;
    
    public void path (String value) { mPath = value; }
    public String path () { return mPath; }

    public String dateTaken () 
    {
        // Only a non-null result is cached, so if the query finds nothing every later call queries
        // again.
        if (mDateTaken == null) mDateTaken = queryData (MediaStore.Images.ImageColumns.DATE_TAKEN);
        return mDateTaken;
    }
    
    public String description ()
    {
        if (mDescription == null) mDescription = queryData (MediaStore.Images.ImageColumns.DESCRIPTION);
        return mDescription;
    }
    
    public int size ()
    {
        if (mSize == -1) mSize = Util.parseInteger (queryData (MediaStore.Images.ImageColumns.SIZE));
        return mSize;
    }
    
    public Bitmap thumbnail ()
    {
        if (mThumbField == null) 
        {
            // Created once, tied to the activity and this model with the photo-thumbnail image
            // type, and its listener is set before the value is first read.
            mThumbField = new AsyncImageField (activity (), this, ImageLoaderTask.ImageType.photoThumb);
            mThumbField.setOnAsyncFieldChangedListener (this);
        }
        
        return mThumbField.value ();
    }
    
    /**
     * Construct a new PhotoIntent model
     */
    public PhotoIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
    }
    
    public int intentType () { return 3; }
    public ImageLoaderTask.ImageType imageType () { return ImageLoaderTask.ImageType.photo; }
    
    public void onAsyncFieldChanged (AsyncField field)
    {
        if (mListener != null) mListener.onContentChanged ();
    }
    
    public String toString ()
    {
        String result = "PhotoIntent :: " + intentId () + "\n";
        result += "                 " + title () + "\n";
        result += "                 " + dateTaken () + "\n";
        result += "                 " + size () + "\n";
        result += "                 " + description () + "\n";
        result += "                 " + thumbnail () + "\n";
        return result;
    }
    
    private String queryData (String column)
    {
        String value = null;
        
        try
        {
            Cursor cursor = null;
            String[] projection = new String[]
            {
                column
            };
            
            String selection = MediaStore.Images.ImageColumns._ID + " = ?";
            // The _ID selection argument is the intentId as text, for example an id of 42 gives
            // "42".
            String[] selectionArgs = new String[] { intentId () + "" };
            
            // Get the cursor for the collection of images
            cursor = activity ().managedQuery (MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, 
                selection, 
                selectionArgs, 
                null);
            // No matching row returns null, the same result a failed query gives.
            if (cursor == null || cursor.getCount () <= 0) return value;

            while (cursor.moveToNext ()) 
            {
                // Each row overwrites value, so with several matches the last one wins.
                value = cursor.getString (cursor.getColumnIndex (projection[0]));
            }
            
        }
        catch (Throwable t)
        {
            Util.logE ("PhotoIntent.queryData - " + t.getMessage ());            
        }
        
        return value;
    }
}
