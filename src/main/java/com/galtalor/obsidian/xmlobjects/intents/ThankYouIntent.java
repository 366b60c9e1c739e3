package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of ThankYou items.
///
public class ThankYouIntent extends ClayIntent
{
    private String mDescription;

    /**
     * Plain stored text, set by the caller and never derived.
     */
    public void description (String value) { mDescription = value; }
    public String description () { return mDescription; }
    
    /**
     * Construct a new ThankYouIntent model
     */
    public ThankYouIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
        // An item of an XmlProvider stack takes its description from the "desc" string reference.
        if (referenceParam ("desc") != 0) description (mContext.getString (referenceParam ("desc")));
    }
    
    public int intentType () { return 17; }
    /**
     * ImageType.none means no image is loaded for thank-you items.
     */
    public ImageLoaderTask.ImageType imageType () { return ImageLoaderTask.ImageType.none; }
}
