/*
 * Loads one bitmap for a launcher item off the UI thread and hands it to an optional listener. The
 * constructor fixes the activity, the item and an ImageType. doInBackground switches on that type
 * to one loader. That loader casts the item to the matching intent subclass and reads pixels from
 * the contacts provider, the media store thumbnails, a file on disk, a URL or the package manager.
 * Each loader catches every Throwable, logs it and yields null, so the listener gets either a
 * bitmap or null, together with the requested type.
 */
package com.galtalor.obsidian.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.galtalor.obsidian.xmlobjects.intents.ApplicationIntent;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.intents.ContactIntent;
import com.galtalor.obsidian.xmlobjects.intents.FeedItemIntent;
import com.galtalor.obsidian.xmlobjects.intents.PhotoIntent;
import com.galtalor.obsidian.xmlobjects.intents.VideoIntent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoaderTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used only for its content resolver and package manager; no view is touched.
     */
    private final Activity mActivity;
    /**
     * Each loader casts this to the subclass its type expects, so a mismatched item and type end
     * in a caught ClassCastException and a null bitmap.
     */
    private ClayIntent     mIntent;
    private ImageType      mType;
    /**
     * Written by a loader on the worker thread and passed to the listener; it stays null for none,
     * homeScreen or any failure.
     */
    private Bitmap mBitmap = null;

    /**
     * Must be set before the task runs to be notified; the callback is invoked from
     * doInBackground, so it runs on the worker thread, not the UI thread.
     */
    protected OnImageLoadedListener mListener = null;

    public static enum ImageType {
        none, photoThumb, videoThumb, photo, contactPhoto, feedThumb, homeScreen, application, remoteImage
    }

    public static interface OnImageLoadedListener {
        public void onImageLoaded(Bitmap bitmap, ImageType type);
    }

    // ********************************** Constructor *******************************//

    public ImageLoaderTask(Activity activity, ClayIntent intent, ImageType type) {
        mActivity = activity;
        mIntent = intent;
        mType = type;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        mListener = listener;
    }

    // ********************************** AsyncTask *******************************//
    @Override
    protected Void doInBackground(Void... param) {
        // A task cancelled before it starts, or built without an item, returns without calling the
        // listener at all.
        if (isCancelled() == true || mIntent == null) {
            return null;
        }
        // none and homeScreen have no case, so they leave the bitmap null yet still reach the
        // listener below; feedThumb and remoteImage share one loader.
        switch (mType) {
            case photoThumb:
                mBitmap = photoThumb();
                break;
            case videoThumb:
                mBitmap = videoThumb();
                break;
            case photo:
                mBitmap = photo();
                break;
            case contactPhoto:
                mBitmap = contactPhoto();
                break;
            case feedThumb:
            case remoteImage:
                mBitmap = remoteImage();
                break;
            case application:
                mBitmap = application();
                break;
        }

        if (mListener != null) {
            mListener.onImageLoaded(mBitmap, mType);
        }
        return null;
    }

    // ********************************** Image Loaders *******************************//
    public Bitmap contactPhoto() {
        Bitmap bm = null;
        try {
            ContactIntent contactIntent = (ContactIntent) mIntent;
            // The intent id is parsed as the contact's row id and appended to the contacts URI.
            long id = Util.parseLong(contactIntent.intentId());
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    mActivity.getContentResolver(), uri);
            // The stream is null when the contact has no photo, and decodeStream then yields null.
            bm = BitmapFactory.decodeStream(input);
            if (input != null) {
                input.close();
            }
        } catch (Throwable t) {
            Util.logE("ImageLoaderTask.getContactPhoto - " + t.getMessage());
        }
        return bm;
    }

    public Bitmap photoThumb() {
        Bitmap bm = null;
        try {
            PhotoIntent pi = (PhotoIntent) mIntent;
            // Asks the media store for the small MICRO_KIND thumbnail of the image whose row id is
            // the intent id; null options decode with defaults.
            bm = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(),
                    Util.parseLong(pi.intentId()), MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } catch (Throwable t) {
            Util.logE("ImageLoaderTask.getPhotoThumb - " + t.getMessage());
        }
        return bm;
    }

    public Bitmap videoThumb() {
        Bitmap bm = null;
        try {
            VideoIntent pi = (VideoIntent) mIntent;
            // Same as photoThumb but from the video thumbnail table, so the id must be a video row
            // id.
            bm = MediaStore.Video.Thumbnails.getThumbnail(mActivity.getContentResolver(),
                    Util.parseLong(pi.intentId()), MediaStore.Video.Thumbnails.MICRO_KIND, null);
        } catch (Throwable t) {
            Util.logE("ImageLoaderTask.getVideoThumb - " + t.getMessage());
        }
        return bm;
    }

    public Bitmap remoteImage() {
        Bitmap bm = null;
        try {
            FeedItemIntent intent = (FeedItemIntent) mIntent;
            // The feed item's image link is fetched over a plain URLConnection, with no timeouts
            // set here, and decoded as the bytes stream in.
            URL imageUrl = new URL(intent.imageLink());
            URLConnection conn = imageUrl.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            // Closing the buffered stream also closes the underlying one, so the next close
            // repeats it.
            bis.close();
            is.close();
        } catch (Throwable t) {
            Util.logE("ImageLoaderTask.remoteImage - " + t.getMessage());
        }
        return bm;
    }

    public Bitmap photo() {
        Bitmap bm = null;
        try {
            PhotoIntent pi = (PhotoIntent) mIntent;
            File f = new File(pi.path());

            // Get the height and width
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight without
            // allocating pixels; the file is reopened afterwards because this stream is consumed.
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            // Scale the image
            int scale = 1;
            int maxImageWidth = 200;
            int maxImageHeight = 300;
            int maxImageSize = Math.max(maxImageWidth, maxImageHeight);
            Util.logPM("ImageLoaderTask.getPhoto :: w = " + o.outWidth + ", h = " + o.outHeight);
            if (o.outHeight > maxImageHeight || o.outWidth > maxImageWidth) {
                // Picks a power-of-two sample size from the ratio of 300 to the larger side,
                // rounded in log base 2. A 1600x1200 photo gives 300/1600 = 0.1875, and log base
                // 0.5 of that is about 2.42, which rounds to 2. That makes scale 4 and a 400x300
                // decode. A 250x100 image gives a ratio above 1, rounds to 0 and keeps scale 1.
                scale = (int) Math.pow(2, (int) Math
                        .round(Math.log(maxImageSize / (double) Math.max(o.outHeight, o.outWidth))
                                / Math.log(0.5)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The decoder divides each dimension by this value, so memory drops by about its
            // square.
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            bm = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (Throwable t) {
            // The intent's class is logged so a failed cast can be told apart from a file error.
            Util.logE("ImageLoaderTask.getPhoto - " + mIntent.getClass() + " " + t.getMessage());
        }
        return bm;
    }

    public Bitmap application() {
        Bitmap bm = null;
        try {
            ApplicationIntent intent = (ApplicationIntent) mIntent;
            Drawable icon = null;

            // Prefers the icon declared for the exact activity; a missing component just leaves
            // icon null for the fallback.
            ComponentName comp = new ComponentName(intent.packageName(), intent.className());
            if (comp != null) {
                PackageManager pm = mActivity.getPackageManager();
                try {
                    icon = pm.getActivityIcon(comp);
                } catch (PackageManager.NameNotFoundException e) {
                    icon = null;
                }
            }
            if (icon == null) {
                // Falls back to the icon resource id stored with the item, looked up in that
                // package. If this also yields null, the use of icon below throws and the catch
                // returns null.
                icon = mActivity.getPackageManager().getDrawable(intent.packageName(),
                        Util.parseInteger(intent.iconId()), null);
            }
            if (icon instanceof BitmapDrawable) {
                // getBitmap returns the drawable's own bitmap directly.
                bm = ((BitmapDrawable) icon).getBitmap();
            } else {
                // Other icons (adaptive, vector) are drawn into a bitmap of their own size.
                bm = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
                // Bounds match the bitmap so the draw fills the whole canvas.
                icon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                icon.draw(new Canvas(bm));
            }
        } catch (Throwable t) {
            Util.logE("ImageLoaderTask.application :: Throwable:" + t.toString());
        }
        return bm;
    }
}
