package com.galtalor.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Stabilizer;

public class StackToolbar extends LinearLayout {
	// Local reference to this class's Views
	private ThemedButton mClose;
	private ThemedButton mMoveCloser;
	private ThemedButton mMoveFarther;

	// Primary reference to the MainActivity
	private MainActivity mMain;
	private Desktop mDesktop;

    Stabilizer mStabilizer;
    
    // Logic flags
	private boolean mShowSorting;

	public StackToolbar(Context context) {
		super(context);
	}
	public StackToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Initializes the off-screen stack toolbar before it is shown to the user.
	 */
	public void init() { 
		mStabilizer = Stabilizer.getInstance();
	    // Every field used by setPanel, show, hide and the click listeners is assigned here. This
	    // must run before any of them.
	    mStabilizer.stubbornRun(new Runnable() { public void run() {
			mMain = MainActivity.getInstance();
			mDesktop = mMain.getDesktop();
			mShowSorting = false;
			
			// The buttons are looked up in the activity's whole view tree, not only among this
			// layout's children.
			mClose = (ThemedButton) mMain.findViewById(R.id.stack_toolbar_close_button);
			mClose.setOnClickListener(onClose);
			
			mMoveCloser = (ThemedButton) mMain.findViewById(R.id.stack_toolbar_move_closer_button);
			mMoveCloser.setOnClickListener(onMoveCloser);
			
			mMoveFarther = (ThemedButton) mMain.findViewById(R.id.stack_toolbar_move_farther_button);
			mMoveFarther.setOnClickListener(onMoveFarther);
	    }});
	}
	
	/**
	 * Sets the current selected focused Panel which controls visibility and behavior logic 
	 * for this stack toolbar.
	 * @param panel The focused Panel that was just swiped / stacked on top.
	 */
	public void setPanel(final Panel panel) {		
		// Posted to the UI thread, so the buttons change after this call returns. Any failure goes
		// to the Stabilizer's report method instead of propagating.
		mMain.runOnUiThread(new Runnable() { public void run() {
			try {
				// Determine whether the close button should be visible by looking 
				// at the current state and if the panel's stack is the home screen.
				boolean shouldShowClose = mShowSorting || !panel.mStack.mStackId.equals("HOME_SCREEN");
				// Outside sorting mode, Close is hidden only for panels in the stack whose id is
				// "HOME_SCREEN".
				mClose.setVisibility(shouldShowClose ? View.VISIBLE : View.GONE);
				boolean enableClose = shouldShowClose;
				if(enableClose) {
					// Close stays visible but disabled for these two activity ids.
					enableClose = !panel.mIntent.getActivityId().contains("ROOT_HOMESCREEN");
				}
				if(enableClose) {
					enableClose = !panel.mIntent.getActivityId().contains("com.galtalor.apps.applications.ShowApplicationsActivity");
				}
				mClose.setEnabled(enableClose);
	
				mMoveCloser.setVisibility(mShowSorting ? View.VISIBLE : View.GONE);
				// Move Closer is disabled for the last panel in the list, and Move Farther for the
				// first. A panel missing from the list gives indexOf -1, which enables both unless
				// the list is empty.
				boolean enableMoveCloser = panel.mStack.getPanels().indexOf(panel) != panel.mStack.getPanels().size()-1;
				mMoveCloser.setEnabled(enableMoveCloser);
	
				mMoveFarther.setVisibility(mShowSorting ? View.VISIBLE : View.GONE);
				boolean enableMoveFarther = panel.mStack.getPanels().indexOf(panel) != 0;
				mMoveFarther.setEnabled(enableMoveFarther);
			}
			catch (Throwable t) { mStabilizer.report(t); }
		}});
	}	
	
