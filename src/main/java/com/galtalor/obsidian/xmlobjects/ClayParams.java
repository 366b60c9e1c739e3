/*
 * Stores one XML element's attributes as a thread-safe map of strings. Typed getters parse a value
 * on each read. Lookups with a null key return null instead of throwing.
 */
package com.galtalor.obsidian.xmlobjects;

import com.galtalor.obsidian.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

public class ClayParams extends ConcurrentHashMap<String, String> implements Cloneable {

    private static final long serialVersionUID = 1L;

    public ClayParams() 
    {
    }

    /**
     * Copies every attribute of the parser's current start tag, so the parser must be positioned
     * on that tag.
     */
    public ClayParams(XmlPullParser xml) 
    {
        for (int i = 0; i < xml.getAttributeCount(); ++i) {
            String key = xml.getAttributeName(i);
            String val = xml.getAttributeValue(i);
            put(key, val);
        }
    }

    @Override
    public ClayParams clone()
    {
        // The fresh map shares the immutable String values, so editing the clone leaves the source
        // untouched.
        ClayParams out = new ClayParams();
        
        for(Map.Entry<String, String> entry : entrySet()){
        	out.put(entry.getKey(), entry.getValue());
        }
        
        return out;
    }
    
    public String stringParam(String key)
    {
        return get(key);
    }
    
    public int intParam(String key)
    {
        return Util.parseInteger(get(key));
    }

    public long longParam(String key)
    {
        return Util.parseLong(get(key));
    }
    
    public int colorParam(String key)
    {
        return Util.parseColor(get(key));
    }
    
    public boolean booleanParam(String key)
    {
        return Util.parseBoolean(get(key));
    }

    public double doubleParam(String key)
    {
        return Util.parseDouble(get(key));
    }
    
    public float floatParam(String key)
    {
        return Util.parseFloat(get(key));
    }
    
    public int referenceParam(String key)
    {
    	String out = get(key);
    	if(out != null && out.contains("@"))
    		out = out.substring(1);
    	
        return Util.parseInteger(out);
    }
    
    public boolean exists(String key)
    {
    	// ConcurrentHashMap cannot hold null values, so a non-null result means the key is
    	// present.
    	return get(key) != null;
    }

	@Override
	public String get(Object key) {
		// ConcurrentHashMap.get throws on a null key, so null is returned for it instead.
		return key == null ? null : super.get(key);
	}

    
}
