/*
 * Lists the stacks passed in the launching intent's extras as a checkable list sorted by title,
 * and on OK stores one exclude boolean per stack, and per dependent, in the default shared
 * preferences, then offers a restart. onCreate builds StackVo rows and checks those not already
 * excluded. processSelection reads mStackData and mListView by the same index, so row i must
 * always describe mStackData entry i. mExcludePrefix must be loaded before any StackVo is built,
 * because the constructor reads it.
 */
package com.galtalor.obsidian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class MoreStacksActivity extends Activity implements View.OnClickListener
{
    /**
     * One list row: id, display title and a comma-separated dependents string. As an inner class
     * it reads the activity's mExcludePrefix, which onCreate sets before building any instance.
     */
    public class StackVo
    {
        private boolean mExclude = false;
		private String mTitle;
        private String mDependents;
        private String mStackId;
        
		public StackVo(String id, String title, String dependents)
		{
			mTitle = title;
			mDependents = dependents;
			mStackId = id;
			// An id starting with the exclude prefix is stored without it and marked excluded: a
			// key made of the prefix followed by news gives stackId news and exclude() true. Any
			// other id is kept as given, with exclude() false.
			if (mStackId.startsWith(mExcludePrefix))
			{
			    mStackId = mStackId.substring(mExcludePrefix.length());
			    mExclude = true;
			}
		}
        
        public boolean exclude() { return mExclude; }
        
        public String stackId() { return mStackId; }
        public void stackId(String id) { mStackId = id; }
        
        public String title() { return mTitle; }
        public void title(String title) { mTitle = title; }
        
        public String dependents() { return mDependents; }
	}
    
    private ArrayList<StackVo> mStackData;
    private ListView mListView;
    /**
     * The prefix plus a stack id is the preference key under which processSelection records
     * whether that stack is excluded.
     */
    private String mExcludePrefix;
    private Button mOkButton, mCancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_stacks_activity);
        
        mExcludePrefix = getString(R.string.excludePrefix);
        
        // Each extra is one stack: its key is the id and its value a String of the form
        // title|dependents. Without extras there is nothing to show, so the activity logs and
        // closes.
        Bundle bundle = getIntent().getExtras();
        if (bundle==null)
        {
            Util.logE("MoreStacksActivity.onCreate :: ERROR No stacks found in bundle");
            finish();
            return;
        }

        mStackData = new ArrayList<StackVo>();
        
        // loop through the bundle
        Set<String> keys = bundle.keySet();
        for (String key : keys)
        {
            // The cast requires every extra to be a String; another type throws here, and null
            // values are skipped.
            String value = (String)bundle.get(key);
            if (value!=null)
            {
                // split takes a regex, so the pipe is escaped. "Games|news,sports" gives title
                // "Games" and dependents "news,sports". split drops trailing empty strings, so
                // "Games|" or "Games" yields one element and the dependents are empty.
                String[] separated = value.split("\\|");
                String title = separated[0];
                String dependents = separated.length > 1 ? separated[1] : "";
                mStackData.add(new StackVo(key, title, dependents));
            }
        }
        
        // now sort it...
        Collections.sort(mStackData, new Comparator<StackVo>() {
            // String.compareTo is case-sensitive, so "Zoo" sorts before "apple". Sorting happens
            // before the adapter is built, so list positions follow this order.
            public int compare(StackVo i1, StackVo i2)
            {
                return i1.title().compareTo(i2.title());
            }
        });

        // update the view...
        mListView = (ListView)findViewById(R.id.stackList);
        mListView.setItemsCanFocus(false);

        StackListAdapter adapter = new StackListAdapter(this, mStackData);
        mListView.setAdapter(adapter);
        
        // A checked row means the stack is kept; rows whose key carried the exclude prefix start
        // unchecked.
        for (int i=0; i<mStackData.size(); i++) mListView.setItemChecked(i, !mStackData.get(i).exclude());
        
        mOkButton = (Button)findViewById(R.id.okButton);
        mCancelButton = (Button)findViewById(R.id.cancelButton);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        try
        {
            // Cancel closes without touching preferences; OK saves first, so the choices persist
            // whether or not the user agrees to restart.
            if (v==mCancelButton)
            {
                finish();
            }
            else if (v==mOkButton)
            {
                processSelection();
                
                // ask whether to restart the app
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage(getResources().getString(R.string.more_stacks_restart_warning));
                alertbox.setPositiveButton(getResources().getString(R.string.main_yes),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Util.restartApplication(MoreStacksActivity.this);
                            }
                        });
                alertbox.setNegativeButton(getResources().getString(R.string.main_no),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Declining only closes the dialog; the preferences are already
                                // committed and the activity stays open.
                                dialog.cancel();
                            }
                        });

                alertbox.show();
            }
        }
        catch(Throwable e) { Util.logE("MoreStacksActivity.onClick :: Exception " + e.getMessage()); }
    }
    
    /**
     * For each row i, writes the exclude key of mStackData entry i as the inverse of the row's
     * checked state, logs an on or off analytics event carrying the stack id, and gives each
     * dependent the same value. Example: an unchecked row with dependents news,sports writes true
     * under the prefix plus its id, the prefix plus news and the prefix plus sports. When two rows
     * name the same dependent, the row later in title order wins, since its putBoolean comes last.
     */
    private void processSelection()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        for (int i=0; i<mStackData.size(); i++)
        {
            String stackKey = mExcludePrefix+mStackData.get(i).stackId();
            editor.putBoolean(stackKey, !mListView.isItemChecked(i));
            
            HashMap<String, String> arguments = new HashMap<String, String>();
            arguments.put(getString(R.string.flurry_stack_id), mStackData.get(i).stackId());
            if (mListView.isItemChecked(i))
                ClayActivity.getInstance().flurry().log(getString(R.string.flurry_more_stacks_on), arguments);                    
            else
                ClayActivity.getInstance().flurry().log(getString(R.string.flurry_more_stacks_off), arguments);                    
            
            // handle the dependent stacks as well
            StringTokenizer st = new StringTokenizer(mStackData.get(i).dependents(), ",");
            while (st.hasMoreElements())
            {
                String dependentKey = mExcludePrefix+st.nextElement().toString();
                editor.putBoolean(dependentKey, !mListView.isItemChecked(i));                
            }
        }
        
        editor.commit();        
    }
    
    /**
     * Binds StackVo rows to the more_stacks_item layout and sets only the title; the checked state
     * is held by the ListView through setItemChecked.
     */
    public class StackListAdapter extends ArrayAdapter<StackVo>
    {
        public StackListAdapter(Context context, List<StackVo> items)
        {
            super(context, 0, items);
        }

        /**
         * Ids are positions and reported stable; mStackData is not changed after onCreate, so a
         * position keeps naming the same stack.
         */
        public long getItemId(int position)
        {
            return position;
        }

        public boolean hasStableIds()
        {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView==null)
                {
                    convertView = inflater.inflate(R.layout.more_stacks_item, null);
                }

                StackVo item = getItem(position);
  
                TextView titleView = (TextView)convertView.findViewById(R.id.stackTitle);
                if (titleView!=null)
                    titleView.setText(item.title());
            }
            catch(Throwable e) {}
            
            return convertView;
        }
    }

}
