/*
 * Puts a CellLayout laid out at 400 x 400 with one 2 x 1 item at cell (1,1), then checks its cell
 * search, nearest-drop, span/point conversion and touch tagging against that fixed map. Every
 * expected cell and pixel value follows from 100 px cells and the single occupied pair of cells
 * (1,1) and (2,1).
 */
package com.galtalor.apps.homescreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The grid rules the home screen rests on: free areas, nearest drop cell, spans, the touched cell. */
@RunWith(RobolectricTestRunner.class)
public class CellLayoutTest {
	/**
	 * Rebuilt before each test, so no occupancy from one test carries into another.
	 */
	private CellLayout mLayout;
	private View mItem;

	@Before
	public void layOut() {
		mLayout = new CellLayout(RuntimeEnvironment.getApplication(), null);
		mItem = new View(RuntimeEnvironment.getApplication());
		mLayout.addView(mItem, new CellLayout.LayoutParams(1, 1, 2, 1)); // cells (1,1) and (2,1)
		// Measuring and laying out at exactly 400 px fixes the cell size the pixel assertions
		// depend on.
		mLayout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		mLayout.layout(0, 0, 400, 400);
	}

	@Test
	public void aFreeAreaKeepsTheAskedCellElseTakesTheFirstThatFits() {
		CellLayout.CellInfo vacant = mLayout.findAllVacantCells(null, null);
		int[] xy = { 3, 1 };
		assertTrue(vacant.findCellForSpan(xy, 1, 1, false));
		assertArrayEquals(new int[] { 3, 1 }, xy);
		xy = new int[] { 2, 1 };
		assertTrue(vacant.findCellForSpan(xy, 2, 2, false));
		// No 2 x 2 block with its top row at 0 or 1 avoids the item's cells and the right edge, so
		// the first one that fits is (0,2).
		assertArrayEquals(new int[] { 0, 2 }, xy);
		// A 4 x 4 block would need the whole grid, and the item occupies part of it.
		assertFalse(vacant.findCellForSpan(xy, 4, 4, false));
		// the one-shot form uses the map once
		assertTrue(vacant.findCellForSpan(xy, 1, 1));
		assertFalse(vacant.findCellForSpan(xy, 1, 1));
		// a dragged item does not block itself
		assertTrue(mLayout.findAllVacantCells(null, mItem).findCellForSpan(new int[] { 0, 1 }, 4, 1));
	}

	@Test
	public void aDropGoesToTheNearestFreeArea() {
		CellLayout.CellInfo vacant = mLayout.findAllVacantCells(null, null);
		// (110,190) lies on the occupied cell (1,1); the nearest free corner is that of (1,2)
		assertArrayEquals(new int[] { 1, 2 }, mLayout.findNearestVacantArea(110, 190, 1, 1, vacant, null));
		// Row 1 holds the item, so only rows 0, 2 and 3 are free across their full width; row 3 is
		// nearest to (390,390).
		assertArrayEquals(new int[] { 0, 3 }, mLayout.findNearestVacantArea(390, 390, 4, 1, vacant, null));
		// Every three-row band includes row 1, so a 4 x 3 area has nowhere to go and null is
		// returned.
		assertNull(mLayout.findNearestVacantArea(0, 0, 4, 3, mLayout.findAllVacantCells(null, null), null));
	}

	@Test
	public void spansAndCellPointsFollowTheCellSize() {
		// The result is a count of cells needed to cover the size, not a cell position: 250 px
		// needs 3 cells and 90 px needs 1.
		assertArrayEquals(new int[] { 3, 1 }, mLayout.rectToCell(250, 90));
		assertArrayEquals(new int[] { 1, 1 }, mLayout.rectToCell(1, 1));
		int[] point = new int[2];
		// Gives the top-left pixel of cell (2,3): 2 × 100 and 3 × 100.
		mLayout.cellToPoint(2, 3, point);
		assertArrayEquals(new int[] { 200, 300 }, point);
		assertEquals(200, mItem.getWidth());
		assertEquals(100, mItem.getLeft());
	}

	@Test
	public void aTouchTagsTheCellItLandsOn() {
		// (350,50) falls in empty cell (3,0).
		touch(350, 50);
		CellLayout.CellInfo info = (CellLayout.CellInfo) mLayout.getTag();
		assertNull(info.cell);
		assertTrue(info.valid);
		assertEquals(3, info.cellX);
		assertEquals(0, info.cellY);
		assertFalse(mLayout.lastDownOnOccupiedCell());
		// (250,150) falls in cell (2,1), the right half of the item, yet the tag reports the
		// item's origin column 1 and its span of 2.
		touch(250, 150);
		info = (CellLayout.CellInfo) mLayout.getTag();
		assertSame(mItem, info.cell);
		assertEquals(1, info.cellX);
		assertEquals(2, info.spanX);
		assertTrue(mLayout.lastDownOnOccupiedCell());
	}

	/**
	 * Sends a down event and then an up event 10 ms later at the same point, making a plain tap.
	 */
	private void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		mLayout.dispatchTouchEvent(down);
		mLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}
}
