package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ThankYouIntent;

//******************************************************************************
public class PreferenceProvider extends ClayProvider
{
    //**************************************************************************
    public PreferenceProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception                                                   
    {
        super(context, params, ctorVo, line);
    }

    //**************************************************************************
    @Override
    public void loadContent()
    {
        try
        {
            // Provide a thank you intent if the user has paid, and it hasn't been shown yet.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity());
            // The flag is read under a key taken from a string resource and defaults to false. So
            // the intent appears only once per install after payment.
            if (Util.hasUserPaid(mContext) && !pref.getBoolean(activity().getString(R.string.thankYouShown), false))
            {
                ThankYouIntent intent = new ThankYouIntent(mContext, new ClayParams(), new ConstructorVo(activity(), apks(), scene()), -1);
                intent.title(mContext.getString(R.string.pref_thankyou_title));
                intent.description(mContext.getString(R.string.pref_thankyou_description));

                // Insert at the head of the list.
                children().add(0, intent);

                // Set the flag indicating that the thank you message has already been shown to the user.
                SharedPreferences.Editor prefEditor = pref.edit();
                // The flag is set only after the intent was added. If anything before this throws,
                // the intent is offered again on the next load.
                prefEditor.putBoolean(activity().getString(R.string.thankYouShown), true);
                // commit() writes synchronously, so the flag is stored before completion is
                // reported.
                prefEditor.commit();
            }
        }
        catch(Exception e)
        {
            // Errors are only logged. The load still completes below.
            Util.logE("PreferenceProvider.loadContent :: Exception " + e.getMessage());
        }

        // This provider doesn't do any async scanning for content.  Notify the providers
        // object that this provider has completed its load.
        state("ready");

        // Completion is reported whether or not the thank-you intent was added.
        Providers providers = (Providers) apks().findFirst(Providers.class);
        if(providers != null)
        {
            providers.notifyComplete(this);
        }

        if (mListener != null)
        {
            mListener.onContentChanged();
        }
    }
}
