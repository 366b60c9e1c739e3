/*
 * A drag begins with startDrag, after a touch down has been seen here, and ends with a release or
 * cancel. While mDragging is set, this layer takes every touch event from its children. Moves send
 * enter, over and exit to the innermost drop target under the finger, with the point given in that
 * target's own coordinates. endDrag clears the state kept between these calls: source, info, image
 * and last target.
 */
package com.galtalor.apps.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtalor.framework.util.Util;

/**
 * Top layer of a home screen panel. It runs the drags that the workspace starts: it draws the
 * dragged view under the finger, tells the drop target under it about the drag and hands it the
 * drop, then tells the source how the drop went. It also hosts the widget resize view.
 */
public class DragLayer extends FrameLayout implements DragController
{
	private boolean mDragging = false;
	private DragSource mDragSource;
	private Object mDragInfo;
	private Bitmap mDragBitmap;
	/**
	 * The drag image is drawn partly transparent, at alpha 160 of 255.
	 */
	private final Paint mDragPaint = new Paint();
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchOffsetX;
	private int mTouchOffsetY;
	private DropTarget mLastDropTarget;
	private final int[] mDropCoordinates = new int[2];
	private final Rect mHitRect = new Rect();

	public DragLayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDragPaint.setAlpha(160);
	}

	@Override
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction)
	{
		Rect r = new Rect();
		v.getDrawingRect(r);
		offsetDescendantRectToMyCoords(v, r);
		// The offset is the grab point inside the view, taken from the last touch down. Example: a
		// down at (130, 210) over a view whose top-left is (100, 200) gives (30, 10), and
		// dispatchDraw keeps the image that far from the finger.
		mTouchOffsetX = (int) mLastMotionX - r.left;
		mTouchOffsetY = (int) mLastMotionY - r.top;

		if (v.getWidth() > 0 && v.getHeight() > 0)
		{
			try
			{
				mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
				v.draw(new Canvas(mDragBitmap));
			}
			catch (OutOfMemoryError e)
			{
				// Without memory for the image the drag still runs, with nothing drawn under the
				// finger.
				Util.logE("DragLayer.startDrag - no memory for the drag image");
				mDragBitmap = null;
			}
		}
		mDragSource = source;
		mDragInfo = dragInfo;
		mLastDropTarget = null;
		mDragging = true;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
		}
		// a release before any move comes here only: it ends the drag where the finger is
		if (mDragging && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL))
			return onTouchEvent(ev);
		// While a drag runs every event is taken, so moves reach onTouchEvent instead of the
		// children.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mDragging)
			return false;

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		mLastMotionX = x;
		mLastMotionY = y;
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_MOVE:
			{
				DropTarget target = findDropTarget(x, y, mDropCoordinates);
				// The target being left gets its exit, with the point in its own coordinates,
				// before the new target gets its enter.
				if (target != mLastDropTarget && mLastDropTarget != null)
				{
					int[] c = toTarget(mLastDropTarget, x, y);
					mLastDropTarget.onDragExit(mDragSource, c[0], c[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
				}
				if (target != null)
				{
					if (target != mLastDropTarget)
						target.onDragEnter(mDragSource, mDropCoordinates[0], mDropCoordinates[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
					else
						target.onDragOver(mDragSource, mDropCoordinates[0], mDropCoordinates[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
				}
				mLastDropTarget = target;
				invalidate();
				break;
			}
			case MotionEvent.ACTION_UP:
				// drop needs mDragSource and mDragInfo, which endDrag clears, so drop must come
				// first.
				drop(x, y);
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mLastDropTarget != null)
				{
					int[] c = toTarget(mLastDropTarget, x, y);
					mLastDropTarget.onDragExit(mDragSource, c[0], c[1], mTouchOffsetX, mTouchOffsetY, mDragInfo);
				}
				// On cancel the source is told of a failed drop with no target.
				mDragSource.onDropCompleted(null, false);
				endDrag();
				break;
		}
		return true;
	}

	private void drop(int x, int y)
	{
		DropTarget target = findDropTarget(x, y, mDropCoordinates);
		boolean success = false;
		if (target != null)
		{
			int tx = mDropCoordinates[0];
			int ty = mDropCoordinates[1];
			// Exit comes first so that every enter the target saw is closed before acceptDrop and
			// onDrop.
			target.onDragExit(mDragSource, tx, ty, mTouchOffsetX, mTouchOffsetY, mDragInfo);
			if (target.acceptDrop(mDragSource, tx, ty, mTouchOffsetX, mTouchOffsetY, mDragInfo))
			{
				target.onDrop(mDragSource, tx, ty, mTouchOffsetX, mTouchOffsetY, mDragInfo);
				success = true;
			}
		}
		// target is null when nothing is under the finger, and the source then receives null and
		// false.
		mDragSource.onDropCompleted((View) target, success);
	}

	private void endDrag()
	{
		mDragging = false;
		mDragSource = null;
		mDragInfo = null;
		mLastDropTarget = null;
		// The image is recycled here, so each one lives for a single drag.
		if (mDragBitmap != null)
		{
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	private int[] toTarget(DropTarget target, int x, int y)
	{
		Rect r = new Rect();
		View view = (View) target;
		view.getDrawingRect(r);
		offsetDescendantRectToMyCoords(view, r);
		return new int[] { x - r.left, y - r.top };
	}

	/**
	 * The innermost visible DropTarget under the point; coordinates receives the point in its
	 * own coordinates.
	 */
	private DropTarget findDropTarget(int x, int y, int[] coordinates)
	{
		DropTarget found = findDropTarget(this, x, y);
		if (found != null)
		{
			int[] c = toTarget(found, x, y);
			coordinates[0] = c[0];
			coordinates[1] = c[1];
		}
		return found;
	}

	private DropTarget findDropTarget(ViewGroup group, int x, int y)
	{
		// Children are searched from last to first, so the topmost drawn comes first. A DropTarget
		// nested in a hit child wins over the child itself.
		for (int i = group.getChildCount() - 1; i >= 0; i--)
		{
			View child = group.getChildAt(i);
			if (child.getVisibility() != VISIBLE)
				continue;
			child.getDrawingRect(mHitRect);
			offsetDescendantRectToMyCoords(child, mHitRect);
			if (!mHitRect.contains(x, y))
				continue;
			if (child instanceof ViewGroup)
			{
				DropTarget inner = findDropTarget((ViewGroup) child, x, y);
				if (inner != null)
					return inner;
			}
			if (child instanceof DropTarget)
				return (DropTarget) child;
		}
		return null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null)
		{
			// Drawn after the children so the image sits on top, at the finger position less the
			// grab offset.
			canvas.drawBitmap(mDragBitmap, mLastMotionX - mTouchOffsetX, mLastMotionY - mTouchOffsetY, mDragPaint);
		}
	}
}
