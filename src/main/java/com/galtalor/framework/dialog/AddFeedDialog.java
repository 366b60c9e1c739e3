package com.galtalor.framework.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;

/**
 * The Dialog to display a list of common Feeds "Add Feed…"
 */

public class AddFeedDialog extends BaseIntentListDialog {

    /**
     * Id of the extra entry added in load; onItemClick compares against it to tell the custom
     * option from real feeds.
     */
    private static final String CUSTOM_FEED = "customFeed";

    public AddFeedDialog(Context context, int selectedIndex, ClaystoneIntent intent,int theme) {
        super(context,selectedIndex,intent,theme);
    }
    /**
     * Loads the ListAdapter that populates this ListView.
     */
    protected void load() {
        setTitle(((Activity) mContext).getResources().getString(R.string.hierarchy_addfeed));
        ClaystoneDatabaseHelper dbHelper = ClaystoneDatabaseHelper.getInstance();
        mIntentList = dbHelper.getAllFeeds();
        // Have to add a custom Feed ApplicationIntent to popoulate the list.
        ClaystoneIntent custom = new ClaystoneIntent("rss02");
        custom.setTitle(((Activity) mContext).getResources().getString(R.string.hierarchy_customfeed));
        custom.setId(CUSTOM_FEED);
        // Inserted at index 0 so the custom option is always the first row. The list returned by
        // getAllFeeds must allow add().
        mIntentList.add(0, custom);
        super.load();
    }

    /**
     * Overriden to show the FeedOrWebDialog if the user selected a custom Feed
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // getId() is compared directly, so an entry with a null id throws; the Throwable
            // handler below reports it.
            ClaystoneIntent application = (ClaystoneIntent) parent.getItemAtPosition(position);
            // Check if the ApplicationIntent is our custom Feed option
            if (application != null && application.getId().compareTo(CUSTOM_FEED) == 0) {
                // Create the new FeedOrWebDialog and set the Activity as its listener if possible
                FeedOrWebDialog addCustomFeedDialog = new FeedOrWebDialog(mContext, -1, null, true);
                try {
                    // This dialog's listener (the launch bar or the panel) hears the custom feed
                    // too; otherwise mContext, and the cast throws when it does not implement
                    // FeedOrWebDialogListener, leaving the new dialog with no listener.
                    addCustomFeedDialog.setFeedDialogListener((FeedOrWebDialog.FeedOrWebDialogListener) (mListener instanceof FeedOrWebDialog.FeedOrWebDialogListener ? mListener : mContext));
                } catch (Exception e) {
                    // The Activity does not implement the listener
                    addCustomFeedDialog.setFeedDialogListener(null);
                }
                addCustomFeedDialog.show();
                // This list closes once the custom-feed dialog is up, so only the new dialog stays
                // on screen.
                dismiss();
            } else {
                // Pass the click up to our parent
                super.onItemClick(parent, view, position, id);
            }
        } catch (OutOfMemoryError oe) {
            // Report the memory error.
            Stabilizer.getInstance().memoryError(oe, (BaseActivity) mContext);
        } catch (Throwable e) {
            // Report the fatal exception.
            Stabilizer.getInstance().fatalException(e, (Activity) mContext, R.string.base_activity_fatal_exception);
        }

    }

}
