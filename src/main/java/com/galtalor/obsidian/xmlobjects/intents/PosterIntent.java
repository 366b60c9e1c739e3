/*
 * Specialises a feed item for poster entries built from params. The constructor copies the
 * description, the link and the customBrowser flag, and the link also becomes the intentId.
 * Launching opens the link through an in-app web activity when customBrowser is set, and through
 * any ACTION_VIEW handler otherwise.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galtalor.obsidian.activities.AmazonWebActivity;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of the models for Poster items.
///
public class PosterIntent extends FeedItemIntent
{
    private boolean mCustomBrowser;
    
    public boolean customBrowser () { return mCustomBrowser; }
    public void customBrowser (boolean value) { mCustomBrowser = value; }

    public PosterIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
	super (context, params, ctorVo, line);
	// An item of an XmlProvider stack takes its fields from its params; the link is its intentId.
	description (stringParam ("description"));
	link (stringParam ("link"));
	customBrowser (booleanParam ("customBrowser"));
	// Must follow link(...), since intentId is read from the link just stored.
	intentId (link ());
    }
    
    public int intentType () { return 12; }
    
    public void launchDefault ()
    {
        if (link () == null || link ().length () == 0) return;
        
        try
        {
            Intent intent = new Intent (Intent.ACTION_VIEW);
	    // setClass makes the intent explicit, so the system does not pick a handler; the data URI
	    // is still attached on the next line.
	    if (customBrowser ()) intent.setClass (activity (), AmazonWebActivity.class);
	    intent.setData(Uri.parse (link ()));
            activity ().startActivity (intent);
        }
        catch (Throwable t)
        {
            Util.logE ("PosterIntent.launchDefault :: Exception : " + t.getMessage ());            
        }
    }
}
