/*
 * Base node of a tree built from XML elements, each holding string attributes in a ClayParams map,
 * a parent link, children and an optional 3D container. Messages travel the tree through
 * dispatchMessage or broadcastMessage, which call onMessage before or after the children.
 * onMessage routes each message type to an overridable onXXX hook. The tree can be cloned, merged,
 * reparented and have its ids and references suffixed so copies stay distinct. Dirty state and the
 * active intent are kept per node and set by the message routing.
 */
package com.galtalor.obsidian.xmlobjects;

import android.content.Context;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.core.Animation;
import com.galtalor.obsidian.core.ClayApks;
import com.galtalor.obsidian.core.Transform;
import com.galtalor.obsidian.messages.ActivePanelChangedMessage;
import com.galtalor.obsidian.messages.ActiveStackChangedMessage;
import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.DetectTouchMessage;
import com.galtalor.obsidian.messages.FlowChangedMessage;
import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.IntentChildrenChangedMessage;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.messages.IntentFieldChangedMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.PaintMessage;
import com.galtalor.obsidian.messages.ResolveSwitchMessage;
import com.galtalor.obsidian.messages.UninitSceneMessage;
import com.galtalor.obsidian.messages.UnloadMessage;
import com.galtalor.obsidian.messages.UpdateIntentMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.core.Scene;

