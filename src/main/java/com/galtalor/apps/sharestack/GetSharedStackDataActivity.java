package com.galtalor.apps.sharestack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.Stabilizer;

/**
 * Simple Activity that hands the shared stack data of its intent to the
 * IntentManager and redirects to the MainActivity if it is available.
 * It finishes right away in either case.
 */
public class GetSharedStackDataActivity extends BaseActivity {
	/**
	 * Loads the shared stack from the intent data and brings the MainActivity
	 * to the front, then finishes.  Errors are handed to the Stabilizer.
	 * @param savedInstanceState previous state bundle if this Activity exists already
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {super.onCreate(savedInstanceState);
    		Uri uri = this.getIntent().getData();
    		MainActivity mainActivity = MainActivity.getInstance();
    		// The shared stack is loaded only while a MainActivity instance exists. Otherwise the
    		// URI is dropped and nothing is shown.
    		if(mainActivity != null) {
    			IntentManager.loadSharedStack(uri);
    			this.startActivity(new Intent(mainActivity, mainActivity.getClass()));
    		}
    		// This runs in both branches, so the activity never stays on screen.
    		this.finish();
    } catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }    
	}
}
