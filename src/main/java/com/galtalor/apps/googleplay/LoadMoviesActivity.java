/*
 * Loads feeds like its parent, but movie items open ShowMoviePosterActivity.
 */
package com.galtalor.apps.googleplay;

public class LoadMoviesActivity extends BaseGoogleContentActivity
{
	@Override
	protected String getPosterClass()
	{
		return ShowMoviePosterActivity.class.getCanonicalName();
	}
}
