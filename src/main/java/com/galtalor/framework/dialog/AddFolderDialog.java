package com.galtalor.framework.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;

/**
 * A Dialog to ask the user for a folder name and an icon for the folder.
 */
public class AddFolderDialog extends Dialog implements View.OnClickListener {
    /**
     * The parent Activity.
     */
    private final Context mContext;
    /**
     * The FolderDialogListener.
     */
    private FolderDialogListener mListener = null;
    /**
     * The mSelectedIndex, -1 for none.
     */
    private int mSelectedIndex = -1;
    /**
     * The 'Ok' Button.
     */
    private Button mOkButton = null;
    /**
     * The 'Cancel' Button.
     */
    private Button mCancelButton = null;
    /**
     * The icon Gallery.
     */
    private Gallery mGallery = null;
    /**
     * The String name of the folder.
     */
    private String mFolderName;
    /**
     * The String resource id of the folder's icon.
     */
    private String mIconId = "filesystem_directory";
    /**
     * The ApplicationIntent that contains folder properties if editing a folder.
     */
    private ClaystoneIntent mIntent = null;

    /**
     * Constructor
     *
     * @param context       The Context to display the Dialog in.
     * @param selectedIndex The index of the folder in the list that the user has selected.
     * @param intent        The ApplicationIntent that contains information about the folder we are editing if any.
     */
    public AddFolderDialog(Context context, int selectedIndex, ClaystoneIntent intent) {
        super(context);
        // mContext must be an Activity; onCreate casts it to read the title string.
        mContext = context;
        mSelectedIndex = selectedIndex;
        mIntent = intent;
    }

    /**
     * @return The icons resource String Id.
     */
    public String getIconId() {
        // Returns the default directory icon until an icon is tapped or OK is pressed.
        return mIconId;
    }

