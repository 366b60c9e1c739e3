package com.galtalor.apps.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The photo view of ShowPhotoActivity: shows a bitmap at its default scale and, while zooming is
 * allowed, lets the user pinch to zoom and drag to pan.
 */
public class ZoomableImageView extends ImageView
{
	/** Default scale 0 fits the whole bitmap inside the view; any other value shows it at its own size. */
	public static final int DEFAULT_SCALE_FIT_INSIDE = 0;

	private Bitmap mBitmap = null;
	private int mDefaultScale = DEFAULT_SCALE_FIT_INSIDE;
	private boolean mCanZoom = false;
	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private float mLastX, mLastY;

	public ZoomableImageView(Context context)
	{
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setDefaultScale(int defaultScale)
	{
		mDefaultScale = defaultScale;
		reloadBitmap();
	}

	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		reloadBitmap();
	}

	/**
	 * Drops any zoom and pan and shows the bitmap at the default scale, centred.
	 */
	public void reloadBitmap()
	{
		mMatrix.reset();
		if(mBitmap != null && getWidth() > 0 && getHeight() > 0)
		{
			float scale = 1f;
			if(mDefaultScale == DEFAULT_SCALE_FIT_INSIDE)
			{
				scale = Math.min(getWidth() / (float)mBitmap.getWidth(), getHeight() / (float)mBitmap.getHeight());
			}
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2f, (getHeight() - mBitmap.getHeight() * scale) / 2f);
		}
		setImageMatrix(mMatrix);
	}

	public void setCanZoom(boolean canZoom)
	{
		mCanZoom = canZoom;
	}

	/**
	 * Entering or leaving full screen starts again from the default scale.
	 */
	public void setFullScreen(boolean fullScreen)
	{
		reloadBitmap();
	}

	public void destroy()
	{
		setImageBitmap(null);
		mBitmap = null;
		mScaleDetector = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		reloadBitmap();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!mCanZoom || mBitmap == null || mScaleDetector == null)
		{
			return super.onTouchEvent(event);
		}

		mScaleDetector.onTouchEvent(event);
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if(!mScaleDetector.isInProgress() && event.getPointerCount() == 1)
				{
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					setImageMatrix(mMatrix);
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(remainingIndex);
				mLastY = event.getY(remainingIndex);
				break;
			default:
				break;
		}
		return true;
	}
}
