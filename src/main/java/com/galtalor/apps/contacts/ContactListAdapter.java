package com.galtalor.apps.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.BitmapUtil;

import java.util.ArrayList;

/**
 * Rows of one contacts section: the title, and the contact's photo or the icon named by iconId,
 * loaded the first time the row is shown and kept on the intent.
 */
public class ContactListAdapter extends ClaystoneIntentAdapter {

	public ContactListAdapter(Context context, int layoutId, ArrayList<ClaystoneIntent> data) {
		super(context, layoutId, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClaystoneIntent intent = mData.get(position);
		if (intent.getBitmap() == null) {
			intent.setBitmap(BitmapUtil.getBitmap(mContext, intent));
		}
		return super.getView(position, convertView, parent);
	}
}
