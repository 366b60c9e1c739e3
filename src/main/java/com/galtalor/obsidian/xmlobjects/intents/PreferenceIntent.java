/*
 * Binds one entry of the default shared preferences to a list item, with prefType choosing 0
 * boolean, 1 string or 2 integer handling. The constructor resolves the key from the prefKey
 * string resource. When that key is not yet stored, it writes the prefDefaultValue default, so
 * later reads find it. toggle flips only boolean preferences and broadcasts a content-changed
 * message. Without a key, mPrefs stays null, prefValue returns null and toggle does nothing.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of the models for Preference items.
///
public class PreferenceIntent extends ClayIntent
{
    /**
     * Null when no key was resolved; the guards in prefValue and toggle depend on this.
     */
    private SharedPreferences mPrefs;
    private String mKey;
    
    public Object prefValue () 
    {
        Object value = null;
        if (mPrefs == null) return value;
                
        // prefType: 0 = boolean, 1 = string, 2 = integer
        switch (intParam ("prefType"))
        {
        case 0:
            boolean boolPrefValue = mPrefs.getBoolean (mKey, (Boolean) defaultValue ());
            // A false boolean is reported as null, not Boolean.FALSE, so callers can treat any
            // non-null result as on: stored true gives Boolean.TRUE and stored false gives null.
            value = boolPrefValue ? new Boolean (true) : null;
            break;
        case 1: value = mPrefs.getString (mKey, (String) defaultValue ()); break;
        case 2: value = mPrefs.getInt (mKey, (Integer) defaultValue ()); break;
        }
        
        // Any prefType other than 0, 1 or 2 leaves value null.
        return value;
    }
    public String prefDescription () 
    {
        int ref = referenceParam ("prefDescription");
        return ref != 0 ? 
            activity ().getResources ().getString (ref) : 
            params ().stringParam ("prefDescription");
    }
    
    public PreferenceIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
        // The item's id doubles as its intentId.
        intentId (id ());
        
        int keyRef = referenceParam ("prefKey");
        if (keyRef != 0) mKey = activity ().getResources ().getString (keyRef);

        if (mKey == null || mKey.length () == 0)
        {
            Util.logE ("PreferenceIntent :: Preference key (prefKey) not set");
            
            // we can live without, no auto commit
        }
        else
        {
            mPrefs = PreferenceManager.getDefaultSharedPreferences (activity ());
            
            // Seeding only a missing key keeps any value already stored for it.
            if (!mPrefs.contains (mKey))
            {
                SharedPreferences.Editor editor = mPrefs.edit ();
                
                switch (intParam ("prefType"))
                {
                case 0: editor.putBoolean (mKey, (Boolean) defaultValue ()); break;
                case 1: editor.putString (mKey, (String) defaultValue ()); break;
                case 2: editor.putInt (mKey, (Integer) defaultValue ()); break;
                }
                
                // commit writes synchronously, so the seeded default is stored before the
                // constructor returns.
                editor.commit ();
            }
        }
    }
    
    public int intentType () { return 9; }
    public ImageLoaderTask.ImageType imageType () { return ImageLoaderTask.ImageType.none; }
    
    public void toggle ()
    {
        if (intParam ("prefType") != 0 || mPrefs == null) return;
        
        // toggle the current value
        
        Boolean boolPrefValue = mPrefs.getBoolean (mKey, (Boolean) defaultValue ());
        SharedPreferences.Editor editor = mPrefs.edit ();
        // Writes the negation of the current value, or of the default when nothing is stored.
        editor.putBoolean (mKey, !boolPrefValue);
        editor.commit ();
        
        // Broadcast after the commit, so receivers that read prefValue see the new value.
        apks ().broadcastMessage (new IntentContentChangedMessage (this), this);
    }
    
    public String toString ()
    {
        String result = "PreferenceIntent :: " + intentId () + "\n";
        result += "                 " + title () + "\n";
        result += "                 " + defaultValue () + "\n";
        result += "                 " + prefValue () + "\n";
        return result;
    }
    
    private Object defaultValue ()
    {
        Object value = null;
        
        switch (intParam ("prefType"))
        {
        case 0: value = params ().booleanParam ("prefDefaultValue"); break;
        case 1: value = params ().stringParam ("prefDefaultValue"); break;
        case 2: value = params ().intParam ("prefDefaultValue"); break;
        }
        
        return value;
    }
}
