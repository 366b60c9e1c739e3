package com.galtalor.framework.main.intents;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.galtalor.framework.util.Util;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;

/**
 * One item of the framework (a panel, a launch-bar slot, a folder entry). It is kept in SQLite by
 * ClaystoneDatabaseHelper and handed between activities as flat extras, so it is only Serializable.
 */
public class ClaystoneIntent implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String mId;
	private String mTitle;
	private String mIconId;
	private String mPath;
	private String mClassName;
	private String mStackId;
	private String mPackageName;
	private String mCountry;
	private int mNodeId;
	private int mType = 101;
	private boolean mLocked = false;
	private boolean mFromLaunchBar = false;
	private boolean mActivityLoaded = false;

	private transient Bundle mExtras;
	private transient Bitmap mBitmap;
	private transient Drawable mDrawable;
	private transient View mView;

	public ClaystoneIntent() {
	}

	public ClaystoneIntent(String iconId) {
		mIconId = iconId;
	}

	public ClaystoneIntent(String id, String title, String iconId, String path, String className, String stackId) {
		mId = id;
		mTitle = title;
		mIconId = iconId;
		mPath = path;
		mClassName = className;
		mStackId = stackId;
	}

	public String getId() { return mId; }
	public void setId(String id) { mId = id; }
	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }
	public String getIconId() { return mIconId; }
	public void setIconId(String iconId) { mIconId = iconId; }
	public String getPath() { return mPath; }
	public void setPath(String path) { mPath = path; }
	public String getClassName() { return mClassName; }
	public void setClassName(String className) { mClassName = className; }
	public String getStackId() { return mStackId; }
	public void setStackId(String stackId) { mStackId = stackId; }
	public String getPackageName() { return mPackageName; }
	public void setPackageName(String packageName) { mPackageName = packageName; }
	public String getCountry() { return mCountry; }
	public void setCountry(String country) { mCountry = country; }
	public int getNodeId() { return mNodeId; }
	public void setNodeId(int nodeId) { mNodeId = nodeId; }
	public int getType() { return mType; }
	public void setType(int type) { mType = type; }
	public boolean isLocked() { return mLocked; }
	public void setLocked(boolean locked) { mLocked = locked; }
	public boolean getFromLaunchBar() { return mFromLaunchBar; }
	public void setFromLaunchBar(boolean fromLaunchBar) { mFromLaunchBar = fromLaunchBar; }
	public Bitmap getBitmap() { return mBitmap; }
	public void setBitmap(Bitmap bitmap) { mBitmap = bitmap; }
	public Drawable getDrawable() { return mDrawable; }
	public void setDrawable(Drawable drawable) { mDrawable = drawable; }
	public View getView() { return mView; }
	public void setView(View view) { mView = view; }
	public boolean isActivityLoaded() { return mActivityLoaded; }
	public void setActivityLoaded(boolean activityLoaded) { mActivityLoaded = activityLoaded; }

	/** The live extras (callers write into them), or null when none were ever put. */
	public Bundle getExtras() {
		return mExtras;
	}

	/** Replaces the extras with a copy of the given ones; null clears them. */
	public void putExtras(Bundle extras) {
		mExtras = (extras != null ? new Bundle(extras) : null);
	}

	/** Reads the extras from the database form written by bundleToString (a JSON object of strings). */
	public void putExtras(String bundleString) {
		if (bundleString == null || bundleString.equals("null")) {
			mExtras = null;
			return;
		}
		try {
			JSONObject json = new JSONObject(bundleString);
			Bundle extras = new Bundle();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				extras.putString(key, json.isNull(key) ? null : json.getString(key));
			}
			mExtras = extras;
		} catch (Exception e) {
			Util.logE("ClaystoneIntent.putExtras - bad bundle string - " + e.getMessage());
		}
	}

	/** The extras as a JSON object of strings (values of other types are stored as their text), or null. */
	public String bundleToString() {
		if (mExtras == null)
			return null;
		JSONObject json = new JSONObject();
		try {
			for (String key : mExtras.keySet()) {
				Object value = mExtras.get(key);
				if (value instanceof Bitmap || value instanceof View || value instanceof Drawable)
					continue;
				if (value != null)
					json.put(key, value.toString());
			}
		} catch (Exception e) {
			Util.logE("ClaystoneIntent.bundleToString - " + e.getMessage());
		}
		return json.toString();
	}

	private boolean isExtraTrue(String key) {
		return mExtras != null && "true".equals(mExtras.getString(key));
	}

	public boolean isImplicitIntent() { return isExtraTrue("isImplicitIntent"); }
	public boolean isExternalFile() { return isExtraTrue("isExternalFile"); }
	public boolean isStackLoader() { return mType == 104 || isExtraTrue("isStackLoader"); }
	public boolean useInternalIcon() { return isExtraTrue("useInternalIcon"); }
	public boolean useCountryCode() { return isExtraTrue("useCountryCode"); }
	public boolean isYouTube() { return isExtraTrue("youtube"); }

	public boolean isShortcut() {
		String shortcutClassName = (mExtras != null ? mExtras.getString("shortcutClassName") : null);
		return shortcutClassName != null && shortcutClassName.length() > 0;
	}

	/** The user's own icon, or null when none ("-1" means none). */
	public String getUserIcon() {
		String userIcon = (mExtras != null ? mExtras.getString("userIcon") : null);
		return (userIcon == null || userIcon.equals("-1")) ? null : userIcon;
	}

	public void clearBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();
		mBitmap = null;
	}

	/** The LocalActivityManager id: the class name followed by the id. */
	public String getActivityId() {
		return String.valueOf(mClassName) + (mId != null ? mId : "");
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Items with a class name are the same when class name and id are; others by icon, title and package. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ClaystoneIntent))
			return false;
		ClaystoneIntent other = (ClaystoneIntent)o;
		if (mClassName != null || other.mClassName != null)
			return same(mClassName, other.mClassName) && same(mId, other.mId);
		return same(mIconId, other.mIconId) && same(mTitle, other.mTitle) && same(mPackageName, other.mPackageName);
	}

	@Override
	public int hashCode() {
		if (mClassName != null)
			return mClassName.hashCode() * 31 + (mId != null ? mId.hashCode() : 0);
		return ((mIconId != null ? mIconId.hashCode() : 0) * 31 + (mTitle != null ? mTitle.hashCode() : 0)) * 31
				+ (mPackageName != null ? mPackageName.hashCode() : 0);
	}

	/** A copy with its own extras; the loaded view is not carried over. */
	@Override
	public Object clone() {
		try {
			ClaystoneIntent copy = (ClaystoneIntent)super.clone();
			copy.mExtras = (mExtras != null ? new Bundle(mExtras) : null);
			copy.mView = null;
			copy.mActivityLoaded = false;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "ClaystoneIntent[" + getActivityId() + ", title=" + mTitle + ", stack=" + mStackId + ", node=" + mNodeId + "]";
	}
}
