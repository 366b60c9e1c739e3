/*
 * Wraps one installed package that supplies part of the object tree: it opens a context for that
 * package with its code included, holds the root ClayObject built for it and answers lookups over
 * that tree. Every search is a depth-first walk that checks a node before its children and stops
 * at the first match, so document order decides which of several matches comes back. classPath
 * turns an XML element name into a fully qualified class name under the shared root package, and
 * resolveOverrides merges objects with the targets named by their refOverrides parameter.
 */
package com.galtalor.obsidian.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

public class ClayApk {

    /**
     * Stays null when the package cannot be found or loaded, and loaded() then reports false.
     */
    private Context mContext;
    private String mPackageName;
	private static String CLASS_ROOT_PATH = "com.galtalor.obsidian.";

	private ClayObject mRootNode;
	private static String CLAY_OBJECTS_ROOT_PATH = CLASS_ROOT_PATH+"xmlobjects.";

	public ClayApk(Context clayContext, String packageName) {
		mPackageName = packageName;
		try {
			// CONTEXT_INCLUDE_CODE gives this context a class loader that can load the package's
			// own classes, which ObjectFactory uses to instantiate objects from it.
			mContext = clayContext.createPackageContext(mPackageName,
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		}
		catch(PackageManager.NameNotFoundException ex) {
			Util.logE("ClayApk.constructor("+mPackageName+") - can't find the package, or unable to load it.");
		}
		catch(Throwable t) {
			Util.logE(t, "ClayApk.constructor("+mPackageName+") - unable to load package.");
		}
	}

	public String packageName() {
		return mPackageName;
	}

	public Context context() {
		return mContext;
	}

	public void rootNode(ClayObject rootNode) {
		mRootNode = rootNode;
	}
	/**
	 * True only once the package context exists and a root node has been set through
	 * rootNode(ClayObject).
	 */
	public boolean loaded() {
		return mContext!=null && mRootNode!=null;
	}

	public ClayObject findClayObject(String id) {
		ClayObject target = null;
		if (id != null && mRootNode != null) {
			target = findClayObject(mRootNode, id);
		}
		return target;
	}

	public ClayObject findMessageHandler(ClayIntent intent) {
		ClayObject target = null;
		if (intent != null && mRootNode != null) {
			target = findMessageHandler(mRootNode, intent);
		}
		return target;
	}

	public ClayObject findFirst(Class<?> objectClass) {
		return findFirstUnder(objectClass, mRootNode);
	}

	public ClayObject findFirstUnder(Class<?> objectClass, ClayObject node) {
        return findFirstUnder(objectClass, node, null);
	}

	/**
	 * Returns the first node in pre-order whose runtime class is exactly objectClass, so a
	 * subclass does not match, and that the comparator accepts with 0. A null comparator accepts
	 * any node. A node of the right class that the comparator rejects is not returned, but its
	 * children are still searched, and a null node gives null.
	 */
	public ClayObject findFirstUnder(Class<?> objectClass, ClayObject node, ClayObject.IComparator comparator) {
		ClayObject clayObject = null;
        if (node==null) {
            clayObject = null;
        }
        else if(node.getClass()==objectClass && (comparator==null || comparator.compare(node)==0)) {
            clayObject = node;
        }
        else {
            for (ClayObject child: node.children()) {
                clayObject = findFirstUnder(objectClass, child, comparator);
                if (clayObject!=null) {
                    break;
                }
            }
        }
		return clayObject;
	}

	public ClayObject findFirst(Class<?> objectClass, ClayObject.IComparator comparator) {
		return findFirstUnder(objectClass, mRootNode, comparator);
	}

	public void dispatchMessage(ClayMessage message) {
		if (mRootNode != null) {
			mRootNode.dispatchMessage(message);
		}
	}

	public void broadcastMessage(ClayMessage message, ClayIntent intent) {
		if (mRootNode != null) {
			mRootNode.broadcastMessage(message, intent);
		}
	}

	public String classRootPath() {
		return CLASS_ROOT_PATH;
	}

    /**
     * Lookup the java class which should be instantiated given the classname of
     * the XML element as declared in the claystone.xml file. The sub-package is
     * chosen from the prefix or suffix of the class name.
     *
     * @param className
     *            the classname of the XML element as declared in the
     *            claystone.xml file.
     */
	public String classPath(String className) {
		// The prefix and suffix tests run in this order and the first hit wins. A name matching
		// several rules takes the earlier one: SceneTemplate goes to scene, PathProvider to
		// providers and IfIntent to flow rather than intents. A name that matches nothing resolves
		// directly under the xmlobjects package.
		String classPath = CLAY_OBJECTS_ROOT_PATH;

        if(className.startsWith("Scene") || className.endsWith("Scene")) {
            classPath += "scene."+className;
        }
        else if (className.endsWith("Template") || className.endsWith("Templates")) {
            classPath += "templates."+className;
        }
        else if (className.endsWith("Vo")) {
            classPath += "vos."+className;
        }
        else if (className.endsWith("Vos")) {
            classPath += "vos."+className;
        }
        else if (className.endsWith("Painter") || className.endsWith("Painters")) {
            classPath += "painters."+className;
        }
        else if (className.endsWith("Provider") || className.endsWith("Providers")) {
            classPath += "providers."+className;
        }
        else if (className.endsWith("Path") || className.endsWith("Paths")) {
            classPath += "providers.paths."+className;
        }
        else if (className.startsWith("If") ||
                className.equals("Switch") || className.equals("Case")) {
            classPath += "flow." + className;
        }
        else if (className.startsWith("ClayStyle")) {
            classPath += "style." + className;
        }
        else if (className.endsWith("Intent")) {
            classPath += "intents." + className;
        }
        else {
            classPath += className;
        }

		return classPath;
	}

    /**
     * id must not be null because it is the receiver of equals; the one-argument overload filters
     * out a null id. Each node's id() is compared before its children are searched.
     */
    public ClayObject findClayObject(ClayObject searchNode, String id) {
        ClayObject target = null;
        if (searchNode==null) {
            target = null;
        }
        else if (id.equals(searchNode.id())) {
            target = searchNode;
        }
        else {
            for (int i=0; i<searchNode.children().size(); i++) {
                target = findClayObject(searchNode.children().get(i), id);
                if (target != null) {
                    break;
                }
            }
        }

        return target;
    }

    /**
     * Uses the same pre-order walk as findClayObject and matches when the given intent equals a
     * node's intent(). intent must not be null, which the one-argument overload ensures.
     */
    public ClayObject findMessageHandler(ClayObject searchNode, ClayIntent intent) {
        ClayObject target = null;
        if (searchNode==null) {
            target = null;
        }
        else if (intent.equals(searchNode.intent())) {
            target = searchNode;
        }
        else {
            for (int i=0; i<searchNode.children().size(); i++) {
                target = findMessageHandler(searchNode.children().get(i), intent);
                if (target != null) {
                    break;
                }
            }
        }

        return target;
    }

    public void resolveOverrides() {
        resolveOverrides(mRootNode);
    }

    /**
     * Walks the whole tree. A node whose refOverrides parameter names an id is merged with the
     * object of that id, looked up across all packages through the node's apks(), so the target
     * may live in another package. A missing target is only logged, and the node's children are
     * still visited.
     */
    private void resolveOverrides(ClayObject rootNode) {
        if (rootNode!=null) {
            String refId = rootNode.stringParam("refOverrides");
            if (refId !=null) {
                ClayObject refOverride = rootNode.apks().findClayObject(refId);
                if (refOverride!=null) {
                    rootNode.merge(refOverride);
                }
                else {
                    Util.logE("ClayObject with id: '"+rootNode.id()+"' " +
                            "attempted to refOverrides a ClayObject with id: '"+refId+"' " +
                        "but this was not found.");
                }
            }
            for (int i=0; i<rootNode.children().size(); i++) {
                resolveOverrides(rootNode.children().get(i));
            }
        }
    }
}
