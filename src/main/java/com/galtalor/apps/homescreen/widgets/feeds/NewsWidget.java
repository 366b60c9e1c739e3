/*
 * Shows a rotating feed item with an optional current-weather reading inside a home-screen widget.
 * onFinishInflate reads preferences, wires the views and calls start(), which begins a chain: an
 * online check, then the weather leg (updateOnWeatherStatus, finished in onWeatherPostExecute),
 * then the news leg (updateOnNewsStatus, finished in onConnectionPostExecute), ending in
 * updateView or showError. Parsed items arrive through onFeedItem into mNewsIntentList. updateView
 * copies them into mTempNewsIntentList, which the one-second timer walks every TIME_TO_UPDATE
 * ticks. The flags mUpdateOnNewsStatus and mUpdateOnWeatherStatus choose which legs a run
 * performs; the timer, the retry button and preference changes restart the chain, and the location
 * listener reruns the weather leg.
 */
package com.galtalor.apps.homescreen.widgets.feeds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.homescreen.widgets.BaseClaystoneWidget;
import com.galtalor.apps.preferences.NewsWidgetPreferencesActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.util.connection.FeedConnection;
import com.galtalor.framework.util.connection.WeatherConnection;
import com.galtalor.framework.util.connection.XmlConnection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The NewsWidget class fetches an RSS or ATOM XML feed and the weather for the current location,
 * shows the weather next to the feed entries and uses a timer to cycle through the entries of the
 * feed.
 *
 * @see TimerUtil
 */
public class NewsWidget extends BaseClaystoneWidget implements View.OnClickListener, XmlUtil.OnFeedItemListener, TimerUtil.OnOneSecondListener, XmlConnection.XmlConnectionListener, WeatherConnection.WeatherConnectionListener
{
	/**
	 * The default time before cycling to the next item
	 */
	private static final int TIME_TO_UPDATE = 10;

	/**
	 * Last location fix, static so every NewsWidget instance shares it; onFinishInflate seeds it
	 * from the last known network or GPS fix, and the location listener replaces it with each
	 * non-null fix it receives.
	 */
	private static Location mAutoLocation = null;

	private Context mContext = null;
	private TimerUtil mTimerUtil = null;
	/**
	 * Seconds counted since the last rotation; onOneSecond rotates when this reaches
	 * TIME_TO_UPDATE and then resets it to zero.
	 */
	private int mTickCount = 0;
	/**
	 * Gates the rotation timer. It starts true, showError sets it true, and only an updateView
	 * with items sets it false, so ticks are ignored until the first successful display and after
	 * any error.
	 */
	private Boolean mSkipTimeToUpdate = true;
	/**
	 * Fallback icon for items whose thumbnail is missing or too small; it is reloaded from the
	 * feed icon preference when the feed changes.
	 */
	private Bitmap mNewsItemIconSource = null;
	private ImageView mNewsItemIcon = null;
	private TextView mNewsItemTitle = null;
	private TextView mNewsItemDescription = null;
	private View mNewsItemErrorPanel = null;
	private ImageView mNewsItemErrorPanelRetry = null;
	private FeedConnection mNewsConnection = null;
	private XmlUtil mNewsXmlUtil = null;
	/**
	 * Items filled by onFeedItem while a feed is parsed; cleared before each news fetch.
	 */
	private ArrayList<ClaystoneIntent> mNewsIntentList = null;
	/**
	 * Snapshot of mNewsIntentList taken by updateView and read by the timer, so clearing the live
	 * list at the start of a refetch does not disturb the item being rotated.
	 */
	private ArrayList<ClaystoneIntent> mTempNewsIntentList = null;
	private ViewGroup mWeatherContainer = null;
	/**
	 * Set true only when onWeatherPostExecute finds an icon for the current weather; updateView
	 * uses it to choose between the weather container and the news icon.
	 */
	private boolean mIsWeatherDataAvailable = false;
	private ImageView mWeatherIcon = null;
	private TextView mWeatherText = null;
	/**
	 * Thumbnail URL of the item last passed to updateFeedItem; callers read it right after that
	 * call to load the item's bitmap.
	 */
	private String mThumbnailUrl = null;
	private WeatherConnection mWeatherConnection = null;
	private XmlUtil mWeatherXmlUtil = null;
	/**
	 * Weather query prefix; getWeatherUrlFromLocation appends the coordinates to it.
	 */
	private String mWeatherUrl = "http://www.google.com/ig/api?weather=";
	private ArrayList<ClaystoneIntent> mWeatherIntentList = null;
	private View mPreloader = null;
	/**
	 * Index into mTempNewsIntentList of the item on screen; updateView resets it to 0.
	 */
	private int mCurrentIndex;
	/**
	 * Number of the current rotation since the last updateView, starting at 1; the refresh
	 * intervals are tested against it.
	 */
	private int mRepeat;
	private String mPreferenceLocation;
	private int mPreferenceNewsItemClickBehavior;
	/**
	 * Refresh intervals counted in rotations; -1 turns the refresh off.
	 */
	private int mPreferenceNewsUpdate;
	private int mPreferenceWeatherUpdate;
	private int mPreferenceTemperatureType;
	/**
	 * Select which legs the next start() runs: the weather fetch, the news fetch, or both. When
	 * neither runs, the chain goes straight to updateView with the existing items.
	 */
	private boolean mUpdateOnNewsStatus;
	private boolean mUpdateOnWeatherStatus;
	private LocationManager mLocationManager = null;
	/**
	 * start() registers this listener for both GPS and network updates, and it removes itself on
	 * the first fix.
	 */
	private LocationListener mLocationListener = new WeatherLocationListener();
	private String mFeedUrl = null;
	private String mFeedTitle = null;
	private String mFeedIconUrl = null;
	private String mDefaultFeedTitle = null;
	private String mDefaultFeedUrl = null;

	/**
	 * Returns the shared last fix, which is null until one is known.
	 */
	public static Location getAutoLocation()
	{
		return mAutoLocation;
	}

