/*
 * Drives a welcome sequence whose panels are WelcomeIntent children, and exposes the current
 * panel's prompt state as a field of the provider. loadContent marks the provider ready and can
 * append theme panels built from an "additional_themes" string resource. It then reports
 * completion to Providers, copies the first child's prompt state, and announces that the children
 * changed. When the active panel changes, the prompt state follows that panel's WelcomeIntent, and
 * each change is dispatched as an IntentFieldChangedMessage. skip restarts through restartAndWarn.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.galtalor.obsidian.messages.ActivePanelChangedMessage;
import com.galtalor.obsidian.messages.IntentChildrenChangedMessage;
import com.galtalor.obsidian.messages.IntentFieldChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.WelcomeIntent;

import java.util.StringTokenizer;

public class WelcomeProvider		extends	ClayProvider {
									
	//-------------------------------------------------------
	private String				mPromptState;
	
	//-------------------------------------------------------
    /**
     * @param context
     */
    public WelcomeProvider(Context context, ClayParams clayParams, ConstructorVo constructorVo, Integer line) throws Exception {
        super(context, clayParams, constructorVo, line);
     }
	
	//-------------------------------------------------------
	public void promptState(String s) {
		// Every set dispatches the field-changed message to this provider, even when the value is
		// unchanged.
		mPromptState = s;
		objectGraph().dispatchTo(new IntentFieldChangedMessage(this), this);
	}
	
	//-------------------------------------------------------
	public String promptState() {
		return mPromptState;
	}
	
	//-------------------------------------------------------
	/**
	 * @see ClayProvider#loadContent()
	 */
	@Override
	public void loadContent() {
		// No background task is started; the provider is ready as soon as loadContent runs.
		state("ready");
		
		// Theme panels are added only when the showThemes parameter is true.
		if (booleanParam("showThemes"))
		{
			loadThemes();
		}
		
		// Providers is told this provider is complete before the prompt state and the
		// children-changed message go out.
		Providers	providers	= (Providers) objectGraph().findFirst(Providers.class);
		
		if (providers != null) {
			providers.notifyComplete(this);
		}
		
		//Take the prompt state from the first child
		WelcomeIntent	wi	= (WelcomeIntent) children().get(0);
		if (wi != null) {
			promptState(wi.promptState());
		}
		
		objectGraph().dispatchTo(new IntentChildrenChangedMessage(this), this);
 	}
	
	//-------------------------------------------------------
	public void skip() {
		restartAndWarn();
	}

	//-------------------------------------------------------
	/**
	 * @param msg
	 */
	@Override
	protected void onActivePanelChanged(ActivePanelChangedMessage msg) {
		super.onActivePanelChanged(msg);
		
		try {
			// With no active intent the prompt state stays as it was. An active intent that is not
			// a WelcomeIntent fails the cast, and the failure is only logged.
			if (msg.activeIntent() != null) {
				WelcomeIntent	wi	= (WelcomeIntent) msg.activeIntent();
				promptState(wi.promptState());
 			}
		}
		catch (Throwable t) {
			Util.logE("WelcomeProvider.onActivePanelChanged :: " + t.getMessage());
		}
	}
	
	//-------------------------------------------------------
    private void loadThemes()
    {   
        try 
        {
    		PackageManager 	manager 	= activity().getPackageManager();
    		// Resources are read for this app's own package, so the theme list comes from its own
    		// string resources.
    		Resources 		resources 	= manager.getResourcesForApplication(activity().getPackageName());
    		
    		if (resources != null)
    		{	  
    		    int id = resources.getIdentifier("additional_themes",  "string",  activity().getPackageName());
                // getIdentifier returns 0 when the resource does not exist, and then no theme
                // panels are added.
                if (id != 0) 
                {
                    final String 	more 		= resources.getString(id);
                    
                    //Format is title|xmlName;title|xmlName
                    StringTokenizer	themes		= new StringTokenizer(more, ";");
                    StringTokenizer	st			= null;
                    String			name		= null;
                    String			xmlName		= null;
                    
                    while (themes.hasMoreTokens()) {
                    	// For "Dark|dark;Light", the first entry gives name Dark and xmlName dark,
                    	// while "Light" has no xmlName and is skipped.
                    	st		= new StringTokenizer(themes.nextToken(), "|");
                    	name	= null;
                    	xmlName	= null;
                    	
                    	if (st.hasMoreTokens()) {
                        	name	= st.nextToken();
                    	}
                    	if (st.hasMoreTokens()) {
                        	xmlName	= st.nextToken();
                    	}
                    	
                    	if ((name != null) && (xmlName != null)) {
                    		ClayParams				params	= new ClayParams();
                    		params.put("refPanelTemplate", "welcomeThemePanel");
                    		// Theme panels start with prompt state "2"; the last child is switched
                    		// to "0" below.
                    		params.put("promptState", "2");
                    		
							WelcomeIntent wi = new WelcomeIntent(mContext, 
									params,
									new ConstructorVo(activity(), objectGraph(), scene()), -1);
               				
                    		// The theme name serves as intent id, title and theme name.
                    		wi.intentId(name);
                    		wi.title(name);
                    		wi.themeName(name);
                    		wi.themeXmlName(xmlName);
                    		
                    		// A drawable named "theme_" plus the xml name, such as theme_dark,
                    		// becomes the panel's image when it exists.
                    		int resId = resources.getIdentifier("theme_" + xmlName, "drawable", activity().getPackageName());
                    		if(resId > 0)
                    		{
                    			wi.drawable(resId);
               				}
                    		
                    		// The insert position comes from getAddIndex rather than the end of
                    		// the list.
                    		children().add(getAddIndex(children()), wi);
                    	}
                    }
                    
                    //handle the changed prompt state on the last child
                    int		i		= children().size() - 1;
                    // Once the resource exists, the last child gets "0" in its params whether or
                    // not any theme entry was valid. With no valid entries, that child is the last
                    // declared child.
                    WelcomeIntent		wi1		= (WelcomeIntent) children().get(i);
                    
                    if (wi1 != null) {
                    	wi1.params().put("promptState", "0");
                    }
                }
    		    
    		    
    		}
	   } 
	   catch (Throwable t) 
	   {
	       Util.logE("WelcomeProvider.loadThemes() :: EXCEPTION:" + t.toString());
	   }	    
    }	

}
