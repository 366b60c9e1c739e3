package com.galtalor.apps.homescreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the home screen items on a grid of countX by countY cells. Each child's
 * LayoutParams give its cell and span. On every touch down the layout's tag becomes a CellInfo
 * for the touched item, or for the touched empty cell (cell null), which the long-click handler
 * reads.
 */
public class CellLayout extends ViewGroup
{
	static final int DEFAULT_COUNT_X = 4;
	static final int DEFAULT_COUNT_Y = 4;

	private int mCountX = DEFAULT_COUNT_X;
	private int mCountY = DEFAULT_COUNT_Y;
	private int mCellWidth;
	private int mCellHeight;
	private boolean mLastDownOnOccupiedCell = false;
	private final CellInfo mCellInfo = new CellInfo();

	public CellLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CellLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * A free or occupied area of the grid. As the layout's tag it names the touched cell; as the
	 * result of a vacancy search it also holds the occupied map of that moment.
	 */
	public static class CellInfo
	{
		public View cell;
		public int cellX = -1;
		public int cellY = -1;
		public int spanX = 1;
		public int spanY = 1;
		public boolean valid;

		boolean[][] mOccupied;
		int mCountX;
		int mCountY;

		/**
		 * Same as findCellForSpan(cellXY, spanX, spanY, true): the map is used once.
		 */
		public boolean findCellForSpan(int[] cellXY, int spanX, int spanY)
		{
			return findCellForSpan(cellXY, spanX, spanY, true);
		}

		/**
		 * Finds a vacant area of spanX by spanY cells. The cell already in cellXY is kept when the
		 * area there is vacant; otherwise the first vacant area, row by row, is written into cellXY.
		 * @param clear true drops the occupied map after the search, so the next search on this
		 *            info finds nothing and the caller must take a fresh map.
		 * @return false when no area fits
		 */
		public boolean findCellForSpan(int[] cellXY, int spanX, int spanY, boolean clear)
		{
			boolean found = false;
			if (mOccupied != null)
			{
				if (isVacant(mOccupied, mCountX, mCountY, cellXY[0], cellXY[1], spanX, spanY))
				{
					found = true;
				}
				for (int y = 0; !found && y < mCountY; y++)
				{
					for (int x = 0; !found && x < mCountX; x++)
					{
						if (isVacant(mOccupied, mCountX, mCountY, x, y, spanX, spanY))
						{
							cellXY[0] = x;
							cellXY[1] = y;
							found = true;
						}
					}
				}
			}
			if (clear)
			{
				clearVacantCells();
			}
			return found;
		}

		public void clearVacantCells()
		{
			mOccupied = null;
		}
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams
	{
		public int cellX;
		public int cellY;
		public int cellHSpan;
		public int cellVSpan;

		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan)
		{
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}
	}

	static boolean isVacant(boolean[][] occupied, int countX, int countY, int cellX, int cellY, int spanX, int spanY)
	{
		if (cellX < 0 || cellY < 0 || spanX < 1 || spanY < 1 || cellX + spanX > countX || cellY + spanY > countY)
			return false;
		for (int x = cellX; x < cellX + spanX; x++)
		{
			for (int y = cellY; y < cellY + spanY; y++)
			{
				if (occupied[x][y])
					return false;
			}
		}
		return true;
	}

	public int getCountX()
	{
		return mCountX;
	}

	public int getCountY()
	{
		return mCountY;
	}

	public int getLeftPadding()
	{
		return getPaddingLeft();
	}

	public int getRightPadding()
	{
		return getPaddingRight();
	}

	public int getTopPadding()
	{
		return getPaddingTop();
	}

	public int getBottomPadding()
	{
		return getPaddingBottom();
	}

	/**
	 * Pixel position, in this layout, of the top-left corner of a cell.
	 */
	public void cellToPoint(int cellX, int cellY, int[] result)
	{
		result[0] = getPaddingLeft() + cellX * mCellWidth;
		result[1] = getPaddingTop() + cellY * mCellHeight;
	}

	/**
	 * Number of cells, at least one each way, that a rectangle of the given pixel size covers.
	 */
	public int[] rectToCell(int width, int height)
	{
		int cellWidth = mCellWidth > 0 ? mCellWidth : 1;
		int cellHeight = mCellHeight > 0 ? mCellHeight : 1;
		return new int[] { Math.max(1, (width + cellWidth - 1) / cellWidth), Math.max(1, (height + cellHeight - 1) / cellHeight) };
	}

