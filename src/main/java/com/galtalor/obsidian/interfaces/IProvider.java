/*
 * Callbacks a data provider fires: the whole ClayObject list loaded, one item loaded with its
 * Bundle state, or an error text.
 */
package com.galtalor.obsidian.interfaces;

import android.os.Bundle;

import com.galtalor.obsidian.xmlobjects.ClayObject;

import java.util.ArrayList;

public interface IProvider {
	public void onProviderLoaded(ArrayList<ClayObject> value);
	
	public void onProviderItemLoaded(ClayObject item, Bundle state);
	
	public void onProviderError(String error);
}
