package com.galtalor.framework.dialog;

import android.app.Activity;
import android.content.Context;

import com.galtalor.R;
import com.galtalor.apps.hierarchy.ShowHierarchyActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Util;

/**
 * A Dialog to spawn a list of ApplicationIntents (used for core ApplicationIntents) to place into an intent_xml.
 */
public class AddItemDialog extends BaseIntentListDialog {

    public AddItemDialog(Context context, int selectedIndex, ClaystoneIntent intent,int theme) {
        super(context, selectedIndex, intent,theme);
    }

    /**
     * Sets the title and loads the core intents that populate the ListView.
     */
    protected void load() {
        // Set the title of this Dialog depending on if an intent has been set for this Dialog.
        int tempId = R.string.hierarchy_additem;
        // An existing intent means an insert, not an add, so the title changes.
        if (mIntent != null) {
            tempId = R.string.hierarchy_insertitem;
        }
        setTitle(((Activity) mContext).getResources().getString(tempId));
        ClaystoneDatabaseHelper dbHelper = ClaystoneDatabaseHelper.getInstance();
        // Must be filled before super.load, which builds the adapter from mIntentList.
        mIntentList = dbHelper.getCoreIntents();
        // When shown from ShowHierarchyActivity, don't offer the content intent.
        try {
            // The content intent is removed only when shown from ShowHierarchyActivity. indexOf
            // relies on ClaystoneIntent equality, and only the first match is removed.
            if (mContext instanceof ShowHierarchyActivity) {
                ClaystoneIntent content = dbHelper.getContentIntent();
                int index = mIntentList.indexOf(content);
                if (index != -1) {
                    mIntentList.remove(index);
                }
            }
        } catch (Exception e) {
            // Any failure while filtering is logged, and the dialog still shows the unfiltered
            // list.
            Util.logE("AddItemDialog.load - Exception - " + e.getMessage());
        }
        super.load();
    }

}
