package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;

///
/// Representation of the models for Folder items.
///
public class FolderIntent extends ClayIntent
{
    private ClayProvider mProvider;
    
    public Object provider () { return mProvider; }
    /**
     * The value must not be null. Assigning a provider always forces it to "expanded", so a stack's
     * provider starts open; a folder listed in a stack is closed by the provider that lists it.
     */
    public void provider (ClayProvider value) 
    { 
        mProvider = value; 
        mProvider.uiState ("expanded");
    }

    public FolderIntent (Context context, ClayParams params, 
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
    }
    
    public int intentType () { return 7; }
    public ImageLoaderTask.ImageType imageType () { return ImageLoaderTask.ImageType.none; }
    
    public void expandOrCollapse ()
    {
        // Without a provider there is nothing to toggle.
        if (mProvider == null) return;
        
        // Any state other than "expanded", including null, becomes "expanded".
        mProvider.uiState ("expanded".equals (mProvider.uiState ()) ? 
            "collapsed" : "expanded");
    }
}
