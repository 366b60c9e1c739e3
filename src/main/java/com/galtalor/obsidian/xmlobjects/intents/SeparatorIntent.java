/*
 * Feed entry with no data of its own beyond the inherited title and intentId: it shows no image,
 * and only those two strings pass through a parcel.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class SeparatorIntent extends ClayIntent implements Parcelable
{
	public SeparatorIntent(Context ctx,
                               ClayParams clayParams,
                               ConstructorVo ctorVo,
                               Integer parentId)
        throws Exception
    {
        // All parameter handling is left to ClayIntent.
        super(ctx, clayParams, ctorVo, parentId);
    }

    /**
     * Used by CREATOR; title and intentId start unset and are filled from the parcel.
     */
    public SeparatorIntent() {}

	@Override
	public int intentType() {
		return 21;
	}

	@Override
	public ImageLoaderTask.ImageType imageType() {
	    return ImageLoaderTask.ImageType.none;
	}

	/**
	 * Parcelable implementation
	 */
	@Override
    public int describeContents() { return 0; }

	@Override
    public void writeToParcel(Parcel out, int flags)
    {
        try {
            // Title comes before intentId, and createFromParcel must read them in this same order.
            out.writeString(title());
            out.writeString(intentId());
        }
        catch(Throwable th) {
            Util.logE("SeparatorIntent.writeToParcel - Exception :: " + th.getMessage());
        }
    }

    public static final Parcelable.Creator<SeparatorIntent> CREATOR = new Creator<SeparatorIntent>()
    {
        @Override
        public SeparatorIntent createFromParcel(Parcel in)
        {
            SeparatorIntent mSeparatorIntent = new SeparatorIntent();

            try {
                mSeparatorIntent.title(in.readString());
                mSeparatorIntent.intentId(in.readString());
            }
            catch(Throwable th) {
                // If a read fails, the error is logged and the separator is still returned with
                // whatever fields were read so far.
                Util.logE("SeparatorIntent.createFromParcel - Exception :: " + th.getMessage());
            }

            return mSeparatorIntent;
        }

        @Override
        public SeparatorIntent[] newArray(int size)
        {
            return new SeparatorIntent[size];
        }
    };
}
