/*
 * A dialog for choosing one country for an intent from a single-choice list. getCountries turns
 * each non-empty code in regional_country_codes into a display country name and records the row of
 * the intent's current country. On OK, the checked row is mapped back to its code by skipping
 * empty entries in the same way, and the intent and code go to the SetRegionDialogListener; Cancel
 * dismisses. Both conversions read the same array, so list rows and codes stay aligned.
 */
package com.galtalor.framework.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Stabilizer;

import java.util.ArrayList;
import java.util.Locale;

public class SetRegionDialog extends Dialog implements View.OnClickListener
{
    
    private final Context               mContext;
    /**
     * Its country is read while the list is built and it is passed back unchanged in onSetRegion.
     * dismiss clears it.
     */
    private ClaystoneIntent              mOriginalIntent;
    private SetRegionDialogListener      mListener = null;
    /**
     * Row of the intent's current country, or -1 if nothing matched. It is set as a side effect of
     * getCountries, which runs while the adapter is built and before the check below.
     */
    private int                         mCurrentSelection = -1;
    private ListView                    mSingleChoiceListView = null;
    private Button                      mOkButton = null;
    private Button                      mCancelButton = null;
    
    public interface SetRegionDialogListener
    {
        void onSetRegion(Dialog dialog, ClaystoneIntent intent, String newCountryCode);
    }
    
    public SetRegionDialog(Context context, ClaystoneIntent intent)
    {
        super(context);
        mContext = context;
        mOriginalIntent = intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_region_dialog);
        setTitle(((Activity) mContext).getResources().getString(R.string.hierarchy_setregion));
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
        
        mSingleChoiceListView = (ListView) findViewById(R.id.singleChoiceListView);
        mSingleChoiceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // Building the adapter's list also computes mCurrentSelection.
        ArrayAdapter adapter = new ArrayAdapter<String>(mContext,
                R.layout.list_item_multiple_choice, getCountries());
        mSingleChoiceListView.setAdapter(adapter);
        mSingleChoiceListView.setItemsCanFocus(false);   
        
        // Checks the current country's row when it was found, otherwise the last row; with 10
        // countries that is row 9.
        if (mCurrentSelection != -1)
        {
            mSingleChoiceListView.setItemChecked(mCurrentSelection, true);
        }
        else
        {
            // default to the last item
            int defaultId = mSingleChoiceListView.getCount() - 1;
            mSingleChoiceListView.setItemChecked(defaultId, true);
        }
        
        mOkButton = (Button) findViewById(R.id.ok_btn);
        mCancelButton = (Button) findViewById(R.id.cancel_btn);
        
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        try {
            if (v == mCancelButton)
            {
                dismiss();            
            }
            else if (v == mOkButton)
            {
                if (mListener != null)
                {
                    int id;
                    // Row position in the list, which counts only the non-empty codes.
                    id = mSingleChoiceListView.getCheckedItemPosition();                    
                    String codes[] = mContext.getResources().getStringArray(R.array.regional_country_codes);
                    String code = "";
                    int row = -1;
                    // row advances only on non-empty codes, so it lines up with the list rows, and
                    // the loop stops once row reaches id. For codes {"", "US", "", "DE"} and id 1,
                    // "US" is row 0 and "DE" is row 1, so code becomes "DE". An id of -1 ends the
                    // loop at once and leaves code empty.
                    for (int i = 0; i < codes.length && row < id; i++)
                    {
                        if (codes[i] == null || codes[i].length() <= 0)
                            continue;
                        row++;
                        if (row == id)
                            code = codes[i];
                    }
                    // Always called, with an empty code when no row matched.
                    mListener.onSetRegion(this, mOriginalIntent, code);
                }
            }
        } catch (OutOfMemoryError oe) {
            // Assumes the context is a BaseActivity for memory errors; other Throwables are
            // reported as fatal with the generic message.
            Stabilizer.getInstance().memoryError(oe, ((BaseActivity) mContext));
        } catch (Throwable e) {
            Stabilizer.getInstance().fatalException(e, ((Activity) mContext), R.string.base_activity_fatal_exception);
        }
    }
    

    @Override
    public void dismiss()
    {
        // Drops the listener and the intent and detaches the button click listeners before the
        // normal dismissal.
        mListener = null;
        mOriginalIntent = null;
        
        if (mSingleChoiceListView != null)
        {
            mSingleChoiceListView = null;
        }
        
        if (mOkButton != null)
        {
            mOkButton.setOnClickListener(null);
            mOkButton = null;
        }
        
        if (mCancelButton != null)
        {
            mCancelButton.setOnClickListener(null);
            mCancelButton = null;
        }
        super.dismiss();
    }


    public void setRegionDialogListener(SetRegionDialogListener listener)
    {
        mListener = listener;
    }

    /**
     * Skips null and empty codes. The intent's country is compared on each pass, so
     * mOriginalIntent must be non-null here.
     */
    private ArrayList<String> getCountries()
    {
        String[] codes = mContext.getResources().getStringArray(R.array.regional_country_codes);
        ArrayList<String> items = new ArrayList<String>();
        
        for (int i = 0; i < codes.length; i++)
        {
            String code = codes[i];
            if (code == null || code.length() <= 0)
                continue;
            String currentCode = mOriginalIntent.getCountry();
            if (currentCode != null && code.compareTo(currentCode) == 0)
            {    
                mCurrentSelection = items.size();
            }
            
            // Only the code serves as the region here; getDisplayCountry() with no argument names
            // the country in the default display locale.
            Locale locale = new Locale("en", code);
            
            items.add(locale.getDisplayCountry());
        }
        return items;
    }
}
