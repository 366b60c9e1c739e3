/*
 * Turns a feed slot into a banner ad fetched from a remote ad server. After the feed's load
 * completes, loadAd builds a GET query on the UI thread and hands an AdLoaderTask to a thread
 * pool. The task reads the JSON reply, stores the landing URL as both adLink and intentId, pulls
 * the image URL out of the banner HTML, and moves the state to "ready" or "error". Each change of
 * state dispatches an IntentFieldChangedMessage through the object graph. launchDefault later
 * opens adLink, swapping in a store link while the state is "error".
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.adfonic.android.api.request.utils.AndroidDeviceId;
import com.adfonic.android.api.request.utils.UserAgentBuilder;
import com.adfonic.android.api.response.ApiResponse;
import com.galtalor.R;
import com.galtalor.obsidian.messages.IntentFieldChangedMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.vos.BuildInfoVo;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AdIntent extends FeedItemIntent implements Parcelable
{
	// Adfonic ad slot ids by size
	private static final String ADFONIC_SLOT_ID_320x50  = "YOUR_ADFONIC_SLOT_ID_320x50";
	private static final String ADFONIC_SLOT_ID_300x250 = "YOUR_ADFONIC_SLOT_ID_300x250";
	private static final String ADFONIC_SLOT_ID_320x480 = "YOUR_ADFONIC_SLOT_ID_320x480";

	// Adfonic ad request endpoint
	private static final String ADFONIC_BASE_URL = "https://adfonic.net/ad/";

	// token signaling the response format
	private static final String T_FORMAT = "t.format=";

	// token signaling the DEVICE_PLATFORM_ID
	private static final String D_DPID = "d.dpid=";

	// token signaling the dev ODIN-1
	private static final String D_ODIN_1 = "d.odin-1=";

	// token signalling the browser User-Agent header value
	private static final String H_USER_AGENT = "h.user-agent=";

	// token signalling the preferred language
	private static final String U_LANG = "u.lang=";

	// response format
	private static final String mResponseFormat = "json";

    // language
    private static final String mLanguage = "en";

	// ad link
	private String mAdLink;

	// device platform id of this device
    private String mAndroidDeviceId = null;

	// current ad state (clay defined)
	private String mState = "error";

	/**
	 * Used by CREATOR; fields keep their defaults, so a restored ad starts in the "error" state
	 * with no device id.
	 */
	public AdIntent() {}

	public AdIntent(Context ctx,
			        ClayParams clayParams,
			        ConstructorVo ctorVo,
			        Integer parentId)
		throws Exception
	{
		super (ctx, clayParams, ctorVo, parentId);
	}

	public void adLink(String argLink) {
		mAdLink = argLink;
	}

	public String adLink() {
		return mAdLink;
	}

	public String state() {
		return mState;
	}

	/**
	 * A change message goes out only when the old value is non-null and differs from the new one:
	 * "error" to "ready" dispatches, "error" to "error" does not, and after state(null) the next
	 * change sends nothing because the old value is null.
	 */
	public void state(String argState) {
		String oldState = mState;
		mState = argState;

		if(oldState != null && !oldState.equals(mState)) {
			objectGraph().dispatchTo(
				new IntentFieldChangedMessage(this), this);
		}
	}

	/**
	 * The ad request starts only after the superclass has handled the load-complete message, and
	 * each call here issues one new request.
	 */
	@Override
	protected void onLoadComplete(LoadCompleteMessage msg) {
		super.onLoadComplete(msg);
		loadAd();
	}

	/**
	 * The URL is built inside a Runnable posted to the UI thread, and the network work then runs
	 * on a pool thread, so this returns before any result arrives.
	 */
	public void loadAd() {
		try {
			activity().runOnUiThread(
			    new Runnable() {
					public void run() {
						try {
							// get the user agent
							final String userAgent =
								UserAgentBuilder.getUserAgentString(activity());

							// resolve the device platform id
							mAndroidDeviceId =
								AndroidDeviceId.getDpId(activity());

							// user agent header param must be encoded
							String uaEncoded =
								URLEncoder.encode(userAgent, "UTF-8");

							// Yields base + slot id +
							// "?t.format=json&d.dpid=ID&d.odin-1=ID&u.lang=en&h.user-agent=UA",
							// where ID is the same device id in both fields and only UA is
							// URL-encoded.
							String builtUrl = ADFONIC_BASE_URL;
							builtUrl += ADFONIC_SLOT_ID_300x250;

							// query
							builtUrl += "?";

							// append t.format
							builtUrl += T_FORMAT + mResponseFormat;
							builtUrl += "&";

							// append d.dpid
							builtUrl += D_DPID + mAndroidDeviceId;
							builtUrl += "&";

							// append d.odin-1
							builtUrl += D_ODIN_1 + mAndroidDeviceId;
							builtUrl += "&";

							// append u.lang
							builtUrl += U_LANG + mLanguage;
							builtUrl += "&";

							// append h.user-agent
							builtUrl += H_USER_AGENT + uaEncoded;

							// The task writes its results back into this intent, so adLink,
							// intentId, imageLink and state change from a pool thread after this
							// point.
							AdLoaderTask mTask = new AdLoaderTask(builtUrl);
							Util.executeOnThreadPool(mTask);

						} catch(UnsupportedEncodingException e1) {
							// If UTF-8 encoding fails, no request is sent and the state keeps its
							// previous value.
							e1.printStackTrace();
						}
					}
				});

		} catch(Throwable th) {
			Util.logE("AdIntent.onLoadComplete :: Exception " + th.getMessage());
		}
	}

	@Override
	public int intentType() {
		return 19;
	}

	@Override
	public ImageLoaderTask.ImageType imageType() {
		return ImageLoaderTask.ImageType.remoteImage;
	}

	@Override
	public void launchDefault() {
		try {
			// In the "error" state, adLink is replaced by a store link from resources:
			// android_market_link when the build info's appStore() is 1, otherwise
			// amazon_appstore_link.
			if(state() == "error") {
				BuildInfoVo buildInfo = (BuildInfoVo)objectGraph().findFirst(BuildInfoVo.class);
				String marketLink = activity().getString(R.string.android_market_link);
				String amazonLink = activity().getString(R.string.amazon_appstore_link);
				adLink(buildInfo.appStore() == 1 ? marketLink : amazonLink);
			}

			// open the ad link
			if(adLink() != null && adLink().length() != 0) {
				// A null or empty link opens nothing; otherwise the URL goes to whatever activity
				// handles ACTION_VIEW, and a missing handler ends in the catch below.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(adLink()));
				activity().startActivity(intent);
			}

		} catch(Throwable th) {
			Util.logE("AdIntent.launchDefault :: Exception : " + th.getMessage());
		}
	}

	// parcelable implementation
	public int describeContents() { return 0; }

	/**
	 * createFromParcel must read these fields back in this same order; state and device id are not
	 * written, so a restored copy starts in "error".
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		try {
            out.writeString(title());
            out.writeString(intentId());
            out.writeString(date());
            out.writeString(imageLink());
            out.writeString(link());
            out.writeString(adLink());
            out.writeString(imageLink());
		}
        catch(Throwable th) {
            Util.logE("FolderIntent.writeToParcel - Exception :: " + th.getMessage());
        }
	}

	public static final Parcelable.Creator<AdIntent> CREATOR
						= new Parcelable.Creator<AdIntent>()
	{       

		public AdIntent createFromParcel(Parcel in)
		{
			AdIntent mAdFeedIntent = new AdIntent();

			try {
	            mAdFeedIntent.title(in.readString());
	            mAdFeedIntent.intentId(in.readString());
	            mAdFeedIntent.date(in.readString());
	            mAdFeedIntent.imageLink(in.readString());
	            mAdFeedIntent.link(in.readString());
	            mAdFeedIntent.adLink(in.readString());
	            mAdFeedIntent.imageLink(in.readString());
			}
	        catch(Throwable th) {
	            Util.logE("AdIntent.createFromParcel - Exception :: " + th.getMessage());
	        }

			return mAdFeedIntent;
		}

		public AdIntent[] newArray(int size) {
			return new AdIntent[size];
		}
	};

	public class AdLoaderTask extends AsyncTask<Void, Void, Void>
	{
		private String mUrl;

		public AdLoaderTask(String argUrl) {
			mUrl = argUrl;
		}

		/**
		 * Runs on a pool thread and performs a blocking GET; a reply with no entity leaves every
		 * field untouched.
		 */
		protected Void doInBackground(final Void... params) 
		{
			// instantiate new client
			HttpClient mClient = new DefaultHttpClient();
			HttpGet mHttpGet = new HttpGet(mUrl);
			HttpResponse mServerResponse;
			HttpEntity mEntity;

			try {
				// execute
				mServerResponse = mClient.execute(mHttpGet);
				mEntity = mServerResponse.getEntity();

				// decode the response
				if(mEntity != null)
				{
					// dump response into a string
					InputStream mInputStream = mEntity.getContent();
					String mRawResponse;
					try {
						// The \A delimiter matches only at the start of input, so next() returns
						// the whole body as one token; an empty body throws and ends in the catch
						// below.
						mRawResponse = new Scanner(mInputStream, "UTF-8").useDelimiter("\\A").next();
					} finally {
						// close the content stream
						mInputStream.close();
					}

					// put this string into JSONObject
					JSONObject mServerResponseObject = new JSONObject(mRawResponse);

					// fill the response object
					ApiResponse apiResponse = new ApiResponse();
					// A body that is not a JSON object fails at the JSONObject constructor, before
					// handleResponse sees it.
					apiResponse.handleResponse(mServerResponseObject.toString());
					if(!apiResponse.isError())
					{
						// get the destination URL (landing URL)
						adLink(apiResponse.getDestinationUrl());
						
						// use the destination URL as the intent id
						intentId(apiResponse.getDestinationUrl());

						// resolve the image url from the html banner
						String mHtmlBanner = apiResponse.getAdContent();

						// we are expecting something like
						// src="http://cdn.example/path/to/image"
						// we look for the quotes
						int mIndex = mHtmlBanner.indexOf("src=");
						// A banner without src= marks the ad as failed, although adLink and
						// intentId already hold the new destination URL.
						if(mIndex < 0) {
							state("error");
							return null;
						}
						// For a banner <img src="a.png">, cutting after src= leaves "a.png">,
						// dropping through the first quote leaves a.png">, and cutting at the next
						// quote leaves a.png.
						mHtmlBanner = mHtmlBanner.substring(mIndex + 4);

						// skip the first quote
						mIndex = mHtmlBanner.indexOf('"');
						mHtmlBanner = mHtmlBanner.substring(mIndex + 1);

						// look for the last quote
						mIndex = mHtmlBanner.indexOf('"');
						// With no closing quote, indexOf returns -1 and substring throws, so the
						// catch below logs it and the state stays as it was.
						mHtmlBanner = mHtmlBanner.substring(0, mIndex);

						// image url
						imageLink(mHtmlBanner);

						// our ad is ok to be displayed
						state("ready");
					}
					else {
						state("error");
					}
				}
			} catch(Throwable th) {
				// Network, parse and substring failures are only logged; state is not set here, so
				// a failed fetch keeps the prior state.
				Util.logE("AdLoaderTask.doInBackground :: Exception " + th.getMessage());
			}

			return null;
		}
	}

}
