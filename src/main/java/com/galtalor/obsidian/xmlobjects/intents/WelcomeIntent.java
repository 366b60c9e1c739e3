/*
 * Represents one welcome-screen entry whose settings come from parsed params, with an image, a
 * description and theme names held in fields. Its feed flags are not stored here: each accessor
 * and toggle looks up a child ContentVo by id in the object graph, and a toggle then announces the
 * change with an IntentFieldChangedMessage. When a "prefKey" param is given, the object listens to
 * shared preferences. When that boolean preference reads true, it moves to an alternate prompt
 * state and description. applyTheme saves the chosen theme string and then calls restartAndWarn;
 * custom opens the custom feeds screen.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.activities.CustomFeedsActivity;
import com.galtalor.obsidian.messages.IntentFieldChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.providers.WelcomeProvider;
import com.galtalor.obsidian.xmlobjects.vos.ContentVo;

import min3d.Utils;

public class WelcomeIntent extends ClayIntent implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Bitmap mImage;
    private String mDescription, mThemeName, mThemeXmlName;

    /**
     * Goes through image(Bitmap), so any bitmap held before is recycled.
     */
    public void drawable(int resourceId) {
        image(Utils.makeBitmapFromResourceId(mContext, resourceId));
    }

    public void description(String value) {
        mDescription = value;
    }

    public String description() {
        return mDescription;
    }

    /**
     * Maps the integer "promptState" param to a prompt name; 1, 2 and 3 give the three names, and
     * any other value gives null.
     */
    public String promptState() {
        String result = null;
        switch (intParam("promptState")) {
            case 1:
                result = "swipeUp";
                break;
            case 2:
                result = "swipeLeft";
                break;
            case 3:
                result = "pressHome";
                break;
        }
        return result;
    }

    // Accessors
    public Boolean top() {
        // Each accessor below returns the enabled flag of the child ContentVo with that id, or
        // null (logged) when the graph has no such object.
        return content("top");
    }

    public Boolean world() {
        return content("world");
    }

    public Boolean entertainment() {
        return content("entertainment");
    }

    public Boolean scitech() {
        return content("scitech");
    }

    public Boolean business() {
        return content("business");
    }

    public Boolean sports() {
        return content("sports");
    }

    public Boolean health() {
        return content("health");
    }

    public Boolean twitter() {
        return content("twitter");
    }

    public Boolean facebookFriends() {
        return content("facebookFriends");
    }

    public Boolean facebookWall() {
        return content("facebookWall");
    }

    public Boolean weather() {
        return content("weather");
    }

    public Boolean websites() {
        return content("websites");
    }

    public Boolean photos() {
        return content("photos");
    }

    public Boolean videos() {
        return content("videos");
    }

    public Boolean contacts() {
        return content("contacts");
    }

    @Override
    public Bitmap image() {
        return mImage;
    }

    public void image(Bitmap value) {
        // The old bitmap is recycled only when it is a different object and not already recycled,
        // so passing the same bitmap again keeps it usable; callers must not draw a bitmap after
        // it has been replaced here.
        if (mImage != null && mImage != value && !mImage.isRecycled()) {
            mImage.recycle();
        }

        mImage = value;
    }

    public void themeName(String value) {
        mThemeName = value;
    }

    public String themeName() {
        return mThemeName;
    }

    public void themeXmlName(String value) {
        mThemeXmlName = value;
    }

    public String themeXmlName() {
        return mThemeXmlName;
    }

    // Constructor
    //--------------------------------------------------------------------------------------------
    public WelcomeIntent(Context context, ClayParams params, ConstructorVo ctorVo, Integer lineNum) throws Exception {
        super(context, params, ctorVo, lineNum);

        // The image is loaded only when a "drawable" param is present; otherwise mImage stays
        // null.
        if (params().exists("drawable")) {
            image(Utils.makeBitmapFromResourceId(mContext, referenceParam("drawable")));
        }

        // A zero reference means no "desc" resource was given, and the description stays null.
        int id = referenceParam("desc");
        if (id != 0) {
            description(mContext.getResources().getString(id));
        }

        // Registration happens only when "prefKey" names a resource. Shared preferences hold
        // listeners weakly, so this object must stay referenced elsewhere for callbacks to arrive.
        if (referenceParam("prefKey") != 0) {
            PreferenceManager.getDefaultSharedPreferences(activity()).registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Leaves every field null and registers no preference listener.
     */
    public WelcomeIntent() {
    }

    @Override
    public int intentType() {
        return 24;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // The "prefKey" param is a string resource id whose text is the preference key; only
            // changes to that key are handled.
            int prefKey = referenceParam("prefKey");
            String prefId = mContext.getResources().getString(prefKey);

            if (TextUtils.equals(prefId, key)) {
                // A missing value reads as true, because true is the default passed to getBoolean,
                // so removing the preference also triggers the switch.
                if (sharedPreferences.getBoolean(key, true)) {
                    if (paramExists("altPrompt")) {
                        // The alternate prompt is written back as text into "promptState" so that
                        // promptState() reads it. For example, altPrompt 2 makes promptState()
                        // return "swipeLeft", which is pushed to the parent. The parent must be a
                        // WelcomeProvider; any other parent throws here, and the error is caught
                        // and logged below.
                        params().put("promptState", intParam("altPrompt") + "");
                        WelcomeProvider provider = (WelcomeProvider) parent();
                        provider.promptState(promptState());
                    }

                    int altDesc = referenceParam("altDesc");
                    // Only a non-zero "altDesc" reference replaces the description and sends the
                    // change message.
                    if (altDesc != 0) {
                        description(mContext.getResources().getString(altDesc));
                        objectGraph().dispatchTo(new IntentFieldChangedMessage(this), this);
                    }
                }
            }
        } catch (Throwable e) {
            Util.logE("WelcomeIntent.onSharedPreferenceChanged :: " + e.getMessage());
        }
    }

    // Help methods
    //--------------------------------------------------------------------------------------------
    public void toggleTop() {
        // Each toggle helper below forwards a fixed ContentVo id to toggle(String).
        toggle("top");
    }

    public void toggleWorld() {
        toggle("world");
    }

    public void toggleEntertainment() {
        toggle("entertainment");
    }

    public void toggleSciTech() {
        toggle("scitech");
    }

    public void toggleBusiness() {
        toggle("business");
    }

    public void toggleSports() {
        toggle("sports");
    }

    public void toggleHealth() {
        toggle("health");
    }

    public void toggleTwitter() {
        toggle("twitter");
    }

    public void toggleFacebookFriends() {
        toggle("facebookFriends");
    }

    public void toggleFacebookWall() {
        toggle("facebookWall");
    }

    public void toggleWeather() {
        toggle("weather");
    }

    public void toggleWebsites() {
        toggle("websites");
    }

    public void togglePhotos() {
        toggle("photos");
    }

    public void toggleVideos() {
        toggle("videos");
    }

    public void toggleContacts() {
        toggle("contacts");
    }

    public void custom() {
        // A failure to start the activity is only logged.
        try {
            Intent intent = new Intent();
            intent.setClass(activity(), CustomFeedsActivity.class);
            activity().startActivity(intent);
        } catch (Throwable e) {
            Util.logE("WelcomeIntent.custom :: Exception : " + e.getMessage());
        }
    }

    public void applyTheme() {
        try {
            // The theme is saved only when both names are set, yet restartAndWarn runs in every
            // case.
            if (themeName() != null && themeXmlName() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity());
                SharedPreferences.Editor editor = prefs.edit();

                // Stored as name|package|xml, for example "Blue|<this app's package>|claystone".
                // commit writes synchronously, so the value is on disk before the restart step.
                editor.putString(activity().getString(R.string.current_theme_key), themeName() + "|" + activity().getPackageName() + "|" + themeXmlName());
                editor.commit();
            }

            restartAndWarn();

        } catch (Throwable e) {
            Util.logE("WelcomeIntent.applyTheme :: Exception : " + e.getMessage());
        }
    }

    private Boolean content(String id) {
        Boolean result = null;
        // The id is resolved relative to this object through the object graph's lookup.
        ContentVo vo = (ContentVo) objectGraph().findClayObject(this, id);

        if (vo != null) {
            result = vo.enabled();
        } else {
            Util.logE("WelcomeIntent.content :: Cannot find the ContentVo object " + id);
        }

        return result;
    }

    /**
     * Flips the flag of the matching ContentVo and then announces the change. When no object has
     * that id, nothing changes and only an error is logged.
     */
    public void toggle(String id) {
        ContentVo vo = (ContentVo) objectGraph().findClayObject(this, id);

        if (vo != null) {
            vo.toggle();
            objectGraph().dispatchTo(new IntentFieldChangedMessage(this), this);
        } else {
            Util.logE("WelcomeIntent.toggle :: Cannot find the ContentVo object " + id);
        }
    }
}
