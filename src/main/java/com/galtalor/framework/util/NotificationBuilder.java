package com.galtalor.framework.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.galtalor.framework.main.MainActivity;

/**
 * Notification Builder helper, assembles a Notification using the many available fields in an easy builder-style pattern.
 * Mimics Notification.Builder.
 */
public class NotificationBuilder {

	private final Context mContext;

	private boolean mAutoCancel = true;

	private RemoteViews mContent = null;

	private PendingIntent mContentIntent = null;

	private CharSequence mContentText = null;

	private CharSequence mContentTitle = null;

	/**
	 * -1 means all defaults; see getNotification.
	 */
	private int mDefaults = -1;

	private PendingIntent mDeleteIntent = null;

	private int[] mLights = null;

	private int mNumber = -1;

	private boolean mOngoing = false;

	private boolean mOnlyAlertOnce = true;

	private int mSmallIcon = -1;

	private int mSmallIconLevel = 0;

	private Uri mSound = null;

	private int mStreamType = -1;

	private CharSequence mTickerText = null;

	private long[] mVibrate = null;

	/**
	 * -1 marks "use the current time when building".
	 */
	private long mWhen = -1;

	/**
	 * Constructor.
	 * 
	 * @param context	Application Context
	 */
	public NotificationBuilder(Context context) {
		mContext = context;
	}

	/**
	 * @return		Notification object built based on settings from this NotificationBuilder object.
	 */
	public Notification getNotification() {
		Notification notification;
		try {
			notification = new Notification();
			notification.audioStreamType = mStreamType;
			// The flags start at zero on a new Notification, so each enabled option is OR'd in and
			// nothing clears it.
			if (mAutoCancel)
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (mOnlyAlertOnce)
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			if (mOngoing)
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// mLights is only ever built by setLights, so it always holds exactly three entries in
			// the order color, on-ms, off-ms.
			if (mLights != null) {
				notification.ledARGB = mLights[0];
				notification.ledOnMS = mLights[1];
				notification.ledOffMS = mLights[2];
			}
			// The -1 default equals Notification.DEFAULT_ALL, so unless setDefaults is called,
			// default sound, vibrate and lights all apply.
			notification.defaults = mDefaults;
			notification.icon = mSmallIcon;
			notification.iconLevel = mSmallIconLevel;
			notification.contentView = mContent;
			notification.deleteIntent = mDeleteIntent;
			notification.number = mNumber;
			notification.audioStreamType = mStreamType;
			notification.sound = mSound;
			// -1 is the "not set" marker and means "now", so setWhen(-1) cannot pin an actual time
			// of -1.
			notification.when = (mWhen != -1 ? mWhen : System.currentTimeMillis());
			notification.tickerText = mTickerText;
			notification.vibrate = mVibrate;
			// Without a content intent, a PendingIntent is still built so that setLatestEventInfo
			// always receives one. It uses request code 0 and flags 0.
			if (mContentIntent != null) {
				notification.setLatestEventInfo(mContext, mContentTitle, mContentText, mContentIntent);
			} else {
				Intent notificationIntent = new Intent(MainActivity.getInstance(), this.getClass());
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
				notification.setLatestEventInfo(mContext, mContentTitle, mContentText, contentIntent);
			}
		} catch (Exception e) {
			// Any exception while assembling turns into a null return, so callers must check for
			// null before posting.
			Util.logE("Error: NotificationBuilder.getNotification() :: EXCEPTION:" + e.toString());
			notification = null;
		}
		return notification;
	}

