package com.galtalor.obsidian.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.providers.ClayFeedProvider;
import com.galtalor.obsidian.xmlobjects.providers.CustomFeedProvider;
import com.galtalor.obsidian.xmlobjects.providers.GoogleProvider;
import com.galtalor.obsidian.xmlobjects.providers.Providers;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

/**
 * Input  : ClayApks - list of all APKs
 * Output : void (fills in the ClayApk's rootNode entries)
 */
public class ApksLoader
{
    private final Context mContext;
    private ClayApks mApks;
    private ConstructorVo mCtorVo;
    private SharedPreferences mPreferences;
    private String mExcludePrefix;
    private String mCustomPrefix;
    private String mStackPrefix;
    private String mProviderPrefix;

    /**
     * The exclude prefix comes from the same string resource MoreStacksActivity uses, so both work
     * on the same preference keys.
     */
    public ApksLoader(Context context, ClayApks clayAPKs, ConstructorVo ctorVo)
    {
        mContext = context;
        mApks = clayAPKs;
        mCtorVo = ctorVo;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mExcludePrefix = context.getString(R.string.excludePrefix);
        mCustomPrefix = context.getString(R.string.customFeedPrefix);
        mStackPrefix = context.getString(R.string.stackPrefix);
        mProviderPrefix = context.getString(R.string.providerPrefix);
    }

    protected void load()
    {
        if (mContext!=null) {
            // The whole load holds the lock on mApks. Other code synchronizing on it never sees
            // rootNodes or excludedChildren half filled.
            synchronized (mApks)
            {
                for (ClayApk apk : mApks)
                {
                    // Each APK has its own try. A failure is logged, the remaining APKs still
                    // load, and the failing APK's rootNode is left as it was.
                    try
                    {
						if (apk.context()!=null)
						{	                
		                    Resources res = apk.context().getResources();
		                    // Looks up res/xml/claystone.xml inside the APK's own package. An id
		                    // of 0 means it is absent, and the APK is skipped.
		                    int id = res.getIdentifier("claystone", "xml", apk.packageName());

		                    if (id==0)
		                    {
		                        Util.logE("ClayApk(" + apk.packageName() + ") has no claystone.xml resource. Ignoring it.");
		                        continue;
		                    }

		                    Util.log("ApksLoader :: Loading object graph from APK: " + apk.packageName());

		                    // build the objects
		                    android.content.res.XmlResourceParser parser = apk.context().getResources().getXml(id);
		                    ClayObject rootNode = null;
		                    try
		                    {
		                    // Skips to the first start tag. Only that first top-level element and
		                    // its subtree become the root node.
		                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
		                    {
		                        if (parser.getEventType() == XmlPullParser.START_TAG)
		                        {
		                            rootNode = processNode(parser, null, apk, false);
		                            break;
		                        }
		                        if (parser.getEventType() != XmlPullParser.END_DOCUMENT)
		                            parser.next();
		                    }

		                    apk.rootNode(rootNode);
		                    }
		                    finally
		                    {
		                        parser.close();
		                    }
		                }
	                }
                    catch(Throwable t)
                    {
                        Util.logE(t, t.getMessage());
                    }
                }

                // the feeds CustomFeedsActivity saved become stacks once, after every root node is built
                addCustomFeeds(mApks.findFirst(SceneStacks.class), mApks.findFirst(Providers.class));
            }
        }
        else
        {
            Util.logE("ApksLoader.load() - mContext is null");
        }
    }
    
