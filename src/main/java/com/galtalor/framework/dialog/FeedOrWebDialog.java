/*
 * A dialog for adding or editing a feed or web page entry, made of title and URL fields plus an
 * icon gallery. The constructor's intent sets the mode: null means add, and non-null means edit,
 * with the fields prefilled from it. isFeed chooses the dialog title, the icon array and the
 * default icon. On OK the trimmed fields and the centered gallery icon are sent to
 * onFeedOrWebEdited or onFeedOrWebAdded, and they stay readable through the getters. dismiss drops
 * the listener, the intent and the view references, so getIntent returns null afterwards.
 */
package com.galtalor.framework.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

public class FeedOrWebDialog extends Dialog implements View.OnClickListener
{
    
    private final Context         mContext;
    private FeedOrWebDialogListener mListener   = null;
    private int                   mSelectedIndex   = -1;
    /**
     * Icon id returned by getIconName. It keeps this default until a gallery tap or OK replaces
     * it.
     */
    private String                mIconId = "filesystem_directory";
    private String                mTitle = null;
    private String                mUrl = null;
    /**
     * Chooses between the feed and web variants of the title strings, the icon array and the
     * default icon, and is passed to onFeedOrWebAdded.
     */
    private boolean                mIsFeed;
    /**
     * Public, and null means add mode. Both onCreate and onClick branch on it, and dismiss clears
     * it.
     */
    public ClaystoneIntent        mIntent = null;
    private Gallery               mGallery = null;
    private Button                mOkButton = null;
    private Button                mCancelButton = null;
    
    public interface FeedOrWebDialogListener
    {
        void onFeedOrWebEdited(Dialog dialog, String title, String url, String newIconId, int position);
        void onFeedOrWebAdded(Dialog dialog, String title, String url, String iconId, int position, boolean isfeed);
    }
    
    public FeedOrWebDialog(Context context, int position, ClaystoneIntent intent, boolean isFeed)
    {
        super(context);
        mContext = context;
        mSelectedIndex = position;
        mIntent = intent;
        mIsFeed = isFeed;
    }
    
    public void setFeedDialogListener(FeedOrWebDialogListener listener)
    {
        mListener = listener;
    }
    
    public String getIconName()
    {
        return mIconId;
    }
    
    public String getTitle()
    {
        // Null until OK has been pressed.
        return mTitle;
    }
    
    public String getUrl()
    {
        return mUrl;
    }
    
    public ClaystoneIntent getIntent()
    {
        return mIntent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hierarchy_addfeed_dialog);
        int stringId;
        
        // The add-mode title is chosen first and replaced with the edit-mode string when an intent
        // exists.
        if (mIsFeed)
            stringId = R.string.hierarchy_addfeed;
        else
            stringId = R.string.hierarchy_addwebpage;
        
        if (mIntent != null)
        {
            if (mIsFeed)
                stringId = R.string.hierarchy_editfeed;
            else
                stringId = R.string.hierarchy_editwebpage;
            
            EditText title = (EditText) findViewById(R.id.title);
            EditText url = (EditText) findViewById(R.id.url);
            
            String t = mIntent.getTitle();
            // The stored title goes through Util.getDisplayTitle before it is shown, while the
            // path is put in the URL field unchanged.
            title.setText(Util.getDisplayTitle(t));
            String p = mIntent.getPath();
            url.setText(p);            
        }
        
        // Assumes the context is an Activity.
        setTitle(((Activity) mContext).getResources().getString(stringId));
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
        mGallery = (Gallery) findViewById(R.id.iconGallery);
        mGallery.setUnselectedAlpha((float) 0.5);
        mGallery.setSpacing(1);
        
        ArrayList<ClaystoneIntent> userIcons = getUserIcons();
        String iconName;
        int iconIndex = 0;
        int iconPosition = 0;
        
        // Icon to preselect: the intent's icon id in edit mode, otherwise "rss02" for feeds or
        // "web02" for web pages.
        if (mIntent != null)
            iconName = mIntent.getIconId();
        else if (mIsFeed)
            iconName = "rss02";
        else
            iconName = "web02";
        
        // The adapter is attached before the search below, so that setSelection has items to
        // select.
        mGallery.setAdapter(new IconAdapter(mContext, userIcons));
        