	/**
	 * Sets if the notification will auto-cancel after it is selected. Defaults to true.
	 * @param autoCancel
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setAutoCancel(boolean autoCancel) {
		mAutoCancel = autoCancel;
		return this;
	}

	/**
	 * Sets the RemoteViews for the content of the notification.
	 * @param view
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setContent(RemoteViews view) {
		mContent = view;
		return this;
	}

	/**
	 * Sets the PendingIntent to fire when the notification is selected.
	 * @param content
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setContentIntent(PendingIntent content) {
		mContentIntent = content;
		return this;
	}

	/**
	 * Sets the content text for the notification.
	 * @param text
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setContentText(CharSequence text) {
		mContentText = text;
		return this;
	}

	/**
	 * Sets the content title for the notification.
	 * @param title
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setContentTitle(CharSequence title) {
		mContentTitle = title;
		return this;
	}

	/**
	 * Sets the default notification settings for vibrate, sound, etc.
	 * @param mode
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setDefaults(int mode) {
		mDefaults = mode;
		return this;
	}

	/**
	 * Sets the PendingIntent that fires when the user clears the notification.
	 * @param clear
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setDeleteIntent(PendingIntent clear) {
		mDeleteIntent = clear;
		return this;
	}

	/**
	 * Sets the notification's light settings.
	 * @param color			Color of the lights
	 * @param onMs			How long the lights are on, in milliseconds
	 * @param offMs			How long the lights are off, in milliseconds
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setLights(int color, int onMs, int offMs) {
		// This overwrites any earlier light settings as a whole.
		mLights = new int[] { color, onMs, offMs };
		return this;
	}

	/**
	 * Sets the notification's number text.
	 * @param number
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setNumber(int number) {
		mNumber = number;
		return this;
	}

	/**
	 * Sets if the notification is ongoing, i.e. if it cannot be cleared by the user. Defaults to false.
	 * @param ongoing
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setOngoing(Boolean ongoing) {
		// Auto-unboxing means a null argument throws NullPointerException here.
		mOngoing = ongoing;
		return this;
	}

	/**
	 * Sets if the notification will suppress its sound, vibrate, etc. if the notification is already visible to the user. Defaults to true.
	 * @param onlyOnce
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setOnlyAlertOnce(Boolean onlyOnce) {
		// Auto-unboxing means a null argument throws NullPointerException here.
		mOnlyAlertOnce = onlyOnce;
		return this;
	}

	/**
	 * Sets the notification's icon resource
	 * @param icon
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setSmallIcon(int icon) {
		mSmallIcon = icon;
		return this;
	}

	/**
	 * Sets the notification's icon resource, with icon level index into an array set at the time the notification is posted.
	 * @param icon
	 * @param level
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setSmallIcon(int icon, int level) {
		mSmallIcon = icon;
		// The level is kept until the next two-argument call, so the one-argument setSmallIcon
		// leaves a previous level in place.
		mSmallIconLevel = level;
		return this;
	}

	/**
	 * Sets the notification's sound Uri.
	 * @param sound
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setSound(Uri sound) {
		mSound = sound;
		return this;
	}

	/**
	 * Sets the notification's sound Uri and stream type.
	 * @param sound
	 * @param streamType
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setSound(Uri sound, int streamType) {
		mSound = sound;
		// Until this overload is called, the stream type stays -1.
		mStreamType = streamType;
		return this;
	}

	/**
	 * Sets the ticker text.
	 * @param tickerMessage
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setTicker(CharSequence tickerMessage) {
		mTickerText = tickerMessage;
		return this;
	}

	/**
	 * Sets the ticker text and the content views.
	 * @param tickerMessage
	 * @param views
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setTicker(CharSequence tickerMessage, RemoteViews views) {
		mTickerText = tickerMessage;
		// This replaces any views from setContent, and a later setContent replaces these; the last
		// call wins.
		mContent = views;
		return this;
	}

	/**
	 * Sets the vibrate pattern for the notification.
	 * @param pattern
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setVibrate(long[] pattern) {
		mVibrate = pattern;
		return this;
	}

	/**
	 * Sets the epoch of the notification.
	 * @param when
	 * @return	NotificationBuilder object.
	 */
	public NotificationBuilder setWhen(long when) {
		mWhen = when;
		return this;
	}
}
