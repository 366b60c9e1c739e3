/*
 * Builds and shows a one-row popup of action buttons just above an anchor view. show asks the
 * listener to fill a fresh action list for the item and makes one button per action, with its
 * theme icon above the title. It places the bar at the anchor's left edge, and a click reports the
 * action's id, parsed as an int, together with the item. mPopupWindow marks the bar as showing
 * until dismiss clears it.
 */
package com.galtalor.framework.view.contextpopupbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;

/**
 * A row of actions shown in a popup above an item. The listener names the actions (each a ClaystoneIntent
 * whose id is the action code, with its title and theme icon name) and is told which one was picked.
 */
public class ContextPopupBar {

	public interface ContextPopupBarListener {
		public void onCreateContextBar(ArrayList<ClaystoneIntent> actions, ClaystoneIntent intent);
		public void onContextBarItemSelected(ContextPopupBar popupBar, int itemId, ClaystoneIntent intent);
	}

	private final View mAnchor;
	private final ClaystoneIntent mIntent;
	private ContextPopupBarListener mListener = null;
	private PopupWindow mPopupWindow = null;

	public ContextPopupBar(View anchor, ClaystoneIntent intent) {
		mAnchor = anchor;
		mIntent = intent;
	}

	public void setContextPopupBarListener(ContextPopupBarListener listener) {
		mListener = listener;
	}

	public void show() {
		// Without a listener there are no actions, and a bar that is already up is not shown a
		// second time.
		if (mListener == null || mPopupWindow != null) {
			return;
		}
		ArrayList<ClaystoneIntent> actions = new ArrayList<ClaystoneIntent>();
		mListener.onCreateContextBar(actions, mIntent);
		// An empty list shows nothing and leaves mPopupWindow null, so a later show tries again.
		if (actions.isEmpty()) {
			return;
		}

		Context context = mAnchor.getContext();
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		for (final ClaystoneIntent action : actions) {
			Button button = new Button(context);
			button.setText(action.getTitle());
			Drawable icon = getIcon(action.getIconId());
			if (icon != null) {
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action's id must be an integer string, since it is parsed here on each
					// click.
					mListener.onContextBarItemSelected(ContextPopupBar.this, Integer.parseInt(action.getId()), mIntent);
				}
			});
			bar.addView(button);
		}

		mPopupWindow = new PopupWindow(bar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.setOutsideTouchable(true);
		// The bar is measured with no limits to learn its height before it is placed.
		bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		mAnchor.getLocationInWindow(location);
		// The bar sits directly above the anchor: an anchor top at 300 with a bar 80 high gives y
		// 220. Near the top, say 50, y clamps to 0 and the bar overlaps the anchor.
		mPopupWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, location[0], Math.max(0, location[1] - bar.getMeasuredHeight()));
	}

	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			// Clearing the field lets show build the bar again.
			mPopupWindow = null;
		}
	}

	private Drawable getIcon(String iconId) {
		try {
			// A null name gives no icon, and any failure of the theme lookup is logged so the
			// button simply has no icon.
			return iconId == null ? null : ClaystoneThemes.getInstance().getTheme().getDrawable(iconId);
		} catch (Throwable e) {
			Util.logE("ContextPopupBar.getIcon() :: " + e.toString());
			return null;
		}
	}
}
