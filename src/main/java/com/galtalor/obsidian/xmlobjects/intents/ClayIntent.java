package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtalor.obsidian.fields.AsyncField;
import com.galtalor.obsidian.fields.AsyncImageField;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * ClayIntent is a meta-class that is modeled after the Intent class.  It is used
 * to act as an abstraction so that different actions can have Intents that behave
 * in slightly different ways.
 */
public class ClayIntent extends ClayObject implements AsyncField.OnAsyncFieldChangedListener
{
    // Life Cycle Methods
    
    // Constructor
    public ClayIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
        
        // Save this title as a local member variable
        int refTitleId = referenceParam("title");
        // A reference id of 0 means no title was given, so the title stays null until
        // title(String) is called.
        if (refTitleId != 0) this.title(activity().getResources().getString(refTitleId));
    }
    
    // Used by the Parcelable creators of derived intents
    public ClayIntent()
    {
        super();
    }
    
    // Title property
    protected String mTitle;
    public void title(String value) { mTitle = value; }
    public String title() { return mTitle; }
    
    // Intent Id property; kept separate from the ClayObject id.
    protected String mIntentId;
    public void intentId(String name) { mIntentId = name; }
    public String intentId() { return mIntentId; }
    
    // Image property
    protected AsyncImageField mImageField;
    /**
     * The image loads lazily. The first call creates the field with the subclass's imageType() and
     * registers this intent, so onAsyncFieldChanged runs when loading completes.
     */
    public Bitmap image()
    {
        // First time someone asks
        if (mImageField == null)
        {
            // Set up hidden value class
            mImageField = new AsyncImageField(activity(), this, imageType());
            mImageField.setOnAsyncFieldChangedListener(this);
        }
        
        return this.mImageField.value();
    }
    /**
     * A non-null bitmap is ignored, so the image can only be reset, never set directly.
     */
    public void image(Bitmap b)
    {
        // Only a null bitmap has an effect: it resets the loaded image.
        if (mImageField != null &&
            b == null)
        {
            mImageField.reset();
        }
    }
    
    public void clearImage()
    {
        image(null);
    }
    
    /**
     * Tells the user that Claystone restarts to apply a change, then restarts it.
     */
    public void restartAndWarn()
    {
        Util.showMessage(activity(), activity().getString(com.galtalor.R.string.restart_warning));
        Util.restartApplication(activity());
    }
    
    /**
    * Unloads any resources that are used on display only.  Child classes can
    * then choose to override this method if they need to do more.
    */
    public void unloadResource()
    {
    	clearImage();
    }
    
    /**
     * This method is called when the intent is the target of the ClayAction.  This
     * is the method that should cause the action to occur.  Derived classes must provide
     * their own whenever they have unique behaviors.
     */
    public void launchDefault()
    {
        // The base launch only logs, so a subclass without an override does nothing when targeted.
        Util.logE("ClayIntent.launchDefault - Derived classes should provide their own implementation.");
    }
    
    /**
     * This method is used to identify the type of Intent so that the UI code can do extra
     * work as necessary.
     */
    public int intentType() { return 0; }
    
    /**
     * Returns the type of image used by the intent, if defined.
     */
    public ImageLoaderTask.ImageType imageType() { return ImageLoaderTask.ImageType.none; }
    
    /**
     * Called in response to the async field being set
     */
    @Override
    public void onAsyncFieldChanged(AsyncField field)
    {
        // The single local listener is told first, then every other part of the app gets an
        // IntentContentChangedMessage through apks().
        if (mListener != null) mListener.onContentChanged();
        apks().broadcastMessage(new IntentContentChangedMessage(this), this);
    }
    
    // Content Changes Listener; ClayIntent can act as the content for multiple
    // views, including some of the views in the navigation menus.  The views
    // tend to listen for a content changed notification so they can dirty themselves.
    protected OnContentChangedListener mListener = null;
    /**
     * Only one listener is held, and setting a new one replaces the previous one.
     */
    public void setOnContentChangedListener(OnContentChangedListener value) { mListener = value; }
    /**
     * The listener is cleared only when the same instance is passed, so an old view cannot unhook
     * its replacement.
     */
    public void removeOnContentChangedListener(OnContentChangedListener value) { if (mListener == value) mListener = null; }
    public interface OnContentChangedListener { public void onContentChanged(); }
}
