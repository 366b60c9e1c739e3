/*
 * Builds a ClayObject for the current XML element. For each package in turn it maps the element
 * name to a class path, loads that class through the package's class loader and calls its
 * (Context, ClayParams, ConstructorVo, Integer) constructor. The first package that succeeds wins;
 * each failure is caught and the next package is tried. If none succeeds, the searched class paths
 * are logged against the line in claystone.xml.
 */
package com.galtalor.obsidian.core;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ObjectFactory {
	public static ClayObject instantiate(Context context, ClayApks apks,
                                         ConstructorVo ctorVo,
                                         XmlPullParser parser, ClayApk xmlApk) {
		return instantiate(context, apks, ctorVo, parser, null, xmlApk);
	}

	public static ClayObject instantiate(Context context, ClayApks apks,
			ConstructorVo ctorVo, XmlPullParser parser, ClayObject parent,
			ClayApk xmlApk) {
        ClayObject result = null;
		if(apks != null && parser != null && xmlApk != null) {
			String className = parser.getName();
			// Parameters are read once from the parser, and the same ClayParams instance is passed
			// to whichever package's constructor is tried.
			ClayParams params = new ClayParams(parser);
			ArrayList<String> errorClasses  = new ArrayList<String>();

			Class<?> clazz;
			Constructor<?> ctor;
			synchronized (apks) {
				for (ClayApk apk: apks) {
					try {
						String classPath = apk.classPath(className);
						errorClasses.add(classPath);
						clazz = apk.context().getClassLoader().loadClass(classPath);

						ctor = clazz.getConstructor(Context.class, ClayParams.class,
                                                    ConstructorVo.class, Integer.class);
						result = (ClayObject)ctor.newInstance(apk.context(), params, ctorVo, parser.getLineNumber());
						result.parent(parent);
						break;
					}
					catch (Throwable t) {
						logIfClayApkException(t, parser, className, xmlApk, apk);
						// An exception thrown inside a constructor arrives wrapped by reflection,
						// so its cause is checked as well as the exception itself.
						logIfClayApkException(t.getCause(), parser, className, xmlApk, apk);
					}
				}
			}
			if (result == null) {
				Util.logE(xmlApk.packageName()+" - claystone.xml - line: "+parser.getLineNumber()+" :: <"+className+"> " +
						"as declared was not successfully instantiated (ie threw an exception) from any loaded APK. Searched: ");
				for (String classPath: errorClasses) {
					Util.logE("   > "+classPath);
				}
			}
		}
		else {
			Util.logE("ClayObjectFactory.instantiate(context, "+apks+", "+ctorVo+"," +
					parser+", "+parent+", "+xmlApk+") - apks or ctorVo or XmlPullParser or xmlApk are null.");
		}
        return result;
    }

	/**
	 * Logs only exceptions whose message contains the ClayApkException: marker, dropping that
	 * marker's length from the start of the message.
	 */
	private static void logIfClayApkException(Throwable t, XmlPullParser parser, String className, ClayApk xmlApk, ClayApk classApk) {
		if (t!=null && t.getMessage()!=null && t.getMessage().contains("ClayApkException:")) {
			Util.logE(xmlApk.packageName()+" - claystone.xml - line: "+parser.getLineNumber()+" :: <"+className+"> " +
                t.getMessage().substring("ClayApkException:".length())+
                " (from '"+className+"' in "+classApk.packageName()+")");
		}
	}
}
