/*
 * Gathers the stacks a user may hide or restore and opens MoreStacksActivity with them.
 * loadContent loads nothing; it only sets the "more" state and reports completion to Providers at
 * once. more() fills a Bundle in two passes: processVisibleStacks adds each removable SceneStack
 * shown in the scene, keyed by its id, and processExcludedStacks adds each excluded SceneStack,
 * keyed by the exclude prefix plus its id. Both kinds of value take the form
 * "title|refProvider[,dependents]". Any failure while building or launching is only logged.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.activities.MoreStacksActivity;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import java.util.HashMap;

//******************************************************************************
public class MoreStacksProvider extends ClayProvider
{
    //**************************************************************************
    public MoreStacksProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception                                                   
    {
        super(context, params, ctorVo, line);
    }

    //**************************************************************************
    @Override  
    public void loadContent()
    {
        state("more");

        // With no Providers object in the tree, the completion notice is skipped.
        Providers providers = (Providers) apks().findFirst(Providers.class);
        if(providers != null)
        {
            // No async loading of data for this provider.
            providers.notifyComplete(this);
        }
    }

    //**************************************************************************
    @Override
    public void more()
    {
        // Anything thrown, including by startActivity, is logged and no activity is started.
        try
        {
            // Visible entries go in first and excluded ones second; excluded keys carry the
            // prefix, which keeps them apart from visible keys.
            Bundle data = new Bundle();

            // Fill Bundle with visible stacks.
            processVisibleStacks(data);

            // Fill Bundle with excluded stacks.
            processExcludedStacks(data);

            Intent intent = new Intent();
            intent.putExtras(data);
            intent.setClass(activity(), MoreStacksActivity.class);
            activity().startActivity(intent);
        }
        catch(Throwable t)
        {
            Util.logE("MoreStacksProvider.more :: Exception : " + t.getMessage());
        }
    }

    //**************************************************************************
    @Override
    public String moreTitle()
    {
        return activity().getResources().getString(R.string.stack_state_more_stacks);
    }

    //**************************************************************************
    private void processVisibleStacks(Bundle data)
    {
        // Access the scene to find the visible scene stacks.
        SceneStacks sceneStacks = (SceneStacks) apks().findFirst(SceneStacks.class);
        if(sceneStacks != null)
        {
            // Each child is cast to SceneStack; a child of another type throws, which more()
            // catches and logs, leaving the Bundle unsent.
            for(int i = 0; i < sceneStacks.children().size(); i++)
            {
                SceneStack stack = (SceneStack) sceneStacks.children().get(i);
                // The stack whose intent id equals this provider's id is skipped. So is any stack
                // marked "permanent", because it may not be removed.
                if(stack != null)
                {
                    // Do not show this stack.
                    if(TextUtils.equals(stack.intent().id(), id()))
                    {
                        continue;
                    }
                
                    if(stack.booleanParam("permanent"))
                    {
                        // A permanent stack may not be removed.
                        continue;
                    }

                    // Set the provider id in the data bundle and add the current value for the provider.
                    String dependents = stack.stringParam("refProvider")
                                + (stack.paramExists("dependents") ? "," + stack.stringParam("dependents") : "");
                    // A stack with id "s1", intent title "News", refProvider "rss" and dependents
                    // "a,b" gives s1 -> "News|rss,a,b". Without a "dependents" param it gives
                    // "News|rss".
                    data.putString(stack.id(), stack.intent().title() + "|" + dependents);
                }
            }
        }
    }

    //**************************************************************************
    private void processExcludedStacks(Bundle data)
    {
        // The first pass maps each excluded provider's id to its title. The second pass can then
        // label an excluded stack with the title of the provider it references, wherever that
        // provider sits in the list.
        HashMap<String, String> providers = new HashMap<String, String>();
        for(int i = 0; i < apks().excludedChildren().size(); i++)
        {
            ClayObject po = (ClayObject) apks().excludedChildren().get(i);
            if(po instanceof ClayProvider)
            {
                providers.put(po.id(), ((ClayProvider)po).title());
            }
        }

        // This prefix tells the receiving activity which entries are excluded stacks rather than
        // visible ones.
        final String excludePrefix = activity().getString(R.string.excludePrefix);
        for(int i = 0; i < apks().excludedChildren().size(); i++)
        {
            ClayObject po = (ClayObject) apks().excludedChildren().get(i);
            if(po instanceof SceneStack)
            {
                // Set the provider id in the data bundle and add the current value for the provider.
                String dependents = po.stringParam("refProvider") + (po.paramExists("dependents") ? "," + po.stringParam("dependents") : "");
                // Here the title comes from the excluded provider named by refProvider, not from
                // the stack's own intent. An excluded stack "s2" whose refProvider "rss" has the
                // title "Feeds" gives excludePrefix+"s2" -> "Feeds|rss".
                data.putString(excludePrefix + po.id(), providers.get(po.stringParam("refProvider")) + "|" + dependents);
            }
        }
    }
}
