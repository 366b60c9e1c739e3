/*
 * Callback contract for a provider load, where success delivers a list of ClayObject and failure a
 * message string.
 */
package com.galtalor.obsidian.interfaces;

import com.galtalor.obsidian.xmlobjects.ClayObject;

import java.util.ArrayList;

public interface IProviderLoaded
{
	public void onProviderLoaded(final ArrayList<ClayObject> data);
	public void onProviderError(String s);
}
