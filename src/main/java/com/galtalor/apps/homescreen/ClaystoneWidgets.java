/*
 * Describes the built-in home screen widgets as enum constants. Each constant carries an id, a
 * layout, a title string, a grid span, and class and package names. Static lookups find a constant
 * by id, constant name or class name, and return null when none matches. Each constant can also
 * build a HomeScreenItemInfo sized for itself or inflate its own layout.
 */
package com.galtalor.apps.homescreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;

public class ClaystoneWidgets
{
	public static enum Widgets
	{
		/**
		 * The ids count down from 999999, and all three widgets span four cells by one.
		 */
		search(999999, R.layout.search_widget, R.string.search_widget_title, 4, 1, "SearchWidget",
				"com.galtalor.apps.homescreen.widgets.search"),

		news(999998, R.layout.widgets_newswidget, R.string.newswidget_title, 4, 1, "FeedWidget",
				"com.galtalor.apps.homescreen.widgets.feeds"),

		tips(999997, R.layout.widgets_claystonetipswidget, R.string.claystonetipswidget_title, 4, 1, "ClaystoneTipsWidget",
				"com.galtalor.apps.homescreen.widgets.tips");

		private final int mId;
		private final int mLayoutId;
		private final int mTitleId;
		private final int mSpanX;
		private final int mSpanY;
		private final String mClassName;
		private final String mPackageName;

		Widgets(int id, int layoutId, int titleId, int spanX, int spanY, String className, String packageName)
		{
			mId = id;
			mLayoutId = layoutId;
			mTitleId = titleId;
			mSpanX = spanX;
			mSpanY = spanY;
			mClassName = className;
			mPackageName = packageName;
		}

		public static Widgets getWidgetById(int id)
		{
			for (Widgets content : Widgets.values())
			{
				if (content.getId() == id)
				{
					return content;
				}
			}

			return null;
		}

		public static Widgets getWidgetByName(String name)
		{
			for (Widgets content : Widgets.values())
			{
				// This matches the enum's default toString, which is the constant name, so "news"
				// finds news but "News" does not.
				if (content.toString().equals(name))
				{
					return content;
				}
			}

			return null;
		}

		public static Widgets getWidgetByClassName(String name)
		{
			for (Widgets content : Widgets.values())
			{
				// compareTo returns 0 only for an exact string match on the class name, such as
				// "FeedWidget".
				if (content.getClassName().compareTo(name) == 0)
				{
					return content;
				}
			}

			return null;
		}

		public HomeScreenItemInfo createInfoInstance()
		{
			// Only the span and layout are copied; placing the item on the grid is left to the
			// caller.
			HomeScreenItemInfo info = new HomeScreenItemInfo();
			info.spanX = mSpanX;
			info.spanY = mSpanY;
			info.layoutId = mLayoutId;

			return info;
		}

		public View createView()
		{
			// Uses the MainActivity singleton as the context, so that singleton must exist.
			// Inflating with a null root leaves the new view unattached.
			MainActivity parent = MainActivity.getInstance();
			LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(mLayoutId, null);
		}

		public int getId()
		{
			return mId;
		}

		public int getLayoutId()
		{
			return mLayoutId;
		}

		public int getTitleId()
		{
			return mTitleId;
		}

		public int getSpanX()
		{
			return mSpanX;
		}

		public int getSpanY()
		{
			return mSpanY;
		}

		public String getClassName()
		{
			return mClassName;
		}

		public String getPackageName()
		{
			return mPackageName;
		}

	}

}
