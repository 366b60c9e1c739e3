/*
 * Loads the signed-in user's Twitter home timeline, turning each parsed feed item into a
 * TwitterIntent. Credentials are a "token:secret" string kept in default shared preferences.
 * doLoad uses them to set the request URL and an OAuth 1.0 Authorization header for a feed loader
 * task. Without them, it switches to the "login" state and tells the Providers object it has
 * finished. A change to the credentials preference starts a new load. A 401 error clears the
 * credentials, so the reload that follows lands in the login state instead of retrying.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.framework.util.TwitterAuthorizationActivity;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.DateUtil;
import com.galtalor.obsidian.util.OauthObject;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.FeedItemIntent;
import com.galtalor.obsidian.xmlobjects.intents.TwitterIntent;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class TwitterProvider extends ClayFeedProvider implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The request path without a query string; the signature base string depends on it matching
     * the URL that is fetched.
     */
    private static final String URL_USER_POSTS = "https://api.twitter.com/1/statuses/home_timeline.xml";
    private static final String URL_SCREEN_NAME_IMAGE = "https://api.twitter.com/1/users/profile_image?size=bigger&screen_name=";

    public TwitterProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer lineNum) throws Exception {
        super(context, params, ctorVo, lineNum);
        // Registered for the provider's whole life, so saving credentials after login starts a
        // load.
        PreferenceManager.getDefaultSharedPreferences(activity()).registerOnSharedPreferenceChangeListener(this);
    }

    // Only the signed request of doLoad loads the timeline: the feed provider's own unsigned load is not
    // started.
    @Override
    public void loadContent() {
        state("loading");
        doLoad();
    }

    @Override
    public void refreshContent() {
        state("refreshing");
        doLoad();
    }

    @Override
    public String loginTitle() {
        return activity().getResources().getString(R.string.stack_state_twitter_login);
    }

    @Override
    public Boolean searchable() {
        return false;
    }

    @Override
    public Boolean refreshable() {
        return true;
    }

    @Override
    public void login() {
        // Without a network connection, a provider error is raised instead of opening the
        // authorization screen.
        if (Util.isOnline(activity())) {
            Intent intent = new Intent();
            intent.setClass(activity(), TwitterAuthorizationActivity.class);
            activity().startActivity(intent);
        } else {
            onProviderError(activity().getString(R.string.main_error_internet_down));
        }
    }

    @Override
    public void onFeedError(String error) {
        super.onFeedError(error);
        // The stored credentials were refused (HTTP 401): drop them and load again.
        if (error != null && error.contains(" 401 ")) {
            // After the credentials are removed, doLoad finds none and goes to the "login" state,
            // so this cannot loop.
            clearCredentials();
            doLoad();
        }
    }

    /**
     * The feed task ends its load here; the tweets it delivered are already children.
     */
    @Override
    public void onFeedLoaded() {
        super.onFeedLoaded();
        // Passes null as the provider result once the base feed handling has finished.
        onProviderLoaded(null);
    }

    @Override
    public void onProviderItemLoaded(ClayObject sender, Bundle result) {
        try {
            if (sender instanceof FeedItemIntent) {
                FeedItemIntent parsedIntent = (FeedItemIntent) sender;
                TwitterIntent twitterIntent = new TwitterIntent(mContext, new ClayParams(), new ConstructorVo(activity(), objectGraph(), scene()), -1);
                twitterIntent.intentId(parsedIntent.intentId());
                twitterIntent.tweet(result.getString("tweet"));
                twitterIntent.tweetId(result.getString("id"));
                // Only the exact text "true" marks a retweet.
                twitterIntent.retweeted(TextUtils.equals(result.getString("retweeted"), "true"));
                twitterIntent.screenName("@" + result.getString("screenName")); //@ symbol added.

                // An empty name falls back to the "@"-prefixed screen name.
                if (!TextUtils.isEmpty(result.getString("name"))) {
                    twitterIntent.name(result.getString("name"));
                } else {
                    twitterIntent.name(twitterIntent.screenName());
                }
                // The image URL uses the bare screen name, without the "@" prefix.
                twitterIntent.imageLink(URL_SCREEN_NAME_IMAGE + result.getString("screenName"));
                twitterIntent.userDescription(result.getString("userDescription"));
                // The parsed item's date is read as epoch milliseconds and formatted for display.
                twitterIntent.date(DateUtil.getTwitterTime(new Date(parsedIntent.date())));

                super.onProviderItemLoaded(twitterIntent, result);
            }
        } catch (Throwable e) {
            Util.logE("TwitterProvider.onProviderItemLoaded() :: EXCEPTION:" + e.getMessage());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String storedKey = activity().getString(R.string.twitter_credentials_key);

        // Only changes to the credentials key matter, and a load starts only when credentials are
        // present; clearing them causes no load.
        if (TextUtils.equals(storedKey, key)) {
            String[] creds = getCredentials();
            if (creds != null) {
                state("loading");
                doLoad();
            }
        }
    }

    private void doLoad() {
        String[] credentials = getCredentials();

        // Exactly two parts are required. "abc:def" splits into two and loads, while "abc:" splits
        // into one part because trailing empty strings are dropped, and "a:b:c" gives three; both
        // of those go to the login state.
        if (credentials != null && credentials.length == 2) {
            Util.logDG("doLoad:credentials=true:network=true");
            // With a query limit of 20, the URL ends in "?count=20". The same "count=" pair is
            // signed in getAuthorizationHeader, so the two must stay in step.
            remoteUrl(URL_USER_POSTS + "?count=" + queryLimit());
            ClayFeedLoaderTask task = new ClayFeedLoaderTask(null, "status", new Header[]{new BasicHeader("Authorization", getAuthorizationHeader())});
            task.setOnProviderListener(this);
            Util.executeOnThreadPool(task);
        } else {
            Util.logDG("doLoad:credentials=false");
            state("login");
            // Reports completion even without a load, so the Providers object does not wait on
            // this provider; nothing is reported when no Providers object is in the graph.
            Providers providers = (Providers) objectGraph().findFirst(Providers.class);
            if (providers != null) {
                providers.notifyComplete(this);
            }
        }
    }

    /**
     * Returns null when the stored value is missing or empty; otherwise it returns the parts split
     * on ':'.
     */
    private String[] getCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity());
        String value = prefs.getString(activity().getString(R.string.twitter_credentials_key), "");
        String[] result = null;

        if (!TextUtils.isEmpty(value)) {
            result = value.split(":");
        }
        return result;
    }

    private void clearCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(activity().getString(R.string.twitter_credentials_key));
        editor.commit();
    }

    private String getAuthorizationHeader() {
        String[] cache = getCredentials();
        String result = "";

        // Returns an empty header when fewer than two credential parts exist.
        if (cache != null && cache.length > 1) {
            String aToken = cache[0];
            String aTokenSecret = cache[1];
            // A fresh timestamp and a nonce derived from it make each signed request distinct.
            long timestamp = OauthObject.createTimestamp(null);
            // The HMAC-SHA1 key is the consumer secret and the token secret joined by '&', as
            // OAuth 1.0 signing expects.
            String secret = "YOUR_CONSUMER_SECRET" + "&" + aTokenSecret;
            String nonce = OauthObject.createNonce(timestamp);
            // The base string covers the GET method, the bare URL and the count parameter, which
            // must equal what the request actually sends.
            String baseString = OauthObject.createBaseString("YOUR_CONSUMER_KEY", "GET", URL_USER_POSTS, "count=" + queryLimit(), null, aToken, null, timestamp, nonce, "HMAC-SHA1", "1.0");
            String signature = OauthObject.createSignature(secret, baseString);
            // The signature is URL-encoded before it is placed into the header.
            result = OauthObject.createHttpHeader("YOUR_CONSUMER_KEY", null, null, aToken, null, timestamp, nonce, URLEncoder.encode(signature), "HMAC-SHA1", "1.0");
        }

        return result;
    }
}