	/**
	 * Vacant cells of the current children, less ignoreView. occupied, when given (countX *
	 * countY long), receives the occupied map row by row.
	 */
	public CellInfo findAllVacantCells(boolean[] occupied, View ignoreView)
	{
		boolean[][] map = new boolean[mCountX][mCountY];
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child == ignoreView || !(child.getLayoutParams() instanceof LayoutParams))
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			for (int x = Math.max(lp.cellX, 0); x < Math.min(lp.cellX + lp.cellHSpan, mCountX); x++)
			{
				for (int y = Math.max(lp.cellY, 0); y < Math.min(lp.cellY + lp.cellVSpan, mCountY); y++)
				{
					map[x][y] = true;
				}
			}
		}
		if (occupied != null)
		{
			for (int y = 0; y < mCountY; y++)
			{
				for (int x = 0; x < mCountX; x++)
				{
					occupied[y * mCountX + x] = map[x][y];
				}
			}
		}
		return findAllVacantCellsFromOccupied(map, mCountX, mCountY);
	}

	/**
	 * A CellInfo over a copy of the given occupied map, indexed [x][y].
	 */
	public CellInfo findAllVacantCellsFromOccupied(boolean[][] occupied, int countX, int countY)
	{
		CellInfo info = new CellInfo();
		info.mCountX = countX;
		info.mCountY = countY;
		info.mOccupied = new boolean[countX][countY];
		for (int x = 0; x < countX; x++)
		{
			System.arraycopy(occupied[x], 0, info.mOccupied[x], 0, countY);
		}
		info.valid = true;
		return info;
	}

	/**
	 * The vacant area of the span whose top-left corner lies nearest to the pixel point.
	 * @return the cell in recycle (or a new array), or null when no area fits
	 */
	public int[] findNearestVacantArea(int pixelX, int pixelY, int spanX, int spanY, CellInfo vacant, int[] recycle)
	{
		if (vacant == null || vacant.mOccupied == null)
			return null;
		int[] best = null;
		long bestDistance = Long.MAX_VALUE;
		int[] point = new int[2];
		for (int y = 0; y < vacant.mCountY; y++)
		{
			for (int x = 0; x < vacant.mCountX; x++)
			{
				if (!isVacant(vacant.mOccupied, vacant.mCountX, vacant.mCountY, x, y, spanX, spanY))
					continue;
				cellToPoint(x, y, point);
				long dx = point[0] - pixelX;
				long dy = point[1] - pixelY;
				long distance = dx * dx + dy * dy;
				if (distance < bestDistance)
				{
					bestDistance = distance;
					best = recycle != null ? recycle : new int[2];
					best[0] = x;
					best[1] = y;
				}
			}
		}
		return best;
	}

	public boolean lastDownOnOccupiedCell()
	{
		return mLastDownOnOccupiedCell;
	}

	/**
	 * The dragged child is hidden while the drag layer draws it under the finger.
	 */
	public void onDragChild(View child)
	{
		child.setVisibility(View.INVISIBLE);
	}

	/**
	 * Puts a dropped child at the target cell; with no target it stays at its old cell.
	 */
	public void onDropChild(View child, int[] targetXY)
	{
		if (child == null)
			return;
		if (targetXY != null && child.getLayoutParams() instanceof LayoutParams)
		{
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			lp.cellX = targetXY[0];
			lp.cellY = targetXY[1];
		}
		child.setVisibility(View.VISIBLE);
		requestLayout();
	}

	public void onDropAborted(View child)
	{
		if (child != null)
		{
			child.setVisibility(View.VISIBLE);
			requestLayout();
		}
	}

	@Override
	public void setChildrenDrawnWithCacheEnabled(boolean enabled)
	{
		super.setChildrenDrawnWithCacheEnabled(enabled);
	}

	@Override
	public void setChildrenDrawingCacheEnabled(boolean enabled)
	{
		super.setChildrenDrawingCacheEnabled(enabled);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			CellInfo info = mCellInfo;
			info.cell = null;
			for (int i = getChildCount() - 1; i >= 0; i--)
			{
				View child = getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
						&& y >= child.getTop() && y < child.getBottom() && child.getLayoutParams() instanceof LayoutParams)
				{
					LayoutParams lp = (LayoutParams) child.getLayoutParams();
					info.cell = child;
					info.cellX = lp.cellX;
					info.cellY = lp.cellY;
					info.spanX = lp.cellHSpan;
					info.spanY = lp.cellVSpan;
					info.valid = true;
					break;
				}
			}
			mLastDownOnOccupiedCell = info.cell != null;
			if (info.cell == null)
			{
				info.cellX = mCellWidth > 0 ? (x - getPaddingLeft()) / mCellWidth : -1;
				info.cellY = mCellHeight > 0 ? (y - getPaddingTop()) / mCellHeight : -1;
				info.spanX = 1;
				info.spanY = 1;
				info.valid = isVacant(findAllVacantCells(null, null).mOccupied, mCountX, mCountY, info.cellX, info.cellY, 1, 1);
			}
			setTag(info);
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		mCellWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / mCountX;
		mCellHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom()) / mCountY;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.measure(MeasureSpec.makeMeasureSpec(lp.cellHSpan * mCellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(lp.cellVSpan * mCellHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int[] point = new int[2];
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			cellToPoint(lp.cellX, lp.cellY, point);
			child.layout(point[0], point[1], point[0] + child.getMeasuredWidth(), point[1] + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(0, 0, 1, 1);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(0, 0, 1, 1);
	}
}
