/*
 * Loads feeds like its parent, but book items open ShowBookPosterActivity.
 */
package com.galtalor.apps.googleplay;

public class LoadBooksActivity extends BaseGoogleContentActivity
{
	@Override
	protected String getPosterClass()
	{
		return ShowBookPosterActivity.class.getCanonicalName();
	}
}
