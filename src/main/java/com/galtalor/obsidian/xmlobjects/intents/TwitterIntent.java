/*
 * Plain holder for one tweet's values: each field has a same-named setter that stores the value
 * and a getter that returns it, with no checks, so a field stays null (or false for retweeted)
 * until it is set. The type number and the identity text come from overrides.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * One tweet of the home timeline: text, ids, author and the display date. The avatar comes from
 * imageLink through the feed image of FeedItemIntent.
 */
public class TwitterIntent extends FeedItemIntent
{
    /**
     * Construction adds nothing: params, constructorVo and assignedId pass straight to
     * FeedItemIntent, and any exception from it propagates.
     */
    public TwitterIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
    }

    private String mTweet;
    public void tweet(String value) { mTweet = value; }
    public String tweet() { return mTweet; }

    private String mTweetId;
    public void tweetId(String value) { mTweetId = value; }
    public String tweetId() { return mTweetId; }

    /**
     * A primitive, so false until retweeted(true) is called.
     */
    private boolean mRetweeted;
    public void retweeted(boolean value) { mRetweeted = value; }
    public boolean retweeted() { return mRetweeted; }

    private String mScreenName;
    public void screenName(String value) { mScreenName = value; }
    public String screenName() { return mScreenName; }

    private String mName;
    public void name(String value) { mName = value; }
    public String name() { return mName; }

    private String mUserDescription;
    public void userDescription(String value) { mUserDescription = value; }
    public String userDescription() { return mUserDescription; }

    /**
     * 25 marks tweets for the UI.
     */
    @Override
    public int intentType() { return 25; }

    @Override
    public String toString()
    {
        // Only the intentId shows, so two tweets with the same id print alike whatever their text.
        return "TwitterIntent :: " + intentId() + "\n";
    }
}
