/*
 * Models the status row of a provider's list, holding a state string that starts as "loading".
 * Setting a different state broadcasts a content-changed message. stateTitle turns the current
 * state into the provider's title for it. The action methods pass a tap on to the provider, and
 * remoteSearch first reads the query from the activity's search text view and logs the search to
 * analytics.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.AutoCompleteTextView;

import com.galtalor.R;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;

import java.util.HashMap;

///
/// Representation of the models for ProviderState items.
///
public class ProviderStateIntent extends ClayIntent
{
    private ClayProvider mProvider;
    /**
     * Starting non-null means the first change away from "loading" is broadcast.
     */
    private String mState = "loading";
    
    public Object provider () { return mProvider; }
    public void provider (ClayProvider value) { mProvider = value; }

    /**
     * Construct a new ProviderStateIntent model
     */
    public ProviderStateIntent (Context context, ClayParams params,
        ConstructorVo ctorVo, Integer line) 
    throws Exception
    {
        super (context, params, ctorVo, line);
    }
    
    public int intentType () { return 11; }
    public String state () { return mState; }
    public void state (String value) 
    { 
        String oldState = mState;
        mState = value; 
        
        // Setting the same state again, such as "empty" while already "empty", sends nothing, and
        // a change away from null also sends nothing.
        if (oldState != null && !oldState.equals (mState)) 
        {
            apks ().broadcastMessage (new IntentContentChangedMessage (this), this);
        }
    }

    public String stateTitle ()
    {
        String result = null;
        if (mProvider == null) return result;
        
        // A null provider or an unrecognised state gives null; TextUtils.equals also accepts a
        // null mState.
        if (TextUtils.equals (mState, "loading")) result = mProvider.loadingTitle ();
        else if (TextUtils.equals (mState, "filtered")) result = mProvider.filteredTitle ();
        else if (TextUtils.equals (mState, "filteredEmpty")) result = mProvider.filteredEmptyTitle ();
        else if (TextUtils.equals (mState, "empty")) result = mProvider.emptyTitle ();
        else if (TextUtils.equals (mState, "remotelySearching")) result = mProvider.remotelySearchingTitle ();
        else if (TextUtils.equals (mState, "error")) result = mProvider.errorTitle ();
        else if (TextUtils.equals (mState, "login")) result = mProvider.loginTitle ();
        else if (TextUtils.equals (mState, "refresh")) result = mProvider.refreshTitle ();
        else if (TextUtils.equals (mState, "refreshing")) result = mProvider.refreshingTitle ();
        else if (TextUtils.equals (mState, "refreshed")) result = mProvider.refreshedTitle ();
        else if (TextUtils.equals (mState, "more")) result = mProvider.moreTitle ();
        else if (TextUtils.equals (mState, "touch")) result = mProvider.touchTitle ();
        
        return result;
    }

    public void remoteSearch ()
    {
        try
        {
            AutoCompleteTextView searchInput = (AutoCompleteTextView) activity ().findViewById (R.id.search_src_text);
            
            // Without the search view or a provider there is nothing to search, so no search runs
            // and nothing is logged.
            if (searchInput == null || mProvider == null) return;
            
            mProvider.remoteSearch (searchInput.getText ().toString ());
            
            // The analytics event records the provider id under a key taken from a string
            // resource, after the search has been started.
            HashMap<String, String> flurryValues = new HashMap<String, String> ();
            flurryValues.put (activity ().getString (R.string.flurry_provider_id), mProvider.id ());
            activity ().flurry ().log (activity ().getString (R.string.flurry_search_stack), flurryValues);
        }
        catch (Throwable t)
        {
            // Errors here are logged and the search is abandoned.
            Log.e ("ProviderStateIntent", "remoteSearch error", t);
        }
    }

    public void refresh ()
    {
    	// Exceptions from the provider, including the one raised when no provider is set, stop
    	// here, so a tap never throws to the caller.
    	try
        {
	        mProvider.refresh ();
        }
        catch (Throwable t)
        {
            t.getMessage ();
        }
    }

    public void login ()
    {
        // As in refresh, any exception from the provider or a missing provider ends here.
        try
        {
	        mProvider.login ();
        }
        catch (Throwable t)
        {
            t.getMessage ();
        }
    }

    public void more ()
    {
        try
        {
	        mProvider.more ();
        }
        catch (Throwable t)
        {
            t.getMessage ();
        }
    }

    public void touch ()
    {
        try
        {
	        mProvider.touch ();
        }
        catch (Throwable t)
        {
            t.getMessage ();
        }
    }
}
