package com.galtalor.apps.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.galtalor.R;

/**
 * ButtonPreference class derives from the Base Preference class to draw
 * a custom button as part of the preferences screen.
 */
public class ButtonPreference extends Preference {

    /**
     * Image drawn on the button. getIcon and setIcon use this field instead of the base class
     * icon.
     */
    private Drawable mImage;
    private ButtonPreferenceListener mListener = null;

    /**
     * ButtonPreference constructor that takes context, attribute set and style.
     * @param context The Context that this ButtonPreference is associated with
     * @param attrs The attributes of the XML tag that is inflating the preference item
     * @param defStyle An attribute in the current theme that contains a reference to the style resource that supplies default values for the view. 
     * Can be 0 to not look for defaults.
     */
    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout must contain an ImageButton with id image_button. Otherwise onBindView leaves
        // the button alone.
        setLayoutResource(R.layout.preference_button);
        // Index 0 is the first attribute listed in this styleable.
        TypedArray a = 
            context.obtainStyledAttributes(attrs,R.styleable.com_galtalor_apps_preferences_ButtonPreference, 
                                           defStyle, 0);
        // Read the button image
        mImage = a.getDrawable(0);
        // The TypedArray must be recycled once the value has been read.
        a.recycle();
    }

    /**
     * ButtonPreference constructor that takes context and attribute set.
     * @param context The Context that this ButtonPreference is associated with
     * @param attrs The attributes of the XML tag that is inflating the preference item
     */
    public ButtonPreference(Context context, AttributeSet attrs) {
        // A defStyle of 0 means no theme default style is looked up.
        this(context,attrs,0);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.image_button);
        if (imageButton != null) {
            // Without an image, the button gets neither a drawable nor a click listener.
            if (mImage != null) {
                imageButton.setImageDrawable(mImage);
                imageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onButtonClicked();
                        }
                    }

                });
            }
        }
    }

    /**
     * Allows a subscriber to subscribe for button pressing events
     * @param listener The subscriber of the button click events
     */
    public void setButtonPreferenceListener(ButtonPreferenceListener listener) {
        // Holds a single listener, and a later call replaces the earlier one.
        mListener = listener;
    }

    /**
     * Overridden method to set the icon for this Button preference.
     * @param icon The drawable to be used
     */
    @Override
    public void setIcon(Drawable icon) {
        // Drawable does not override equals, so this compares references. Only a different object
        // causes a rebind.
        if ((icon == null && mImage != null) || (icon != null && !icon.equals(mImage))) {
            mImage = icon;
            // Makes the list rebind this view, so onBindView applies the new image.
            notifyChanged();
        }
    }

    /**
     * Overridden method to get the icon for this Button preference.
     * @return Drawable The drawable to be used
     */
    @Override
    public Drawable getIcon(){
        return mImage;
    }

    /**
     * Interface that must be implemented by subscribers that want to be notified
     * when the button is clicked.
     */
    public interface ButtonPreferenceListener {
        void onButtonClicked();
    }
}
