package com.galtalor.framework.util;

import android.graphics.Bitmap;

import com.galtalor.framework.main.intents.ClaystoneIntent;

// The only purpose of this class is to provide a surrogate clipboard mechanism
public class ClaystoneClipboard
{	
	private static ClaystoneClipboard singleton;  
	private static ClaystoneIntent mIntent = null;
	
	public ClaystoneClipboard()
	{
		// Every new instance replaces the shared one. The stored intent is static, so all
		// instances see the same copy.
		singleton = this;
	}
	
	public static ClaystoneClipboard getInstance() 
	{
	  if (singleton == null) 
	  {
	    singleton = new ClaystoneClipboard();
	  } // if
	  return singleton;
	} // getInstance
	
	public void setIntent(ClaystoneIntent intent)
	{	
		// Null is ignored and the current copy is kept.
		if (intent != null)
		{
			// release the bitmap of the previously stored copy
			if (mIntent != null && mIntent.getBitmap() != null)
			{
				// Recycled before the new copy is stored, so that bitmap must not be drawn
				// elsewhere afterwards.
				mIntent.getBitmap().recycle();
				mIntent.setBitmap(null);	
				mIntent = null;
			} // if 
			
			mIntent = (ClaystoneIntent)intent.clone();
			try
			{
				if (mIntent.getBitmap() != null)	
				{
					// keep a private copy of the bitmap
					Bitmap bitmap =  mIntent.getBitmap().copy(mIntent.getBitmap().getConfig(), true);
					mIntent.setBitmap(bitmap);
				} // if
			} // try
			catch (Exception t)
			{
				// If copying fails, the stored copy simply has no bitmap.
				mIntent.setBitmap(null);
			}
			// The stored copy never keeps its source's node id; it is always -1.
			mIntent.setNodeId(-1);	
		} // if
	} // setIntent
	
	public ClaystoneIntent getIntent()
	{
		return mIntent;
	} // getIntent
	
	public void clear()
	{
		mIntent=null;
	} // clear
		
} // class ClaystoneClipboard
