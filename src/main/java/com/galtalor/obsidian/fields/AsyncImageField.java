/*
 * A Bitmap field loaded lazily through ImageLoaderTask. The first value() call moves unloaded to
 * loading, and the state override starts a loader with this field as its callback. onImageLoaded
 * then moves to loaded or error, which notifies the listener. value() returns null until the
 * bitmap is loaded.
 */
package com.galtalor.obsidian.fields;

import android.app.Activity;
import android.graphics.Bitmap;

import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.ImageLoaderTask.ImageType;
import com.galtalor.obsidian.util.ImageLoaderTask.OnImageLoadedListener;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

public class AsyncImageField extends AsyncField implements OnImageLoadedListener
{
	private final Activity mActivity;
	private ImageType mType;
	private ClayIntent mIntent;
	private Bitmap mBitmap;
	
	public AsyncImageField(final Activity activity, final ClayIntent intent, final ImageType type)
	{
		mActivity = activity;
		mIntent = intent;
		mType = type;
	}
	@Override
	public Bitmap value()
	{
		Bitmap bitmap = null;
		
		switch(state())
		{
			case unloaded:
				state(State.loading);
				break;
				
			case loaded:
				bitmap = mBitmap;
				break;
		}
		
		return bitmap;
	}
	
	/**
	 * If the state is already loading, the state override ignores the call, so no second loader
	 * starts.
	 */
	public void reset()
	{
		if(mBitmap != null)
			mBitmap.recycle();
		mBitmap = null;
		state(State.loading);
	}
	
	@Override
	public void onImageLoaded(final Bitmap bitmap, final ImageType type)
	{
		// A null bitmap, or a result arriving when the field is not loading, sets error instead.
		if(bitmap != null && state() == State.loading)
		{
			mBitmap = bitmap;
			state(State.loaded);
		}
		else
		{
			state(State.error);
		}
	}

	@Override
	protected void state(final State state)
	{
		// Returning early here prevents a repeated loading state from starting a duplicate loader
		// and prevents repeated notifications.
		if(state == state())
		{
			Util.logE("AsyncImageField(" + this + ").state(" + state + ") - state unchanged, ignoring");
		}
		else
		{
			super.state(state);
			
			switch(state)
			{
				// Loading does not notify the listener; only the end states do.
				case loading:
					ImageLoaderTask loader = new ImageLoaderTask(mActivity, mIntent, mType);
					loader.setOnImageLoadedListener(this);
					loader.execute();
					break;
					
				case unloaded:
				case loaded:
				case error:
					changed();
					break;
			}
		}
	}
}
