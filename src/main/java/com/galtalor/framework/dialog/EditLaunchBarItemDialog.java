/*
 * A dialog for choosing a new icon for one launch bar entry from a horizontal gallery, or for
 * resetting that entry's icon. onCreate fills the gallery with icon ids from a string-array
 * resource. When the entry has no custom icon (null or "-1"), the entry's own intent is inserted
 * in the middle of the list; otherwise the icon matching its current id is preselected. OK and
 * Reset report to the EditItemDialogListener, passing the position given to the constructor, and
 * Cancel dismisses. Neither OK nor Reset dismisses the dialog itself, so the listener must be set
 * with setEditItemDialogListener beforehand.
 */
package com.galtalor.framework.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Stabilizer;

import java.util.ArrayList;

public class EditLaunchBarItemDialog extends Dialog implements View.OnClickListener
{
    
    private final Context         mContext;
    private EditItemDialogListener mListener   = null;
    /**
     * Holds the constructor's position argument, not a gallery index; it is handed back unchanged
     * in both listener callbacks.
     */
    private int                   mSelectedIndex   = -1;
    /**
     * Set when a gallery item is tapped, and overwritten on OK from whichever item the gallery has
     * centered, so OK reports the centered icon.
     */
    private String                mUserIconId;
    private Gallery               mGallery = null;
    private ClaystoneIntent        mIntent;
    
    public interface EditItemDialogListener
    {
        void onDialogItemEdit(Dialog dialog, String newIconId, int position);
        void onDialogItemReset(Dialog dialog, int position);
    }
    
    public EditLaunchBarItemDialog(Context context, int position, ClaystoneIntent intent)
    {
        super(context);
        mContext = context;
        mSelectedIndex = position;
        mIntent = intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launchbar_edit_dialog);        
        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here.
        setTitle(((Activity) mContext).getResources().getString(R.string.hierarchy_edititem));
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
        mGallery = (Gallery) findViewById(R.id.icon_gallery);
        mGallery.setUnselectedAlpha((float) 0.5);
        mGallery.setSpacing(1);
        
        ArrayList<ClaystoneIntent> userIcons = getUserIcons();
        int iconIndex = 0;
        int iconPosition = 0;
        String userIcon = mIntent.getUserIcon();
        // "-1" or null means no custom icon. In that case the entry's own intent is inserted at
        // the midpoint: with 7 icons it goes in at index 3, the list grows to 8, and that item is
        // preselected.
        if (userIcon == null || userIcon.compareTo("-1") == 0)
        {
            iconPosition = userIcons.size()/2;
            userIcons.add(iconPosition, mIntent);
        }
        else
        {
            String path = userIcon;
            
            if (path == null)
                path = "launchbar_filefolder";
            
            // Linear search for the current icon id, with iconIndex kept equal to i. If nothing
            // matches, iconPosition stays 0 and the first icon is selected.
            for (int i = 0; i < userIcons.size(); i++)
            {
                ClaystoneIntent intent = userIcons.get(i);
                if (path.compareTo(intent.getIconId()) == 0)
                {
                    iconPosition = iconIndex;
                    break;
                }            
                iconIndex++;
            }   
        }
        
        mGallery.setAdapter(new IconAdapter(mContext, userIcons));
        mGallery.setSelection(iconPosition, true);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) 
            {
                // Records the tapped icon, but OK re-reads the centered item, so this value only
                // matters until OK is pressed.
                ClaystoneIntent intent = (ClaystoneIntent)parent.getItemAtPosition(position);
                mUserIconId = intent.getIconId();
            }
        });
        
        Button okButton = (Button) findViewById(R.id.edititem_ok);
        Button resetButton = (Button) findViewById(R.id.edititem_reset);
        Button cancelButton = (Button) findViewById(R.id.edititem_cancel);
        
        okButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        // Reset is enabled only when a custom icon is set, which is the exact negation of the test
        // that decides whether to insert the entry's own intent.
        resetButton.setEnabled(userIcon != null && userIcon.compareTo("-1") != 0);
    }
    
    @Override
    public void onClick(View v)
    {
        try {
            // The buttons are not kept in fields, so they are looked up again on every click to
            // identify the view that was clicked.
            Button okButton = (Button) findViewById(R.id.edititem_ok);
            Button cancelButton = (Button) findViewById(R.id.edititem_cancel);
            Button resetButton = (Button) findViewById(R.id.edititem_reset);
            
            if (v == cancelButton)
            {
                dismiss();            
            }
            else if (v == okButton)
            {
                // If the inserted entry intent is centered, its own icon id is the one reported.
                ClaystoneIntent intent = (ClaystoneIntent) mGallery.getSelectedItem();
                mUserIconId = intent.getIconId();
                if (mListener != null)
                    mListener.onDialogItemEdit(this, mUserIconId, mSelectedIndex);
            }
            else if (v == resetButton)
            {
                if (mListener != null)
                    mListener.onDialogItemReset(this,mSelectedIndex);
            }
        } catch (OutOfMemoryError oe) {
            Stabilizer.getInstance().memoryError(oe, null);
        } catch (Throwable e) {
            Stabilizer.getInstance().report(e);
        }
    }

    public void setEditItemDialogListener(EditItemDialogListener listener)
    {
        mListener = listener;
        
    }

    /**
     * Builds one ClaystoneIntent per entry of the edit_item_icons array, in array order. The list
     * is new on each call, so the insertion in onCreate never affects the resource data.
     */
    private ArrayList<ClaystoneIntent> getUserIcons()
    {
        String[] icons = mContext.getResources().getStringArray(R.array.edit_item_icons);
        ArrayList<ClaystoneIntent> items = new ArrayList<ClaystoneIntent>();
        
        for (int i = 0; i < icons.length; i++)
        {
            items.add(new ClaystoneIntent(icons[i]));
        }
        return items;
    }
    
    /**
     * Reuses the superclass's inflation of launchbar_item, then returns only the icon ImageView
     * from that layout as the gallery child.
     */
    private class IconAdapter extends ClaystoneIntentAdapter {

        int mGalleryItemBackground;

        public IconAdapter(Context context, ArrayList<ClaystoneIntent> items) {
            super(context, R.layout.launchbar_item, items);
            // Takes the first attribute of the GalleryTheme styleable as the item background
            // resource, or 0 if it is unset. The TypedArray is recycled once it has been read.
            TypedArray a = mContext.obtainStyledAttributes(R.styleable.GalleryTheme);
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {    
            View view = super.getView(position, convertView, parent);
            ClaystoneIntent intent = mData.get(position);
            // The bitmap is loaded again on every getView call, even when the intent already holds
            // one.
            intent.setBitmap(BitmapUtil.getBitmap(mContext, intent));
            
            ImageView img = (ImageView) view.findViewById(R.id.icon_image);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            // Fixed 100×100 pixel Gallery.LayoutParams, because this ImageView, not the inflated
            // row, becomes the gallery's child view.
            img.setLayoutParams(new Gallery.LayoutParams(100, 100));
            img.setBackgroundResource(mGalleryItemBackground);
            
            Drawable drawable = null;
            // An external application icon drawable takes precedence; the intent's bitmap is used
            // only when that lookup returns null.
            drawable = BitmapUtil.getExternalApplicationIconAsDrawable(mContext, intent);
            
            if (drawable != null)
            {
                img.setImageDrawable(drawable);
            }
            else
            {
                img.setImageBitmap(intent.getBitmap());
            }
            
            return img;
        }            
    }
}
