package mobi.intuitit.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Stand-in for the outside "scrollable widget" library (Home++ API) that no registry serves:
 * only the members the workspace calls. Providers that speak that API get no extra service here;
 * register and unregister have nothing to set up.
 */
public abstract class WidgetSpace extends ViewGroup
{
	protected boolean mAllowLongPress;

	public WidgetSpace(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public abstract Activity getLauncherActivity();

	public void registerProvider()
	{
		// No provider of the library's API is served here.
	}

	public void unregisterProvider()
	{
	}
}
