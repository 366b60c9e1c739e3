/*
 * Models a music item that stores a path and listens for image loads. Each time a non-null image
 * arrives, it tells its content listener to refresh.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of the models for Music items.
///
public class MusicIntent extends ClayIntent implements ImageLoaderTask.OnImageLoadedListener
{
    private String mPath = null;
    
    public void path (String value) { mPath = value; }
    public String path () { return mPath; }

    public MusicIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
    }
    
    public int intentType () { return 5; }
    
    public void onImageLoaded (Bitmap image, ImageLoaderTask.ImageType imageType)
    {
        // A failed load delivers null, and returning early keeps listeners from redrawing when
        // nothing new arrived.
        if (image == null) return;
        
        Util.logPM ("MusicIntent.onImageLoaded :: " + image);
        // mListener comes from the superclass and may be unset, hence the null check before
        // notifying.
        if (mListener != null) mListener.onContentChanged ();
    }
    
    public String toString ()
    {
        String result = "MusicIntent :: " + intentId () + "\n";
        result += "                 " + title () + "\n";
        result += "                 " + path () + "\n";
        return result;
    }
}
