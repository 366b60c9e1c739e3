/*
 * Keeps a history of visited locations with the current one on top, so back returns the previous
 * one. Apart from the bottom entry, each location appears at most once.
 */
package com.galtalor.framework.main.managers;

import com.galtalor.framework.main.intents.ClaystoneIntent;

import java.util.Stack;

public enum BackTracker {

	INSTANCE;

	private Stack<ClaystoneIntent> mBackStack = new Stack<ClaystoneIntent>();

	public static void forward(ClaystoneIntent searchLocation) {
		// A location equal to the top is ignored; otherwise older copies are removed before
		// pushing, e.g. [A,B,C] with forward(B) becomes [A,C] then [A,C,B].
		if (INSTANCE.mBackStack.size() == 0 || !searchLocation.equals(INSTANCE.mBackStack.peek())) {
			remove(searchLocation);
			INSTANCE.mBackStack.push(searchLocation);
		}
	}

	/**
	 * Returns null when the stack holds one entry or none, so the bottom entry is never popped.
	 */
	public static ClaystoneIntent back() {
		ClaystoneIntent location = null;
		if (INSTANCE.mBackStack.size() > 1) {
			INSTANCE.mBackStack.pop();
			location = INSTANCE.mBackStack.peek();
		}
		
		return location;
	}

	public static void remove(ClaystoneIntent searchLocation) {
		// Starts at 1 so the bottom entry is never removed; i-- rechecks the element shifted into
		// index i.
		for (int i = 1; i < INSTANCE.mBackStack.size(); i++) {
			if (INSTANCE.mBackStack.get(i).equals(searchLocation)) {
				INSTANCE.mBackStack.remove(i);
				i--;
			}
		}
	}

	public static void onDestroy() {
		INSTANCE.mBackStack.clear();
	}
}
