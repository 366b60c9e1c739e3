/*
 * Builds a tree of ClayObject nodes from a theme's XML resource, then answers lookups and message
 * dispatch over that tree. load(ConstructorVo) parses the XML depth-first through processNode and
 * drops children excluded by preferences or by their "exclude" param. It then appends stacks and
 * providers built from custom-feed preference entries, merges refOverrides targets and caches a
 * PanelTemplate per intent type. The root, the excluded-children list and the template map are
 * shared state filled in that order; lookups return null until a root exists, and loaded() turns
 * true only after a load produced one.
 */
package com.galtalor.obsidian.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.ThemeVo;
import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.MemUtil;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayFeedProvider;
import com.galtalor.obsidian.xmlobjects.providers.CustomFeedProvider;
import com.galtalor.obsidian.xmlobjects.providers.GoogleProvider;
import com.galtalor.obsidian.xmlobjects.providers.Providers;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;
import com.galtalor.obsidian.xmlobjects.templates.PanelTemplate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class ObjectGraph {

	private ClayActivity              mActivity      = null;
	private ClayObject                mRootNode      = null;
	private boolean                   mLoaded        = false;
	/**
	 * Collects every child that excludeChild drops, from the XML and from custom feeds alike.
	 */
	private ArrayList<ClayObject>     mExcludedChildren;
	private ThemeVo                   mTheme;
	private ConstructorVo             mCtorVo;
	/**
	 * Maps an intent type to the first PanelTemplate whose intentType param equals it; filled by
	 * cacheGlobals.
	 */
	private HashMap<Integer, PanelTemplate>      mPanelTemplates;

	private SharedPreferences         mPreferences;
	private String                    mExcludePrefix = null;
	private String                    mCustomPrefix  = null;
	private String                    mStackPrefix   = null;
	private String                    mProviderPrefix= null;

	public  ArrayList<ClayObject>     excludedChildren() {
		return mExcludedChildren;
	}

	public  ThemeVo                   theme() {
		return mTheme;
	}

	public ObjectGraph(ClayActivity activity, ThemeVo theme) {
		mActivity         = activity;
		mTheme            = theme;
		mPanelTemplates   = new HashMap<Integer, PanelTemplate>();
		mExcludedChildren = new ArrayList<ClayObject>();
		mPreferences      = PreferenceManager.getDefaultSharedPreferences(activity);
		mExcludePrefix    = activity.getString(R.string.excludePrefix);
		mCustomPrefix     = activity.getString(R.string.customFeedPrefix);
		mStackPrefix      = activity.getString(R.string.stackPrefix);
		mProviderPrefix   = activity.getString(R.string.providerPrefix);
	}

	public void load(ConstructorVo ctorVo) {
		try {
			// Must be set before load(), because processNode and the custom-feed builders pass
			// mCtorVo to constructors.
			mCtorVo = ctorVo;

			load();

			if (mRootNode != null) {
				// Overrides are merged before templates are cached, so the cached templates
				// already carry the merged values.
				resolveOverrides();
				cacheGlobals();

				dispatchMessage(new LoadCompleteMessage().ignoreFlow(true));
			}

			if (mRootNode != null) {
				mLoaded = true;
			}
			MemUtil.logHeap();
		} catch(Throwable e) {Util.logE(e, "ObjectGraph.load()");}
	}

	public void dispatchMessage(ClayMessage msg) {
		try {
			if (mRootNode != null)
				mRootNode.dispatchMessage(msg);
		} catch(Throwable e) {Util.logE(e, null);}
	}

	public void dispatchTo(ClayMessage msg, ClayIntent intent) {
		try {
			if (intent != null && mRootNode != null) {
				mRootNode.dispatchTo(msg, intent);
			}
		}
		catch(Throwable e) {Util.logE(e, null);}
	}

	public ClayObject findClayObject(String id) {
		ClayObject found = null;

		if (id != null && mRootNode != null) found = findClayObject(mRootNode, id);

		return found;
	}

	/**
	 * Depth-first pre-order search that returns the first node whose id equals id. id must be
	 * non-null because equals is called on it, which the one-argument overload ensures.
	 */
	public ClayObject findClayObject(ClayObject node, String id) {
		ClayObject found = null;

		if (node == null) {
			found = null;
		} else if (!id.equals(node.id())) {
			// call me for all my children
			for (int i = 0; i < node.children().size() && found == null; i++) {
				found = findClayObject(node.children().get(i), id);
			}
		} else found = node;

		return found;
	}

	public ClayObject findMessageHandler(ClayIntent intent) {
		ClayObject found = null;
		if (intent != null && mRootNode != null) found = findMessageHandler(mRootNode, intent);
		return found;
	}

	/**
	 * Same pre-order search as findClayObject, matching by intent.equals(node.intent()).
	 */
	public ClayObject findMessageHandler(ClayObject node, ClayIntent intent) {
		ClayObject found = null;

		if (node == null) {
			found = null;
		} else if (!intent.equals(node.intent())) {
			for (int i = 0; i < node.children().size() && found == null; i++) {
				found = findMessageHandler(node.children().get(i), intent);
			}
		} else found = node;

		return found;
	}

	public  PanelTemplate panelTemplate(int intentType) {
		return mPanelTemplates.get(intentType);
	}

	public  ClayObject               findFirst(Class<?> objectClass) {
		return findFirstUnder(objectClass, mRootNode);
	}

	public  ClayObject               findFirstUnder(Class<?> objectClass, ClayObject classObject) {
		return findFirstUnder(objectClass, classObject, null);
	}

	public ClayObject               findFirstUnder(Class<?> objectClass, ClayObject classObject,
			ClayObject.IComparator comparator) {

		ClayObject found = null;

		if (classObject != null) {

			// The class must match exactly, so a subclass of objectClass does not match. A node of
			// the right class that the comparator rejects still has its children searched.
			if (classObject.getClass() == objectClass &&
					(comparator == null || comparator.compare(classObject) == 0)) {

				found = classObject;
			}
			else {
				for (ClayObject child : classObject.children()) {
					if ((found = findFirstUnder(objectClass, child, comparator)) != null) break;
				}
			}
		}

		return found;
	}

	public  ClayObject               findFirst(Class<?> objectClass,
			ClayObject.IComparator comparator) {
		return findFirstUnder(objectClass, mRootNode, comparator);
	}

	public boolean loaded() {
		return mLoaded;
	}

	protected void load() {
		// Cleared first so that a failed or skipped load leaves no root from an earlier call.
		mRootNode = null;

		if (mActivity != null && mTheme != null) {
			try {
				ClayApk apk = new ClayApk(mActivity, mTheme.packageName);

				if (apk.context() != null) {
					XmlPullParser  parser = apk.getXml(mTheme.xmlName);
					ClayObject     node   = null;

					// Skips events up to the first START_TAG, parses that whole element as the
					// root and stops; nothing after the root element is read.
					while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							node = processNode(parser,mRootNode,apk, false);
							if (mRootNode == null) mRootNode = node;
							break;
						} else {
							if (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
								parser.next();
							}
						}
					}

					// Runs after parsing, so feeds defined in preferences are appended to the
					// first SceneStacks and Providers nodes in the tree.
					addCustomFeedStacks(findFirst(SceneStacks.class));
					addCustomFeedProviders(findFirst(Providers.class));
				} else {
					Util.logE("QUILLON: THEME IS NOT INSTALLED");
				}
			} catch (Throwable t) {mRootNode = null; Util.logE(t, t.getMessage());}
		} else Util.logE("ObjectGraph.load() - mActivity or mTheme are null");
	}

	private ClayObject processNode(XmlPullParser parser, ClayObject parent, ClayApk apk,
			boolean skipping) throws Exception {

		ClayObject thisNodeObject = null;

		// When the parent could not be built, skipping is true: this element and its subtree are
		// read but not built.
		if (!skipping) {
			thisNodeObject = ObjectFactory.instantiate(mActivity, mCtorVo.apks(), mCtorVo, parser, parent, apk);
		}

		// Steps past this element's START_TAG. Each nested START_TAG goes to a recursive call that
		// reads the child's whole subtree, so the loop stops on this element's own END_TAG.
		parser.next();
		while (parser.getEventType() != XmlPullParser.END_TAG &&
				parser.getEventType() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				ClayObject childNode = processNode(parser, thisNodeObject, apk,
						(thisNodeObject==null) ? true : false);
				if (!excludeChild(childNode) && thisNodeObject != null && childNode != null) {
					thisNodeObject.children().add(childNode);
				}
			} else {
				parser.next();
			}
		}

		// Moves past the END_TAG so the caller's loop resumes at the next sibling event.
		if (parser.getEventType() == XmlPullParser.END_TAG) {
			parser.next();
		}

		return thisNodeObject;
	}

	private void resolveOverrides() { resolveOverrides(mRootNode); }

	private void resolveOverrides(ClayObject node) {
		if (node != null) {
			// A node with a refOverrides id is merged with the node of that id found anywhere in
			// the tree, before the node's own children are visited.
			String refOverrides = node.stringParam("refOverrides");
			if (refOverrides != null) {
				ClayObject overrides = node.objectGraph()
						.findClayObject(refOverrides);
				if (overrides != null) {
					node.merge(overrides);
				} else {
					Util.logE("ClayObject with id: '" + node.id()
							+ "' attempted to refOverrides a ClayObject with id: '"
							+ refOverrides + "' but this was not found.");
				}
			}

			for (int i = 0; i < node.children().size(); i++)
				resolveOverrides(node.children().get(i));
		}
	}

	private void cacheGlobals() {

		// Reads each declared field of Attrs.intentType as an int; for a static field, getInt
		// ignores its argument. Each field has its own try, so a failure on one field does not
		// stop the rest.
		for (int i = 0; i < Attrs.intentType.class.getDeclaredFields().length; i++) {
			try {
				final Field field = Attrs.intentType.class.getDeclaredFields()[i];

				final int intentType = field.getInt(field);

				if (intentType != 0) {
					PanelTemplate template = (PanelTemplate)findFirst(PanelTemplate.class,
							new ClayObject.IComparator() {
						public int compare(ClayObject other) {
							return other.intParam("intentType") == intentType ? 0 : -1;
						}
					});

					if (template != null) {
						mPanelTemplates.put(intentType, template);
					}
					else {
						Util.log("ObjectGraph.cacheGlobals() - unable to find a PanelTemplate (in " +
								"any Apk) for the intentType='" + field.getName() + "'.");
					}
				}
			}
			catch(Throwable e) {Util.logE(e, null);}
		}
	}

	private boolean excludeChild(ClayObject childNode) {
		boolean bExclude = false;

		// A null child counts as excluded but is not added to the excluded list.
		if (childNode == null) {
			bExclude = true;
		} else {
			// A stored preference decides alone: a stored false keeps the node even when its XML
			// sets exclude. Only when no value is stored does the node's "exclude" param decide.
			if (mPreferences.contains(mExcludePrefix + childNode.id())) {
				if (mPreferences.getBoolean(mExcludePrefix + childNode.id(), false)) {
					bExclude = true;
				}
			} else if (childNode.params().booleanParam("exclude")) {
				bExclude = true;
			}

			if (bExclude) {
				Util.log("ObjectGraph :: Excluding: " + Util.beautify(childNode) + " - adding to excluded list");
				excludedChildren().add(childNode);
				bExclude = true;
			}
		}

		return bExclude;
	}

	private void addCustomFeedStacks(ClayObject stacks) {
		try {
			Map<String, ?> items = mPreferences.getAll();

			for(String s : items.keySet()) {
				// Each preference key that contains the custom-feed prefix gives one stack here
				// and one provider in addCustomFeedProviders.
				if (s.contains(mCustomPrefix)) {
					// The id is everything after the first underscore in the key, so a key "a_b_c"
					// gives "b_c". The stack's refProvider uses the same suffix as the provider id
					// built in addCustomFeedProviders, which links the two.
					String id         = s.substring(s.indexOf("_")+1);
					SceneStack   stack = new SceneStack(mActivity, new ClayParams(), mCtorVo, -1);

					stack.parent(stacks);
					stack.id(mStackPrefix + id);

					stack.stringParam("refTemplate", "searchableStackTemplate");
					stack.stringParam("refProvider", mProviderPrefix + id);

					if (!excludeChild(stack)) {
						// Inserts before the current last child. With no children the index is -1,
						// and the add throws into the catch below, ending the loop.
						stacks.children().add(stacks.children().size()-1, stack);
					}
				}
			}
		}
		catch(Throwable e) {
			Util.logE("ObjectGraph.addCustomFeedStacks :: " + e.getMessage());
		}
	}

	private void addCustomFeedProviders(ClayObject providers) {
		try {
			Map<String, ?> items = mPreferences.getAll();

			for(String s : items.keySet()) {
				if (s.contains(mCustomPrefix)) {
					String           id       = mProviderPrefix + s.substring(s.indexOf("_")+1);
					// The stored value is split on "|" into escaped title, escaped url and a flag.
					// A flag that Util.parseBoolean reads as true gives a GoogleProvider, and any
					// other value gives a CustomFeedProvider. A value with fewer than three tokens
					// throws, and the catch ends the loop.
					StringTokenizer  st       = new StringTokenizer(items.get(s).toString(), "|");
					String	         title    = Util.unescapeField(st.nextToken());
					String           url      = Util.unescapeField(st.nextToken());
					ClayFeedProvider provider = null;

					if (Util.parseBoolean(st.nextToken())) {
						provider = new GoogleProvider(mActivity, new ClayParams(), mCtorVo, -1);
					}
					else {
						provider = new CustomFeedProvider(mActivity, new ClayParams(), mCtorVo, -1);
					}

					provider.parent(providers);
					provider.id(id);
					provider.title(title);
					provider.remoteUrl(url);
					provider.intParam("adFrequency", 5);

					if (!excludeChild(provider)) {
						providers.children().add(provider);
					}
				}
			}
		}
		catch(Throwable e) {
			Util.logE("ObjectGraph.addCustomFeedStacks :: " + e.getMessage());
		}
	}
}
