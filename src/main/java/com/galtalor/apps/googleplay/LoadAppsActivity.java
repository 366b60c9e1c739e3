/*
 * Loads feeds like its parent, but app items open ShowAppPosterActivity.
 */
package com.galtalor.apps.googleplay;

public class LoadAppsActivity extends BaseGoogleContentActivity
{
	@Override
	protected String getPosterClass()
	{
		return ShowAppPosterActivity.class.getCanonicalName();
	}

}
