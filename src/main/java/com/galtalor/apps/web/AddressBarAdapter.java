/*
 * Shows a list of link strings, one row per entry, using rows inflated from web_addressbar_item
 * and filling each row's link text with the string at that position.
 */
package com.galtalor.apps.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtalor.R;

import java.util.List;

public class AddressBarAdapter extends ArrayAdapter<String> {

	private Context mContext = null;

	public AddressBarAdapter(Context context, List<String> links) {
		// Resource id 0 is passed because getView inflates its own row layout and never relies on
		// the superclass's default row creation.
		super(context, 0, links);
		mContext = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A recycled row from the list is reused as is; only a missing row is inflated, and its
		// text is then overwritten for the new position.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.web_addressbar_item, parent, false);
		}

		TextView link = (TextView) view.findViewById(R.id.link);
		link.setText(getItem(position));
		return view;
	}
}
