/*
 * Shows one photo from external storage in a panel, lets the user page through the other images of
 * the same bucket by horizontal flings, and offers an info screen and a zoom toggle. Intent extras
 * supply an optional cursor position, sort order and bucket id, and the intent path names the
 * starting image. loadPhoto decodes a downsampled bitmap, rotates and fits it, hands it to the
 * zoomable view, then shows either the photo panel or the error panel. A lazily queried MediaStore
 * cursor, shared through mCursor and mCursorPosition, maps positions to file paths for swipes, the
 * info screen and zoom reset.
 */
package com.galtalor.apps.photos;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.ThemedButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShowPhotoActivity extends BaseActivity 
							   implements View.OnClickListener
{
	ClaystoneIntent mClaystoneIntent;
	
	/**
	 * Row index into mCursor of the image shown; -1 means no position was passed, and
	 * getCurrentPath then returns the intent path.
	 */
	int mCursorPosition             = -1;
	/**
	 * Bitmap last produced by normalizePhotoView; it is reused as the info thumbnail and recycled
	 * in onDestroy.
	 */
	private Bitmap mBitmap          = null;
	/**
	 * Bucket query result from getCursor, created on first need by getCurrentPath or onFling and
	 * queried again if found closed.
	 */
	Cursor mCursor                  = null;
	/**
	 * Sort order passed to the MediaStore query; the cursor's ordering, and so which image each
	 * position selects, depends on it.
	 */
	String mSortOrder               = null;
	private View mControlBar;

	private RelativeLayout mImagePanel          = null;
	private RelativeLayout mImagePanelInfo      = null;
	private RelativeLayout mImagePanelError		= null;
	private ZoomableImageView mPhoto            = null;
	private ImageView mInfoButton               = null;
	private ImageView mInfoCloseButton          = null;
	private ThemedButton mZoomButton            = null;
	private ImageView mReloadButton             = null;

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private boolean isFirstPanel = true;
	/**
	 * Mirrors the zoom button's checked state; while true the fling listener is detached from the
	 * photo.
	 */
	private boolean mCanZoom = false;
	
	/**
	 * Fling limits in pixels and pixels per second: a swipe needs over 120 px horizontal travel,
	 * at most 250 px vertical drift and over 200 px/s horizontal speed.
	 */
	private static final int SWIPE_MIN_DISTANCE     = 120;
	private static final int SWIPE_MAX_OFF_PATH     = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	float mScaleWidth, mScaleHeight;
	/**
	 * Shared transform rebuilt by each normalizePhotoView call for rotation and fit scaling;
	 * handleZoomButton also resets it.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	
	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try 
		{
			super.onCreate(savedInstanceState);
	
			setContentView(R.layout.image_panel_main);
	
			mClaystoneIntent = super.getOriginalIntent();
			
			Bundle bundle = mClaystoneIntent.getExtras();
			String sCursorPosition = bundle.getString("cursorPosition");
			String sort = bundle.getString("sortOrder");
			
			// Without a position extra the field keeps its initial -1.
			if(sCursorPosition != null)
				mCursorPosition = Util.parseInteger(sCursorPosition);
	
			if(sort != null)
				mSortOrder = sort;
	
			// Photo
			mImagePanel = (RelativeLayout)findViewById(R.id.imagepanel);
			mControlBar = (View)findViewById(R.id.imagepanel_infoBar);
			// Photo Info Screen
			mImagePanelInfo = (RelativeLayout)findViewById(R.id.content_info_panel);
			
			// Author and duration are hidden for photos
			TextView author = (TextView)mImagePanelInfo.findViewById(R.id.info_author);
			author.setVisibility(View.GONE);
			
			TextView duration = (TextView)mImagePanelInfo.findViewById(R.id.info_duration);
			duration.setVisibility(View.GONE);
			
			//Error Panel
			mImagePanelError = (RelativeLayout)findViewById(R.id.panel_error);
				
			mZoomButton = (ThemedButton)mImagePanel.findViewById(R.id.imagepanel_zoomButton);
			mZoomButton.setOnClickListener(this);
	
			// Photo View
			mPhoto = (ZoomableImageView)mImagePanel.findViewById(R.id.imagepanel_image);
			mPhoto.setDefaultScale(0);
			// Tapping the photo toggles the control bar with a 300 ms fade; setFillAfter keeps the
			// final alpha once the animation ends.
			mPhoto.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mControlBar.getVisibility() == View.VISIBLE)
					{
						Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
						alphaAnimation.setDuration(300);
						alphaAnimation.setFillAfter(true);
						// Visibility flips before the fade starts, so the bar's layout state
						// changes at once while the animation plays.
						mControlBar.setVisibility(View.GONE);
						mControlBar.startAnimation(alphaAnimation);
					}
					else
					{
						Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
						alphaAnimation.setDuration(300);
						alphaAnimation.setFillAfter(true);
						mControlBar.setVisibility(View.VISIBLE);
						mControlBar.startAnimation(alphaAnimation);
					}
				}
			});
			
			mInfoButton = (ImageView)mImagePanel.findViewById(R.id.imagepanel_infoButton);
			mInfoButton.setOnClickListener(this);
	
			//Info Screen
			mInfoCloseButton = (ImageView)mImagePanelInfo.findViewById(R.id.info_closeButton);
			mInfoCloseButton.setOnClickListener(this);
			
			// Error Screen
			mReloadButton = (ImageView)findViewById(R.id.error_refresh_button);
	
			// The detector feeds flings to ClaystoneGestureDetector; gestureListener is attached
			// to the photo in full screen and when zoom is switched off, and removed while
			// zooming.
			gestureDetector = new GestureDetector(new ClaystoneGestureDetector(this));
			
			gestureListener = new View.OnTouchListener() 
			{
			    public boolean onTouch(View v, MotionEvent event) 
			    {
			                return gestureDetector.onTouchEvent(event);
			    }
			};
	
			// All three panels start hidden; loadPhoto then reveals either the photo panel or the
			// error panel.
			mImagePanel.setVisibility(View.GONE);
			mImagePanelInfo.setVisibility(View.GONE);
			mImagePanelError.setVisibility(View.GONE);
			
			loadPhoto(mClaystoneIntent.getPath());
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch(Throwable e)
		{
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	/**
	 * Reloads the intent's photo once the base class reports memory cleanup; an OutOfMemoryError
	 * here shows the error panel rather than going to the memory handler.
	 */
	public void onMemoryCleanupComplete()
	{
		try
		{
			super.onMemoryCleanupComplete();	
			
			loadPhoto(mClaystoneIntent.getPath());
		}
		catch(OutOfMemoryError e)
		{
			onImageFailed();
		}
		catch(Throwable t)
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}		
	}	


	@Override
	public void onDestroy()
	{
		try
		{
			// References are dropped so the destroyed activity holds no views or cursor; the
			// bitmap is recycled first to free its pixel memory.
			mClaystoneIntent = null;

			if(mBitmap != null)
			{
				mBitmap.recycle();
				mBitmap = null;
			}			
			
			mCursor = null;

			mImagePanel = null;
			mImagePanelInfo = null;
			mImagePanelError = null;
			if(mPhoto != null)
			{
				mPhoto.destroy();
				mPhoto = null;
				
			}
			mInfoButton = null;
			mInfoCloseButton = null;
			mZoomButton = null;
			mReloadButton = null;

			gestureDetector = null;
			gestureListener = null;	
			
			matrix = null;
			savedMatrix = null;
			mid = null;
		}
		catch(OutOfMemoryError e)
		{
			Stabilizer.getInstance().memoryError(e, this);
		}
		catch(Throwable t)
		{
			Stabilizer.getInstance().report(t);
		}
		// Runs after the cleanup whether or not it threw, since every Throwable is caught above.
		super.onDestroy();
	}

	@Override
	protected void onActivityShown(ClaystoneIntent intent)
	{
		try
		{
			super.onActivityShown(intent);
	
			// Shows the photo again and primes the error panel's text with the photo loading
			// message, so it is ready if a later load fails.
			if(mPhoto != null)
				mPhoto.setVisibility(View.VISIBLE);
			
			if(mImagePanelError != null)
			{
				TextView tv = (TextView)findViewById(R.id.error_text);
				tv.setText(getResources().getString(R.string.photo_error_loading));
				tv.setVisibility(View.VISIBLE);
			}
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch(Throwable t)
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	public void onFullScreen(View view)
	{
		try
		{
			super.onFullScreen(view);

			// Leaving full screen turns zoom off, resets the scale, re-reads the position from the
			// extras and re-renders the intent's image, so any swiping or zooming done in full
			// screen is discarded.
			if(!isFullScreen())
			{
				mPhoto.setFullScreen(false);

				mCanZoom = false;
				mPhoto.setCanZoom(mCanZoom);
				mPhoto.setDefaultScale(0);
				
				Bundle bundle = mClaystoneIntent.getExtras();
				String sCursorPosition = bundle.getString("cursorPosition");
				
				if(sCursorPosition != null)
				{
					mCursorPosition = Util.parseInteger(sCursorPosition);
				}
				else
				{
					mCursorPosition = -1;
				}
				
				mBitmap = normalizePhotoView(mClaystoneIntent.getPath());

				if(mBitmap != null)
				{
					// In windowed mode the photo has no touch listener, so flings do nothing, and
					// the zoom button is hidden and unchecked.
					mPhoto.setOnTouchListener(null);
	
					mZoomButton.setVisibility(View.GONE);
					mZoomButton.setChecked(false);
				}
				else
				{
					onImageFailed();
				}
	
			}
			else
			{
				// Entering full screen fades the photo in over 750 ms, shows the zoom button and
				// enables fling navigation.
				mPhoto.setFullScreen(true);
			
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(750);
				animation.setRepeatCount(0);
				animation.setFillAfter(true);
	
				mPhoto.startAnimation(animation);
	
				mZoomButton.setVisibility(View.VISIBLE);
				mPhoto.setDefaultScale(0);
				mPhoto.setOnTouchListener(gestureListener);
			}
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch(Throwable t)
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	public void onClick(View view)
	{
		try
		{
			if(view == mInfoButton)
			{
				mImagePanel.setVisibility(View.GONE);
				mImagePanelInfo.setVisibility(View.VISIBLE);
				// Details are queried anew each time through getCurrentPath, so they match the
				// image reached by swiping.
				populateInfoScreen();
			}
			else if(view == mInfoCloseButton)
			{
				mImagePanel.setVisibility(View.VISIBLE);
				mImagePanelInfo.setVisibility(View.GONE);
			}
			else if(view == mZoomButton)
			{
				handleZoomButton();
			}
			else if(view == mReloadButton)
			{
				loadPhoto(mClaystoneIntent.getPath());
			}
			
			isFirstPanel = isFirstPanel ? false : true;
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch(Throwable t)
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}

	private void handleZoomButton()
	{
		// Zoom state follows the button's checked state as it stands after the click.
		mCanZoom = mZoomButton.getChecked(); 

		mPhoto.setCanZoom(mCanZoom);
		
		if(!mCanZoom)
		{
			// Turning zoom off reloads the view's bitmap and re-renders the current image,
			// discarding the zoomed state, then restores fling navigation.
			mPhoto.reloadBitmap();
			loadPhoto(getCurrentPath());
			mPhoto.setOnTouchListener(gestureListener);
		}
		else
		{
			// Turning zoom on clears the shared matrix and detaches the fling listener, so flings
			// no longer change the image.
			matrix.reset();
			mPhoto.setOnTouchListener(null);
		}
	}

	/**
	 * Steps the position down by one, wrapping from 0 to the last row; with 5 images, position 0
	 * becomes 4. onFling calls it when the finger moves right.
	 */
	private void nextImage()
	{
		if(mCursorPosition == 0)
		{
			mCursorPosition = mCursor.getCount() - 1;
		}
		else
		{
			mCursorPosition--;

		}

		loadPhoto(getCurrentPath());
	}

	/**
	 * Steps the position up by one, wrapping from the last row to 0; with 5 images, position 4
	 * becomes 0. onFling calls it when the finger moves left.
	 */
	private void previousImage()
	{
		if(mCursorPosition == mCursor.getCount() - 1)
		{
			mCursorPosition = 0;
		}
		else
		{
			mCursorPosition++;
		}
		loadPhoto(getCurrentPath());
	}

	/**
	 * Returns the intent path when no position is set or the bucket cursor is empty; otherwise the
	 * DATA column, the file path, of the row at mCursorPosition, querying the cursor first if it
	 * is missing or closed.
	 */
	private String getCurrentPath()
	{
		String sImagePath = mClaystoneIntent.getPath();

		if(mCursorPosition != -1)
		{
			if(mCursor == null || mCursor.isClosed())
			{
				mCursor = getCursor();
			}

			if(mCursor != null && mCursor.getCount() > 0)
			{
				mCursor.moveToPosition(mCursorPosition);
				sImagePath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		}

		return sImagePath;
	}

	class ClaystoneGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Held only so errors can be reported against the activity.
		 */
		private ShowPhotoActivity mActivity;

		public ClaystoneGestureDetector(ShowPhotoActivity context)
		{
			mActivity = context;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean bHandled = false;

			try
			{
				// The cursor is obtained before the swipe checks so nextImage and previousImage
				// have a row count to wrap against.
				if(mCursor == null || mCursor.isClosed())
				{
					mCursor = getCursor();
				}

				if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH || mCursor == null)
				{
					return bHandled;
				}

				// e1 is the down event, so a positive e1.x - e2.x means a leftward swipe; e.g.
				// from 400 to 250 is 150 px, over 120, and selects previousImage if the speed
				// exceeds 200 px/s.
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					previousImage();
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					nextImage();
				}

				// Every fling that passes the vertical-drift check is reported as handled, even
				// when neither direction met the distance and speed limits.
				bHandled = true;
			}
			catch(OutOfMemoryError oe)
			{
				Stabilizer.getInstance().memoryError(oe, mActivity);
			}
			catch(Throwable t)
			{
				Stabilizer.getInstance().fatalException(t, mActivity, R.string.base_activity_fatal_exception);
			}
			return bHandled;
		}
	}

	/**
	 * normalizePhotoView both decodes and displays; a null result switches to the error panel.
	 */
	private void loadPhoto(String sPath)
	{
		mBitmap = normalizePhotoView(sPath);
		if(mBitmap != null)
		{
			onImageLoaded();
		}
		else
		{
			onImageFailed();
		}
	}

	/**
	 * Finds MediaStore rows whose DATA column equals the path, with all columns, and wraps the
	 * cursor in ImageVO; managedQuery ties that cursor to the activity's lifecycle.
	 */
	private ImageVO getImageDetails(String sPath)
	{
		ImageVO imageVO = null;

		//Get Image Details
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = null;
		String selection = MediaStore.Images.Media.DATA + " = ?";
		String[] selectionArgs = { sPath + "" };
		String sortOrder = null;
		Cursor cursor = managedQuery(images, projection, selection, selectionArgs, sortOrder);

		if(cursor != null)
		{
			imageVO = new ImageVO(cursor);
		}

		return imageVO;
	}

	/**
	 * normalizePhotoView rotates the photo according to its EXIF orientation,
	 * scales small photos to fit the view and shows the result.
	 * 
	 * @return the displayed bitmap, or null if it could not be decoded
	 */
	private Bitmap normalizePhotoView(String sImagePath)
	{
		// A null path yields no bitmap, which callers treat as a failed load.
		if (sImagePath == null)
		{
			return null;
		}

		int viewWidth  = MainActivity.getInstance().getPanelWidth();
		int viewHeight = MainActivity.getInstance().getPanelHeight();
		
		Bitmap bitmap = decodeBitmap(sImagePath);
		if (bitmap == null)
			return null;

		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();

		try
		{
			// The matrix is shared, so it is cleared first; otherwise the previous image's
			// rotation and scale would accumulate.
			matrix.reset();
			
			ExifInterface exif = new ExifInterface(sImagePath);
			// A missing or unparsable orientation tag throws and is logged, leaving the image
			// unrotated; only the 90, 180 and 270 values add a rotation.
			Integer orientation = new Integer(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			
			switch(orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
					
				default:
					break;	
			}	
		}
		catch (Exception e)
		{
			Util.logE("ShowPhotoActivity normalizePhotoView:: EXCEPTION :: " + "Exception");
		}				

		float scale;
		float scaleX;
		float scaleY;
		// Images smaller than the panel on both sides are enlarged by the smaller ratio so the
		// whole image fits; e.g. 400x300 in an 800x480 panel gives ratios 2.0 and 1.6, so scale
		// 1.6 and a 640x480 result.
		if (imageWidth < viewWidth && imageHeight < viewHeight)
		{
			//Enlarge to fit view as best as possible
			if (imageWidth >= viewWidth && imageHeight >= viewHeight)
			{
				scaleX = viewWidth / (float)imageWidth;
				scaleY = viewHeight / (float)imageHeight;
				scale = Math.max(scaleX, scaleY);			
			}
			else
			{
				scaleX = viewWidth / (float)imageWidth;
				scaleY = viewHeight / (float)imageHeight;
				scale = Math.min(scaleX, scaleY);			
			}

			matrix.postScale(scale, scale);
		}
		else
		{
			// Larger images are left unscaled
			scaleX = viewWidth / (float)imageWidth;
			scaleY = viewHeight / (float)imageHeight;
			
			scale = Math.max(scaleX, scaleY);
		}

		// createBitmap applies rotation and scale in one filtered pass over the whole decoded
		// image; the result goes to the view and is returned.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
		mPhoto.setBitmap(bitmap);
		updateFrameworkUI();
		

		return bitmap;
	}

	/**
	 * Fills the info screen from MediaStore details of the current image; with no details it
	 * returns early and the screen keeps its previous contents.
	 */
	private void populateInfoScreen()
	{
		ImageVO imageVO = getImageDetails(getCurrentPath());

		if(imageVO == null)
			return;

		//ImageView
		ImageView imageView = (ImageView)mImagePanelInfo.findViewById(R.id.info_thumbnail);

		if(mBitmap != null)
			imageView.setImageBitmap(mBitmap);

		//Title
		TextView title = (TextView)mImagePanelInfo.findViewById(R.id.info_title);
		String sTitle = imageVO.getTitle();

		if(sTitle != null)
			title.setText(sTitle);
		else
			title.setText(getResources().getString(R.string.video_title_not_available_label));

		//Date Taken
		TextView dateTaken = (TextView)mImagePanelInfo.findViewById(R.id.info_date);
		// The date-taken string is parsed to a Long and formatted as a millisecond timestamp with
		// the feeds date pattern.
		Long DateTaken = Util.parseLong(imageVO.getDateTaken());
		dateTaken.setText(getResources().getString(R.string.text_date_taken) + " " + DateFormat.format(getResources().getString(R.string.feeds_date_format), DateTaken));
		
		
		//Album
		TextView album = (TextView)mImagePanelInfo.findViewById(R.id.info_album);
		String sAlbum = imageVO.getBucketName();
		
		if(sAlbum != null)
			album.setText(getResources().getString(R.string.text_album) + " " + sAlbum);
		else
			album.setText(getResources().getString(R.string.text_album) + " " + getResources().getString(R.string.text_na));
		
		//Description
		TextView description = (TextView)mImagePanelInfo.findViewById(R.id.info_description);
		String sDescription = imageVO.getDescription();

		if(sDescription != null)
			description.setText(getResources().getString(R.string.text_description) + " " + sDescription);
		else
			description.setText(getResources().getString(R.string.text_na));
	}

	private void onImageLoaded()
	{
		mImagePanel.setVisibility(View.VISIBLE);
		mImagePanelError.setVisibility(View.GONE);
	}

	/**
	 * The reload listener is attached only here, when a load fails, before swapping the photo
	 * panel for the error panel.
	 */
	private void onImageFailed()
	{
		try
		{
			mReloadButton.setOnClickListener(this);
			mImagePanelError.setVisibility(View.VISIBLE);
			mImagePanel.setVisibility(View.GONE);
		}
		catch(Throwable t)
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}

	/**
	 * Queries id, title and file path of the images in the intent's bucket, ordered by mSortOrder;
	 * mCursorPosition indexes into this result.
	 */
	private Cursor getCursor()
	{
		final String [] projection = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.DATA
		};

		Bundle params = mClaystoneIntent.getExtras();
		String bucketId = params.getString("bucketId");
		
		String where = MediaStore.Images.Media.BUCKET_ID + "=" + bucketId;
		String sortOrder = mSortOrder;
		Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, sortOrder);

		return cursor;
	}

	/**
	 * Decodes in two passes: a bounds-only pass reads the image size without allocating pixels,
	 * then the real decode uses a power-of-two inSampleSize.
	 */
	private Bitmap decodeBitmap(String sPath)
	{
		Bitmap b = null;
		try 
		{
			File f = new File(sPath);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;	
			FileInputStream in = new FileInputStream(f);
			try
			{
				BitmapFactory.decodeStream(in, null, o);
			}
			finally
			{
				in.close();
			}
			int scale = 1;
			int maxSize = Math.max(MainActivity.getInstance().getPanelWidth(), MainActivity.getInstance().getPanelHeight());
			if (o.outHeight > MainActivity.getInstance().getPanelHeight() || o.outWidth > MainActivity.getInstance().getPanelWidth()) 
			{
			    // Equals 2 raised to round(log2(largest image side / largest panel side)); e.g. a
			    // 3264 px side against an 800 px panel gives 4.08, log2 about 2.03, so scale 4.
			    scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			
	
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			try
			{
				b = BitmapFactory.decodeStream(in, null, o2);
			}
			finally
			{
				in.close();
			}
			
		}
		catch (IOException e) 
		{
			// IO failures, including a missing file, are logged and leave the result null.
			Util.logE("ShowPhotoActivity.decodeBitmap - Exception: " + e.getMessage());
		}
		return b;
	}

}
