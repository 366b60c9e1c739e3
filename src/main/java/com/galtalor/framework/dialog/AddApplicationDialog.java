package com.galtalor.framework.dialog;

import android.app.Activity;
import android.content.Context;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;

/**
 * A Dialog to show a list of Applications to place as an ApplicationIntent in an intent_xml.
 */
public class AddApplicationDialog extends BaseIntentListDialog {

    public AddApplicationDialog(Context context, int selectedIndex, ClaystoneIntent intent,int theme) {
        super(context, selectedIndex, intent,theme);
    }

     /**
     * Destroys the list before dismissing.
     */
    public void dismiss() {
        // Unlike the base dismiss, which only drops the list reference, this destroys the list
        // first.
        if (mList != null) {
            mList.destroy();
            mList = null;
        }
        super.dismiss();
    }

    /**
     * Sets the title and loads the application list that populates the ListView.
     */
    protected void load() {
        // Set the title of this Dialog depending on if an intent has been set for this Dialog.
        int tempId = R.string.hierarchy_addapp;
        if (mIntent != null)
            tempId = R.string.hierarchy_insertapp;
        setTitle(((Activity) mContext).getResources().getString(tempId));
        ClaystoneDatabaseHelper dbHelper = ClaystoneDatabaseHelper.getInstance();
        // Replaces the empty list from the constructor and must happen before super.load, which
        // builds the adapter from mIntentList.
        mIntentList = dbHelper.getApplicationList();
        super.load();
    }
}
