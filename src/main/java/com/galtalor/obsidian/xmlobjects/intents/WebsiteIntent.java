/*
 * Shows a website tile whose thumbnail comes from a remote page-capture service. Setting the link
 * also builds the thumbnail URL, refresh clears the cached image and tells listeners the fields
 * changed, and the parcel methods carry title, ID, date, image link and link.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtalor.obsidian.messages.IntentFieldChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class WebsiteIntent extends FeedItemIntent implements Parcelable
{
    /**
     * Base address and fixed query parameters of the page-capture service; link() appends the
     * encoded page address after "url=".
     */
    private static final String PAGE_PEEKER_URL    = "http://pagepeeker.com/thumbs.php";
    private static final String PAGE_PEEKER_PARAMS = "size=l&code=YOUR_PAGEPEEKER_CODE&url=";

    public WebsiteIntent(Context context, ClayParams params, ConstructorVo vo, Integer zIndex)
    throws Exception {
        super(context, params, vo, zIndex);
    }

    public WebsiteIntent() {}

    @Override
    public void link(String mLink)
    {
        super.link(mLink);

        // The link is appended URL-encoded after "url=". Every call to link() therefore rebuilds
        // imageLink.
        String imageUrl = PAGE_PEEKER_URL + "?" + PAGE_PEEKER_PARAMS + Uri.encode(mLink);
        imageLink(imageUrl);
    }

    @Override
    public int intentType() { return 20; }

    @Override
    public ImageLoaderTask.ImageType imageType() { return ImageLoaderTask.ImageType.remoteImage; }

    public void refresh() {
        try {
            // Clears the cached image before notifying listeners, so the thumbnail is no longer
            // held; any failure is only logged.
            clearImage();
            objectGraph().dispatchTo(new IntentFieldChangedMessage(this), this);
        } catch (Throwable ex) {
            Util.logE("WebsiteIntent.refreshSite :: Exception " + ex.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try {
            // Order must match createFromParcel; the image link is written even though reading the
            // link back rebuilds it.
            dest.writeString(title());
            dest.writeString(intentId());
            dest.writeString(date());
            dest.writeString(imageLink());
            dest.writeString(link());

        } catch (Throwable ex) {
            Util.logE("WebsiteIntent.writeToParcel - Exception :: " + ex.getMessage());
        }
    }

    public static final Parcelable.Creator<WebsiteIntent> CREATOR = new Parcelable.Creator<WebsiteIntent>()
    {
        public WebsiteIntent createFromParcel(Parcel source)
        {
            WebsiteIntent entry = new WebsiteIntent();
            try {
                entry.title(source.readString());
                entry.intentId(source.readString());
                entry.date(source.readString());
                entry.imageLink(source.readString());
                // link() is read last and rebuilds imageLink from it, replacing the value just
                // read from the parcel.
                entry.link(source.readString());

            } catch (Throwable ex) {
                Util.logE("WebsiteIntent.createFromParcel - Exception :: " + ex.getMessage());
            }

            return entry;
        }

        public WebsiteIntent[] newArray(int size)
        {
            return new WebsiteIntent[size];
        }
    };
}
