/*
 * Carries one string, the "index" parameter read from the clay parameters at construction,
 * alongside the inherited intent id. It shows no image, does nothing when launched, and passes
 * through a parcel as index then intentId.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class IndexIntent extends ClayIntent implements Parcelable
{
	// index value of this intent
	private String mIndex;

    public void index(String argIndex) { mIndex = argIndex; }
	public String index() { return mIndex; }

	public IndexIntent(Context ctx,
			           ClayParams clayParams,
			           ConstructorVo ctorVo,
			           Integer parentId)
		throws Exception
	{
		super(ctx, clayParams, ctorVo, parentId);
		// Read after the superclass constructor has run; whatever stringParam returns for a
		// missing key is stored as is.
		index(stringParam("index"));
	}

	/**
	 * Used by CREATOR; index and intentId stay null until they are read from the parcel.
	 */
	public IndexIntent() {}

	@Override
	public int intentType() {
		return 18;
	}

	@Override
	public ImageLoaderTask.ImageType imageType() {
		return ImageLoaderTask.ImageType.none;
	}

	@Override
	public void launchDefault() {
		// nothing to do here
	}

    @Override
    public String toString()
    {
        String output = "IndexIntent :: ";

        // A null index prints as the text null.
        return output + "index: " + index();
    }

	// parcelable implementation
	@Override
    public int describeContents() { return 0; }

	@Override
    public void writeToParcel(Parcel out, int flags)
    {
        try {
            // Index comes before intentId, and createFromParcel reads them in that same order, so
            // any new field must sit at the same position in both methods.
            out.writeString(index());
            out.writeString(intentId());
        }
        catch(Throwable th)
        {
            Util.logE("IndexIntent.writeToParcel - Exception :: " + th.getMessage());
        }
    }

    public static final Parcelable.Creator<IndexIntent> CREATOR = new Creator<IndexIntent>()
    {
        @Override
        public IndexIntent createFromParcel(Parcel in)
        {
            IndexIntent mIndexIntent = new IndexIntent();

            try {
                mIndexIntent.index(in.readString());
                mIndexIntent.intentId(in.readString());
            }
            catch(Throwable th)
            {
                // A read failure leaves the remaining fields null, and the object is still
                // returned.
                Util.logE("IndexIntent.createFromParcel - Exception :: " + th.getMessage());
            }

            return mIndexIntent;
        }

        @Override
        public IndexIntent[] newArray(int size)
        {
            return new IndexIntent[size];
        }
    };

}
