/*
 * Picks a Bitmap to show for a ClaystoneIntent, choosing the source by the intent's exact target
 * class name. Photo and video targets try a remote thumbnail URL from the extras, then a
 * MediaStore micro thumbnail, rotating either one by the file's EXIF orientation, and otherwise
 * use a themed bitmap. Contact targets use the contact photo, and web targets use a remote
 * thumbnail or the themed icon. In getBitmap, an exception or a null result ends at
 * getDefaultBitmap, a drawable looked up by icon id or "main_default". Separate helpers return a
 * user-chosen icon bitmap, or another application's activity icon as a Drawable.
 */
package com.galtalor.framework.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapUtil
{
		/**
		 * Any Throwable thrown while choosing a source, and any null result, both fall through to
		 * getDefaultBitmap, so this returns null only when that resource lookup also yields
		 * nothing.
		 */
		public static Bitmap getBitmap(Context context, ClaystoneIntent intent)
		{			
			Bitmap bitmap = null;
			String className = intent.getClassName();
			
			try
			{
	            // Matches are exact full class names via compareTo; an unlisted class, or a null
	            // one, goes to the plain themed icon branch when an icon id is set.
	            if (className != null && (className.compareTo("com.galtalor.apps.videos.ShowVideoActivity") == 0 || className.compareTo("com.galtalor.apps.photos.ShowPhotoActivity") == 0))
	            {
	            	// Only decides the theme key, "photos" or "videos", used when no thumbnail can
	            	// be found.
	            	Boolean bIsPhoto = (className.compareTo("com.galtalor.apps.photos.ShowPhotoActivity") == 0);
	            	
	            	// Try the thumbnail URL from the intent extras first
	                bitmap = getThumbnail(intent);
	                
	                if (bitmap != null)
	            	{
	            		Matrix matrix = new Matrix();
	            		// A fresh Matrix is needed each time because getNormalizedBitmap
	            		// accumulates rotation into it with postRotate; the intent's path is the
	            		// file whose EXIF tag decides the angle.
	            		bitmap =  BitmapUtil.getNormalizedBitmap(bitmap, intent.getPath(), matrix);
	            	} // if 
	            	else
	            	{
	                    // Needs context to be an Activity, because the lookup uses managedQuery.
	                    bitmap = getMediaStoreBitmap(context, intent);
	            		
		            	if (bitmap != null)
		            	{
		            		Matrix matrix = new Matrix();
		            		bitmap =  BitmapUtil.getNormalizedBitmap(bitmap, intent.getPath(), matrix);
		            	}
		            	else
		            	{
		            		bitmap = ClaystoneThemes.getInstance().getTheme().getBitmap((bIsPhoto ? "photos" : "videos"));
		            	}
	            	} // else
	            } // if
	            else if (className != null && className.compareTo("com.galtalor.apps.contacts.ShowContactActivity") == 0)
	            {
	            	// The contact helper falls back to the themed icon by itself, and
	            	// getDefaultBitmap is used only if that also gives null.
	            	bitmap = getContactPhoto(context.getContentResolver(),intent);
	            } // else if 
	            else if (className != null && className.compareTo("com.galtalor.apps.web.ShowWebPageActivity") == 0)
	            {
	            	bitmap = getThumbnail(intent);
	                
	                if (bitmap == null)		
	                {
	                	bitmap = ClaystoneThemes.getInstance().getTheme().getBitmap(intent.getIconId());
	                } // if 
	            } // if else 
	            else if (intent.getIconId() != null)
	            {
	                // With no icon id, no branch assigns a bitmap, so the default below applies.
	                bitmap = ClaystoneThemes.getInstance().getTheme().getBitmap(intent.getIconId());
	            } // if ... else if
			} // try
			catch (Throwable t)
	        {
				bitmap = getDefaultBitmap(context, intent);
			} // catch

			if (bitmap == null)
			{
				bitmap = getDefaultBitmap(context, intent);
			} // if
			
		  return bitmap;	
		} // getBitmap
		
		/**
		 * Decodes the whole response and closes both streams in finally; a malformed URL, a
		 * network error or a decode failure is logged and yields null.
		 */
		public static Bitmap getImageBitmap(String url)
		{
			Bitmap bm = null;
			
		    try
		    {
		    	URL aURL = new URL(url);
		    	URLConnection conn = aURL.openConnection();
		    	conn.connect();
		    	InputStream is = conn.getInputStream();
		    	try
		    	{
		    	BufferedInputStream bis = new BufferedInputStream(is);
		    	bm = BitmapFactory.decodeStream(bis);
		    	bis.close();
		    	}
		    	finally
		    	{
		    	is.close();
		    	}
		    } // try
		    catch (Throwable t)
		    {
		    	Util.logE("BitmapUtil.getImageBitmap() :: Throwable:" + t.toString());
		    } // catch
		    	
		  return bm;  
			
		} // getImageBitmap
			
		/**
		 * The limit is strict in both dimensions: with minSize 50, a 50x80 image becomes null and
		 * a 51x51 image is kept.
		 */
		public static Bitmap getImageBitmap(String url, int minSize)
		{
			Bitmap bitmap = getImageBitmap(url);
			
			// only return images larger than minSize in both dimensions
			if (bitmap != null && bitmap.getWidth() > minSize && bitmap.getHeight() > minSize )
			{
				
			}  
			else
			{
				bitmap = null;
			}
			
			return bitmap;
		} // getImageBitmap
		
		/**
		 * Reads the "thumbnail" string extra as a URL; the result is null when there are no
		 * extras, the key is missing or the download fails.
		 */
		public static Bitmap getThumbnail(ClaystoneIntent intent)
		{
			Bitmap bitmap = null;
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.getString("thumbnail") != null)
			{
				String thumbnailUrl = bundle.getString("thumbnail");
				bitmap = getImageBitmap(thumbnailUrl);
			} // if 
		  return bitmap;
		} // getThumbnail

		/**
		 * A userIcon of null or "-1" means none is set; a value that Util.parseInteger turns into
		 * something other than -1 counts as a legacy integer and is replaced by the intent's icon
		 * id, while any other string is used directly as the theme key.
		 */
		public static Bitmap getUserIconBitmap(Context context, ClaystoneIntent intent)
		{
			String userIcon = intent.getUserIcon();
			Bitmap bitmap = null;
			
			try
			{
				int id = -1;
	
				if (userIcon == null || userIcon.compareTo("-1") == 0)
				{
					userIcon = intent.getIconId();
				} // user icon not set
				else
				{
					id = Util.parseInteger(userIcon);
					if (id != -1)
					{
						// legacy userIcon was set to an integer
						// convert to intent icon id
						Util.logPM("BitmapUtil.getUserIconBitmap :: Converting legacy userIcon which was an integer to a default string.");
						userIcon = intent.getIconId();
					} // if 
				} // else user icon string	
								
				bitmap = ClaystoneThemes.getInstance().getTheme().getBitmap(userIcon);
				
				// When the theme has no bitmap for the name, it is looked up as a drawable in the
				// package of MainActivity's instance rather than the context's; getIdentifier
				// returns 0 when no such drawable exists, so no bitmap is produced.
				if (bitmap == null)
				{
					if (userIcon == null)
					{
						userIcon = "main_default";
					} // if
					
					id = context.getResources().getIdentifier(userIcon, "drawable", MainActivity.getInstance().getPackageName());
					bitmap = BitmapFactory.decodeResource(context.getResources(), id);		
				} // if		
			} // try
			catch (Throwable t)
			{
				// The log records only the icon name and not the error; the method then returns
				// whatever bitmap was set, usually null.
				Util.logE("BitmapUtil.getUserIconBitmap :: Throwable: " + userIcon);
			} // catch	
	
			return bitmap;
		} // getUserIconBitmap

	
		/**
		 * Returns null when a user icon is set, the package name is null or the internal icon is
		 * requested, and also on any failure, such as PackageManager.NameNotFoundException for a
		 * package that is not installed.
		 */
		public static Drawable getExternalApplicationIconAsDrawable(Context context, ClaystoneIntent intent)
		{
			try
			{
				// Only used when no user icon is set and the internal icon is not requested
				String userIcon = intent.getUserIcon();
				if (userIcon == null || userIcon.compareTo("-1") == 0)
				{	
					if (intent.getPackageName() != null && !intent.useInternalIcon())
					{
						int id = -1;
						Drawable iconDrawable =  null; 
						// The icon id, parsed as an integer, serves as a resource id inside the
						// other package and is used only if no activity icon was obtained.
						id = Util.parseInteger(intent.getIconId());
						if (intent.getClassName() != null)
						{
							ComponentName comp = new ComponentName(intent.getPackageName(), intent.getClassName());
							if (comp != null)
							{
								PackageManager pm = context.getPackageManager();	
								iconDrawable = pm.getActivityIcon(comp);
							} // if
						} // if
						if (iconDrawable == null)
						{
							iconDrawable = context.getPackageManager().getDrawable(intent.getPackageName(), id, null);
						} // if 
						return 	iconDrawable;
					} // if
				} // if
			} // try
			catch (Throwable t)
			{
				Util.logE("BitmapUtil.getExternalApplicationIconAsDrawable :: Throwable:" + t.toString());
			} // catch
			
			return null;
		} // getExternalApplicationIconAsDrawable

		/**
		 * Queries the external images or videos table for rows whose DATA column equals the
		 * intent's path, then fetches the MICRO_KIND thumbnail for the _ID it found; failures
		 * inside the query are logged and yield null.
		 */
		public static Bitmap getMediaStoreBitmap(Context context, ClaystoneIntent intent)
		{
			Bitmap bitmap = null;
			String mediaId = null;			
			Boolean bIsPhoto = (intent.getClassName().compareTo("com.galtalor.apps.photos.ShowPhotoActivity") == 0);
	    	Uri uri = (bIsPhoto ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	    	String id = (bIsPhoto ? MediaStore.Images.Media._ID : MediaStore.Video.Media._ID);
	    	String data = (bIsPhoto ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA);

	        String[] projection = null;
			String selection = data + " = ?";
			// String.valueOf turns a null path into the text "null", which is then used as the
			// selection argument.
			String[] selectionArgs = {new StringBuilder(String.valueOf(intent.getPath())).toString()};
			String sortOrder = "title COLLATE LOCALIZED ASC";
			
			try
			{
				Cursor cursor = (((Activity)context).managedQuery(uri, projection, selection, selectionArgs, sortOrder));
				
		        if (cursor != null && cursor.getCount() > 0)
		        {
					// Each row overwrites mediaId, so when several rows share the path, the last
					// one in title order wins.
					while (cursor.moveToNext()) 
					{
						mediaId = cursor.getString(cursor.getColumnIndex(id));
					} // while 
		        } // if

		        if (mediaId != null)
		        {	
		        	if (bIsPhoto)
		        	{
		        	  bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Util.parseLong(String.valueOf(mediaId)), MediaStore.Images.Thumbnails.MICRO_KIND, null);
		        	} // if 
		        	else
		        	{
			          bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Util.parseLong(String.valueOf(mediaId)), MediaStore.Images.Thumbnails.MICRO_KIND, null);	        		
		        	} // else 
		        } // if 
			} // try
			catch (Throwable t)
			{
				Util.log("BitmapUtil.getMediaStoreBitmap() :: Throwable:" + t.toString());
			} // catch
			
			return bitmap;
		} // getMediaStoreBitmap
		
		/**
		 * intent.getId() is parsed as the contact row id; a contact without a photo gives a null
		 * stream, decodeStream then returns null, and the themed bitmap for the icon id is used
		 * instead.
		 */
		public static Bitmap getContactPhoto (ContentResolver resolver, ClaystoneIntent intent)
		{
			Bitmap bitmap = null;
			
	        try
 	        {			
		        long id = Util.parseLong(intent.getId());
	        
	        	// uri for accessing data
	        	Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	        	InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver,uri);
	            
	        	try
	        	{
	        	bitmap = BitmapFactory.decodeStream(photoDataStream);	
	        	}
	        	finally
	        	{
	        		if (photoDataStream != null)
	        		{
	        			photoDataStream.close();
	        		}
	        	}
	        	
	        	if (bitmap == null)
				{
	        		bitmap = ClaystoneThemes.getInstance().getTheme().getBitmap(intent.getIconId());				
				} // if 
	        } // try
	        catch (Throwable t)
	        {
	        	Util.logE("BitmapUtil.getContactPhoto :: Throwable - " + t.getMessage());
	        } // catch
	        
	        return bitmap;
		} // getContactPhoto

		/**
		 * Applies only the 90, 180 and 270 degree EXIF rotations; mirrored or other orientation
		 * values leave the matrix unchanged, so createBitmap returns an unrotated copy, and a null
		 * or empty path returns the input as it is.
		 */
		private static Bitmap getNormalizedBitmap (Bitmap bitmap, String path, Matrix matrix)
	     {
			 if (!TextUtils.isEmpty(path))
			 {
					
		         Bitmap bmp = null;
		         // These locals are named the other way round: height holds the width and width
		         // holds the height, so createBitmap below still covers the whole source.
		         int height = bitmap.getWidth();
		         int width = bitmap.getHeight();
		         
		         try
		         {
		        	 ExifInterface exif = new ExifInterface(path);
		        	 // When the file has no orientation tag, getAttribute returns null, new
		        	 // Integer throws, and the catch leaves the original bitmap in place.
		        	 int exifOrientation = new Integer(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		 	         
	        		 switch (exifOrientation)
		        	 {
		        		 case ExifInterface.ORIENTATION_ROTATE_180:
		        			 matrix.postRotate(180);
		        			 break;
		        		case ExifInterface.ORIENTATION_ROTATE_90:  
		        			 matrix.postRotate(90);
		        			 break;
		        		case ExifInterface.ORIENTATION_ROTATE_270:
		        			 matrix.postRotate(270);
		        			 break;
		        		case ExifInterface.ORIENTATION_NORMAL:
		        			 break;
		        	}
		        	 
		        	bmp = Bitmap.createBitmap(bitmap, 0, 0, height, width, matrix, true);
		         }
		         catch (Throwable t)
		         {
		        	Util.logE("BitmapUtil.getNormalizedBitmap - Throwable: " + t.getMessage());
		         }
		         
		         // keep the original bitmap if the orientation could not be corrected
		         if (bmp != null)
		         {
		        	 bitmap = bmp;
		         }
	        } // if
	         
	         return bitmap;
	         
	     } // getNormalizedBitmap
		 
		 /**
		  * Uses the intent's icon id, or "main_default" when it is null, as a drawable name in
		  * MainActivity's package; if the lookup or decode fails, or MainActivity has no instance,
		  * the error is logged and null is returned.
		  */
		 private static Bitmap getDefaultBitmap(Context context, ClaystoneIntent intent)
		 {
			// Final fall through
				 Bitmap bitmap = null;	
				 int id = -1;			
				 String iconString = "main_default";
				 
				 try
				 {
					iconString = intent.getIconId();
					
					if (iconString == null)
					{
						iconString = "main_default";
					} // if

					id = context.getResources().getIdentifier(iconString, "drawable", MainActivity.getInstance().getPackageName());
					bitmap = BitmapFactory.decodeResource(context.getResources(), id);
				 } // try
				 catch (Throwable t)
				 {
					 Util.logE("Throwable: BitmapUtil.getDefaultBitmap() - Could not even load default resource.");
				 } // catch 
				 
				 return bitmap;
		 } // getDefaultBitmap
		 
} // class BitmapUtil
