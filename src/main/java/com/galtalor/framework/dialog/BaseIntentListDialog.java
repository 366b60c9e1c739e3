package com.galtalor.framework.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.view.ClaystoneListView;

import java.util.ArrayList;

/**
 * The BaseIntentListDialog class that other ListDialogs should extend. Can be instantiated, but using this base class directly
 * will only create a List of ApplicationIntents with no custom items. The overriden load method populates the content of
 * the ListView.
 */
public class BaseIntentListDialog extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * The parent Activity.
     */
    protected final Context mContext;
    /**
     * The ItemDialogListener.
     */
    protected ItemDialogListener mListener = null;
    /**
     * The ListView of applications.
     */
    protected ClaystoneListView mList = null;
    /**
     * The mSelectedIndex, -1 for none.
     */
    protected int mSelectedIndex = -1;
    /**
     * The ClaystoneIntent that the application will be inserted after.
     */
    protected ClaystoneIntent mIntent = null;
    /**
     * The ArrayList of populated ClaystoneIntents to create the list with.
     */
    protected ArrayList<ClaystoneIntent> mIntentList;
    /**
     * The resource id of the Dialog title icon, -1 for none.
     */
    protected int mTitleIconId = -1;
    /**
     * The window feature that holds the title icon.
     */
    private int mTitleIconFeature = Window.FEATURE_LEFT_ICON;

    /**
     * Constructor
     *
     * @param context       The Context to display the Dialog in.
     * @param selectedIndex The index of the folder in the list that the user has selected.
     */
    public BaseIntentListDialog(Context context, int selectedIndex, ClaystoneIntent intent,int theme) {
        // Starts with an empty list, so using this class directly shows an empty ListView.
        super(context, theme);
        mContext = context;
        mSelectedIndex = selectedIndex;
        mIntent = intent;
        mIntentList = new ArrayList<ClaystoneIntent>();
    }

    /**
     * Constructor
     * @param context       The Context to display the Dialog in.
     * @param selectedIndex The index of the folder in the list that the user has selected.
     * @param intent        The Intent that contains information about the item we are editing if any.
     * @param titleIconId   The resource id of an icon to place in the title bar.
     * @param leftOrRight   The left or right position of the icon.
     * @param theme         The theme of the Dialog.
     */
    public BaseIntentListDialog(Context context, int selectedIndex, ClaystoneIntent intent, int titleIconId, int leftOrRight,int theme) {
        super(context,theme);
        mContext = context;
        mSelectedIndex = selectedIndex;
        mIntent = intent;
        mIntentList = new ArrayList<ClaystoneIntent>();
        mTitleIconId = titleIconId;
        // Set up the title bar.
        if (leftOrRight == 1) {
            // Window features must be requested before the content view is set, which load does
            // later from onCreate. A value of 1 selects the right icon; anything else selects the
            // left.
            requestWindowFeature(Window.FEATURE_RIGHT_ICON);
            mTitleIconFeature = Window.FEATURE_RIGHT_ICON;
        } else {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

    }

    /**
     * Shows the dialog. The resource id of title icon, if one has been set, is also shown.
     */
    public void show() {
        super.show();
        // Display the icon in the window title bar.
        if (mTitleIconId > -1) {
            // Runs after super.show so the window exists. Any id above the -1 default, including
            // 0, is applied.
            setFeatureDrawableResource(mTitleIconFeature, mTitleIconId);
        }
    }

    /**
     * Overriden, as we need to destroy the list.
     */
    public void cancel() {
        // cancel destroys the list before super.cancel, which goes on to dismiss and clear the
        // other fields.
        if (mList != null) {
            mList.destroy();
            mList = null;
        }
        super.cancel();
    }

    /**
     * Overriden, cleanup.
     */
    public void dismiss() {
        // Only the reference is dropped here; subclasses that need the list destroyed on dismiss
        // do it themselves.
        if (mList != null) {
            mList = null;
        }
        mListener = null;
        mIntentList = null;
        mIntent = null;
        super.dismiss();
    }

    /**
     * onCreate
     *
     * @param savedInstanceState Map containing the most recent instance state of the Dialog or null if none exists.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load is the hook subclasses override. They fill mIntentList first, then call super.load
        // to build the view.
        load();
    }
    /**
     * Populate the content of the ListView.
     */
    protected void load() {
        // The content view is set here rather than in onCreate, so it is created only after a
        // subclass has filled its list.
        setContentView(R.layout.base_intentlist_dialog);
        mList = (ClaystoneListView) findViewById(R.id.itemList);
        mList.setAdapter(new ClaystoneIntentAdapter(mContext, R.layout.dialog_list_item, mIntentList));
        // Clicks come back to onItemClick, which subclasses may override.
        mList.setOnItemClickListener(this);
    }

    /**
     * Sets the class that will receive the results of the dialog's progress.
     *
     * @param listener The class that is listening to the dialog and will receive its results.
     */
    public void setItemDialogListener(ItemDialogListener listener) {
        mListener = listener;
    }

    /**
     * Called when one of the items in the ListView has been clicked. Passes the user choice to the listener.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ClaystoneIntent application = (ClaystoneIntent) parent.getItemAtPosition(position);
            // The row is marked selected before the listener runs.
            view.setSelected(true);
            // The listener only receives non-null items. This dialog does not dismiss itself after
            // a choice.
            if (mListener != null && application != null) {
                mListener.onItemDialogAdded(this, mSelectedIndex, application);
            }
        } catch (OutOfMemoryError oe) {
            // Report the memory error.
            Stabilizer.getInstance().memoryError(oe, (BaseActivity) mContext);
        } catch (Throwable e) {
            // Report the fatal exception.
            Stabilizer.getInstance().fatalException(e, (Activity) mContext, R.string.base_activity_fatal_exception);
        }

    }

    /**
     * The listener interface for receiving the BaseIntentListDialog's progress.
     */
    public interface ItemDialogListener {
        /**
         * Called when the user selects an item from the list.
         *
         * @param dialog        The dialog that fired the callback.
         * @param selectedIndex The index of the item in the ListAdapter the user originally clicked.
         * @param intent        An ClaystonIntent that was chosen
         */
        void onItemDialogAdded(Dialog dialog, int selectedIndex, ClaystoneIntent intent);
    }

}
