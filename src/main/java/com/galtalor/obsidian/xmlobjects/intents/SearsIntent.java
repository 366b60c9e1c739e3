/*
 * Holds product-style fields: the constructor copies item, brand, price, link and stars from the
 * clay parameters, decodes a bitmap from the drawable resource the parameters reference, and
 * reuses the link as the intent id. launchDefault opens that link through ACTION_VIEW. Only the
 * strings travel through a parcel, so a copy rebuilt by CREATOR has no bitmap.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import min3d.Utils;

public class SearsIntent extends ClayIntent implements Parcelable
{
	// product details
	private String mItem;
	private String mBrand;
	private String mPrice;
	private String mLink;
	private String mStars;

	// bitmap for the image
	private Bitmap mImage;

	// getters/setters
	public void item(String argItem) { mItem = argItem; }
	public String item() { return mItem; }
	public void brand(String argBrand) { mBrand = argBrand; }
	public String brand() { return mBrand; }
	public void price(String argPrice) { mPrice = argPrice; }
	public String price() { return mPrice; }
	public void link(String argLink) { mLink = argLink; }
	public String link() { return mLink; }
	public void stars(String argStars) { mStars = argStars; }
	public String stars() { return mStars; }
	@Override
	public Bitmap image() { return mImage; }
	/**
	 * Replacing the bitmap recycles the old one unless it is the same object or already recycled,
	 * so any other holder of the old Bitmap can no longer draw it; passing the current bitmap
	 * again keeps it alive.
	 */
	public void image(Bitmap argImage) 
	{
		// recycle if needed
		if(mImage != null && mImage != argImage && !mImage.isRecycled())
			mImage.recycle();

		mImage = argImage;
	}

	public SearsIntent(Context ctx,
			           ClayParams clayParams,
			           ConstructorVo ctorVo,
			           Integer parentId)
		throws Exception
	{
		super(ctx, clayParams, ctorVo, parentId);

		item(stringParam("item"));
		brand(stringParam("brand"));
		price(stringParam("price"));
		link(stringParam("link"));
		stars(stringParam("stars"));
		// mContext comes from the superclass; on a new object image() has no earlier bitmap to
		// recycle.
		image(Utils.makeBitmapFromResourceId(mContext, referenceParam("drawable")));
		// Set last so the intent id equals the link already stored; a missing link parameter
		// leaves the id with whatever stringParam returned.
		intentId(link());
	}

	/**
	 * Used by CREATOR; mImage stays null because the parcel holds no bitmap.
	 */
	public SearsIntent() {}

	@Override
	public int intentType() {
		return 17;
	}

	@Override
	public ImageLoaderTask.ImageType imageType() {
		return ImageLoaderTask.ImageType.remoteImage;
	}

	@Override
	public void launchDefault()
	{
		// launch browser for this product link
		if(link() != null && link().length() != 0) {
			// A null or empty link opens nothing; a missing handler for the URL ends in the logged
			// catch.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setData(Uri.parse(link()));
	    		activity().startActivity(intent);
			}
			catch(Throwable th) {
				Util.logE("SearsIntent.launchDefault :: Exception : " + th.getMessage());
			}
		}
	}

	/**
	 * This method generates a human friendly version of this object 
	 */
	@Override
    public String toString()
    {
        String output = "SearsIntent :: ";

        // Lists intentId, title, price, stars, link and the bitmap's toString; item and brand are
        // not printed.
        output += intentId() + "\n";
        output += "                 " + title() + "\n";
        output += "                 " + price() + "\n";
        output += "                 " + stars() + "\n";
        output += "                 " + link() + "\n";
        output += "                 " + image() + "\n";

        return output;
    }

	/**
	 * Parcelable implementation
	 */
	@Override
    public int describeContents() { return 0; }

	/**
	 * Writes this object to the parcel (a buffer)
	 */
	@Override
    public void writeToParcel(Parcel out, int flags)
    {
        try {
            // Seven strings go out in this order, and createFromParcel reads them back in exactly
            // this order; intentId is written apart from link, so a restored copy keeps both even
            // if they differ.
            out.writeString(title());
            out.writeString(intentId());
            out.writeString(price());
            out.writeString(stars());
            out.writeString(link());
            out.writeString(item());
            out.writeString(brand());
        }
        catch(Throwable th) {
            Util.logE("SearsIntent.createFromParcel - Exception :: " + th.getMessage());
        }
    }

	/**
	 * Reconstructs the object out of a buffer
	 */
	public static final Parcelable.Creator<SearsIntent> CREATOR = new Creator<SearsIntent>()
    {
        @Override
        public SearsIntent createFromParcel(Parcel in)
        {
            SearsIntent mSearsProduct = new SearsIntent();

            try {
                mSearsProduct.title(in.readString());
                mSearsProduct.intentId(in.readString());
                mSearsProduct.price(in.readString());
                mSearsProduct.stars(in.readString());
                mSearsProduct.link(in.readString());
                mSearsProduct.item(in.readString());
                mSearsProduct.brand(in.readString());
            }
            catch(Throwable th) {
                Util.logE("SearsIntent.createFromParcel - Exception :: " + th.getMessage());
            }

            return mSearsProduct;
        }

        @Override
        public SearsIntent[] newArray(int size)
        {
            return new SearsIntent[size];
        }

    };
}
