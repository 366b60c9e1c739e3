package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of the models for PreferenceButton items.
///
/// A normal PreferenceIntent is a boolean, string or integer type. This PreferenceButtonIntent 
/// is an Intent that will trigger something else. It does not have a key or toggle any 
/// preference value. It just has a title/description and launches an activity. For 
/// example, the select wallpaper preference starts that activity to let you pick a 
/// wallpaper.
///
public class PreferenceButtonIntent extends ClayIntent
{
    public String prefDescription () 
    {
        // A resource reference wins when present. 0 means none, and the literal prefDescription
        // string is used instead.
        int ref = referenceParam ("prefDescription");
        return ref != 0 ?  
            activity ().getResources ().getString (ref) : 
            params ().stringParam ("prefDescription");
    }
    
    /**
     * Returns a resource id, or 0 when prefLogo is not set.
     */
    public int prefLogo () { return referenceParam ("prefLogo"); }
    
    public PreferenceButtonIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
        // A button has no preference key, so it is identified by its own id.
        intentId (id ());
    }
    
    public int intentType () { return 10; }
    public ImageLoaderTask.ImageType imageType () { return ImageLoaderTask.ImageType.none; }
    
    public void launchDefault ()
    {
        try
        {
            // Only the set-wallpaper action is handled; any other prefActivity value does nothing.
            // TextUtils.equals also accepts null.
            if (TextUtils.equals (stringParam ("prefActivity"), Intent.ACTION_SET_WALLPAPER))
            {
                Intent setWallpaperIntent = new Intent (Intent.ACTION_SET_WALLPAPER);
                // The chooser lets the user pick which wallpaper app to use, under a localized
                // title.
                activity ().startActivity (Intent.createChooser (setWallpaperIntent, 
                    mContext.getString (R.string.pref_select_wallpaper)));
            }
        }
        catch (Throwable t)
        {
            Util.logE ("PreferenceButtonIntent.launchDefault :: Exception : " + t.getMessage ());            
        }
    }
}
