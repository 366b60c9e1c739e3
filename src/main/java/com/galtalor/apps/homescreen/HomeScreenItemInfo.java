package com.galtalor.apps.homescreen;

import android.view.View;

import com.galtalor.framework.main.intents.ClaystoneIntent;

/**
 * One item on a home screen panel: its cell, span, stored intent and view. It is the tag of the
 * item's view and the drag info of a drag.
 */
public class HomeScreenItemInfo
{
	public int cellX = -1;
	public int cellY = -1;
	public int spanX = 1;
	public int spanY = 1;
	public int layoutId;
	public ClaystoneIntent intent;
	public View view;
	public ShowHomeScreenActivity homeScreenActivity;
}
