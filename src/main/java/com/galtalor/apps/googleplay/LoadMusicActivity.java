/*
 * Loads feeds like its parent, but music items open ShowMusicPosterActivity.
 */
package com.galtalor.apps.googleplay;

public class LoadMusicActivity extends BaseGoogleContentActivity
{
	@Override
	protected String getPosterClass()
	{
		return ShowMusicPosterActivity.class.getCanonicalName();
	}
}
