/*
 * Binds file entries, each held as a ClaystoneIntent, to the rows of a list or grid. The viewing
 * mode given at construction decides which child view ids getView fills: icon, list or detail.
 * Detail rows also show size and update time taken from the intent's extras. isSelectable reads a
 * per-item flag from those same extras.
 */
package com.galtalor.apps.filesystem;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;

import java.util.ArrayList;

public class FileAdapter extends ClaystoneIntentAdapter
{
	/**
	 * Fixed for the adapter's lifetime; getView switches on it to choose the child view ids it
	 * fills in each row.
	 */
	private int mViewingPosition;

	public FileAdapter(Context context, int viewingPosition, int itemLayoutID, ArrayList<ClaystoneIntent> data)
	{
		super(context, itemLayoutID, data);
		mViewingPosition = viewingPosition;
	}

	public boolean isSelectable(int position)
	{
		// The "selectable" extra is a string, and parseBoolean yields true only for "true" in any
		// letter case. A missing extra, any other text, or a position past the end of the list all
		// leave false.
		boolean selectable = false;
		try
		{
			selectable = Boolean.parseBoolean(mData.get(position).getExtras().getString("selectable"));
		}
		catch (IndexOutOfBoundsException exception)
		{
			// do nothing
		}

		return selectable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Reuses the recycled row when the list offers one, and inflates the item layout only for
		// new rows.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(mLayoutId, parent, false);
		}

		ClaystoneIntent intent = mData.get(position);
		Bundle bundle = intent.getExtras();
		ImageView image = null;
		TextView title = null;

		// 0 = icon view, 1 = list view, 2 = detail view
		switch (mViewingPosition)
		{
			case 0:
				image = (ImageView) row.findViewById(R.id.icon_image);
				title = (TextView) row.findViewById(R.id.icon_text);
				break;

			case 1:
				image = (ImageView) row.findViewById(R.id.image);
				title = (TextView) row.findViewById(R.id.title);
				break;

			case 2:
				image = (ImageView) row.findViewById(R.id.image);
				title = (TextView) row.findViewById(R.id.title);

				TextView size = (TextView) row.findViewById(R.id.size);
				// The detail layout may lack a size view, so size is filled only when that view is
				// found.
				if (size != null)
				{
					size.setText(bundle.getString("size"));
				}

				TextView updated = (TextView) row.findViewById(R.id.updated);
				updated.setText(bundle.getString("updated"));
				break;
		}

		title.setText(intent.getTitle());

		if (intent.getBitmap() != null)
		{
			image.setImageBitmap(intent.getBitmap());
		}
		else
		{
			image.setImageBitmap(mDefaultIcon);
		}

		return row;
	}
}