    /**
     * recurses thru the xml hierarchy and instantiate ClayObjects
     * 
     * @param parser xml parser
     * @param parent nodes parent
     * @param xmlApk APK in which we found this
     * @param parentFailed true if the parent could not be instantiated
     * @return the instantiated object, or null
     * @throws Exception
     */
    private ClayObject processNode(XmlPullParser parser, ClayObject parent, ClayApk xmlApk, boolean parentFailed) throws Exception
    {
        ClayObject thisNodeObject = null;
        
        // optimization - instantiate the object, unless the parent was excluded, in which case ignore the sub tree
        if (!parentFailed)
        {
            thisNodeObject = ObjectFactory.instantiate(mContext, mApks, mCtorVo, parser, parent, xmlApk);
        }

        parser.next(); // move down the tree

        // keep going through child nodes...
        ClayObject childNode = null;
        while (parser.getEventType() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                // A child of a null node is told its parent failed, so the skipping carries down
                // the subtree.
                childNode = processNode(parser, thisNodeObject, xmlApk, (thisNodeObject==null) ? true : false);
                // Only children are tested for exclusion; the root node is always kept. An
                // excluded child is fully built first, then left out of its parent's children.
                if (childNode!=null && !excludeChild(childNode))
                {
                    if (thisNodeObject!=null)
                        thisNodeObject.children().add(childNode);
                }
            }
            else if (parser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                parser.next();
            }
        }

        if (parser.getEventType() == XmlPullParser.END_TAG)
        {
            parser.next();
        }

        return thisNodeObject;
    }
    
    /**
     * decides if we should ignore the child node based upon preferences and/or its "exclude" parameter
     * 
     * @param childNode node to check
     * @return true if we were told to exclude this child
     */
    private boolean excludeChild(ClayObject childNode)
    {
        boolean bExclude = false;
        if (mPreferences.contains(mExcludePrefix+childNode.id()))
        {
            // use preference settings...
            if (mPreferences.getBoolean(mExcludePrefix+childNode.id(), false))
                bExclude = true;
        }
        else
        {
            // use the "exclude" parameter of the claystone.xml file
            if (childNode.params().booleanParam(Attrs.param.exclude))
                bExclude = true;
        }
        
        if (bExclude)
        {
            // if we are going to exclude, populate the "ignored" list
            Util.log("ApksLoader :: Excluding: " + Util.beautify(childNode) + " - adding to excluded list");
            mApks.excludedChildren().add(childNode);
            bExclude = true;
        }
        
        return bExclude;
    }

    /**
     * adds a stack and its provider for each preference CustomFeedsActivity saved: key customFeedPrefix_id,
     * value "title|url|isGoogle[|keywords]", each text field escaped with Util.escapeField
     * 
     * @param stacks the SceneStacks node (each stack goes before its last child)
     * @param providers the Providers node
     */
    private void addCustomFeeds(ClayObject stacks, ClayObject providers)
    {
        try
        {
            Map<String, ?> items = mPreferences.getAll();
            for (String key : items.keySet())
            {
                if (key.contains(mCustomPrefix))
                {
                    String id = key.substring(key.indexOf("_")+1);
                    StringTokenizer st = new StringTokenizer(items.get(key).toString(), "|");
                    String title = Util.unescapeField(st.nextToken());
                    String url = Util.unescapeField(st.nextToken());
                    ClayFeedProvider provider = Util.parseBoolean(st.nextToken())
                            ? new GoogleProvider(mContext, new ClayParams(), mCtorVo, -1)
                            : new CustomFeedProvider(mContext, new ClayParams(), mCtorVo, -1);
                    provider.parent(providers);
                    provider.id(mProviderPrefix + id);
                    provider.title(title);
                    provider.remoteUrl(url);
                    provider.intParam("adFrequency", 5);
                    if (!excludeChild(provider))
                        providers.children().add(provider);

                    SceneStack stack = new SceneStack(mContext, new ClayParams(), mCtorVo, -1);
                    stack.parent(stacks);
                    stack.id(mStackPrefix + id);
                    stack.stringParam(Attrs.param.refTemplate, "searchableStackTemplate");
                    stack.stringParam(Attrs.param.refProvider, provider.id());
                    if (!excludeChild(stack))
                        stacks.children().add(stacks.children().size()-1, stack);
                }
            }
        }
        catch(Throwable t)
        {
            Util.logE(t, "ApksLoader.addCustomFeeds");
        }
    }
}
