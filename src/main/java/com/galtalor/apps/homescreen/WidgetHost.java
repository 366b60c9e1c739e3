/*
 * Creates this app's own host view for each hosted app widget and keeps a static reference to the
 * most recently constructed host, which getInstance returns.
 */
package com.galtalor.apps.homescreen;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class WidgetHost extends AppWidgetHost
{

	private static WidgetHost singleton = null;

	public WidgetHost(Context context, int hostId)
	{
		super(context, hostId);
		// A later construction replaces the reference held here.
		singleton = this;
	}

	public static WidgetHost getInstance()
	{
		return singleton == null ? null : singleton;
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget)
	{
		return new WidgetHostView(context, appWidget);
	}
}
