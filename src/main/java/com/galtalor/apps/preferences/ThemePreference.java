package com.galtalor.apps.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.AnalyticsUtil;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.ClaystoneThemes.FrameworkThemes;
import com.galtalor.framework.util.ClaystoneThemes.ThemeClass;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * ThemePreference is responsible for creating the Gallery used for selecting
 * Claystone themes.
 * Extends DialogPreference to display the Gallery in a custom dialog.
 */

public class ThemePreference extends DialogPreference implements AdapterView.OnItemClickListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    // Private data members.
    private String mPreferenceValue;

    /**
     * Title of the locked theme whose Facebook or Twitter button was last tapped. getSelectedIndex
     * prefers it over every other rule, and nothing shown here clears it.
     */
    private String mSelectedBonusTheme;

    // Reference to the shared preferences.
    private SharedPreferences mSharedPreferences = null;

    // Reference to the AlertDialog.
    private AlertDialog mAlertDialog = null;

    // Reference to the AlertDialog builder.
    private AlertDialog.Builder mAlertDialogBuilder = null;

    // Reference to the ClaystoneThemes list.
    ArrayList<ThemeClass> mInstalledThemes = null;

    // Reference to the ClaystoneThemes object.
    private ClaystoneThemes mClaystoneThemes = null;

    // Reference to the Claystone theme that is currently applied.
    private ClaystoneThemes.ThemeClass mCurrentTheme = null;

    /**
     * Either posting flag being true unlocks every bonus theme, as computed in loadGallery.
     */
    private Boolean mbFacebookPost = false;
    private Boolean mbTwitterPost = false;
    /**
     * Set by showBonusThemes and cleared when the dialog closes, so reloads while it is open jump
     * to the first locked theme.
     */
    private Boolean mShowBonus = false;

    // Reference to the Gallery widget.
    private Gallery mGallery = null;

    // The theme list.
    private ArrayList<ClaystoneIntent> mThemeList = null;

    // The context.
    private Context mContext = null;

    /**
     * Class constructor.
     * 
     * @param context
     * @param attrs
     */
    public ThemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Sets a flag so that the first locked bonus theme is selected in the
     * Gallery and invokes onClick() to open the dialog.
     */
    public void showBonusThemes() {
        // Must be set before onClick, because opening the dialog creates its view, and that
        // computes the initial selection.
        mShowBonus = true;
        onClick();
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // This picks the dialog layout. The layout for each gallery item is picked separately in
        // loadGallery.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.preference_gallery_land, null);
        }
        else {
            view = inflater.inflate(R.layout.preference_gallery, null);
        }
                 
        // Get access to the shared preferences.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Registered every time the dialog view is built, and unregistered in onDialogClosed.
        // While it is registered, a change to a posting flag rebuilds the gallery.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Create a new theme list.
        mThemeList = new ArrayList<ClaystoneIntent>();

        // Get access to the gallery widget.
        mGallery = (Gallery)view.findViewById(R.id.gallery);

        // Get access to the ClaystoneThemes object.
        mClaystoneThemes = ClaystoneThemes.getInstance(getContext());
        
        // Set the installed themes.
        mClaystoneThemes.setInstalledThemes();
        
        // Read after setInstalledThemes so the list reflects the refresh just made. loadGallery
        // treats a theme as installed only if it appears here.
        mInstalledThemes = mClaystoneThemes.getInstalledThemes();
        
        // Query the state of Facebook posting preference.
        mbFacebookPost = mSharedPreferences.getBoolean(getContext().getResources().getString(R.string.claystone_facebook_post_key), false);
        // Query the state of Twitter posting preference.
        mbTwitterPost = mSharedPreferences.getBoolean(getContext().getResources().getString(R.string.claystone_twitter_post_key), false);

        // Load the gallery.
        loadGallery();

        // Register for OnItemClick events from the gallery.
        mGallery.setOnItemClickListener(this);

        return view;
    }

    /**
     * Notifies the Preference that the dialog has been closed and launches the
     * theme that is currently selected in the Gallery.
     * 
     * @param  result a boolean indicating if the user selected OK (true), or
     *         Cancel (false)
     */
    @Override
    protected void onDialogClosed(boolean result) {
        // Let the parent handle it first.
        super.onDialogClosed(result);

        // Cancel skips both launching and persisting, but still falls through to unregistering and
        // clearing the list below.
        if (result) {
            ClaystoneIntent intent = (ClaystoneIntent)mGallery.getSelectedItem();

            // Handle the case where the user is in touch mode (able to touch the
            // gallery items) and they tap the OK button without first touching a
            // gallery item.
            if (intent == null) {
               intent = (ClaystoneIntent)mGallery.getItemAtPosition(mGallery.getFirstVisiblePosition());
            }

            // Both lookups return null when the gallery is empty. In that case nothing is launched
            // or persisted.
            if (intent != null) {
                // Ignore themes that have a lock glyph.
                if (!intent.isLocked()) {
                    // Launch the selected theme.
                    processSelected(intent);
                }

                // Persist the current value.
                if (shouldPersist()) {
                    persistString(mPreferenceValue);
                }

                // Notify the Preference of the data change.
                notifyChanged();
            }
        }
        
        // The bonus selection applies only to the dialog opened by showBonusThemes.
        mShowBonus = false;

        // Unregister from shared preferences.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        
        // Clear the theme list and destroy the bitmaps.
        clearThemeList();
    }

    /**
     * Launches the theme that the user selected, unless it is locked.
     * 
     * @param  parentView the AdapterView
     * @param  v the View
     * @param  position an int
     * @param  id a long
     */
    public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
        // Taps on locked items do nothing here. Those themes are unlocked through their share
        // buttons.
        ClaystoneIntent intent = (ClaystoneIntent)parentView.getItemAtPosition(position);

        // Ignore themes that have a lock glyph.
        if (!intent.isLocked()) {
            // Launch the selected theme.
            processSelected(intent);
        }
    }

    /**
     * Creates a new ThemeAdapter which is assigned to the Gallery and sets
     * its properties.
     */
    private void loadGallery() {
        // Get the activity path for the theme activity.
        String activityPath = mSharedPreferences.getString(mClaystoneThemes.getThemeKey(), mClaystoneThemes.unknown.getActivityPath());

        // Get the theme that is currently selected.
        Object[] themeObject = mClaystoneThemes.getThemeByActivityPath(activityPath);

        // Index 1 of the returned array holds the ThemeClass. A null result means the saved path
        // matched no known theme.
        if (themeObject != null) {
            mCurrentTheme = (ThemeClass)themeObject[1];
        }
        else {
            // Not found, fall back to the current theme.
            mCurrentTheme = mClaystoneThemes.getTheme();
        }

        ClaystoneIntent intent = null;

        // Get a list of all themes that have been built into Claystone.
        FrameworkThemes[] frameworkThemes = FrameworkThemes.values();

        // Create an intent and collect the data.
        for(FrameworkThemes frameworkTheme : frameworkThemes) {
            // One entry is made per built-in theme, whether or not it is installed.
            intent = new ClaystoneIntent(frameworkTheme.getPreviewImage());
            intent.setTitle(frameworkTheme.getDisplayName());
            // Locked only for a bonus theme, and only while neither posting flag is set and the
            // user is not premium.
            intent.setLocked(frameworkTheme.isBonusTheme() && !mbFacebookPost && !mbTwitterPost && !Util.isPremium(mContext));

            // A non-null package name is what marks an entry as installed, for sorting, launching
            // and drawing. The def entry matches on the first pass, so it counts as installed
            // whenever mInstalledThemes has at least one entry.
            for (ThemeClass theme : mInstalledThemes) {
                if (TextUtils.equals(frameworkTheme.getActivityPath(), theme.getActivityPath()) || frameworkTheme == FrameworkThemes.def) {
                    // The activity path is stored in the package-name field. processSelected reads
                    // it back and saves it under the theme key.
                    intent.setPackageName(frameworkTheme.getActivityPath());
                    break;
                }
            }

            // Add the intent to the theme list.
            mThemeList.add(intent);
        }

        // Installed themes come first.
        ThemeOrderComparator comparitor = new ThemeOrderComparator();
        // Collections.sort is stable, so within the installed group and the uninstalled group the
        // order of FrameworkThemes.values() is kept.
        Collections.sort(mThemeList, comparitor);

        // Get the selected index. If no theme is selected, it will be the first one.
        int index = getSelectedIndex();

        // Create a theme adapter, specifying which view to use to represent the data.
        int layoutId = -1;
        
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutId = R.layout.preference_gallery_item_land;
        }
        else {
            layoutId = R.layout.preference_gallery_item;
        }

        mGallery.setAdapter(new ThemeAdapter(getContext(), mThemeList, layoutId));
        // Selection is applied after the adapter is set. The index is 0 when no rule in
        // getSelectedIndex matches.
        mGallery.setSelection(index, true);
        mGallery.setSpacing(20);
    }

    /**
     * Prompts the user to restart Claystone and saves the class name of the theme.
     * 
     * @param  intent the Intent used to launch a theme
     */
    private void processSelected(final ClaystoneIntent intent) {
        // Get the activity path.
        String newPath = intent.getPackageName();

        // Determine if the user selected the theme that is already active.
        if (!TextUtils.equals(mCurrentTheme.getActivityPath(), newPath)) {
    		// If the newPath is null then the user does not have that theme
    		// installed and we will direct them to where they can download it.
    		if (newPath == null) {
                // Get the title of the theme that the user selected from the Gallery.
                FrameworkThemes frameworkTheme = FrameworkThemes.getFrameworkThemeByDisplayName(intent.getTitle());
                
                // A null result means no built-in theme has that title, so no store page is
                // opened. The dialog is still dismissed.
                if (frameworkTheme != null) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + frameworkTheme.getMarketPackageName()));
                    mContext.startActivity(marketIntent);
                }
    			
    			// Dismiss the Gallery (it's a dialog).
                getDialog().dismiss();
    		}
    		else {
    			// Any throwable from building the prompt or from the version check is handed to
    			// Stabilizer instead of escaping.
    			try {
                    ThemeClass newTheme = null;
                    Object[] newThemeObject = mClaystoneThemes.getThemeByActivityPath(newPath);

                    if (newThemeObject != null) {
                        // Same convention as in loadGallery: element 1 is the ThemeClass.
                        newTheme = (ThemeClass)newThemeObject[1];
                    }

                    // Restart Claystone.
                    mAlertDialogBuilder = new AlertDialog.Builder(getContext());
                    mAlertDialogBuilder.setMessage(getContext().getString(R.string.main_preferences_themes_title_restart));
                    // The preference is only written if the user confirms. commit() writes
                    // synchronously, so the new value is stored before the restart.
                    mAlertDialogBuilder.setPositiveButton(getContext().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Save the preference.
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString(mClaystoneThemes.getThemeKey(), intent.getPackageName());
                            editor.commit();

                            // Get the preference title.
                            String title = Util.getDefaultString((Activity)getContext(), "main_preferences_themes_title");

                            // Add it to the Analytics.
                            BasePreferenceActivity activity = (BasePreferenceActivity)getContext();

                            if (activity != null) {
                                HashMap<String, String> arguments = new HashMap<String, String>();
                                arguments.put(title, intent.getTitle());
                                AnalyticsUtil.trackEvent(activity, "Preferences", arguments);
                            }

                            // Clear the theme list and destroy the bitmaps.
                            clearThemeList();

                            // Restart Claystone.
                            Util.restartClaystone(getContext());
                        }
                    });
                    mAlertDialogBuilder.setNegativeButton(getContext().getString(R.string.filesystemdialog_button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismiss the alert dialog.
                            mAlertDialog.dismiss();
                        }
                    });

                    // The prompt is shown first, so a version warning toast appears while the
                    // prompt is open.
                    mAlertDialog = mAlertDialogBuilder.create();
                    mAlertDialog.show();

                    // newTheme is null when the path is unknown to ClaystoneThemes. The version
                    // check is then skipped.
                    if (newTheme != null) {
                        // If the theme version of the new theme is higher than that which the
                        // Claystone library requires, warn the user.
                        int frameworkVersion = Util.parseInteger(getContext().getResources().getString(R.string.theme_api_level));
                        int newThemeVersion = Util.parseInteger(newTheme.getString(newTheme.R.string("theme_api_level")));

                        // -1 is treated as "no version", so no warning. Example: framework level 3
                        // and theme level 4 warns, while theme level 3 or -1 does not.
                        if (newThemeVersion != -1 && newThemeVersion > frameworkVersion) {
                            String message = getContext().getString(R.string.main_preferences_themes_version_description);
                            Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
                catch(Throwable t) {
                    Stabilizer.getInstance().fatalException(t, (Activity)getContext(), 0);
                }
            }
        }
    }

    /**
     * Determines the index of the current theme. Returns zero if the currently selected
     * theme is not found.
     * 
     * @return an int
     */
    private int getSelectedIndex() {
        int k;

        // Priority: the remembered bonus title, then the first locked entry when mShowBonus is
        // set, then the current theme, then 0. An empty title counts as none.
        if( mSelectedBonusTheme == null || mSelectedBonusTheme.length() == 0){
        	// If no entry is locked, for example after the user posted or is premium, this falls
        	// through to the current theme.
        	if (mShowBonus) {
	    	    for (k = 0; k < mThemeList.size(); k++) {
	    	    	if (mThemeList.get(k).isLocked() == true) {
	    	    		return k;
	    	    	}
	    	    }
        	}
        }
        else {
    	    // A title no longer in the list falls through to the current-theme match.
    	    for (k = 0; k < mThemeList.size(); k++) {
    	    	if (TextUtils.equals(mSelectedBonusTheme, mThemeList.get(k).getTitle())) {
    	    		return k;
    	    	}
    	    }	
        }

        int index = 0;

	    for (k = 0; k < mThemeList.size(); k++) {
	    	if (TextUtils.equals(mCurrentTheme.getActivityPath(), mThemeList.get(k).getPackageName())) {
	    		return k;
	    	}
	    }

	    return index;
    }
    
    /**
     * The adapter holds this same list object, so clearing it also empties the gallery's data. It
     * must run before loadGallery, which only appends.
     */
    private void clearThemeList() {
        for (ClaystoneIntent intent : mThemeList) {
            intent.clearBitmap();
        }
        
        mThemeList.clear();
    }

    /**
     * Update UI when Facebook or Twitter posting is activated or revoked
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Check if a posting preference changed.
        if ((key.compareTo(getContext().getString(R.string.claystone_facebook_post_key)) == 0) ||
            (key.compareTo(getContext().getString(R.string.claystone_twitter_post_key)) == 0)) {
            // Store the new set of preferences.
            if (key.compareTo(getContext().getString(R.string.claystone_facebook_post_key)) == 0) {
                // Only the flag for the changed key is refreshed. The other keeps the value read
                // when the dialog view was built.
                mbFacebookPost = mSharedPreferences.getBoolean(key, false);
            }
            else if (key.compareTo(getContext().getString(R.string.claystone_twitter_post_key)) == 0) {
                mbTwitterPost = mSharedPreferences.getBoolean(key, false);
            }

            // Clear the theme list and destroy the bitmaps.
            clearThemeList();

            // Reload the theme gallery.
            loadGallery();
        }
    }

    /**
     * The custom ThemeAdapter class.
     */
    private class ThemeAdapter extends ClaystoneIntentAdapter {
        // Private data members.
        private ArrayList<ClaystoneIntent> mData;

        /**
         * The class constructor.
         * 
         * @param context the Context
         * @param data the list used to represent the data
         * @param layoutId the ID of the layout
         */
        public ThemeAdapter(Context context, ArrayList<ClaystoneIntent> data, int layoutId) {
            // The base adapter and mData share the caller's list, so clearThemeList and
            // loadGallery change what this adapter shows.
            super(context, layoutId, data);
            mData = data;
        }
   
        /**
         * Gets a View that displays the data at the specified position in the data list.
         * 
         * @param  position the position of the item
         * @param  convertView the view to reuse
         * @param  parent the parent view that this view will be attached to
         * @return the View corresponding to the data at the specified position
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            if (mData == null) {
                return null;
            }

            try {
                int orientation = parent.getResources().getConfiguration().orientation;
                
                // Get the intent representing the data at the specified position.
                final ClaystoneIntent intent = mData.get(position);

                // Check to see if we have a view to reuse.
                if (convertView == null) {
                    // Get the inflater.
                    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Validate the layout ID.
                    if (mLayoutId == -1) {
                        // Fallback used only when no layout id is given. loadGallery always passes
                        // one.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            convertView = inflater.inflate(R.layout.preference_gallery_item_land, parent, false);
                        }
                        else {
                            convertView = inflater.inflate(R.layout.preference_gallery_item, parent, false);
                        }
                    }
                    else {
                        // Inflate a new view.
                        convertView = inflater.inflate(mLayoutId, parent, false);
                    }
                }

                // Installed means the entry got a package name in loadGallery.
                Boolean bInstalled = false;

                if (intent.getPackageName() != null) {
                    bInstalled = true;
                }

                final LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.post_for_themes);
                ImageView lock = (ImageView)convertView.findViewById(R.id.lock_glyph);

                // Locked entries get the share buttons instead of the lock glyph. The lock glyph
                // only marks unlocked themes that are not installed.
                if (layout != null && intent.isLocked()) {
                    // Show the icon to share on Facebook and Twitter.
                    layout.setVisibility(View.VISIBLE);

                    ImageView bFacebookButton = (ImageView)convertView.findViewById(R.id.post_facebook);

                    bFacebookButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                // Get the Facebook intent from the database.
                                ClaystoneIntent facebookIntent = ClaystoneDatabaseHelper.getInstance().getFacebookPostIntent();

                                // Post to Facebook!
                                IntentManager.startExternalActivity(facebookIntent);

                                // Remembered so that when posting flips a flag and the gallery
                                // reloads, this theme is the one selected.
                                mSelectedBonusTheme = intent.getTitle();
                            }
                            catch (Throwable t) {
                                Stabilizer.getInstance().fatalException(t, (Activity)mContext, 0);
                            }
                        }
                    });

                    ImageView bTwitterButton = (ImageView)convertView.findViewById(R.id.post_twitter);

                    bTwitterButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                // Get the Twitter intent from the database.
                                ClaystoneIntent twitterIntent = ClaystoneDatabaseHelper.getInstance().getTwitterPostIntent();

                                // Post to Twitter!
                                IntentManager.startExternalActivity(twitterIntent);

                                // Same as the Facebook handler: the reload after posting lands on
                                // this theme.
                                mSelectedBonusTheme = intent.getTitle();
                            }
                            catch (Throwable t) {
                                Stabilizer.getInstance().fatalException(t, (Activity)mContext, 0);
                            }
                        }
                    });
                }
                else if (lock != null) {
                    if (bInstalled == false) {
                        lock.setVisibility(View.VISIBLE);
                    }
                }

                // Get a reference to the ImageView and display the bitmap.
                ImageView image = (ImageView)convertView.findViewById(R.id.theme_image);

                if (image != null) {
                    // The bitmap is loaded lazily and cached on the intent. clearThemeList frees
                    // it.
                    if (intent.getBitmap() == null) {
                        intent.setBitmap(BitmapUtil.getBitmap(mContext, intent));
                    }

                    image.setImageBitmap(intent.getBitmap());

                    if (bInstalled == false || intent.isLocked()) {
                        // Alpha is on a 0 to 255 scale, so 95 is about 37% opacity. This dims
                        // uninstalled or locked themes.
                        image.setAlpha(95);
                    }
                }

                // Get a reference to the TextView and set the label.
                TextView title = (TextView)convertView.findViewById(R.id.title);

                if (title != null) {
                    title.setText(intent.getTitle());
                }

                view = convertView;
            }
            catch(Throwable t) {
                // On any failure the throwable is reported and an empty view is returned.
                Stabilizer.getInstance().report(t);
                view = new View(mContext);
            }

            return view;
        }
    }
    
    /**
     * Orders installed entries (non-null package name) before uninstalled ones. Pairs of the same
     * kind compare equal, so the stable sort keeps their order.
     */
    class ThemeOrderComparator implements Comparator<ClaystoneIntent> {
        public int compare(ClaystoneIntent a, ClaystoneIntent b) {
            String aPackageName = a.getPackageName();
            String bPackageName = b.getPackageName();
            
            // If 'a' exists and 'b' does not, 'a' should be before 'b' in the list.
            if( aPackageName != null && bPackageName == null){
                return -1;
            }
            
            // If 'b' exists and 'a' does not, 'a' should be after 'b' in the list.
            if( bPackageName != null && aPackageName == null){
                return 1;
            }
            
            return 0;
        }
    }
}
