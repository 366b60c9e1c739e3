package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.text.TextUtils;

import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.templates.PanelTemplate;

@SuppressWarnings("serial")
public class SceneStack extends ClayScroller implements Cloneable {
	
	public SceneStack(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public SceneStack clone() {
		SceneStack o = (SceneStack) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
	}
	
	@Override
	protected void onLoadComplete(LoadCompleteMessage msg) {
		// Clone the template and merge it into yourself
		String refTemplate = stringParam("refTemplate");
		if (refTemplate == null) {
			logError("Missing parameter: 'refTemplate'");
		}
		
		ClayObject template = apks().findClayObject(refTemplate);
		if (template == null) {
			logError("Unable to find StackTemplate with id='" + refTemplate + "'");
		}
		
		// Cloning leaves the shared template untouched for other stacks. Without a template the
		// stack still completes its load, with nothing merged.
		ClayObject clone = (template != null) ? template.clone() : null;
		if (clone == null) {
			logError("Unable to clone StackTemplate");
		}
		
		// Merge, reparent and rescope ids first, so the parent's onLoadComplete and the children's
		// LoadCompleteMessage see the final hierarchy.
		if (clone != null)
			merge(clone);
		reparentChildren();
		rescopeChildrensIdsAndRefs();

		super.onLoadComplete(msg);
		
		dispatchMessageToChildren(new LoadCompleteMessage(intent()));

		// Content loads after the children: a restored scroll makes panels at once, which this
		// message would otherwise bind to the provider.
		if (provider() != null)
			loadContent();
	}

	@Override
	public void onContentChanged() {
		// The panels follow the content at once; then the stack jumps to its saved panel (restored
		// state, or the one last scrolled to) if the content still holds it.
		super.onContentChanged();
		scrollToSavedPanel();
	}
	
	@Override
	protected ClayTransformable createScrollerChild(ClayIntent intent) {
		int intentType = intent.intentType();
		ScenePanel newPanel = null;
		PanelTemplate template = apks().panelTemplate(intentType);
		if (template == null) {
			logError("SceneStack.getScenePanel() - unable to get the panelTemplate for intentType: " + intentType);
		}
		else {
			newPanel = template.createPanel(intentType);
			if (newPanel == null) {
				logError("SceneStack.getScenePanel() - template.createPanel(" + intentType + ") failed.");
			}
		}

		return newPanel;
	}

	@Override
	protected ClayContainer getScrollParent() {
		ClayContainer scrollParent = (ClayContainer) apks().findFirstUnder(ScenePanels.class, this);
		if (scrollParent == null) {
			logError("<SceneStack> requires one <ScenePanels> child, indicating where the panels will be instantiated.");			
		}
		return scrollParent;
	}

	/**
	 * Finds the panel whose intent id was saved under this stack's id and scrolls to it. Target is
	 * loop*unit - unit: with unit 1, index 3 gives 2 and index 0 gives -1, which counts as not
	 * found.
	 */
	public void scrollToSavedPanel() {
	    try {
            String stackPanel = activity().savedInstanceState().getString(id());
    	    int gotoWho = -1;
    	    if (!TextUtils.isEmpty(stackPanel)) {        	    
        	    for (int loop = 0; loop < provider().children().size(); loop++) {
        	        ClayIntent thisTransformableScrollable = (ClayIntent) provider().children().get(loop);
        	        if (thisTransformableScrollable != null) {
        	            if (TextUtils.equals(stackPanel, thisTransformableScrollable.intentId())) {
        	                gotoWho = (int)(loop * scrollUnit() - scrollUnit());
        	                break;
        	            }
        	        }
        	    }        	    
        	    if (gotoWho != -1) {
        	        scroll(gotoWho);
        	    }        	    
    	    }
	    }
	    catch(Throwable e) {
	        Util.logE("SceneStack.gotoPanel :: Exception : " + e.getMessage());
	    }
	}
}
