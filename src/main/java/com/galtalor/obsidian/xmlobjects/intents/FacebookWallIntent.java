package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * It holds one wall post's ids, source and shortened message for display.
 */
public class FacebookWallIntent extends FeedItemIntent
{
    public FacebookWallIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
    }
    
    // Post ID property
    private String mPostId;
    public void postId(String id) { mPostId = id; }
    public String postId() { return mPostId; }
    
    // Source Id property
    private String mSourceId;
    public void sourceId(String id) { mSourceId = id; }
    public String sourceId() { return mSourceId; }
    
    // Source name property
    private String mSourceName;
    public void sourceName(String name) { mSourceName = name; }
    public String sourceName() { return mSourceName; }
    
    // Message Property
    private String mMessage;
    /**
     * Only the ellipsized text is kept; Util.ellipsize is given a limit of 140, and the full
     * message is not stored.
     */
    public void message(String message) {mMessage = Util.ellipsize(message, 140); }
    public String message() { return mMessage; }
    
    /**
     * 14 marks Facebook wall intents for the UI.
     */
    @Override
    public int intentType() { return 14; }
    
    @Override
    public String toString()
    {
        return "FacebookWallIntent :: " + intentId() + "\n";
    }
}
