/*
 * Specialises a feed item for a store app listing. The constructor fills intentId from the asin
 * param, and the link, price, manufacturer, share path and review path from their own params. Each
 * launch method opens one URI with ACTION_VIEW and logs any failure instead of throwing it. The
 * default launch builds a store address from the intentId, while share and reviews open their
 * stored paths.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of StoreApp items.
///
public class StoreAppIntent extends FeedItemIntent
{
    private String mPrice;
    private String mManufacturer;
    private String mSharePath;
    private String mReviewPath;
    
    public void price (String value) { mPrice = value; }
    /**
     * A price of exactly "$0.00" reads back as null, so a free app shows no price, while "$1.99"
     * is returned unchanged.
     */
    public String price () { return TextUtils.equals ("$0.00", mPrice) ? null : mPrice; }

    public void manufacturer (String value) { mManufacturer = value; }
    public String manufacturer () { return mManufacturer; }

    public void sharePath (String value) { mSharePath = value; }
    public String sharePath () { return mSharePath; }
    
    public void reviewPath (String value) { mReviewPath = value; }
    public String reviewPath () { return mReviewPath; }
    
    public StoreAppIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
        // An item of an XmlProvider stack takes its fields from its params; the asin is its intentId.
        intentId (stringParam ("asin"));
        link (stringParam ("link"));
        price (stringParam ("price"));
        manufacturer (stringParam ("manufacturer"));
        sharePath (stringParam ("sharePath"));
        reviewPath (stringParam ("reviewPath"));
    }
    
    public void launchDefault ()
    {
        // The link is only checked for presence; the address opened comes from intentId, not from
        // the link.
        if (link () == null || link ().length () == 0) return;
        
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intentId is appended as the final query value of a fixed store address.
            intent.setData(Uri.parse ("http://www.amazon.com/gp/mas/dl/android?asin=" + intentId ()));
            activity ().startActivity (intent);
        }
        catch (Throwable t)
        {
            Util.logE ("StoreAppIntent.launchDefault :: Exception : " + t.getMessage ());
        }
    }
    
    public int intentType () { return 13; }
    
    public void share ()
    {
        try
        {
            // A missing share path makes share a no-op before any intent is built.
            if (sharePath () == null) return;
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse (sharePath ()));
            activity ().startActivity (intent);
        }
        catch (Throwable t)
        {
            Util.logE ("StoreAppIntent.share :: Exception : " + t.getMessage ());
        }
    }

    public void reviews ()
    {
        try
        {
            // Same guard as share: with no review path, nothing is opened.
            if (reviewPath () == null) return;
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse (reviewPath ()));
            activity ().startActivity (intent);
        }
        catch (Throwable t)
        {
            Util.logE ("StoreAppIntent.reviews :: Exception : " + t.getMessage ());
        }
    }
}
