/*
 * Turns a search term into a Google News RSS query and reloads this provider's feed from it.
 * remoteSearch builds the URL, passes it to remoteUrl, resets the filtered child list, enters the
 * "remotelySearching" state and starts a FeedLoaderTask that reports back to this provider. The
 * filtered, filtered-empty and remotely-searching state hooks each just add the state intent, and
 * the title methods return string resources, with both filtered states sharing one title.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.FeedLoaderTask;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.util.concurrent.CopyOnWriteArrayList;

//******************************************************************************
public class GoogleProvider extends ClayFeedProvider
{
    //**************************************************************************
    public GoogleProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception                                                   
    {
        super(context, params, ctorVo, line);
    }

    //**************************************************************************
    @Override
    public void remoteSearch(String searchTerm)
    {
        // A null or empty term does nothing here: the URL, state and children stay as they were
        // and no load starts.
        if (searchTerm != null && searchTerm.length() != 0)
        {
            // Spaces become commas, and the second argument tells Uri.encode to leave commas
            // unencoded, so "red sox" gives q=red,sox while other reserved characters are
            // percent-encoded.
            String url = "http://news.google.com/news?q=" + Uri.encode(searchTerm.replace(" ", ","), ",");
            String keywords = stringParam("keywords");
            if (!TextUtils.isEmpty(keywords))
            {
                // The configured "keywords" param is appended unencoded as further comma-joined
                // terms, so "red sox" with keywords "baseball" gives q=red,sox,baseball.
                url += "," + keywords;
            }

            url += "&output=rss";
            remoteUrl(url);

            // The list is created on the first search and emptied on later ones, so items from an
            // earlier search are not mixed into the new results.
            if (mFilteredChildren == null)
            {
                mFilteredChildren = new CopyOnWriteArrayList<ClayObject>();
            }
            else
            {
                mFilteredChildren.clear();
            }

            state("remotelySearching");
            FeedLoaderTask feedLoader = new FeedLoaderTask(mContext, activity(), null, null);
            // The listener is set before execute so the finished feed is delivered to this
            // provider.
            feedLoader.setOnFeedLoadedListener(this);
            feedLoader.execute();
        }
    }

    //**************************************************************************
    @Override
    public Boolean searchable()
    {
        return new Boolean(true);
    }

    //**************************************************************************
    @Override
    public void filteredState()
    {
        addStateIntent();
    }

    //**************************************************************************
    @Override
    public void filteredEmptyState()
    {
        addStateIntent();
    }

    //**************************************************************************
    @Override
    public void remotelySearchingState()
    {
        addStateIntent();
    }

    //**************************************************************************
    @Override
    public String filteredTitle()
    {
        return activity().getResources().getString(R.string.stack_state_google_filter);
    }

    //**************************************************************************
    @Override
    public String filteredEmptyTitle()
    {
        return activity().getResources().getString(R.string.stack_state_google_filter);
    }

    //**************************************************************************
    @Override
    public String remotelySearchingTitle()
    {
        return activity().getResources().getString(R.string.stack_state_google_remotely_searching);
    }
}