    /**
     * @return The folder name String.
     */
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * onCreate
     *
     * @param savedInstanceState Map containing the most recent instance state of the Dialog or null if none exists.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view.
        setContentView(R.layout.hierarchy_addfolder_dialog);
        // Set the title of this Dialog depending on if an intent has been set for this Dialog.
        int tempId = R.string.hierarchy_addfolder;
        // Edit mode: the title switches and the name box is pre-filled from the folder being
        // edited.
        if (mIntent != null) {
            tempId = R.string.hierarchy_editfolder;
            EditText mEditBox = (EditText) findViewById(R.id.folder_name);
            mEditBox.setText(Util.getDisplayTitle(mIntent.getTitle()));
        }
        // The cast throws if the Dialog was created with a non-Activity Context; onCreate does not
        // catch it.
        setTitle(((Activity) mContext).getResources().getString(tempId));
        // Set the width and height of our Dialog.
        getWindow().setLayout(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mGallery = (Gallery) findViewById(R.id.icon_gallery);
        // Unselected icons are drawn at half opacity so the current choice stands out. Icons are
        // spaced 1 pixel apart.
        mGallery.setUnselectedAlpha(0.5F);
        mGallery.setSpacing(1);
        ArrayList<ClaystoneIntent> apps = getUserIcons();
        // Default to the directory icon unless an existing folder is being edited.
        String defaultIcon = "filesystem_directory";
        if (mIntent != null) {
            defaultIcon = mIntent.getIconId();
        }
        mGallery.setAdapter(new IconAdapter(mContext, apps));
        // Get the position of the current icon.
        int selectedIndex = 0;
        // Picks the first icon whose id matches defaultIcon. With no match the Gallery starts at
        // index 0.
        for (int i = 0; i < apps.size(); i++) {
            String bitmapName = apps.get(i).getIconId();
            if (defaultIcon.equals(bitmapName)) {
                selectedIndex = i;
                break;
            }
        }
        mGallery.setSelection(selectedIndex, true);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ClaystoneIntent intent = (ClaystoneIntent) parent.getItemAtPosition(position);
                // Only a tap updates mIconId here. On OK it is overwritten from the Gallery's
                // current selection, which may differ after a fling.
                mIconId = intent.getIconId();
            }
        });
        // Initialize the buttons.
        mOkButton = (Button) findViewById(R.id.addfolder_ok);
        mCancelButton = (Button) findViewById(R.id.addfolder_cancel);
        // Listen for clicks to the buttons.
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    /**
     * Called when a UI element of this dialog is clicked.
     *
     * @param v The clicked View of this dialog.
     */
    public void onClick(View v) {
        try {
            // Cancel closes the dialog without calling the listener.
            if (v == mCancelButton)
                dismiss();
            else if (v == mOkButton) {
                EditText mEditBox = (EditText) findViewById(R.id.folder_name);
                mFolderName = mEditBox.getText().toString();
                ClaystoneIntent intent = (ClaystoneIntent) mGallery.getSelectedItem();
                // getSelectedItem() returns null on an empty Gallery. The resulting exception is
                // reported by the Throwable handler.
                mIconId = intent.getIconId();
                // OK never dismisses the dialog; with no listener set it just stays open. An
                // existing intent selects onFolderEdited, otherwise onFolderAdded.
                if (mListener != null) {
                    // Check if this is an edit or add and call correct callback.
                    if (mIntent != null)
                        mListener.onFolderEdited(this, mFolderName, mIconId, mSelectedIndex);
                    else
                        mListener.onFolderAdded(this, mFolderName, mIconId, mSelectedIndex);
                }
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
     * Overriden, cleanup.
     */
    public void dismiss() {
        // Clearing the listener and click handlers keeps callbacks from reaching them after
        // dismissal. mFolderName and mIconId are kept, so the getters still work afterwards.
        mListener = null;
        mIntent = null;
        if (mGallery != null) {
            mGallery.setOnItemClickListener(null);
            mGallery = null;
        }
        if (mOkButton != null) {
            mOkButton.setOnClickListener(null);
            mOkButton = null;
        }
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(null);
            mCancelButton = null;
        }
        super.dismiss();
    }

    /**
     * Sets the class that will receive the results of the dialog's progress.
     *
     * @param listener The class that is listening to the dialog and will receive its results.
     */
    public void setFolderDialogListener(FolderDialogListener listener) {
        // May be set before or after show; onClick reads it at click time, and dismiss clears it.
        mListener = listener;
    }

    /**
     * @return A List containing an ApplicationIntents for all the images used to represent a user's icon.
     */
    private ArrayList<ClaystoneIntent> getUserIcons() {
        // Get the String resource ids of the icons.
        String bitmapArray[] = mContext.getResources().getStringArray(R.array.add_folder_dialog_icons);
        ArrayList<ClaystoneIntent> iconList = new ArrayList<ClaystoneIntent>();
        // One ClaystoneIntent per string in add_folder_dialog_icons, in array order, which is also
        // the Gallery order.
        for (int x = 0; x < bitmapArray.length; x++) {
            iconList.add(new ClaystoneIntent(bitmapArray[x]));
        }
        return iconList;
    }

    /**
     * The listener interface for receiving the AddFolderDialog's progress.
     */
    public interface FolderDialogListener {
        /**
         * Called when the user adds a new folder to a ListAdapter.
         *
         * @param dialog        The Dialog firing off the callback.
         * @param folderName    The name of the new folder.
         * @param iconId        The id of the bitmap to show for the new folder.
         * @param selectedIndex The index of the item in the ListAdapter the user originally clicked.
         */
        void onFolderAdded(Dialog dialog, String folderName, String iconId, int selectedIndex);

        /**
         * Called when the user edits an existing folder in a ListAdapter.
         *
         * @param dialog        The Dialog firing off the callback.
         * @param folderName    The new name of the folder.
         * @param iconId        The id of the new bitmap to show for the folder.
         * @param selectedIndex The index of the item in the ListAdapter the user originally clicked.
         */
        void onFolderEdited(Dialog dialog, String folderName, String iconId, int selectedIndex);
    }

    /**
     * A ClaystoneIntentAdapter that formats the icons correctly and displays the Bitmap for the ClaystoneIntent's icon.
     */
    private class IconAdapter extends ClaystoneIntentAdapter {
        // The resource id of the Gallery's background.
        int mGalleryItemBackground;

        /**
         * Constructor
         *
         * @param context The context where the View associated with this ClaystoneIntentAdapter is running.
         * @param items   The list of ClaystoneIntent objects representing the data for this adapter. The contents of this list can
         *                be altered at any time.
         */
        public IconAdapter(Context context, ArrayList<ClaystoneIntent> items) {
            // Rows are inflated from launchbar_item; getView hands only the icon ImageView to the
            // Gallery.
            super(context, R.layout.launchbar_item, items);
            // Make sure the items can be displayed easily in the Gallery
            TypedArray a = mContext.obtainStyledAttributes(R.styleable.GalleryTheme);
            // Reads the first attribute of GalleryTheme, with 0 when the theme does not define it.
            // The TypedArray must be recycled once read.
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        /**
         * Get a View that displays the icon at the specified position in the data list.
         *
         * @param position    The position of the item within the data list for which a view is needed.
         * @param convertView The recycled view to populate.
         * @param parent      The parent ViewGroup that is used for inflation.
         * @return The View corresponding to the icon at the specified position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ClaystoneIntent intent = mData.get(position);
            // Get the Bitmap from the resource Drawable.
            intent.setBitmap(BitmapUtil.getBitmap(mContext, intent));
            ImageView imageView = (ImageView) view.findViewById(R.id.icon_image);
            // Make sure the image has some reasonable properties as the view has changed.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Fixed size of 100 by 100 pixels, not density-independent units.
            imageView.setLayoutParams(new Gallery.LayoutParams(100, 100));
            imageView.setBackgroundResource(mGalleryItemBackground);
            imageView.setImageBitmap(intent.getBitmap());
            // The ImageView, not the inflated row, is the Gallery child, which is why it gets
            // Gallery.LayoutParams above.
            return imageView;
        }
    }
}
