/*
 * Each section's rows follow its header, and every position lookup walks the sections in order. At
 * each section it subtracts the header plus the row count until the position falls inside one.
 * View types are numbered the same way: 0 for headers, then one block for each section's own
 * types. The start positions stored by addSection serve only the SectionIndexer methods.
 */
package com.galtalor.apps.contacts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Joins several adapters into one list, each one below a header row that takes one list position
 * and cannot be clicked. updateSectionIndexer, called with the size of the section just filled,
 * before the next section is added, gives the fast scroller where that next section starts.
 */
public class SeparatedListAdapter extends BaseAdapter implements SectionIndexer {
	private static final int TYPE_SECTION_HEADER = 0;

	private Context mContext;
	private ArrayList<String> mHeaders = new ArrayList<String>();
	private ArrayList<Adapter> mSections = new ArrayList<Adapter>();
	private ArrayList<Integer> mSectionPositions = new ArrayList<Integer>();
	/**
	 * List position at which the next added section's header will sit. It stays 0 until
	 * updateSectionIndexer moves it.
	 */
	private int mNextSectionPosition = 0;

	public SeparatedListAdapter(Context context) {
		mContext = context;
	}

	public void addSection(String header, Adapter adapter) {
		mHeaders.add(header);
		mSections.add(adapter);
		mSectionPositions.add(mNextSectionPosition);
	}

	public void updateSectionIndexer(int sizeOfPreviousSection) {
		// Before the first section there is nothing to close.
		if (mSectionPositions.size() > 0) {
			// Example: the last section's header is at 0 and the section has 5 rows, so the next
			// header sits at 0 + 1 + 5 = 6.
			mNextSectionPosition = mSectionPositions.get(mSectionPositions.size() - 1) + 1 + sizeOfPreviousSection;
		}
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return mHeaders.get(i);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : mSections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : mSections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				TextView header = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
				header.setText(mHeaders.get(i));
				header.setTextColor(Color.WHITE);
				header.setBackgroundColor(0xFF404040);
				header.setPadding(6, 2, 6, 2);
				return header;
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public Object[] getSections() {
		return mHeaders.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// Clamped so an out-of-range section from the fast scroller maps to the first or last
		// section.
		if (mSectionPositions.size() == 0) {
			return 0;
		}
		section = Math.max(0, Math.min(section, mSectionPositions.size() - 1));
		return mSectionPositions.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the last section whose start is at or before the position, or 0 when none is.
		int section = 0;
		for (int i = 0; i < mSectionPositions.size(); i++) {
			if (mSectionPositions.get(i) <= position) {
				section = i;
			}
		}
		return section;
	}
}
