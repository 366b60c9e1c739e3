/*
 * Holds the loaded packages as an ordered list, and that order is the search priority: every
 * lookup asks each package in turn and returns the first non-null answer, while dispatch and
 * broadcast reach every package. load fills the list through ApksLoader and then runs a fixed
 * sequence: it resolves overrides, caches panel templates per intent type and sends each package a
 * load-complete message before marking the set loaded. Dispatch and broadcast lock on the list
 * itself, the same lock ObjectFactory takes while it walks the packages.
 */
package com.galtalor.obsidian.core;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.MemUtil;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.templates.PanelTemplate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class ClayApks extends ArrayList<ClayApk> {
    private static final long serialVersionUID = 1L;

	private ClayActivity mContext;
	private boolean mApksLoaded = false;

	private HashMap<Integer, PanelTemplate> mPanelTemplates;

	private ArrayList<ClayObject> mExcludedChildren = null;
	public ArrayList<ClayObject> excludedChildren() {
		return mExcludedChildren;
	}

	public ClayApks(ClayActivity context) {
		mContext = context;
		mPanelTemplates = new HashMap<Integer, PanelTemplate>();
		mExcludedChildren = new ArrayList<ClayObject>();
	}

	/**
	 * Overrides are resolved before templates are cached and before LoadCompleteMessage is sent,
	 * so both see the merged objects. Each package's dispatch is wrapped on its own, so a throwing
	 * handler in one package does not keep the others from being told.
	 */
	public void load(ConstructorVo ctorVo) {
		ApksLoader apksLoader = new ApksLoader(mContext, this, ctorVo);
		apksLoader.load();
        resolveOverrides();
		cacheGlobals();

        for (ClayApk apk : this) {
            try {
                apk.dispatchMessage(new LoadCompleteMessage().ignoreFlow(true));
            } catch (Throwable t) {
                Util.logE(t, null);
            }
        }

		mApksLoaded = true;

		MemUtil.logHeap();
	}

	/**
	 * An exception from one package is logged and the loop goes on with the next.
	 */
	public void dispatchMessage(ClayMessage message) {
		synchronized (this) {
			for (int i=0; i<this.size(); i++) {
                try{
				    this.get(i).dispatchMessage(message);
                } catch (Throwable t) {
                    Util.logE(t, null);
                }
			}
		}
	}

	/**
	 * A null intent sends nothing.
	 */
	public void broadcastMessage(ClayMessage message, ClayIntent intent) {
        if (intent != null) {
            synchronized (this) {
                for (int i = 0; i < this.size(); i++) {
                    try {
                        this.get(i).broadcastMessage(message, intent);
                    } catch (Throwable t) {
                        Util.logE(t, null);
                    }
                }
            }
        }
	}

	public ClayObject findClayObject(String id) {
		ClayObject target = null;
		for (int i=0; i<this.size() && target==null; i++) {
			target = this.get(i).findClayObject(id);
		}
		return target;
	}

	public void dispatchTo(ClayMessage message, ClayIntent intent) {
		broadcastMessage(message, intent);
	}

	public ClayObject findClayObject(ClayObject node, String id) {
		ClayObject target = null;
		for (int i=0; i<this.size() && target==null; i++) {
			target = this.get(i).findClayObject(node, id);
		}
		return target;
	}

	public ClayObject findMessageHandler(ClayIntent intent) {
		ClayObject target = null;
		for (int i=0; i<this.size() && target==null; i++) {
			target = this.get(i).findMessageHandler(intent);
		}
		return target;
	}

	/**
	 * Returns null for an intent type that cacheGlobals found no template for.
	 */
	public PanelTemplate panelTemplate(int intentType) {
		return mPanelTemplates.get(intentType);
	}

    public ClayObject findFirst(Class<?> objectClass) {
        ClayObject clayObject = null;
        for (int i=0; i<this.size() && clayObject==null; i++) {
            clayObject = this.get(i).findFirst(objectClass);
        }
        return clayObject;
    }

	public ClayObject findFirstUnder(Class<?> objectClass, ClayObject node) {
		ClayObject clayObject = null;
		for (int i=0; i<this.size() && clayObject==null; i++) {
			clayObject = this.get(i).findFirstUnder(objectClass, node);
		}
		return clayObject;
	}

	public boolean loaded() {
		return mApksLoaded;
	}

	private void resolveOverrides() {
		for (int i=0; i<this.size(); i++) {
            try {
			    this.get(i).resolveOverrides();
            } catch (Throwable t) {
                Util.logE(t, null);
            }
		}
	}

	/**
	 * For each non-zero integer field declared in Attrs.intentType, finds the first PanelTemplate
	 * whose intentType parameter equals that value, trying packages in list order, and caches it
	 * under that value. A zero value is skipped, and a failure on one field is logged without
	 * stopping the remaining fields.
	 */
	private void cacheGlobals() {
        for (int i=0; i<Attrs.intentType.class.getDeclaredFields().length; i++) {
            try {
                Field field = Attrs.intentType.class.getDeclaredFields()[i];
                final int intentType = field.getInt(field);
                if (intentType != 0) {
                    for (ClayApk apk : this) {
                        PanelTemplate template = (PanelTemplate) apk.findFirst(PanelTemplate.class, new ClayObject.IComparator() {
                            @Override
                            public int compare(ClayObject o) {
                                return o.intParam("intentType") == intentType ? 0 : -1;
                            }
                        });
                        if (template != null) {
                            mPanelTemplates.put(intentType, template);
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                Util.logE(t, null);
            }
        }

	}
}
