package com.galtalor.apps.contacts;

import android.content.Context;

import com.galtalor.framework.main.intents.ClaystoneIntent;

import java.util.ArrayList;

/**
 * Rows of one account's groups: the title with its member count and the group icon.
 */
public class GroupListAdapter extends ContactListAdapter {

	public GroupListAdapter(Context context, int layoutId, ArrayList<ClaystoneIntent> data) {
		super(context, layoutId, data);
	}
}
