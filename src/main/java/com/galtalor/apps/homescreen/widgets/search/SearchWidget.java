/*
 * Turns the widget into a search bar: tapping it opens the hosting activity's search, and a voice
 * button launches web voice search. onFinishInflate looks up and wires the two child views by id,
 * so the inflated layout must contain both, and onClick then routes each click by which view was
 * pressed. Long presses on either child go through the base class's forwarding. Any error in
 * either method is passed to Stabilizer instead of being thrown.
 */
package com.galtalor.apps.homescreen.widgets.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.homescreen.widgets.BaseClaystoneWidget;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

/**
 * The search widget: a field that brings up the standard Android search
 * dialog when pressed, plus a voice search button shown when voice search
 * is available.
 */
public class SearchWidget extends BaseClaystoneWidget implements View.OnClickListener {

    private Context mContext;
    private Intent mVoiceSearchIntent;

    // Views
    private TextView mSearchText;
    private ImageButton mVoiceButton;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs The attributes.
     */
    public SearchWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept so onClick can cast it to Activity; inflating the widget in a non-Activity context
        // makes that cast throw, which the catch then reports.
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        try {
            super.onFinishInflate();

            // Get the search text and voice button
            mSearchText = (TextView) findViewById(R.id.search_src_text);
            mVoiceButton = (ImageButton) findViewById(R.id.search_voice_btn);

            mSearchText.setOnClickListener(this);
            mVoiceButton.setOnClickListener(this);

            // Taps on the container itself land in onClick's else branch, so any tap outside the
            // voice button opens search.
            setOnClickListener(this);
            mSearchText.setOnLongClickListener(this);
            mVoiceButton.setOnLongClickListener(this);

            // The logo comes from the current theme and is drawn to the left of the search text.
            Drawable googlePlaceholder = ClaystoneThemes.getInstance().getTheme()
                    .getDrawable("search_widget_google_logo");
            mSearchText.setCompoundDrawablesWithIntrinsicBounds(googlePlaceholder, null, null, null);

            // Setup the voice search button
            mVoiceSearchIntent = new Intent("android.speech.action.WEB_SEARCH");
            mVoiceSearchIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "web_search");

            // Check if voice search is enabled
            PackageManager pm = getContext().getPackageManager();
            // MATCH_DEFAULT_ONLY counts only activities that startActivity can launch with this
            // implicit intent; a null result hides the button with GONE, so it takes up no space.
            ResolveInfo ri = pm.resolveActivity(mVoiceSearchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean voiceSearchVisible = (ri != null);

            mVoiceButton.setVisibility(voiceSearchVisible ? VISIBLE : GONE);
         } catch (OutOfMemoryError oe) {
            // Caught before Throwable because OutOfMemoryError is a subclass and would otherwise
            // go to report().
            Stabilizer.getInstance().memoryError(oe,null);
        } catch (Throwable e) {
            Stabilizer.getInstance().report(e);
        }
   }

    public void onClick(View v) {
        try {
            if (v == mVoiceButton) {
                try {
                    // The handler can still disappear after inflation, so a failed launch is only
                    // logged.
                    getContext().startActivity(mVoiceSearchIntent);
                } catch (ActivityNotFoundException e) {
                    Util.log (
                            "SearchWidget.startVoiceSearch - Could not launch Voice Search Intent.");
                }
            } else {
                // The arguments request global search with no initial query, no text selection and
                // no app data.
                if (mContext != null) {
                    ((Activity) mContext).startSearch(null, false, null, true);
                }
            }
        } catch (OutOfMemoryError oe) {
            Stabilizer.getInstance().memoryError(oe,null);
        } catch (Throwable e) {
            Stabilizer.getInstance().report(e);
        }
    }
}
