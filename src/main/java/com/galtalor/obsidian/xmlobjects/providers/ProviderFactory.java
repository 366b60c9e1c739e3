/*
 * Builds a provider from a class name at run time, for callers that only know the name as a
 * string.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.lang.reflect.Constructor;

public class ProviderFactory {

    /**
     * Returns null when either argument is null or when creation fails. Any failure, such as an
     * unknown class, a missing constructor or a constructor exception, is caught and logged.
     */
    public static ClayProvider instantiate(ClayObject parent, String providerClass) {
        ClayProvider result = null;
        
        if (providerClass != null && parent != null) {
            ClayObject clayObject = null;

            try {
                // The class is resolved with the parent activity's class loader. It must have a
                // public constructor taking (Context, ClayParams, ConstructorVo, Integer).
                Class<?> clazz = parent.activity().getClassLoader().loadClass(providerClass);
                Constructor<?> ctor = clazz.getConstructor(Context.class, ClayParams.class, ConstructorVo.class, Integer.class);
                // The new provider gets empty params, the parent's activity, object graph and
                // scene, and a line number of -1.
                clayObject = (ClayObject) ctor.newInstance(parent.context(), new ClayParams(), new ConstructorVo(parent.activity(), parent.objectGraph(), parent.scene()), -1);
            } catch (Throwable e) {
                Util.logE("ProviderFactory.instantiate :: Exception " + e.getMessage());
            }

            if (clayObject == null) {
                Util.logE("ProviderFactory.instantiate :: Unable to create the provider " + providerClass);
            }

            result = (ClayProvider) clayObject;
        }

        return result;
    }
}
