/*
 * Launches an embedded activity through the main activity's LocalActivityManager and mounts its
 * window inside the main layout. set stores the intent and the target class name, then returns the
 * operation so a sequence can add it in one call. run copies the intent's fields into a Bundle and
 * starts the activity under the intent's activity id. It then attaches the window's decor view,
 * hidden, to the main RelativeLayout, sizes it to the owning stack's panel bounds, and records the
 * view and the loaded flag back on the intent. getView exposes that view, so readers must call it
 * after run has completed.
 */
package com.galtalor.framework.main.sequencing.operations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.util.ViewUtil;

public class StartActivityOperation extends BaseOperation {

	/**
	 * Set by run from the new window's decor view and handed out through getView.
	 */
	private View mView;
	/**
	 * The activity class the launched Intent is addressed to; the intent's own class name only
	 * goes into the bundle.
	 */
	private String mClassName;
    private ClaystoneIntent mIntent;

    public BaseAction set(ClaystoneIntent intent, String className) {
    	mIntent = intent;
    	mClassName = className;
        return this;
    }

    public View getView() {
        return mView;
    }
    
    @Override
    public void run() {
        super.run();

        // Starts from the intent's extras when it has any, so they travel with the fields added
        // below; a fresh Bundle covers the null case.
        Bundle intentBundle = mIntent.getExtras();
        if (intentBundle == null) {
            intentBundle = new Bundle();
        }

        // Flattens the intent's descriptive fields into string, boolean, int and parcelable keys
        // so the launched activity can read them from its own extras.
        intentBundle.putString("title", mIntent.getTitle());
        intentBundle.putString("className", mIntent.getClassName());
        intentBundle.putString("id", mIntent.getId());
        intentBundle.putString("stackId", mIntent.getStackId());
        intentBundle.putString("path", mIntent.getPath());
        intentBundle.putString("iconId", mIntent.getIconId());
        intentBundle.putBoolean("fromLaunchBar", mIntent.getFromLaunchBar());
        intentBundle.putInt("nodeId", mIntent.getNodeId());
        intentBundle.putParcelable("bitmap", mIntent.getBitmap());

        // Media intents carry extra metadata under their own keys; for any other intent these keys
        // are absent from the bundle.
        if (mIntent instanceof ClaystoneMediaIntent) {
            intentBundle.putString("actor", ((ClaystoneMediaIntent) mIntent).mActor);
            intentBundle.putString("director", ((ClaystoneMediaIntent) mIntent).mDirector);
            intentBundle.putString("producer", ((ClaystoneMediaIntent) mIntent).mProducer);
            intentBundle.putString("writer", ((ClaystoneMediaIntent) mIntent).mWriter);
            intentBundle.putString("released", ((ClaystoneMediaIntent) mIntent).mReleased);
            intentBundle.putString("rated", ((ClaystoneMediaIntent) mIntent).mRated);
            intentBundle.putString("description", ((ClaystoneMediaIntent) mIntent).mDescription);
            intentBundle.putString("runtime", ((ClaystoneMediaIntent) mIntent).mRuntime);
            intentBundle.putString("rating", ((ClaystoneMediaIntent) mIntent).mRating);
            intentBundle.putString("votes", ((ClaystoneMediaIntent) mIntent).mVotes);
            intentBundle.putString("released", ((ClaystoneMediaIntent) mIntent).mReleased);
            intentBundle.putString("votes", ((ClaystoneMediaIntent) mIntent).mVotes);
            intentBundle.putString("seasons", ((ClaystoneMediaIntent) mIntent).mSeasons);
            intentBundle.putString("poster", ((ClaystoneMediaIntent) mIntent).mPoster);
        }

        // An explicit component Intent naming mClassName in the main activity's context and
        // carrying the assembled bundle.
        Intent claystoneLocalIntent = new Intent();
        claystoneLocalIntent.setClassName(MainActivity.getInstance(), mClassName);
        claystoneLocalIntent.putExtras(intentBundle);

        try {
            // A non-null activity under this id means it is already loaded, so the operation fails
            // instead of starting a second copy.
            BaseActivity activity = (BaseActivity) MainActivity.getInstance().getLocalActivityManager().getActivity(mIntent.getActivityId());
            if (activity != null) {
                operationFailed("SAME ACTIVITY HIT TWICE IN QUICK SUCCESSION AND WE'RE TRYING TO LOAD IT TWICE - add the activity to mActivityList AS SOON AS THE INTENT IS ADDED TO THE STACK! OR EVEN EARLIER! BEFORE HIDING THE VIEW EVEN! TRY THAT Remove the adding of the intent to the mActivityList in StartActivityOperation");
                return;
            }

            // startActivity returns the new activity's Window, or null when the manager could not
            // create it.
            Window win = MainActivity.getInstance().getLocalActivityManager().startActivity(mIntent.getActivityId(), claystoneLocalIntent);

            if (win == null) {
                operationFailed("StartActivityOperation.run() - Unable to create the activity via the LocalActivityManager :: " + mClassName);
                return;
            }

            mView = win.getDecorView();
        } catch (IllegalArgumentException aE) {
            operationFailed("StartActivityOperation.run() - IllegalArgumentException :: " + aE.getMessage() + " :: " + mIntent.getActivityId());
            return;
        } catch (Exception aE) {
            operationFailed("StartActivityOperation.run() - Exception :: " + aE.getMessage() + " :: " + mIntent.getActivityId());
            return;
        }

        if (mView == null) {
            operationFailed("StartActivityOperation.run() - unable to get decorView from window");
            return;
        }

        // The view is attached hidden; in ReloadActivitySequence a separate show-stack step
        // follows this one.
        mView.setVisibility(View.INVISIBLE);

        // attach decorview to main view
        RelativeLayout mainView = (RelativeLayout) MainActivity.getInstance().findViewById(R.id.main);
        mainView.addView(mView);

        // reposition view to the stack's panel bounds
        Stack stack = MainActivity.getInstance().getDesktop().getStackFromIntentClassName(mIntent);
        // Turns the panel's left, top, width and height into edge coordinates; for example, left
        // 100, top 50, width 800 and height 600 give bounds from 100,50 to 900,650.
        ViewUtil.repositionView(mView,
                stack.getPanelViewLeft(),
                stack.getPanelViewTop(),
                stack.getPanelViewLeft() + stack.getPanelViewWidth(),
                stack.getPanelViewTop() + stack.getPanelViewHeight());

        // Storing the view and the loaded flag on the intent lets later steps find this activity's
        // view through the intent itself.
        mIntent.setView(mView);
        mIntent.setActivityLoaded(true);

        notifyComplete();
    }

}