        // Linear search for iconName among the array icons. If there is no match, position 0 is
        // selected.
        for (int i = 0; i < userIcons.size(); i++)
        {
            ClaystoneIntent intent = userIcons.get(i);
            if (iconName.equals(intent.getIconId()))
            {
                iconPosition = iconIndex;
                break;
            }            
            iconIndex++;
        }    
        mGallery.setSelection(iconPosition, true);
        
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id)             
            {
                ClaystoneIntent intent = (ClaystoneIntent)parent.getItemAtPosition(position);
                // A tap updates mIconId, but OK overwrites it with the centered item.
                mIconId = intent.getIconId();
            }
        });
        
        mOkButton = (Button) findViewById(R.id.ok);
        mCancelButton = (Button) findViewById(R.id.cancel);
        
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }
    
    public void onClick(View v)
    {
        try {
            // Compares the clicked view against the stored button fields, which dismiss sets to
            // null.
            if (v == mCancelButton)
            {
                dismiss();            
            }
            else if (v == mOkButton)
            {
                EditText title = (EditText) findViewById(R.id.title);
                EditText url = (EditText) findViewById(R.id.url);
                
                // Both values are trimmed; empty input is passed to the listener as an empty
                // string.
                mTitle = title.getText().toString().trim();
                mUrl = url.getText().toString().trim(); 
                
                ClaystoneIntent intent = (ClaystoneIntent) mGallery.getSelectedItem();
                mIconId = intent.getIconId();
                
                if (mListener != null)
                {
                    // Edit mode reports without the feed flag, while add mode includes it.
                    if (mIntent != null)
                    {
                        mListener.onFeedOrWebEdited(this, mTitle, mUrl, mIconId, mSelectedIndex);  
                    }
                    else
                    {
                        mListener.onFeedOrWebAdded(this, mTitle, mUrl, mIconId, mSelectedIndex, mIsFeed);
                    }
                }
            }
        } catch (OutOfMemoryError oe) {
            // Assumes the context is a BaseActivity for memory errors; any other Throwable is
            // routed to fatalException with the generic fatal message.
            Stabilizer.getInstance().memoryError(oe, ((BaseActivity) mContext));
        } catch (Throwable e) {
            Stabilizer.getInstance().fatalException(e, ((Activity) mContext), R.string.base_activity_fatal_exception);
        }
    }
    
    @Override
    public void dismiss()
    {
        // Releases the listener, the intent, and the gallery and button references after detaching
        // their listeners. mTitle, mUrl and mIconId are left intact, so their getters still work
        // after dismissal.
        mListener = null;
        mIntent = null;
        if (mGallery != null)
        {
            mGallery.setOnItemClickListener(null);
            mGallery = null;
        }
        
        if (mOkButton != null)
        {
            mOkButton.setOnClickListener(null);
            mOkButton = null;
        }
        
        if (mCancelButton != null)
        {
            mCancelButton.setOnClickListener(null);
            mCancelButton = null;
        }
        super.dismiss();
    }

    /**
     * mIsFeed picks between the feed and web icon arrays; each string becomes one ClaystoneIntent,
     * in array order.
     */
    private ArrayList<ClaystoneIntent> getUserIcons()
    {
        String[] icons;
        if (mIsFeed)
            icons = mContext.getResources().getStringArray(R.array.feed_dialog_feed_icons);
        else
            icons = mContext.getResources().getStringArray(R.array.feed_dialog_web_icons);
        ArrayList<ClaystoneIntent> items = new ArrayList<ClaystoneIntent>();
        
        for (int i = 0; i < icons.length; i++)
        {
            items.add(new ClaystoneIntent(icons[i]));
        }
        return items;
    }
    
    /**
     * Ignores convertView and builds a new ImageView for every position.
     */
    private class IconAdapter extends ClaystoneIntentAdapter {

        int mGalleryItemBackground;

        public IconAdapter(Context context, ArrayList<ClaystoneIntent> items) {
            // Uses the superclass constructor without a layout, since getView never inflates one.
            super(context, items);
            TypedArray a = mContext.obtainStyledAttributes(R.styleable.GalleryTheme);
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {    
            ClaystoneIntent intent = mData.get(position);
            // The bitmap is cached on the intent, so each icon is loaded only the first time its
            // position is shown.
            if (intent.getBitmap() == null)
            {
                intent.setBitmap(BitmapUtil.getBitmap(mContext, intent));
            }
            
            ImageView img = new ImageView(mContext);
            // Scaled with CENTER_INSIDE and no explicit size, so the image fits within whatever
            // size the gallery gives the view.
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setBackgroundResource(mGalleryItemBackground);
            img.setImageBitmap(intent.getBitmap());
            
            return img;
        }            
    }
}
