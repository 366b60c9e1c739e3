/*
 * Static fields hold sequence objects: init creates all three and onDestroy sets them to null, so
 * reading one before init or after onDestroy gives null.
 */
package com.galtalor.framework.main.managers;

import com.galtalor.framework.main.sequencing.BlockingSequence;
import com.galtalor.framework.main.sequencing.sequences.StartLocalActivitySequence;

/**
 * Holds the framework's shared sequences.
 *
 */
public enum MainSequences {

	/*
	 * Singleton
	 */
	INSTANCE;

	public static BlockingSequence mBack;
	public static StartLocalActivitySequence mHome;
	/**
	 * IntentManager.startLocalActivity replaces this with a new sequence on every launch.
	 */
	public static StartLocalActivitySequence mStartLocalActivity;

	public static void init() {
		
		mBack = new BlockingSequence();
	    mHome = new StartLocalActivitySequence();
	    mStartLocalActivity = new StartLocalActivitySequence();
	}
	
	public static void onDestroy() {
		
		mStartLocalActivity = null;
		mHome = null;
		mBack = null;
	}
}
