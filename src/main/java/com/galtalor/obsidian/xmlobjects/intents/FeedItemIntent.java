/*
 * Models one feed entry as a ClayIntent. Setters store the description, link, image link and date
 * strings, and the title comes from the superclass. launchDefault hands the link to whatever
 * activity handles ACTION_VIEW. The thumbnail is the superclass image, which imageType marks as a
 * feed thumbnail. The no-argument constructor lets an entry be built empty and then filled through
 * the setters.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of the models for FeedItem items.
///
public class FeedItemIntent extends ClayIntent
{
    // title() mapped from ClayIntent superclass
    private String mDescription;
    private String mLink;
    private String mImageLink;
    private String mDate;
    
    public void description (String value) { mDescription = value; }
    public String description () { return mDescription; }

    public void link (String value) { mLink = value; }
    public String link () { return mLink; }
    
    public void imageLink (String value) { mImageLink = value; }
    public String imageLink () { return mImageLink; }

    public void date (String value) { mDate = value; }
    public String date () { return mDate; }
    
    /**
     * Returns the inherited image, so a feed item keeps no thumbnail of its own beyond what the
     * superclass holds.
     */
    public Bitmap thumbnail () { return image (); }

    public FeedItemIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
    }
    
    public FeedItemIntent () { super (); }
    
    public int intentType () { return 6; }
    public ImageLoaderTask.ImageType imageType () { return ImageLoaderTask.ImageType.feedThumb; }
    
    public void launchDefault ()
    {
        // A null or empty link makes this a no-op, so no intent without data is started.
        if (link () == null || link ().length () == 0) return;
        
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse (link ()));
            activity ().startActivity (intent);
        }
        catch (Throwable t)
        {
            // Failures, such as no activity being able to view the URI, are logged instead of
            // reaching the caller.
            Util.logE ("FeedItemIntent.launchDefault :: Exception : " + t.getMessage ());
        }
    }
    
    public String toString ()
    {
        String result = "FeedItemIntent :: " + intentId () + "\n";
        result += "                 " + title () + "\n";
        result += "                 " + date () + "\n";
        result += "                 " + description () + "\n";
        result += "                 " + link () + "\n";
        result += "                 " + image () + "\n";
        return result;
    }
}
