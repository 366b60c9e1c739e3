/*
 * Tracks which objects currently hold an input block; input counts as blocked while any entry
 * remains. blockInput adds one timestamped entry per distinct object and unblockInput removes it.
 * Both lock the same list that a Timer thread checks every 500 ms. Entries older than 2000 ms are
 * dropped there and reported to Stabilizer, so a block that is never released expires after
 * roughly 2 to 2.5 seconds.
 */
package com.galtalor.framework.main.managers;

import android.os.SystemClock;

import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public enum InputManager {
		
	INSTANCE;
	
	private class Blocker {
		public Object mBlocker;
		/**
		 * Uses uptimeMillis, which does not advance during deep sleep.
		 */
		public long mStartTime;
		
		public Blocker(Object blocker) {
			mBlocker = blocker;
			mStartTime = SystemClock.uptimeMillis();
		}
	}
	
	private class BlockersMonitor extends TimerTask {
		@Override
		public void run() {
			ArrayList<Blocker> blockers = getBlockers();
			synchronized(blockers) {
				// Have a look at who is blocking the Input
				if (blockers.size() > 0) {
					Util.logIM("BlockersMonitor :: mBlockers size : " + blockers.size());
				}
				for (int i = 0; i < blockers.size(); ++i) {
					Blocker blocker = blockers.get(i);
					Util.logIM("    Blocker " + beautify(blocker.mBlocker) + " : Elapsed Time = " + (SystemClock.uptimeMillis() - blocker.mStartTime));
					// E.g. blocked at 10000 ms and checked at 12500 ms gives 2500 > 2000, so the
					// entry is removed.
					if (SystemClock.uptimeMillis() - blocker.mStartTime > 2000) {
						try {
							blockers.remove(i);
							// Steps back so the next entry, now shifted into index i, is not
							// skipped.
							i--;
							// Thrown and caught at once so the report carries a stack trace.
							throw new Exception("BlockersMonitor - blocker timed out. Removing blocker: " + beautify(blocker.mBlocker));
						} catch (Exception e) {
							Util.logIME(e, "BlockersMonitor - blocker timed out. Removing blocker: " + beautify(blocker.mBlocker));
							Stabilizer.getInstance().report(e);
						}
					}
				}
			}
		}
	}
	
	private ArrayList<Blocker> mBlockers;
	private Timer mTimer;
	private BlockersMonitor mBlockersMonitor;
	
	private InputManager() {
		// we do the real stuff when INSTANCE actually gets initialized
		mBlockers = new ArrayList<Blocker>();
		mTimer = new Timer();
		mBlockersMonitor = new BlockersMonitor();
		// First run after 500 ms, then every 500 ms on the Timer's own thread, which is why the
		// list is locked.
		mTimer.schedule(mBlockersMonitor, 500, 500);
	}
	
	public static void blockInput(Object blocker) {
		synchronized(INSTANCE.mBlockers) {
			boolean alreadyBlocked = false;
			for (Blocker existing : INSTANCE.mBlockers) {
				// Matches by identity, not equals; blocking again with the same object keeps the
				// original start time.
				if (existing.mBlocker == blocker) {
					alreadyBlocked = true;
					break;
				}
			}
			if (!alreadyBlocked) {
				INSTANCE.mBlockers.add(INSTANCE.new Blocker(blocker));
				Util.logIM("Block " + beautify(blocker));
			}
		}
	}
	
	public static void unblockInput(Object blocker) {
		synchronized(INSTANCE.mBlockers) {
			for (int i = 0; i < INSTANCE.mBlockers.size(); i++) {
				// Removes only the first entry for this object; an object not found is logged and
				// reported.
				if (INSTANCE.mBlockers.get(i).mBlocker == blocker) {
					INSTANCE.mBlockers.remove(i);
					Util.logIM("Unblock " + beautify(blocker));
					return;
				}
			}
			// if we are here it means that blocker already removed and we tried to remove it twice
			try {
				throw new Exception("InputManager.unblock(" + beautify(blocker) + ") - blocker not found in mBlockers.");
			} catch (Exception e) {
				Util.logIME(e, "InputManager.unblock(" + beautify(blocker) + ") - blocker not found in mBlockers.");
				Stabilizer.getInstance().report(e);
			}
		}
	}
	
	public static boolean isBlocked() {
		return INSTANCE.mBlockers.size() > 0;
	}

	/**
	 * Returns the live list, not a copy; the monitor locks it the same way the block methods do.
	 */
	public static ArrayList<Blocker> getBlockers() {
		return INSTANCE.mBlockers;
	}
	
	private static String beautify(Object object) {
		return "[" + Util.extractClassName(object) + " : " + Util.extractInstance(object) + "]";
	}
}