	/**
	 * Displays the stack toolbar.
	 */
	public void show() {
		mMain.runOnUiThread(new Runnable() { public void run() {
			mStabilizer.stubbornRun(new Runnable() { public void run() {
				// Does nothing if already visible, so a second show neither re-reads the panel nor
				// repeats the fade.
				if(getVisibility() != android.view.View.VISIBLE) {	     		
					// Logic to make sure this was never shown before moving the toolbar visible
					StackToolbar.this.clearAnimation();
					Stack stack = mDesktop.getActiveStack();
					// Needs an active stack whose top index points inside its panel list.
					// Otherwise the toolbar stays hidden.
					if(stack != null && stack.getPanels() != null && stack.mTopPanelIndex >= 0 && stack.mTopPanelIndex < stack.getPanels().size()) {
						Panel panel = stack.getPanels().get(stack.mTopPanelIndex);
						setPanel(panel);
	
						int y = panel.mTouchRect.mTop;
						
						// Align toolbar with the top of the active Panel's touch area
						RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) StackToolbar.this.getLayoutParams();
						// Layout params are reassigned only when the margin changes, which avoids
						// a needless relayout.
						if(rl.topMargin != y) {
							rl.topMargin = y;
							StackToolbar.this.setLayoutParams(rl);
						}
	
						StackToolbar.this.setVisibility(VISIBLE);
						Animation fadeIn = AnimationUtils.loadAnimation(mMain, android.R.anim.fade_in);
						fadeIn.setDuration(300);
						StackToolbar.this.startAnimation(fadeIn);
					}
				}
			}});
	}});}

	/**
	 * Hides the stack toolbar.
	 */
	public void hide() {
		mMain.runOnUiThread(new Runnable() { public void run() {
			mStabilizer.stubbornRun(new Runnable() { public void run() {
				// Logic to make sure this was never hidden before moving the toolbar invisible
				if(getVisibility() != android.view.View.GONE) {
					StackToolbar.this.clearAnimation();
					StackToolbar.this.setVisibility(GONE);
				}
		}});}});
	}
	
	public void showSortingControls() {
		mStabilizer.stubbornRun(new Runnable() { public void run() {
			mShowSorting = true;
			// Hiding first lets show() pass its visibility check. show() then re-runs setPanel
			// with the sorting buttons now visible.
			hide();
			show();
		}});
	}
	
	public void hideSortingControls() {
		mStabilizer.stubbornRun(new Runnable() { public void run() {
			mShowSorting = false;
			// Read before hide(), because hide only posts its work to the UI thread. The toolbar
			// comes back only if it was showing.
			boolean wasShown = getVisibility() == View.VISIBLE;
			hide();
			if(wasShown)
				show();
		}});
	}
	
	public boolean areSortingControlsVisible() {
		return mShowSorting;
	}
	
	private View.OnClickListener onClose = new View.OnClickListener() { public void onClick(View v) {
		try {
			if(v.isEnabled()) {
				// Remove toolbar from page
				hide();
				mMain.messageHandler.post(new Runnable() { public void run() {
				mStabilizer.stubbornRun(new Runnable() { public void run() {					
					// The top panel is read when the posted task runs, not at click time.
					final ClaystoneIntent intent = mDesktop.getActiveStack().getTopPanel().mIntent;
					final String id = intent.getActivityId();
					final BaseActivity ba = (BaseActivity) mMain.getLocalActivityManager().getActivity(id);
					
					// Activities found by id close through onActivityClose. Any other is finished
					// through finishFromChild with its intent.
					if (ba != null) {
						ba.onActivityClose();
					}
					else { mMain.finishFromChild(intent); }
				}});}});
			}
		}
		catch (Throwable t) { mStabilizer.report(t); }
	}};
	
	private View.OnClickListener onMoveCloser = new View.OnClickListener() { public void onClick(final View v) {
		mStabilizer.stubbornRun(new Runnable() { public void run() {
			// The enabled state is checked again when the task runs, because the listener can fire
			// while the button is disabled.
			if(v.isEnabled()) {
				// Swap towards front
				mDesktop.getActiveStack().moveTopPanelCloser();
			}
	}});}};
	
	private View.OnClickListener onMoveFarther = new View.OnClickListener() { public void onClick(final View v) {
		mStabilizer.stubbornRun(new Runnable() { public void run() {
			if(v.isEnabled()) {
				// Swap towards back
				mDesktop.getActiveStack().moveTopPanelFarther();
			}
	}});}};
}
