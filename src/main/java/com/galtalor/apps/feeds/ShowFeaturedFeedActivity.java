/*
 * Inherits all feed display from ShowFeedActivity under its own class name.
 */
package com.galtalor.apps.feeds;

public class ShowFeaturedFeedActivity extends ShowFeedActivity
{
			
}