	/**
	 * Keeps the context for resources, preference keys and system services; views and preference
	 * values are read later, in onFinishInflate.
	 */
	public NewsWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
	}

	/**
	 * Detaches from the shared timer and the location service and cancels both fetches before the
	 * base class tears down. Any error is reported, and super.destroy() still runs.
	 */
	@Override
	public void destroy()
	{
		try
		{
			mTimerUtil.removeEventListener(this);

			if(mLocationManager != null)
			{
				mLocationManager.removeUpdates(mLocationListener);
				mLocationManager = null;
			}

			if(mNewsConnection != null)
			{
				mNewsConnection.cancel(true);
				mNewsConnection = null;
			}
			if(mWeatherConnection != null)
			{
				mWeatherConnection.cancel(true);
				// The weather connection also loses its listener, as in updateOnWeatherStatus.
				mWeatherConnection.setConnectionListener(null);
				mWeatherConnection = null;
			}
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, null);
		}
		catch(Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}

		super.destroy();
	}

	/**
	 * Applies one changed preference. Display-only settings update in place, while a new location
	 * or feed URL restarts both fetches. Empty keys are ignored, and stored strings are parsed
	 * with the current value as the default.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		try
		{
			if(!TextUtils.isEmpty(key))
			{
				mSharedPreferences = prefs;

				boolean restart = false;
				if(TextUtils.equals(key, mContext.getString(R.string.newswidget_preferences_news_item_click_behavior_key)))
				{
					int behavior = Util.parseInteger(mSharedPreferences.getString(key, "" + mPreferenceNewsItemClickBehavior));
					if(mPreferenceNewsItemClickBehavior != behavior)
					{
						mPreferenceNewsItemClickBehavior = behavior;

						// Each existing item is rebuilt from its own extras, so its click target
						// follows the new behavior without a refetch.
						if(mNewsIntentList != null)
						{
							int length = mNewsIntentList.size();
							for(int i = 0; i < length; i++)
							{
								mNewsIntentList.set(i, setNewsIntent(mNewsIntentList.get(i).getExtras()));
							}
						}
					}
				}
				else if(TextUtils.equals(key, mContext.getString(R.string.newswidget_preferences_news_update_key)))
				{
					mPreferenceNewsUpdate = Util.parseInteger(mSharedPreferences.getString(key, "" + mPreferenceNewsUpdate));
				}
				else if(TextUtils.equals(key, mContext.getString(R.string.newswidget_preferences_weather_update_key)))
				{
					mPreferenceWeatherUpdate = Util.parseInteger(mSharedPreferences.getString(key, "" + mPreferenceWeatherUpdate));
				}

				else if(TextUtils.equals(key, mContext.getString(R.string.newswidget_preferences_temperature_key)))
				{
					int temperatureType = Util.parseInteger(mSharedPreferences.getString(key, "" + mPreferenceTemperatureType));
					// Negative values are ignored. When a weather reading is on hand, the shown
					// temperature switches at once: 0 picks the Celsius extra and any other value
					// the Fahrenheit one.
					if(temperatureType > -1 && mPreferenceTemperatureType != temperatureType)
					{
						if(mWeatherIntentList != null && mWeatherIntentList.size() > 0)
						{
							ClaystoneIntent intent = mWeatherIntentList.get(0);
							Bundle bundle = intent.getExtras();
							if(bundle != null)
							{
								String[] temperatures = mContext.getResources().getStringArray(R.array.news_widget_temperature);
								// The array is only checked for at least two entries; its contents
								// are not read here.
								if(temperatures != null && temperatures.length > 1)
								{
									String temperature = null;
									if(temperatureType == 0)
									{
										temperature = bundle.getString("temperatureC");
									}
									else
									{
										temperature = bundle.getString("temperatureF");
									}

									if(!TextUtils.isEmpty(temperature))
									{
										mWeatherText.setText(" " + temperature + "\u00B0");
									}
								}
							}
						}
						mPreferenceTemperatureType = temperatureType;
					}
				}
				else if(TextUtils.equals(key, mContext.getString(R.string.newswidget_preferences_localtion_key)))
				{
					String location = mSharedPreferences.getString(key, "");

					// Only a real change restarts, so storing the same location again does
					// nothing.
					if(!TextUtils.equals(mPreferenceLocation, location))
					{
						restart = true;
						mPreferenceLocation = location;
					}
				}
				else if(TextUtils.equals(key, mContext.getString(R.string.newswidget_preferences_feeds_key)))
				{
					String url = mSharedPreferences.getString(key, mDefaultFeedUrl);

					if(!TextUtils.equals(url, mFeedUrl))
					{
						restart = true;
					}
					// The URL, title and icon are refreshed even when the URL is unchanged, but
					// only a change triggers a restart.
					mFeedUrl = url;

					mFeedTitle = getFeedTitleFromUrl(mFeedUrl);

					// The icon name comes from the default-feed-icon preference, falling back to
					// rss_01. Its bitmap replaces the fallback used for items without a thumbnail.
					mFeedIconUrl = mSharedPreferences.getString(mContext.getString(R.string.newswidget_preferences_default_feed_icon_key), "rss_01");
					mNewsItemIconSource = BitmapUtil.getBitmap(mContext, new ClaystoneIntent(mFeedIconUrl));
				}

				// A restart refetches both the weather and the news.
				if(restart)
				{
					mUpdateOnNewsStatus = true;
					mUpdateOnWeatherStatus = true;
					start();
				}
			}
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, null);
		}
		catch(Throwable e)
		{
			Util.logE("NewsWidget.onSharedPreferenceChanged() :: EXCEPTION:" + e.toString());
		}
	}

	/**
	 * The two icons open the preferences screen. Any other view wired to this listener, namely the
	 * title, description and weather text, opens the item currently shown.
	 */
	@Override
	public void onClick(View view)
	{
		try
		{
			if((view == mWeatherIcon) || (view == mNewsItemIcon))
			{
				Intent intent = new Intent(mContext.getApplicationContext(), NewsWidgetPreferencesActivity.class);
				mContext.startActivity(intent);
			}
			else if(mNewsIntentList != null && mCurrentIndex < mNewsIntentList.size())
			{
				// Cloned so that the feed title and icon set below for behavior 1 do not change
				// the stored item.
				ClaystoneIntent intent = (ClaystoneIntent)(mNewsIntentList.get(mCurrentIndex).clone());

				if(mPreferenceNewsItemClickBehavior == 1)
				{
					intent.setTitle(mFeedTitle);
					intent.setIconId(mFeedIconUrl);
				}

				IntentManager.startLocalActivity(intent, null);
			}
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, null);
		}
		catch(Throwable e)
		{
			Util.logE("NewsWidget.onClick() :: EXCEPTION:" + e.toString());
		}
	}

	/**
	 * Called by an XmlUtil for each parsed item, and the instance tells news from weather. News
	 * items are cleaned and wrapped by setNewsIntent; weather items become web-page intents on the
	 * item link.
	 */
	@Override
	public void onFeedItem(XmlUtil xmlInstance, Bundle bundle)
	{
		try
		{
			String link = bundle.getString(XmlUtil.FeedItemData.links.getName());
			if(xmlInstance == mNewsXmlUtil)
			{
				String title = bundle.getString(XmlUtil.FeedItemData.titles.getName());
				if(!TextUtils.isEmpty(title))
				{
					// Titles are converted to ASCII and trimmed; an empty title is stored as it
					// is.
					title = mNewsXmlUtil.convertAnyToAscii(title).trim();
				}
				String rawDescription = bundle.getString(XmlUtil.FeedItemData.descriptions.getName());
				// Tags are removed with an empty replacement, then empty lines are removed, then
				// the text is converted to ASCII and trimmed.
				String description = mNewsXmlUtil.removeHtmlTagsFromString(rawDescription, "");
				if(!TextUtils.isEmpty(description))
				{
					description = mNewsXmlUtil.removeEmptyLinesFromString(description);
					description = mNewsXmlUtil.convertAnyToAscii(description).trim();
				}

				String thumbnail = bundle.getString(XmlUtil.FeedItemData.thumbnails.getName());
				// When there is no thumbnail element, an image URL is looked for in the raw
				// description, before its tags were removed.
				if(TextUtils.isEmpty(thumbnail))
				{
					if(!TextUtils.isEmpty(rawDescription))
					{
						bundle.putString(XmlUtil.FeedItemData.thumbnails.getName(), mNewsXmlUtil.getImageUrl(rawDescription));
					}
				}

				// The cleaned values overwrite the originals in the same bundle, which becomes the
				// intent's extras.
				bundle.putString(XmlUtil.FeedItemData.titles.getName(), title);
				bundle.putString(XmlUtil.FeedItemData.descriptions.getName(), description);

				mNewsIntentList.add(setNewsIntent(bundle));
			}
			else if(xmlInstance == mWeatherXmlUtil)
			{
				// Weather results keep every parsed field in the extras; onWeatherPostExecute
				// reads the title and temperature keys from the first one.
				ClaystoneIntent intent = new ClaystoneIntent();
				intent.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
				intent.setStackId("CONTENT");
				intent.setId(link);
				intent.setPath(link);
				intent.putExtras(bundle);
				mWeatherIntentList.add(intent);
			}
		}
		catch(Throwable e)
		{
			Util.logE("NewsWidget.onFeeditem() :: EXCEPTION:" + e.toString());
		}
	}

	/**
	 * Called each second by TimerUtil. After every TIME_TO_UPDATE counted seconds it fades in the
	 * next snapshot item, loads that item's bitmap once, and checks whether a periodic news or
	 * weather refresh is due.
	 */
	@Override
	public void onOneSecond(long count)
	{
		if(!mSkipTimeToUpdate)
		{
			mTickCount++;
			if(mTickCount >= TIME_TO_UPDATE)
			{
				try
				{
					mTickCount = 0;
					// Wraps to the start: with 5 items, index 4 goes back to 0, and with a single
					// item the index stays at 0.
					mCurrentIndex = ((mCurrentIndex < mTempNewsIntentList.size() - 1) ? mCurrentIndex + 1 : 0);
					Animation fadeIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
					fadeIn.setDuration(600);
					mNewsItemTitle.startAnimation(fadeIn);
					mNewsItemDescription.startAnimation(fadeIn);
					ClaystoneIntent intent = mTempNewsIntentList.get(mCurrentIndex);
					updateFeedItem(intent);

					// The bitmap is cached on the intent, so each item's thumbnail is fetched at
					// most once. Images of 5 pixels or less in either dimension fall back to the
					// feed icon.
					if(intent.getBitmap() == null)
					{
						if(!TextUtils.isEmpty(mThumbnailUrl))
						{
							Bitmap bitmap = BitmapUtil.getImageBitmap(mThumbnailUrl);
							if((bitmap != null) && (bitmap.getWidth() > 5 && bitmap.getHeight() > 5))
							{
								intent.setBitmap(bitmap);
							}
							else
							{
								intent.setBitmap(mNewsItemIconSource);
							}
						}
						else
						{
							intent.setBitmap(mNewsItemIconSource);
						}
					}
					mNewsItemIcon.setImageBitmap(intent.getBitmap());

					// Example: with a news interval of 3, the third rotation after updateView,
					// where mRepeat is 3, starts a news-only refresh. An interval of 1 refreshes
					// on every rotation.
					if(mPreferenceNewsUpdate != -1 && mRepeat % mPreferenceNewsUpdate == 0)
					{
						mUpdateOnNewsStatus = true;
						mUpdateOnWeatherStatus = false;
						start();
					}
					if(mPreferenceWeatherUpdate != -1 && mRepeat % mPreferenceWeatherUpdate == 0)
					{
						mUpdateOnNewsStatus = false;
						mUpdateOnWeatherStatus = true;
						start();
					}

					// Incremented after the checks; a refresh whose chain reaches updateView
					// resets it to 1.
					mRepeat++;
				}
				catch(Throwable e)
				{
					Util.logE("NewsWidget.NewsWidgetTimer.onTick() :: EXCEPTION:" + e.toString());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate()
	{
		// Runs once the layout is inflated. It reads preferences, finds the views, builds the
		// lists and parsers, and calls start(). A successful run returns before the error panel is
		// shown, while any exception falls through to the load error.
		try
		{
			super.onFinishInflate();

			// Registers for the shared one-second tick; onOneSecond ignores ticks until updateView
			// clears mSkipTimeToUpdate.
			mTimerUtil = TimerUtil.getInstance();
			mTimerUtil.addEventListener(this);
			mTickCount = 0;

			// Initialize preferences
			mPreferenceNewsItemClickBehavior = Util.parseInteger(mSharedPreferences.getString(mContext.getString(R.string.newswidget_preferences_news_item_click_behavior_key), "1"));
			// The string defaults mean: news and weather refresh off (-1), Celsius (0) and no
			// location. Click behavior defaults to 1, which opens the feed.
			mPreferenceNewsUpdate = Util.parseInteger(mSharedPreferences.getString(mContext.getString(R.string.newswidget_preferences_news_update_key), "-1"));
			mPreferenceWeatherUpdate = Util.parseInteger(mSharedPreferences.getString(mContext.getString(R.string.newswidget_preferences_weather_update_key), "-1"));
			mPreferenceTemperatureType = Util.parseInteger(mSharedPreferences.getString(mContext.getString(R.string.newswidget_preferences_temperature_key), "0"));
			mPreferenceLocation = mSharedPreferences.getString(mContext.getString(R.string.newswidget_preferences_localtion_key), "");

			// The default feed URL carries the SIM country code. getFeedTitleFromUrl formats
			// country-code database entries the same way, so the two can match.
			mDefaultFeedUrl = String.format("http://news.google.com/news?ned=%s&topic=n&output=rss", Util.getSimCountryCode(mContext));
			mDefaultFeedTitle = getFeedTitleFromUrl(mDefaultFeedUrl);

			mNewsItemIconSource = BitmapUtil.getBitmap(mContext, new ClaystoneIntent("provider_google"));
			mFeedUrl = mSharedPreferences.getString(getResources().getString(R.string.newswidget_preferences_feeds_key), mDefaultFeedUrl);
			// The database lookup is skipped for the default URL, whose title was computed just
			// above.
			mFeedTitle = (!TextUtils.equals(mFeedUrl, mDefaultFeedUrl)) ? getFeedTitleFromUrl(mFeedUrl) : mDefaultFeedTitle;
			mFeedIconUrl = "provider_google";

			mUpdateOnNewsStatus = true;
			mUpdateOnWeatherStatus = true;

			// Initialize central location service
			mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

			// Seeded once for all instances: the network provider's last fix is tried first, then
			// GPS. Either may be null, in which case the field waits for the listener's first fix.
			if(mAutoLocation == null)
			{
				// Look for the last location fix
				mAutoLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(mAutoLocation == null)
				{
					mAutoLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}

			// Assign weather UI references
			mWeatherContainer = (ViewGroup)findViewById(R.id.weatherContainer);
			mWeatherIcon = (ImageView)findViewById(R.id.weatherIcon);
			mWeatherIcon.setOnClickListener(this);
			mWeatherIcon.setOnLongClickListener(this);
			mWeatherText = (TextView)findViewById(R.id.weatherText);
			mWeatherText.setOnClickListener(this);
			mWeatherText.setOnLongClickListener(this);

			// Assign news item UI references
			mNewsItemIcon = (ImageView)findViewById(R.id.newsItemIcon);
			mNewsItemIcon.setOnClickListener(this);
			mNewsItemTitle = (TextView)findViewById(R.id.newsItemTitle);
			mNewsItemTitle.setOnClickListener(this);
			mNewsItemTitle.setOnLongClickListener(this);
			mNewsItemDescription = (TextView)findViewById(R.id.newsItemDescription);
			mNewsItemDescription.setOnClickListener(this);
			mNewsItemDescription.setOnLongClickListener(this);

			// Assign preloader and error panel UI references
			mPreloader = findViewById(R.id.preloader);
			mNewsItemErrorPanel = findViewById(R.id.panel_error);
			ImageView errorImage = (ImageView)findViewById(R.id.warning_image);
			errorImage.setVisibility(View.GONE);
			mNewsItemErrorPanelRetry = (ImageView)findViewById(R.id.error_refresh_button);

			// Sets retry button click listener
			mNewsItemErrorPanelRetry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						mUpdateOnNewsStatus = true;
						mUpdateOnWeatherStatus = true;
						start();
					}
					catch(OutOfMemoryError oe)
					{
						Stabilizer.getInstance().memoryError(oe, null);
					}
					catch(Throwable e)
					{
						Stabilizer.getInstance().fatalException(e, null, R.string.base_activity_fatal_exception);
					}
				}
			});

			// The lists and parsers must exist before start(), because the connection callbacks
			// and onFeedItem use them.
			mNewsIntentList = new ArrayList<ClaystoneIntent>();
			mTempNewsIntentList = new ArrayList<ClaystoneIntent>();
			mNewsXmlUtil = new XmlUtil();
			mNewsXmlUtil.setOnFeedItemListener(this);

			mWeatherIntentList = new ArrayList<ClaystoneIntent>();
			mWeatherXmlUtil = new XmlUtil();
			mWeatherXmlUtil.setOnFeedItemListener(this);

			start();

			// Returning here keeps a successful inflate from reaching the showError call below.
			return;
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, null);
		}
		catch(Throwable e)
		{
			Util.logE("NewsWidget.onFinishInflate() :: EXCEPTION:" + e.toString());
		}

		showError(mContext.getString(R.string.main_error_load));
	}

	/**
	 * Check location service, retrieving location if available
	 */
	private void start()
	{
		// Hides the content and the error panel and shows the preloader while a refresh runs.
		// mSkipTimeToUpdate is left as it is.
		mNewsItemErrorPanel.setVisibility(View.INVISIBLE);
		mWeatherContainer.setVisibility(View.GONE);
		mNewsItemIcon.setVisibility(View.INVISIBLE);
		mNewsItemDescription.setVisibility(View.INVISIBLE);
		mNewsItemTitle.setVisibility(View.INVISIBLE);
		// Cleared here; only a successful weather result in onWeatherPostExecute sets it true
		// again.
		mIsWeatherDataAvailable = false;
		mPreloader.setVisibility(View.VISIBLE);

		if(Util.isLocationServiceOn(mContext))
		{
			try
			{
				// A zero minimum time and distance ask for the first fix as soon as possible. The
				// listener removes itself on that fix and reruns the weather leg. Any failure to
				// register is logged and the refresh continues.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);

				Util.logDG("1a. start() :: Location service:Y :: Adding listeners");
			}
			catch(Exception e)
			{
				Util.logE("NewsWidget.start() :: EXCEPTION:" + e.toString());
			}
		}
		else
		{
			Util.logDG("1b. start() :: Location service:N");
		}
		// The refresh continues without waiting for a fix; the weather leg uses whatever fix is
		// already known.
		updateOnInternetStatus();
	}

	/**
	 * Check Internet network service. If available start weather and news update.
	 */
	private void updateOnInternetStatus()
	{
		// When offline, the chain stops with the network-down error. Otherwise the weather leg
		// runs first and hands over to the news leg.
		if(Util.isOnline(mContext))
		{
			updateOnWeatherStatus();
		}
		else
		{
			showError(getResources().getString(R.string.main_error_network_down));
		}
	}

	/**
	 * Update weather
	 */
	private void updateOnWeatherStatus()
	{
		// Each branch ends by handing over to updateOnNewsStatus, either directly or, when a fetch
		// is started, from onWeatherPostExecute.
		if(!mUpdateOnWeatherStatus)
		{
			updateOnNewsStatus();
		}
		else
		{
			// Previous results and any running fetch are dropped first, because onFeedItem appends
			// to this list.
			mWeatherIntentList.clear();
			if(mWeatherConnection != null)
			{
				mWeatherConnection.cancel(true);
				mWeatherConnection.setConnectionListener(null);
				mWeatherConnection = null;
			}

			if(!Util.isLocationServiceOn(mContext))
			{
				mIsWeatherDataAvailable = false;
				updateOnNewsStatus();

				Util.logDG("2a. updateOnWeatherStatus() :: Location Service:N :: Sets weather UI for hiding");
			}
			else if(mAutoLocation != null)
			{
				String path = getWeatherUrlFromLocation(mAutoLocation);

				Util.logDG("2b. updateOnWeatherStatus() :: Location Service:Y :: City:N :: mAutoLocation:Y :: Pulls remote location for:" + path);

				// The fetch runs asynchronously. Its result is handled by the
				// WeatherConnectionListener callbacks below, and onWeatherPostExecute continues
				// the chain.
				mWeatherConnection = new WeatherConnection();
				mWeatherConnection.setConnectionListener(this);
				mWeatherConnection.execute(new AsyncConnectionInfo(path, AsyncConnection.Methods.get, null, null, null, null));
			}
			else
			{
				Util.logDG("2c. updateOnWeatherStatus() :: Location Service:Y :: City:N :: mAutoLocation:N :: Sets weather UI for hiding");

				// With no fix yet, weather is skipped for now; a later fix reaches
				// updateOnWeatherStatus again through the location listener.
				mIsWeatherDataAvailable = false;
				updateOnNewsStatus();
			}
		}
	}

	/**
	 * Update news
	 */
	private void updateOnNewsStatus()
	{
		// With the news leg off, the existing items are simply shown again through updateView.
		if(!mUpdateOnNewsStatus)
		{
			updateView();
		}
		else
		{
			// Cleared before the fetch because onFeedItem appends to it; meanwhile the timer keeps
			// reading the separate snapshot.
			mNewsIntentList.clear();
			if(mNewsConnection != null)
			{
				mNewsConnection.cancel(true);
				mNewsConnection = null;
			}

			// The connection reports back through onConnectionProcessResult, which parses the
			// stream, and onConnectionPostExecute, which shows the result.
			mNewsConnection = new FeedConnection(mFeedUrl);
			mNewsConnection.setConnectionListener(this);
			mNewsConnection.execute(new AsyncConnectionInfo(mFeedUrl, AsyncConnection.Methods.get, null, null, null, null));
		}
	}

	/**
	 * Updates view
	 */
	private void updateView()
	{
		// The weather container and the news icon take turns: a weather reading replaces the item
		// icon in the layout.
		if(mIsWeatherDataAvailable)
		{
			mWeatherContainer.setVisibility(View.VISIBLE);
			mNewsItemIcon.setVisibility(View.GONE);
		}
		else
		{
			mNewsItemIcon.setVisibility(View.VISIBLE);
			mWeatherContainer.setVisibility(View.GONE);
		}

		mNewsItemDescription.setVisibility(View.VISIBLE);
		mNewsItemTitle.setVisibility(View.VISIBLE);
		// Restarts the rotation numbering and the index for the new snapshot.
		mRepeat = 1;
		mCurrentIndex = 0;
		if(mNewsIntentList != null && mNewsIntentList.size() > 0)
		{
			mTempNewsIntentList.clear();//Using this for titles and description switchtables
			// A shallow copy: both lists hold the same intents, so a bitmap cached through one
			// list is seen through the other.
			mTempNewsIntentList = (ArrayList<ClaystoneIntent>)mNewsIntentList.clone();

			ClaystoneIntent intent = mTempNewsIntentList.get(mCurrentIndex);
			updateFeedItem(intent);

			// The first item's bitmap is loaded here; the timer loads the others as they come up.
			if(intent.getBitmap() == null)
			{
				if(!TextUtils.isEmpty(mThumbnailUrl))
				{
					intent.setBitmap(BitmapUtil.getImageBitmap(mThumbnailUrl));
				}
				else
				{
					intent.setBitmap(mNewsItemIconSource);
				}
			}
			mNewsItemIcon.setImageBitmap(intent.getBitmap());

			// Only now does the timer start counting, so rotation begins after items are on
			// screen.
			mSkipTimeToUpdate = false;
		}
		else
		{
			// An empty item list is reported as a parse error.
			showError(getResources().getString(R.string.main_error_parse));
		}

		mPreloader.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows error message when something goes wrong
	 *
	 * @param message
	 *            The error message
	 */
	private void showError(String message)
	{
		// Stops rotation until the next successful updateView. The message is shown under the
		// widget title, on a new line.
		mSkipTimeToUpdate = true;

		TextView errorText = (TextView)findViewById(R.id.error_text);
		errorText.setText(mContext.getResources().getString(R.string.newswidget_title) + "\n" + message);

		mPreloader.setVisibility(View.INVISIBLE);
		mNewsItemTitle.setVisibility(View.INVISIBLE);
		mNewsItemDescription.setVisibility(View.INVISIBLE);
		mNewsItemErrorPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds location URL for weather query
	 *
	 * @param location
	 *            The location to query the weather for
	 * @return The formatted location URL
	 */
	private String getWeatherUrlFromLocation(Location location)
	{
		// Builds the weather query from the location in millionths of a degree, truncated toward
		// zero. For example, latitude 37.4219983 gives "37421998" and longitude -122.084 gives
		// "-122084000". The result is mWeatherUrl + ",,," + latitude + "," + longitude.
		return mWeatherUrl + ",,," + (int)(location.getLatitude() * 1000000) + "," + (int)(location.getLongitude() * 1000000);
	}

	/**
	 * Updates the widget UI with new data and cleanup for next update
	 *
	 * @param newsIntent
	 *            The NewsWidget intent to retrieve data from
	 */
	private void updateFeedItem(ClaystoneIntent newsIntent)
	{
		// Fills the title and description views and leaves the item's thumbnail URL in
		// mThumbnailUrl for the caller. The title comes from the intent, as set by setNewsIntent,
		// and the description comes from its extras.
		Bundle bundle = newsIntent.getExtras();

		String title = newsIntent.getTitle();
		String description = bundle.getString(XmlUtil.FeedItemData.descriptions.getName());
		mThumbnailUrl = bundle.getString(XmlUtil.FeedItemData.thumbnails.getName());

		mNewsItemTitle.setText(title);
		mNewsItemDescription.setText(description);

		// When there is no thumbnail element, an image URL is looked for in the description.
		if(TextUtils.isEmpty(mThumbnailUrl))
		{
			if(!TextUtils.isEmpty(description))
			{
				mThumbnailUrl = mNewsXmlUtil.getImageUrl(description);
			}
		}
	}

	/**
	 * Returns the feed title for a url from the app database
	 *
	 * @param url
	 *            The url to lookup
	 * @return The feed title
	 */
	private String getFeedTitleFromUrl(String url)
	{
		// Scans the feeds in the database in order and returns the display title of the first
		// entry whose URL equals url, or an empty string when none does.
		String title = "";

		ArrayList<ClaystoneIntent> intentList = ClaystoneDatabaseHelper.getInstance().getAllFeeds();
		int length = intentList.size();
		for(int i = 0; i < length; i++)
		{
			ClaystoneIntent intent = intentList.get(i);
			String intentUrl = intent.getPath();

			if(!TextUtils.isEmpty(intentUrl))
			{
				// Entries flagged to use the country code hold a format pattern. It is filled with
				// the SIM country code so the entry compares equal to URLs built the same way,
				// such as the default feed URL.
				if(intent.useCountryCode())
				{
					intentUrl = String.format(intentUrl, Util.getSimCountryCode(mContext));
				}
			}
			else
			{
				// Entries without a path are logged and compared as an empty string, so they can
				// match only an empty url.
				intentUrl = "";

				Util.logE("NewsWidget.getFeedTitleFromUrl() :: ClaystoneIntent for feed with title:" + intent.getTitle() + " does not have a valid url. Check database entries.");
			}

			if(TextUtils.equals(intentUrl, url))
			{
				title = Util.getDisplayTitle(intent.getTitle());
				break;
			}
		}

		return title;
	}

	/**
	 * Sets behavior on click on news list item
	 *
	 * @param bundle
	 *            The bundle with the news item data
	 */
	private ClaystoneIntent setNewsIntent(Bundle bundle)
	{
		// Builds the click intent for one item from its bundle. Behavior 0 opens the item's link
		// as a web page, 1 opens the whole feed at mFeedUrl, and any other value leaves only the
		// title and extras.
		String title = bundle.getString(XmlUtil.FeedItemData.titles.getName());
		String link = bundle.getString(XmlUtil.FeedItemData.links.getName());

		ClaystoneIntent intent = new ClaystoneIntent();
		intent.setTitle(title);

		switch(mPreferenceNewsItemClickBehavior)
		{
			case 0:
				intent.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
				intent.setStackId("CONTENT");
				intent.setId(link);
				intent.setPath(link);
				break;
			case 1:
				intent.setClassName("com.galtalor.apps.feeds.ShowFeedActivity");
				intent.setStackId("FEEDS");
				intent.setId(mFeedUrl);
				intent.setPath(mFeedUrl);
				break;
		}

		intent.putExtras(bundle);

		return intent;
	}

	@Override
	public void onConnectionProgressUpdate(Object... values)
	{
	}

	@Override
	public void onConnectionProcessResult(InputStream input, final String tag1, final String tag2, Bundle bundle)
	{
		// Parses the feed stream using the channel and item element names; each item reaches
		// onFeedItem through mNewsXmlUtil.
		mNewsXmlUtil.getFeed(input, "channel", "item", null);
	}

	@Override
	public void onConnectionPostExecute(Object[] objects)
	{
		try
		{
			// objects[0] is the status. An error carries its message in objects[1], and a memory
			// error carries its OutOfMemoryError in objects[2].
			AsyncConnection.Status status = (AsyncConnection.Status)objects[0];
			switch(status)
			{
				case result:
					// A success with no parsed items is shown as a parse error.
					if(mNewsIntentList.size() > 0)
					{
						// Failures inside updateView are caught and logged here, so they do not
						// replace the screen with the load error below.
						try
						{
							updateView();
						}
						catch(OutOfMemoryError oe)
						{
							Stabilizer.getInstance().memoryError(oe, null);
						}
						catch(Throwable e)
						{
							Util.logE("NewsWidget.NewsConnection.onPostExecute() :: EXCEPTION:" + e.toString());
						}
					}
					else
					{
						showError(getResources().getString(R.string.main_error_parse));
					}
					break;
				case error:
					showError(objects[1].toString());
					break;

				case memoryError:
					Stabilizer.getInstance().memoryError((OutOfMemoryError)objects[2], null);
					Util.logMEME("NewsWidget.NewsConnection.onPostExecute() :: EXCEPTION:" + objects[2].toString());
					break;
			}
		}
		catch(Throwable e)
		{
			// Any other failure while handling the result shows the load error.
			showError(mContext.getString(R.string.main_error_load));
		}
	}

	@Override
	public void onWeatherProgressUpdate(Object... values)
	{
	}

	@Override
	public void onWeatherProcessResult(InputStream input, final String tag1, final String tag2, Bundle bundle)
	{
		// Parses the weather stream using the weather and current_conditions element names and the
		// connection's bundle; results reach onFeedItem through mWeatherXmlUtil.
		mWeatherXmlUtil.getFeed(input, "weather", "current_conditions", bundle);
	}

	@Override
	public void onWeatherPostExecute(Object[] objects)
	{
		try
		{
			// Only the first weather item is used. Weather is shown only when its title matches a
			// WeatherThumbnails entry and that icon loads. The other branches clear
			// mIsWeatherDataAvailable, except memoryError, which only logs.
			AsyncConnection.Status status = (AsyncConnection.Status)objects[0];

			switch(status)
			{
				case result:
					if(mWeatherIntentList.size() > 0) // Updates widget UI with weather information
					{
						ClaystoneIntent intent = mWeatherIntentList.get(0);
						Bundle bundle = intent.getExtras();
						String iconTitle = bundle.getString("title");
						Bitmap bitmap = null;

						if(!TextUtils.isEmpty(iconTitle))
						{
							WeatherThumbnails weatherThumbnails = WeatherThumbnails.getEnumByTitle(iconTitle);
							if(weatherThumbnails != null)
							{
								bitmap = weatherThumbnails.getBitmap(mContext);
							}
						}

						if(bitmap != null)
						{
							mWeatherIcon.setImageBitmap(bitmap);
							mWeatherText.setText("");
							String[] temperatures = mContext.getResources().getStringArray(R.array.news_widget_temperature);
							if(temperatures != null && temperatures.length > 1)
							{
								String temperature = null;
								// Uses the same temperature choice as onSharedPreferenceChanged: 0
								// reads temperatureC and other values read temperatureF. An empty
								// value leaves the text blank.
								if(mPreferenceTemperatureType == 0)
								{
									temperature = bundle.getString("temperatureC");
								}
								else
								{
									temperature = bundle.getString("temperatureF");
								}

								if(!TextUtils.isEmpty(temperature))
								{
									mWeatherText.setText(" " + temperature + "\u00B0");
								}
							}

							mIsWeatherDataAvailable = true;

							Util.logDG("4b. WeatherConnection.onPostExecute() :: SUCCESS :: Sets weather UI for showing");
						}
						else
						{
							mIsWeatherDataAvailable = false;

							Util.logDG("4a. WeatherConnection.onPostExecute() :: error: 'Icon for current weather not found' :: Sets weather UI for hiding");
						}
					}
					else
					{
						mIsWeatherDataAvailable = false;

						Util.logDG("4c. WeatherConnection.onPostExecute() :: error: 'Empty data returned' :: Sets weather UI for hiding");
					}
					break;

				case error:
					mIsWeatherDataAvailable = false;

					Util.logDG("4d. WeatherConnection.onPostExecute() :: ERROR :: Sets weather UI for hiding :: error: " + (objects[1]));
					break;

				case memoryError:
					Util.logMEME("NewsWidget.WeatherConnection.onPostExecute() :: EXCEPTION:" + objects[2].toString());
					break;
			}
		}
		catch(Throwable e)
		{
			Util.logE("NewsWidget.WeatherConnection.onPostExecute() :: EXCEPTION:" + e.toString());
		}
		finally
		{
			// The news leg always follows, whatever happened to the weather, so a weather failure
			// never blocks the news.
			updateOnNewsStatus();
		}
	}

	/**
	 * This enumerator encapsulates different weather thumbs
	 */
	private static enum WeatherThumbnails
	{
		/**
		 * Each entry maps weather titles to a day drawable name and a night drawable name. Several
		 * entries share a drawable, and some use the same name for day and night.
		 */
		chance_of_rain(new String[] { "Chance of Rain", "Scattered Showers", "Light Rain" }, "newswidget_weather_rain", "newswidget_weather_rain"), //
		chance_of_snow(new String[] { "Chance of Snow" }, "newswidget_weather_flurries", "newswidget_weather_flurries"), //
		chance_of_storm(new String[] { "Chance of Storm" }, "newswidget_weather_storm", "newswidget_weather_storm"), //
		chance_of_tstorm(new String[] { "Chance of Thunderstorms", "Isolated Thunderstorms", "Scattered Thunderstorms", "Chance of TStorm" }, "newswidget_weather_thunderstorm", "newswidget_weather_thunderstorm"), //
		cloudy(new String[] { "Cloudy", "Overcast" }, "newswidget_weather_cloudy", "newswidget_weather_cloudy"), //
		dust(new String[] { "Dust" }, "newswidget_weather_dust", "newswidget_weather_dust"), //
		flurries(new String[] { "Flurries", "Light Snow" }, "newswidget_weather_flurries", "newswidget_weather_flurries"), //
		fog(new String[] { "Fog", "Haze", "Smoke" }, "newswidget_weather_fog", "newswidget_weather_fog"), //
		hail(new String[] { "Drizzle", "Freezing Drizzle", "Hail", "Sleet" }, "newswidget_weather_sleet", "newswidget_weather_sleet"), //
		icy(new String[] { "Icy" }, "newswidget_weather_icy", "newswidget_weather_icy"), //
		mist(new String[] { "Mist" }, "newswidget_weather_mist", "newswidget_weather_mist"), //
		mostly_cloudy(new String[] { "Mostly Cloudy", "Partly Sunny" }, "newswidget_weather_mostly_cloudy", "newswidget_weather_mostly_cloudy_night"), //
		mostly_sunny(new String[] { "Mostly Sunny", "Partly Cloudy" }, "newswidget_weather_partly_cloudy", "newswidget_weather_partly_cloudy_night"), //
		rain(new String[] { "Rain" }, "newswidget_weather_rain", "newswidget_weather_rain"), //
		rain_and_snow(new String[] { "Rain and Snow", "Snow Showers" }, "newswidget_weather_rainsnow", "newswidget_weather_rainsnow"), //
		snow(new String[] { "Snow" }, "newswidget_weather_snow", "newswidget_weather_snow"), //
		storm(new String[] { "Showers", "Storm" }, "newswidget_weather_storm", "newswidget_weather_storm"), //
		sunny(new String[] { "Sunny", "Clear" }, "newswidget_weather_clear", "newswidget_weather_clear_night"), //
		thunderstorm(new String[] { "Thunderstorms", "Thunderstorm" }, "newswidget_weather_thunderstorm", "newswidget_weather_thunderstorm");

		/**
		 * Stores enumerator titles
		 */
		private final String[] mTitles;

		/**
		 * Stores enumerator day thumbnail
		 */
		private final String mDayThumbnail;

		/**
		 * Stores enumerator night thumbnail
		 */
		private final String mNightThumbnail;

		/**
		 * Retrieves the enumerator matching a title
		 *
		 * @param title
		 *            The title to look for
		 * @return The matching enumerator or null if none matches
		 */
		public static WeatherThumbnails getEnumByTitle(String title)
		{
			// Compares case-insensitively in declaration order and returns the first entry that
			// lists the title; for example, light snow finds flurries. The title must be non-null,
			// and the caller checks that it is not empty first.
			WeatherThumbnails thumbnails = null;

			for(WeatherThumbnails t : values())
			{
				boolean exit = false;
				int length = t.mTitles.length;
				for(int i = 0; i < length; i++)
				{
					if(title.equalsIgnoreCase(t.mTitles[i]))
					{
						thumbnails = t;
						exit = true;
						break;
					}
				}
				if(exit)
				{
					break;
				}
			}

			return thumbnails;
		}

		/**
		 * Constructor
		 *
		 * @param titles
		 *            Titles available
		 * @param dayThumbnail
		 *            Day thumbnail for titles
		 * @param nightThumbnail
		 *            Night thumbnail for titles
		 */
		private WeatherThumbnails(String[] titles, String dayThumbnail, String nightThumbnail)
		{
			mTitles = titles;
			mDayThumbnail = dayThumbnail;
			mNightThumbnail = nightThumbnail;
		}

		/**
		 * Returns the weather thumbnail for the current time of day
		 *
		 * @param context
		 *            The context
		 * @return The thumbnail bitmap
		 */
		public Bitmap getBitmap(Context context)
		{
			Bitmap bitmap = null;
			String resource = null;

			// Hours 6 through 20 use the day drawable and all other hours the night one, on the
			// device's current clock. For example, 6:00 is day, while 5:59 and 21:00 are night.
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			if(hour > 5 && hour < 21)
			{
				resource = mDayThumbnail;
			}
			else
			{
				resource = mNightThumbnail;
			}

			// The drawable name is passed as the icon id for BitmapUtil to load.
			ClaystoneIntent intent = new ClaystoneIntent();
			intent.setIconId(resource);
			bitmap = BitmapUtil.getBitmap(context, intent);

			return bitmap;
		}
	}

	/**
	 * Handles the first fix after start(). It stops updates from both providers, stores a non-null
	 * fix in the shared field, and reruns the weather leg, which still obeys
	 * mUpdateOnWeatherStatus.
	 */
	private class WeatherLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			try
			{
				Util.logDG("0. mLocationListener.onLocationChanged() :: Remove listener and on to updateOnWeatherStatus() :: location=" + (location != null) + " :: mLocation=" + (mAutoLocation != null));

				if(mLocationManager != null && mLocationListener != null)
				{
					// One removeUpdates covers both providers, because the same listener was
					// registered for each.
					mLocationManager.removeUpdates(mLocationListener);
				}

				if(location != null)
				{
					mAutoLocation = location;
				}

				updateOnWeatherStatus();
			}
			catch(OutOfMemoryError oe)
			{
				Stabilizer.getInstance().memoryError(oe, null);
			}
			catch(Throwable e)
			{
				Util.logE("NewsWidget.WeatherLocationListener.onLocationChanged() :: EXCEPTION:" + e.toString());
			}
		}

		/**
		 * Provider and status changes are ignored; only fixes are used.
		 */
		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
}
