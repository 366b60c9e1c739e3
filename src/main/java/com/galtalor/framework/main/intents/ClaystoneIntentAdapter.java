/*
 * Binds a list of ClaystoneIntents to icon cells for a list or grid. getView inflates the given
 * layout, or R.layout.icon when the id is -1, and reuses convertView when it is offered. It fills
 * the image from the intent's drawable, else its bitmap, else mDefaultIcon, and the text from
 * Util.getDisplayTitle of the title.
 */
package com.galtalor.framework.main.intents;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;

/**
 * Lists ClaystoneIntents as icon cells: R.id.icon_image shows the intent's drawable or bitmap
 * (loaded by the list before), R.id.icon_text its display title.
 */
public class ClaystoneIntentAdapter extends BaseAdapter {

	protected Context mContext;
	protected int mLayoutId;
	protected ArrayList<ClaystoneIntent> mData;
	protected Bitmap mDefaultIcon;

	public ClaystoneIntentAdapter(Context context, int layoutId, ArrayList<ClaystoneIntent> data) {
		mContext = context;
		mLayoutId = layoutId;
		// A null list becomes an empty one, so getCount and getView never see null data.
		mData = (data != null ? data : new ArrayList<ClaystoneIntent>());
	}

	public ClaystoneIntentAdapter(Context context, ArrayList<ClaystoneIntent> data) {
		this(context, -1, data);
	}

	public ArrayList<ClaystoneIntent> getData() {
		return mData;
	}

	/**
	 * Only swaps the list and does not notify observers, so the caller calls notifyDataSetChanged
	 * for the view to refresh.
	 */
	public void setData(ArrayList<ClaystoneIntent> data) {
		mData = (data != null ? data : new ArrayList<ClaystoneIntent>());
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays with an item only while the list order
		// does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(mContext).inflate(mLayoutId != -1 ? mLayoutId : R.layout.icon, parent, false);

		ClaystoneIntent intent = mData.get(position);
		ImageView image = (ImageView)view.findViewById(R.id.icon_image);
		// Every branch sets the image, so a recycled cell never keeps the previous item's icon.
		if (image != null) {
			if (intent.getDrawable() != null)
				image.setImageDrawable(intent.getDrawable());
			else if (intent.getBitmap() != null)
				image.setImageBitmap(intent.getBitmap());
			else
				image.setImageBitmap(mDefaultIcon);
		}
		TextView text = (TextView)view.findViewById(R.id.icon_text);
		if (text != null)
			text.setText(Util.getDisplayTitle(intent.getTitle()));
		return view;
	}
}
