/*
 * Message asking a receiver to pick a ClayObject by a field of an intent. switchValue reads that
 * field by reflection, and the receiver stores its choice with result(ClayObject).
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

import java.lang.reflect.Method;

public class ResolveSwitchMessage extends ClayMessage
{
	private String mField;
	private ClayObject mResult;
	private ClayIntent mIntent;
	
	public ResolveSwitchMessage(final ClayIntent intent, final String field)
	{
		mField = field;
		mIntent = intent;
	}
	public String switchField()
	{
		return mField;
	}
	/**
	 * For example, a field of "kind" calls the intent's public no-argument kind() method.
	 */
	public String switchValue()
	{
		String value = null;
		Object obj = null;
		
		try
		{
			Class<?> clazz = mIntent.getClass();
			Method method = clazz.getMethod(mField);
			obj = method.invoke(mIntent, (Object[])null);
		}
		catch(Throwable e)
		{
			
		}
		
		// A value that is not a String also gives null.
		if(obj instanceof String)
			value = (String)obj;
		
		return value;
	}
	public void result(final ClayObject result)
	{
		mResult = result;
	}
	public ClayObject result()
	{
		return mResult;
	}
}
