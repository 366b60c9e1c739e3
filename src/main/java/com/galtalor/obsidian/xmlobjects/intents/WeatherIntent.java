/*
 * Shows a weather tile: it fetches a JSON observation and forecast from the stored API URL, then
 * fills the description, current and low/high temperatures, a day or night icon, a forecast link
 * and a clock for the reported time zone. loadData starts a WeatherLoaderTask on a worker thread;
 * the task writes all fields through this object's setters, calls refreshClock, and then
 * onPostExecute notifies listeners with an IntentFieldChangedMessage. The clock formats are picked
 * once by the full constructor, and refreshClock relies on them being set. Parcel support carries
 * the text fields but not the image.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.galtalor.R;
import com.galtalor.obsidian.messages.IntentFieldChangedMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherIntent extends ClayIntent implements Parcelable
{
    /**
     * Date and clock patterns for 12- and 24-hour devices; setFormat copies one set into the
     * instance format fields, and refreshClock applies them.
     */
    private static final String DATE_12     = "EEE M/d";
    private static final String TIME_12     = "h:mm aa";
    private static final String DATE_TIME_12 = "EEE M/d  h:mm aa";
    private static final String DATE_24     = "EEE M/d";
    private static final String TIME_24     = "H:mm";
    private static final String DATE_TIME_24 = "EEE M/d  H:mm";
    /**
     * Sample condition texts that refresh() steps through, in order, when test cycling is on,
     * instead of fetching data.
     */
    private static String[] mTestConditions = {"Chance of Flurries", "Chance of Rain",
                                               "Chance of Freezing Rain", "Chance of Sleet",
                                               "Chance of Snow", "Chance of Thunderstorms",
                                               "Chance of a Thunderstorm", "Clear", "Cloudy",
                                               "Flurries", "Fog", "Haze", "Mist", "Mostly Cloudy",
                                               "Mostly Sunny", "Partly Cloudy", "Partly Sunny",
                                               "Freezing Rain", "Rain", "Sleet", "Snow", "Sunny",
                                               "Thunderstorms", "Thunderstorm", "Unknown",
                                               "Overcast", "Scattered Clouds"
                                              };

    /**
     * Used by CREATOR; it sets no clock formats, so refreshClock on such an instance fails inside
     * its own catch and only logs.
     */
    public WeatherIntent() {}

    public WeatherIntent(Context context, ClayParams params, ConstructorVo vo, Integer zIndex)
    throws Exception
    {
        super(context, params, vo, zIndex);

        // Formats follow the device 24-hour setting at construction only; a later change to that
        // setting is not picked up by this instance.
        setFormat();
    }

    /**
     * Fetches and parses the weather JSON off the main thread, writing results straight into the
     * outer WeatherIntent's fields.
     */
    public class WeatherLoaderTask extends AsyncTask<Void, Void, Void>
    {
        private String mUrl;

        public WeatherLoaderTask(String url)
        {
            mUrl = url;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            if (null != mUrl) {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(mUrl);
                    HttpResponse response = httpclient.execute(httpget);
                    HttpEntity entity = response.getEntity();

                    if (null != entity) {

                        String result = "";

                        InputStream instream = entity.getContent();
                        try {
                            // The "\A" delimiter makes the whole stream one token; an empty body
                            // makes next() throw, which falls to the error path.
                            result = new Scanner(instream, "UTF-8").useDelimiter("\\A").next();
                        } finally {
                            instream.close();
                        }
                        JSONObject jObject = new JSONObject(result);

                        JSONObject temperatureObject = jObject.getJSONObject("current_observation");

                        JSONObject forecastObject = jObject.getJSONObject("forecast");

                        JSONObject simpleforecastObject = forecastObject.getJSONObject("simpleforecast");
                        JSONArray forcastdayArray = simpleforecastObject.getJSONArray("forecastday");
                        // Entry 0 of forecastday supplies today's high and low.
                        JSONObject highTempObject = forcastdayArray.getJSONObject(0).getJSONObject("high");
                        JSONObject lowTempObject = forcastdayArray.getJSONObject(0).getJSONObject("low");

                        // Fields are written one by one, so if a later key is missing, the
                        // description, link and time zone already set here stay, while the catch
                        // overwrites description and temperatures.
                        String weather =temperatureObject.getString("weather");
                        if  (false == TextUtils.isEmpty(weather)) {
                            description(weather);
                        }

                        String forecast_url = temperatureObject.getString("forecast_url");
                        if  (false == TextUtils.isEmpty(forecast_url)) {
                            link(forecast_url);
                        }
                        
                        timeZone(temperatureObject.getString("local_tz_long"));

                        String temperature_f = temperatureObject.getString("temp_f");
                        String temperature_c = temperatureObject.getString("temp_c");
                        String lowTemperature_f = lowTempObject.getString("fahrenheit");
                        String lowTemperature_c = lowTempObject.getString("celsius");
                        String highTemperature_f = highTempObject.getString("fahrenheit");
                        String highTemperature_c = highTempObject.getString("celsius");

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity());
                        // The preference defaults to true, so Celsius is shown unless the user
                        // turned it off; when off, the Fahrenheit strings are copied into the
                        // Celsius variables so the code below handles one unit.
                        boolean temperatureC = sharedPreferences.getBoolean(activity().getString(R.string.weather_temperature_celcius), true);
                        if (false == temperatureC) {
                            temperature_c = temperature_f;
                            lowTemperature_c = lowTemperature_f;
                            highTemperature_c = highTemperature_f;
                        }
                        // If Util.parseFloat reads "21.6" as 21.6, Math.round gives 22 and the
                        // text becomes "22°".
                        int tempInt = Math.round(Util.parseFloat(temperature_c));
                        temperature(tempInt + "\u00B0");

                        int lowTempInt = Math.round(Util.parseFloat(lowTemperature_c));
                        int highTempInt = Math.round(Util.parseFloat(highTemperature_c));
                        // Low and high are joined with two spaces, e.g. "14°  25°".
                        lowHighTemperature(lowTempInt + "\u00B0" + "  " + highTempInt + "\u00B0");

                        // -1 means "hour unknown"; getBitmap then falls back to the device's own
                        // clock.
                        int hourGMT = -1;
                        if (null != timeZone()) {
                            // Takes the current hour in the observation's time zone, so the icon's
                            // day or night choice matches the place, not the device.
                            Calendar localCalendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone()));
                            hourGMT = localCalendar.get(Calendar.HOUR_OF_DAY);
                        }

                        String image = temperatureObject.getString("icon");
                        if (!TextUtils.isEmpty(image))
                        {
                            // The icon name is matched case-insensitively; an unmatched name
                            // leaves the previous image in place.
                            WeatherThumbnails weatherThumbnails = WeatherThumbnails.getEnumByTitle(image);
                            if (null != weatherThumbnails) {
                                Bitmap bitmap = weatherThumbnails.getBitmap(mContext, hourGMT);
                                image(bitmap);
                            }
                        }

                        Calendar calendar = Calendar.getInstance();
                        long currentTime = System.currentTimeMillis();
                        calendar.setTimeInMillis(currentTime);
                        Date date = calendar.getTime();
                        // Formats the clock fields for the new time zone and dispatches a change
                        // from this worker thread, before onPostExecute dispatches again.
                        refreshClock(date);
                    }
                }
                catch (Throwable ex) {
                    Util.logE("WeatherLoaderTask.doInBackground :: Exception " + ex.getMessage());
                    Util.logE("WeatherLoaderTask.               :: " + mUrl);
                    description("Location error");
                    temperature("-- \u00B0");
                    lowHighTemperature("");

                    // Error icon: the "clear" entry, with day or night chosen from the device's
                    // hour.
                    WeatherThumbnails weatherThumbnails = WeatherThumbnails.getEnumByTitle("clear");
                    if (null != weatherThumbnails) {
                        Bitmap bitmap = weatherThumbnails.getBitmap(mContext, -1);
                        image(bitmap);

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            objectGraph().dispatchTo(new IntentFieldChangedMessage(WeatherIntent.this),
                                     WeatherIntent.this);
        }
     }

    /**
     * Maps each icon name from the weather data to a day and a night drawable name; some share
     * images, e.g. mist uses the hazy pair and mostlycloudy uses the partlysunny day image.
     */
    private enum WeatherThumbnails {
        chanceflurries("chanceflurries", "obs_daytime_chanceflurries", "obs_nightime_chanceflurries"),
        chancerain("chancerain", "obs_daytime_chancerain", "obs_nightime_chancerain"),
        chancesleet("chancesleet", "obs_daytime_chancesleet", "obs_nightime_chancesleet"),
        chancesnow("chancesnow", "obs_daytime_chancesnow", "obs_nightime_chancesnow"),
        chancetstorms("chancetstorms", "obs_daytime_chancetstorms", "obs_nightime_chancetstorms"),
        clear("clear", "obs_daytime_clear", "obs_nightime_clear"),
        cloudy("cloudy", "obs_daytime_cloudy", "obs_nightime_cloudy"),
        mostlycloudy("mostlycloudy", "obs_daytime_partlysunny", "obs_nightime_cloudy"),
        mostlysunny("mostlysunny", "obs_daytime_partlycloudy", "obs_nightime_partlycloudy"),
        flurries("flurries", "obs_daytime_flurries", "obs_nightime_flurries"),
        fog("fog", "obs_daytime_fog", "obs_nightime_fog"),
        hazy("hazy", "obs_daytime_hazy", "obs_nightime_hazy"),
        mist("mist", "obs_daytime_hazy", "obs_nightime_hazy"),
        partlycloudy("partlycloudy", "obs_daytime_partlycloudy", "obs_nightime_partlycloudy"),
        partlysunny("partlysunny", "obs_daytime_partlysunny", "obs_nightime_partlysunny"),
        rain("rain", "obs_daytime_rain", "obs_nightime_rain"),
        sleet("sleet", "obs_daytime_sleet", "obs_nightime_sleet"),
        snow("snow", "obs_daytime_snow", "obs_nightime_snow"),
        sunny("sunny", "obs_daytime_sunny", "obs_nightime_sunny"),
        tstorms("tstorms", "obs_daytime_tstorms", "obs_nightime_tstorms"),
        unknown("unknown", "obs_daytime_unknown", "obs_nightime_unknown");

        private final String mTitle;
        private final String mDayThumbnail;
        private final String mNightThumbnail;

        WeatherThumbnails(String title, String dayThumbnail, String nightThumbnail)
        {
            mTitle = title;
            mDayThumbnail = dayThumbnail;
            mNightThumbnail = nightThumbnail;
        }

        /**
         * Linear scan returning the first entry whose title equals the argument ignoring case, or
         * null; the title must not be null, since equalsIgnoreCase is called on it.
         */
        public static WeatherThumbnails getEnumByTitle(String title)
        {
            WeatherThumbnails matchingEnum = null;
            for (WeatherThumbnails thumbnails : WeatherThumbnails.values()) {
                String tempTitle = thumbnails.mTitle;
                if (title.equalsIgnoreCase(tempTitle)) {
                    matchingEnum = thumbnails;
                    break;
                }
            }
            return matchingEnum;
        }

        /**
         * Turns the hour into a drawable name, resolves it by name in this package's drawables,
         * and decodes it.
         */
        public Bitmap getBitmap(Context context, int hour)
        {
            if (-1 == hour) {
                Calendar localCalendar = Calendar.getInstance();
                hour = localCalendar.get(Calendar.HOUR_OF_DAY);
            }

            // Hours 6 through 20 count as day, so 5 picks night, 20 picks day and 21 picks night.
            String thumbnailName = ((hour > 5) && (hour < 21)) ? mDayThumbnail : mNightThumbnail;
            int defaultId = context.getResources().getIdentifier(thumbnailName,
                                                                 "drawable",
                                                                 context.getPackageName());
            return BitmapFactory.decodeResource(context.getResources(), defaultId);
        }
    }

    private String mLink;
    public void link(String value) { mLink = value; }
    /**
     * Returns the stored link with a referral suffix added on each call, or null when none is
     * stored; the stored value itself never carries the suffix.
     */
    public String link() {
        // Returns the stored link with the referral suffix appended on every call, or null when
        // no link is stored; the stored value itself stays bare.
        if (null == mLink) {
            return null;
        }
        return mLink + "/?apiref=YOUR_API_REF";
    }

    private String mApiLink;
    public void apiLink(String value) { mApiLink = value; }
    public String apiLink() { return mApiLink; }

    private boolean mCurrent;
    public void currentLocation(boolean value) { mCurrent = value; }
    public boolean currentLocation() { return mCurrent; }

    private String mDescription;
    public void description(String value) { mDescription = value; }
    public String description() { return mDescription; }

    private String mTemperature;
    public void temperature(String value) { mTemperature = value; }
    public String temperature() { return mTemperature; }

    private String mLowHighTemperature;
    public void lowHighTemperature(String value) { mLowHighTemperature = value; }
    public String lowHighTemperature() { return mLowHighTemperature; }

    private String mDateTime;
    public void datetime(String value) { mDateTime = value; }
    public String datetime() { return mDateTime; }

    private String mTime;
    public void time(String value) { mTime = value; }
    public String time() { return mTime; }

    private String mDate;
    public void date(String value) { mDate = value; }
    public String date() { return mDate; }

    /**
     * Starts as "UTC" until a load or a parcel sets it; TimeZone.getTimeZone turns an unknown ID
     * into GMT.
     */
    private String mTimeZone = "UTC";
    public void timeZone(String value) { mTimeZone = value; }
    public String timeZone() { return mTimeZone; }

    private String mState;
    public void state(String value) { mState = value; }
    public String state() { return mState; }

    private Bitmap mImage;
    @Override
    public Bitmap image() { return mImage; }

    /**
     * This object owns its bitmap: the old one is recycled unless it is the same instance or
     * already recycled, so callers must not keep drawing a bitmap after replacing it.
     */
    public void image(Bitmap image)
    {
        if ((null != mImage) && (mImage != image) && (false == mImage.isRecycled())) {
            mImage.recycle();
        }
        mImage = image;
    }

    private String mDateTimeFormat;
    private String mTimeFormat;
    private String mDateFormat;

    /**
     * Test cycling is off unless this field is changed; mTestIndex remembers the position in
     * mTestConditions between refreshes.
     */
    private boolean mTestCycle = false;
    private int mTestIndex = 0;

    @Override
    protected void onLoadComplete(LoadCompleteMessage msg) {

        super.onLoadComplete(msg);
        // Always get the current weather
        loadData();
    }

    @Override
    public int intentType() { return 22; }

    @Override
    public ImageLoaderTask.ImageType imageType() { return ImageLoaderTask.ImageType.remoteImage; }

    @Override
    public void launchDefault()
    {
        // Opens the suffixed forecast link in whatever app handles ACTION_VIEW; if no app or
        // activity is available, the failure is only logged.
        if ((null == link()) || (0 == link().length()))
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(link());
            intent.setData(uri);
            activity().startActivity(intent);

        } catch (Throwable ex) {
            Util.logE("WeatherIntent.launchDefault :: Exception : " + ex.getMessage());
        }
    }

    public void refresh()
    {
        Util.logPM("WeatherIntent.refresh :: " + title());
        // Test mode: cycle through sample conditions instead of loading data
        if (mTestCycle) {
            // Shows the current sample, advances, and wraps to 0 after the last entry, so repeated
            // refreshes loop through the list.
            description(mTestConditions[mTestIndex]);
            mTestIndex++;
            if( mTestIndex >= mTestConditions.length) { mTestIndex = 0; }
            objectGraph().dispatchTo(new IntentFieldChangedMessage(WeatherIntent.this),
                                     WeatherIntent.this);
        }
        else {
            loadData();
        }
    }

    /**
     * Formats one instant three ways in the stored zone, e.g. on a 24-hour device: day name,
     * month/day, then hour:minute for mDateTime; only hour:minute for mTime.
     */
    public void refreshClock(Date date)
    {
        try {
            TimeZone tz = TimeZone.getTimeZone(timeZone());
            SimpleDateFormat sdf = new SimpleDateFormat(mDateTimeFormat);
            sdf.setTimeZone(tz);
            mDateTime = sdf.format(date);

            SimpleDateFormat time = new SimpleDateFormat(mTimeFormat);
            time.setTimeZone(tz);
            mTime = time.format(date);

            SimpleDateFormat shortDate = new SimpleDateFormat(mDateFormat);
            shortDate.setTimeZone(tz);
            mDate = shortDate.format(date);

            objectGraph().dispatchTo(new IntentFieldChangedMessage(WeatherIntent.this),
                                     WeatherIntent.this);

        } catch (Throwable ex) {
            Util.logE("WeatherIntent.refreshClock :: Exception : " + ex.getMessage());
        }
    }

    public void loadData()
    {
        // Without an API URL nothing is fetched and the fields keep their values; each call starts
        // a new task, so overlapping loads may finish in any order.
        if (false == TextUtils.isEmpty(apiLink())) {
            try {
                WeatherLoaderTask loader = new WeatherLoaderTask(apiLink());
                Util.executeOnThreadPool(loader);
            } catch (Throwable ex) {
                Util.logE("WeatherIntent.loadWeatherData :: Exception : " + ex.getMessage());
            }
        }
    }

    private void setFormat()
    {
        // Copies one matching set of three patterns so the date, time and combined text agree on
        // 12- or 24-hour style.
        if (DateFormat.is24HourFormat(activity())){
            mDateTimeFormat =DATE_TIME_24;
            mTimeFormat = TIME_24;
            mDateFormat = DATE_24;
        } else {
            mDateTimeFormat =DATE_TIME_12;
            mTimeFormat = TIME_12;
            mDateFormat = DATE_12;
        }
    }

    @Override
    public String toString()
    {
        String str = "WeatherIntent :: ";
        str = str + intentId() + "\n";
        str = str + "                 " + title() + "\n";
        str = str + "                 " + description() + "\n";
        str = str + "                 " + temperature() + "\n";
        str = str + "                 " + lowHighTemperature() + "\n";
        str = str + "                 " + datetime() + "\n";
        str = str + "                 " + timeZone() + "\n";
        str = str + "                 " + state() + "\n";
        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try {
            // Writes twelve strings whose order createFromParcel must read back exactly; the bare
            // mLink is written so the suffix is not doubled, and the image and currentLocation are
            // not carried.
            dest.writeString(title());
            dest.writeString(intentId());
            dest.writeString(mLink);
            dest.writeString(apiLink());
            dest.writeString(description());
            dest.writeString(temperature());
            dest.writeString(lowHighTemperature());
            dest.writeString(datetime());
            dest.writeString(timeZone());
            dest.writeString(state());
            dest.writeString(time());
            dest.writeString(date());

        } catch (Throwable ex) {
            Util.logE("WeatherIntent.createFromParcel - Exception :: " + ex.getMessage());
        }
    }

    public static final Parcelable.Creator<WeatherIntent> CREATOR = new Parcelable.Creator<WeatherIntent>()
    {
        public WeatherIntent createFromParcel(Parcel source)
        {
            // Fields are read in writeToParcel's order; a read failure is logged and the partly
            // filled entry is still returned.
            WeatherIntent entry = new WeatherIntent();
            try {
                entry.title(source.readString());
                entry.intentId(source.readString());
                entry.link(source.readString());
                entry.apiLink(source.readString());
                entry.description(source.readString());
                entry.temperature(source.readString());
                entry.lowHighTemperature(source.readString());
                entry.datetime(source.readString());
                entry.timeZone(source.readString());
                entry.state(source.readString());
                entry.time(source.readString());
                entry.date(source.readString());

            } catch (Throwable ex) {
                Util.logE("WeatherIntent.createFromParcel - Exception :: " + ex.getMessage());
            }

            return entry;
        }

        public WeatherIntent[] newArray(int size)
        {
            return new WeatherIntent[size];
        }
    };
}