public class ClayObject
implements Cloneable
{
	public static String NAMESPACE = "http://schemas.android.com/apk/res/com.galtalor.obsidian"; //$NON-NLS-1$
	
    private ClayObject                      mParent          			= null;
    /**
     * A copy-on-write list lets dispatch loops walk a snapshot of the children even if a handler
     * adds or removes children meanwhile.
     */
    private CopyOnWriteArrayList<ClayObject>mChildren       			= null;
    private Animation						mAnimation;
    /**
     * Marks only this node; dirty() also reports true when any descendant is dirty.
     */
    private Boolean							mIsDirty					= false;
    protected Context                   	mContext         			= null;
    private ClayParams                      mParams;
    private ClayActivity                    mActivity;
    private Scene                           mScene;
    private ClayApks                        mApks;
    /**
     * Null means this node has no 3D object of its own, and minObject() then borrows the nearest
     * ancestor's.
     */
    protected Object3dContainer             mMinObject       			= null;
    private int                         	mLineNumber;
    private ClayIntent                     	mIntent;      // set by load-complete and update-intent messages
    
    public ClayObject(Context context, ClayParams params, ConstructorVo ctorVo, Integer lineNum)
    throws Exception
    {
    	mContext = context;
    	
        mParams  = params;
        mActivity = ctorVo.context();
        mScene   = ctorVo.scene();
        mApks       = ctorVo.apks();
        mLineNumber = lineNum;
        mChildren = new CopyOnWriteArrayList<ClayObject>();
    }
    
    /**
     * Leaves context, activity, scene and apks null; only params and the children list are ready.
     */
    public ClayObject()
    {
        mParams = new ClayParams();
        mChildren = new CopyOnWriteArrayList<ClayObject>();
    }
    
    public ClayObject parent()
    {
        return mParent;
    }
    public void parent(ClayObject val)
    {
        mParent = val;
    }
    
    public CopyOnWriteArrayList<ClayObject> children()
    {
        return mChildren;
    }
    
    public String id()
    {
        return params().get("id"); //$NON-NLS-1$
    }
    public void id(String name)
    {
        params().put("id", name); //$NON-NLS-1$
    }
    
    public ClayParams params()
    {
        return mParams;
    }
    public void params(ClayParams params)
    {
    	mParams = params;
    }
    
    public ClayActivity activity()
    {
        return mActivity;
    }

    public Scene scene()
    {
        return mScene;
    }
    
    public ClayApks apks()
    {
        return mApks;
    }
    
    /**
     * Returns the same instance as apks().
     */
    public ClayApks objectGraph()
    {
        return mApks;
    }
    
    public Context context()
    {
        return mContext;
    }
    
    public Object3dContainer minObject()
    {
        // Walks up parent links until a node with its own container is found.
        return mMinObject != null ? mMinObject : parent().minObject( );
    }

    public ClayIntent intent()
    {
    	return mIntent;
    }
    
    public void intent(ClayIntent val)
    {
        mIntent = val;
    }
    
    /**
     * The object counts as dirty when it is marked dirty itself
     * or when any of its children is dirty.
     */
    public void dirty(Boolean val)
    {
    	mIsDirty = val;
    }
    /**
     * Checks recursively: a clean node with a dirty grandchild still returns true. Null children
     * are skipped.
     */
    public boolean dirty()
    {
    	if(mIsDirty)
    		return true;
    	for(ClayObject co : children())
    		if(co != null && co.dirty())
    			return true;
    	return false;
    }
    
    public ConstructorVo ctorVo()
    {
    	return new ConstructorVo(activity(), apks(), scene());
    }

	public String stringParam(String key) 
	{
		return params().stringParam(key);
	}
	public void stringParam(String key, String val)
	{
		params().put(key, val);
	}
	public int intParam(String key) 
	{
		return params().intParam(key);
	}
	public void intParam(String key, int val)
	{
		// Numbers are stored as their decimal text and parsed back by the matching ClayParams
		// getter.
		params().put(key, "" + val);
	}
	public float floatParam(String key) 
	{
		return params().floatParam(key);
	}
	public void floatParam(String key, float val)
	{
		params().put(key, "" + val);
	}
	public double doubleParam(String key) 
	{
		return params().doubleParam(key);
	}
	public void doubleParam(String key, double val)
	{
		params().put(key, "" + val);
	}
	public boolean booleanParam(String key) 
	{
		return params().booleanParam(key);
	}
	public void booleanParam(String key, boolean val)
	{
		params().put(key, val ? "true" : "false");
	}
	public long longParam(String key) 
	{
		return params().longParam(key);
	}
	public void longParam(String key, long val)
	{
		params().put(key, "" + val);
	}
	public int colorParam(String key) 
	{
		return params().colorParam(key);
	}
	public void colorParam(String key, int val)
	{
		// Writes eight lowercase hex digits with the alpha first, e.g. 0xFF00FF00 becomes
		// "#ff00ff00".
		params().put(key, "#" + String.format("%08x", val));
	}
	public int referenceParam(String key) 
	{
		return params().referenceParam(key);
	}
	public void referenceParam(String key, int val)
	{
		params().put(key, "" + val);
	}
	public boolean paramExists(String key)
	{
		return params().exists(key);
	}
	
	/**
	 * Depth-first walk of this subtree. childrenFirst picks pre-order, where this node's onMessage
	 * runs before its children's, or post-order, where it runs after. The depth counter is changed
	 * only when logging, so log lines indent by nesting.
	 */
	public final void dispatchMessage(ClayMessage amsg)
	{
		
	   	if(amsg.logging())
	   		amsg.depth(amsg.depth() + 1);
	   	
		if (!amsg.childrenFirst()) {
			if (amsg.logging())
				Util.logMSG(amsg.depth(), "> dispatch calling " + Util.beautify(this) + ".onMessage(" + Util.beautify(amsg) + ")");
			onMessage(amsg);
		}
		
		// ignoreFlow forces descent even when a subclass's propagateToChildren returns false for
		// this message.
		if ( amsg.ignoreFlow() || propagateToChildren(amsg)) {
		    for (ClayObject child : children())
		        if (child != null)
		            child.dispatchMessage(amsg);
		}
		
		if (amsg.childrenFirst()) {
			if (amsg.logging())
				Util.logMSG(amsg.depth(), "> dispatch calling " + Util.beautify(this) + ".onMessage(" + Util.beautify(amsg) + ")");
	        onMessage(amsg);
		}
		
		if (amsg.logging())
        	amsg.depth(amsg.depth() - 1);
	}
	
	/**
	 * Unlike dispatchMessage, this skips this node's own onMessage and the propagateToChildren
	 * check. It sends the message to each direct child, which then dispatches through its own
	 * subtree.
	 */
	public final void dispatchMessageToChildren(ClayMessage msg)
	{
		for(ClayObject child : mChildren){
			child.dispatchMessage(msg);
		}
	}
	
    /**
     * Like dispatchMessage, but only nodes whose current intent equals the given one handle the
     * message. The given intent must not be null, since equals is called on it.
     */
    public void broadcastMessage(ClayMessage amsg, ClayIntent intent)
    {
        if (!amsg.childrenFirst() && intent.equals(intent())) {       	
        	if(amsg.logging()){
        		amsg.depth(amsg.depth() + 1);
        		Util.logMSG(amsg.depth(), "> broadcast calling " + Util.beautify(this) + ".onMessage(" + Util.beautify(amsg) + ") : "+ Util.beautify(intent));
        	}
        	onMessage(amsg);
        }
    

        // Descent does not depend on a match, so a matching node deep below a non-matching parent
        // is still reached.
        if (amsg.ignoreFlow() || propagateToChildren(amsg)) {
            for (ClayObject child : children())
                if (child != null)
                    child.broadcastMessage(amsg, intent);
        }

        if (amsg.childrenFirst() && intent.equals(intent())) {
        	if(amsg.logging()){
        		amsg.depth(amsg.depth() + 1);
        		Util.logMSG(amsg.depth(), "> broadcast calling " + Util.beautify(this) + ".onMessage(" + Util.beautify(amsg) + ") : "+ Util.beautify(intent));
        	}
        	onMessage(amsg);
        }
        
        // Depth is raised only on the branches where the intent matched, so it is lowered under
        // the same test.
        if(amsg.logging() && intent.equals(intent()))
        	amsg.depth(amsg.depth() - 1);
    }
    
    /**
     * Routes by runtime type through an if/else chain, so each message reaches at most one hook.
     * IntentFieldChanged and IntentChildrenChanged messages are turned into a new
     * IntentContentChangedMessage built from this node's current intent.
     */
    public final void onMessage(ClayMessage msg)
    {
    	if (msg instanceof UpdateSceneMessage)
    	{
    		onUpdateScene((UpdateSceneMessage) msg);
    		// The animation advances after the node's own update hook, on every
    		// UpdateSceneMessage.
    		if (mAnimation != null)
    			mAnimation.onUpdateScene();
    	}
		else if (msg instanceof PaintMessage)
			onPaint((PaintMessage) msg);
		else if (msg instanceof InitSceneMessage)
			onInitScene((InitSceneMessage) msg);
		else if (msg instanceof LoadCompleteMessage) {
		    // The intent is stored before the hook runs, so onLoadComplete and later broadcasts
		    // see it.
		    intent(((LoadCompleteMessage) msg).intent());
			onLoadComplete((LoadCompleteMessage) msg);
		}
		else if (msg instanceof DetectTouchMessage)
			onIntersect((DetectTouchMessage) msg);
		else if (msg instanceof UnloadMessage)
			onUnload((UnloadMessage) msg);
		else if (msg instanceof UninitSceneMessage)
			onUninitScene((UninitSceneMessage) msg);
		else if (msg instanceof UpdateIntentMessage) {
		    intent(((UpdateIntentMessage) msg).intent());
		    // Marks this node dirty ahead of the hook, so parents report dirty() true until
		    // something clears it.
		    dirty(true);
			onUpdateIntent((UpdateIntentMessage) msg);
		}
		else if (msg instanceof IntentContentChangedMessage)
			onIntentContentChanged((IntentContentChangedMessage) msg);
        else if (msg instanceof FlowChangedMessage)
            onFlowChanged((FlowChangedMessage) msg);
		else if (msg instanceof ResolveSwitchMessage)
			onResolveSwitchMessage((ResolveSwitchMessage) msg);
		else if (msg instanceof ActiveStackChangedMessage)
			onActiveStackChanged((ActiveStackChangedMessage) msg);
		else if (msg instanceof ActivePanelChangedMessage)
			onActivePanelChanged((ActivePanelChangedMessage) msg);
		else if (msg instanceof IntentFieldChangedMessage || msg instanceof IntentChildrenChangedMessage)
			onIntentContentChanged(new IntentContentChangedMessage(intent()));
    }
    
    /**
     * Always throws, with the package and XML line prefix; it never returns a value.
     */
    public float throwClayApkException(String s)
    throws Exception
    {
        throw new Exception(getErrorPreString() + s);
    }
    
    public void logError(String amsg)
    {
    	Util.logE(getErrorPreString() + Util.safeStr(amsg));
    }
    
    public void logGraph()
    {
    	Util.log("--------------------------");
    	logGraph(0);
    	Util.log("--------------------------");
    }
    
    public void logGraph(int offset)
    {
    	// A new char array is all '\0', so replacing those gives offset*2 spaces; offset 3 gives
    	// six.
    	String pre = new String(new char[offset * 2]).replace("\0", " ");
    	
    	// Cuts the fully qualified class name after its last dot, leaving the simple name as a
    	// pseudo-XML tag.
    	String ptr = pre + "<" + getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
    	
    	// Params
    	Iterator<Map.Entry<String,String>> iter = mParams.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,String> pairs = iter.next();
            
            ptr += " " + pairs.getKey() + "=\"" + pairs.getValue() + "\"";
        }
        
        // mMinObject
        if(mMinObject != null)
        	ptr += " mMinObject=\"{" +mMinObject +":" + Util.safeStr(mMinObject.name()) + "}\"";
        
        // A childless node closes itself with "/>". Otherwise a matching closing tag is printed
        // after the children.
        ptr += mChildren.size() == 0 ? "/>" : ">";
        
        Util.log(ptr);
        
        // Children
        for(ClayObject child : mChildren)
        	child.logGraph(offset + 1);
        
        if(mChildren.size() > 0)
        	Util.log(pre + "</" + getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + ">");
    }

    /**
     * Records each Object3d already printed during one log3dGraph() run. It exists only during
     * that public call, so the protected overload must not be entered directly.
     */
    private HashMap<Object, Boolean> m3dGraphMap;
    
    public void log3dGraph()
    {
    	Util.log("--------------------------");
    	m3dGraphMap = new HashMap<Object, Boolean>();
    	log3dGraph(0, mMinObject);
    	m3dGraphMap = null;
    	Util.log("--------------------------");
    }
    
    protected void log3dGraph(int offset, Object3d o3d)
    {
    	if (o3d != null) {
    		// An object met a second time, shared by two containers or reached through a cycle, is
    		// printed to the error log instead.
    		boolean errorTime = m3dGraphMap.containsKey(o3d);
    		m3dGraphMap.put(o3d, true);
    		
	    	String pre = new String(new char[offset * 2]).replace("\0", " ");
	    	
	    	String ptr = new String("");
	    	
	    	ptr = pre + "{" + o3d +":" + Util.safeStr(o3d.name());
	    	
	    	if(o3d instanceof Object3dContainer){
	    		Object3dContainer o3dc = (Object3dContainer)o3d;
	    		ptr += o3dc.numChildren() == 0 ? "/}" : "}";
	    		if (errorTime)
	    			Util.logE(ptr);
	    		else
	    			Util.log(ptr);
	    		for(int i = 0; i < o3dc.numChildren(); i++)
	    			log3dGraph(offset + 1, o3dc.getChildAt(i));
	    		
	    		if(o3dc.numChildren() > 0)
	    			if (errorTime)
	        			Util.logE(pre + "{/" + Util.safeStr(o3d.name()) + "}");
	        		else
	        			Util.log(pre + "{/" + Util.safeStr(o3d.name()) + "}");
	    	}
	    	else{
	    		ptr += "/}";
    			if (errorTime)
	    			Util.logE(ptr);
	    		else
	    			Util.log(ptr);
	    	}
    	}
    }
    
    /**
     * Needs this node's own container; the Animation created here is advanced from onMessage on
     * each UpdateSceneMessage.
     */
    public void translateTo(Transform target_transform)
    {
        if (mMinObject == null) {
            logError("translateTo(" + target_transform + ") - this ClayObject has no mMinObject. Add one if you wish to animate this ClayObject.");
        }
        else {
            mAnimation = new Animation(this, target_transform);
        }
    }
    
    public Transform transform()
    {
    	// Builds a Transform from the container's current position, rotation and scale; null when
    	// the node has no container of its own.
    	return mMinObject == null ? null : new Transform(mMinObject.position(), mMinObject.rotation(), mMinObject.scale());
    }
    
    // onXXXXX methods to be overridden by each subclass. onMessage, above, will call the appropriate method for the given message
    
    protected void onUpdateScene(UpdateSceneMessage msg) {  }
    protected void onPaint(PaintMessage msg) {  }
    protected void onInitScene(InitSceneMessage msg) { }
    protected void onLoadComplete(LoadCompleteMessage msg) {  }
    protected void onIntersect(DetectTouchMessage msg) { }
    protected void onUpdateIntent(UpdateIntentMessage msg) {  }
    protected void onIntentContentChanged(IntentContentChangedMessage msg) { }
    protected void onFlowChanged(FlowChangedMessage msg) { }
    protected void onResolveSwitchMessage(ResolveSwitchMessage msg) { }
    protected void onActiveStackChanged(ActiveStackChangedMessage msg) { }
    protected void onActivePanelChanged(ActivePanelChangedMessage msg) { }
    protected void onUninitScene(UninitSceneMessage msg) { }
    protected void onUnload(UnloadMessage msg) { }
    
    /**
     * Default lets every message reach children; subclasses return false to cut a subtree off
     * unless the message sets ignoreFlow.
     */
    protected boolean propagateToChildren(ClayMessage msg)
    {
    	return true;
    }
    
	@Override
	public ClayObject clone() {
		try
        {
            ClayObject out;
            // Object.clone copies fields shallowly, so parent, animation, intent and context are
            // shared with the original until replaced below.
            out = (ClayObject) ClayObject.super.clone();
            // The copy gets a fresh empty container, not a copy of the original's 3D contents or
            // transform.
            if(mMinObject != null)	out.createMinObject();
            out.params(mParams.clone());
            // Replaces the shared list, then fills it with deep clones; those clones still point
            // at their old parents until reparentChildren() is run.
            out.mChildren = new CopyOnWriteArrayList<ClayObject>();
            
            for(ClayObject child : mChildren)
                out.children().add(child.clone());
            
            return out;
        }
        catch(Throwable tt)
        {
            // Any failure is logged and null is returned instead of throwing.
            Util.logE(tt, null);
            return null;
        }
	}
	
	/**
	 * Copies the other node's attributes only where this node lacks the key, so existing values
	 * win; id and baseClass are never copied. The other node's children are appended as the same
	 * instances, not copies.
	 */
	public void merge(ClayObject other)
	{
	    for (Map.Entry<String, String> entry : other.params().entrySet()) {
            if (isAttributeMergable(entry.getKey())) {
                if (! params().containsKey(entry.getKey()))
                    params().put(entry.getKey(), entry.getValue());
            }
        }
	    
	    children().addAll(other.children());
	}
	
	/**
	 * Sets each descendant's parent to the node that holds it in its list, e.g. after clone or
	 * merge.
	 */
	public void reparentChildren()
	{
        for (ClayObject child : children()) {
            if (child != null) {
                child.parent(this);
                child.reparentChildren();
            }
        }
	}
	
	public void createMinObject()
	{
		// The container is named after the runtime class's simple name, which shows in log3dGraph
		// output.
		mMinObject = new Object3dContainer();
		mMinObject.name(getClass().getSimpleName());
	}

    public void rescopeIdsAndRefs()
    {
        String instance = toString();
        
        // Takes the text from the last '@' of toString(), such as "@1a2b", as a suffix unique to
        // this instance.
        instance = instance.substring(instance.lastIndexOf('@'));
        rescopeIdsAndRefs(instance, false);
    }

    /**
     * Same suffix as rescopeIdsAndRefs(), but this node's own attributes are left unchanged.
     */
    public void rescopeChildrensIdsAndRefs()
    {
        String instance = toString();
        
        instance = instance.substring(instance.lastIndexOf('@'));
        rescopeIdsAndRefs(instance, true);
    }

    private String getErrorPreString()
	{
	    // Prefixes messages with the package name and the XML line this node came from.
	    return "ClayApkException:" + mContext.getPackageName() +  " (claystone.xml - line " + mLineNumber + ") :: ";
	}
	
	private boolean isAttributeMergable(String key)
	{
	    return "id".compareTo(key) != 0 &&
	           "baseClass".compareTo(key) != 0;
	}
    
    /**
     * Appends the suffix to "id" and every key starting with "ref", e.g. id "panel" becomes
     * "panel@1a2b". Descendants are always rescoped in full, even when childrenOnly is true.
     */
    private void rescopeIdsAndRefs(String instance, boolean childrenOnly)
    {
        if (!childrenOnly) {
            for (Map.Entry<String, String> entry : params().entrySet()) {
                if (entry.getKey() != null && (entry.getKey().startsWith("ref") || entry.getKey().equals("id")))
                    entry.setValue(entry.getValue() + instance);
            }
        }
        for (ClayObject child : children())
            if (child != null)
                child.rescopeIdsAndRefs(instance, false);
    }
    
    public static interface IComparator{
    	int compare(ClayObject co);
    }
}
