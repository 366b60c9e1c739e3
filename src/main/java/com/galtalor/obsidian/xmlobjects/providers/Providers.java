package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.SceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * Counts completion reports from child providers and tells the activity once all of them have
 * loaded.
 */
public class Providers extends ClayObject
{
    //**********************************************************************
    private int mLoadedCount = 0;
    private boolean mLoaded = false;
    
    //**********************************************************************
    public Providers(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception                                                   
    {
        super(context, params, ctorVo, line);
    }
    
    //**************************************************************************
    @Override
    public boolean propagateToChildren(ClayMessage message)
    {
        // SceneMessages are never propagated to the child providers.
        if(message instanceof SceneMessage)
        {
            return false;
        }
        return true;
    }
    
    //**********************************************************************
    public void notifyComplete(ClayProvider provider)
    {
        // Called by each provider once it has completed loading; when every
        // child has reported, the activity is told that all providers are loaded.
        if(!mLoaded)
        {
            // Calls are counted, not distinct providers, so two reports from one provider count as
            // two.
            mLoadedCount++;
            
            // The equality check fires at most once. With no children the count never equals 0, so
            // providersLoaded is never called.
            if(mLoadedCount == children().size())
            {
                // All of the providers have notified that they've completed loading.
                mLoaded = true;
                
                // mLoaded is set before this call, so any reports that arrive later are ignored.
                activity().providersLoaded(true);
                
                Util.logPM("Providers.notifyComplete :: All providers (" + mLoadedCount + " / " + children().size() + ") loaded.");
            }
        }
    }
}
