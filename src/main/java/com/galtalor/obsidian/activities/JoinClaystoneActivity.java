/*
 * Shows a fixed two-entry list of account options and switches the screen between a login layout
 * and a sign-out layout. Tapping an entry logs its title, changes the title and description to the
 * manage strings, hides the login layout and shows the sign-out layout. The sign-out button
 * reverses these steps. Nothing is saved: the only state is the text and visibility of these
 * views.
 */
package com.galtalor.obsidian.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;

import java.util.ArrayList;

public class JoinClaystoneActivity extends ClayOptionsMenuActivity implements View.OnClickListener
{
	/** List of accounts */
	private ArrayList<AccountVo> mAccounts;

	private ListView mAccountsListView;
	
	private TextView mTitle;
    private TextView mDescription;
    private LinearLayout mSignOutButton;
    private LinearLayout mLoginLayout;
    private LinearLayout mSignOutLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.join_claystone_activity);
        
        try
        {
            // The adapter and the click handler below share the list built here, so it must exist
            // before the adapter is created.
            loadAccounts();

	        mAccountsListView = (ListView) findViewById(R.id.loginOptionlist);
	        mAccountsListView.setItemsCanFocus(false);
	        mAccountsListView.setAdapter(new AccountAdapter(this, mAccounts));
	        // The handler reads mTitle, mDescription and both layouts, which are assigned only
	        // after this call. This works because clicks can arrive only after onCreate has
	        // returned.
	        mAccountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Position indexes mAccounts directly because the adapter wraps this same
					// list; for example, position 1 is the Google entry.
					AccountVo account = mAccounts.get(position);
					
					// Logs the selected account and shows the sign out layout
					Util.logPM("Account: " + account.title);
                    mTitle.setText(R.string.manage_claystone_title);
                    mDescription.setText(R.string.manage_claystone_description);
                    
                    // GONE removes the login layout from the flow, so the sign-out layout takes
                    // its space instead of leaving a blank gap.
                    mLoginLayout.setVisibility(View.GONE);
                    mSignOutLayout.setVisibility(View.VISIBLE);
				}
			});

	        mTitle = (TextView) findViewById(R.id.title);
	        mDescription = (TextView) findViewById(R.id.subtitle);
	        mLoginLayout = (LinearLayout) findViewById(R.id.loginLayout);
	        mSignOutLayout = (LinearLayout) findViewById(R.id.signOutLayout);
	        mSignOutButton = (LinearLayout) findViewById(R.id.signOutButtonLayout);

	        // The sign-out button is the only view given this listener, and onClick compares the
	        // view against it.
	        mSignOutButton.setOnClickListener(this);
        }
        catch(Throwable e)
        {
            Util.logE("JoinClaystoneActivity.onCreate :: Exception " + e.getMessage());
        }
    }

    public void onClick(View v)
    {
		try
		{
            if(v == mSignOutButton)
            {
                mTitle.setText(R.string.join_claystone_title);
                mDescription.setText(R.string.join_claystone_description);
                
                mLoginLayout.setVisibility(View.VISIBLE);
                mSignOutLayout.setVisibility(View.GONE);
                
                // TODO: Clear the cookies/tokens
            }
		}
		catch(Throwable e)
		{
			Util.logE("MoreStacksActivity.onClick :: Exception " + e.getMessage());
		}
    }

	/**
	 * Creates a list of available accounts
	 */
	private void loadAccounts()
	{
		try
		{
			mAccounts = new ArrayList<AccountVo>();
			mAccounts.add(new AccountVo("Facebook", R.drawable.obs_login_facebook));
			mAccounts.add(new AccountVo("Google", R.drawable.obs_login_google));
		}
		catch(Throwable e)
		{
			Util.logE("JoinClaystoneActivity.loadAccounts :: Exception " + e.getMessage());
		}
	}
	
	/** This is a container class for an account */
	private final class AccountVo
	{
		public String title;
		public int iconResId;

		public AccountVo(String title, int resId)
		{
			this.title = title;
			this.iconResId = resId;
		}
    }
	
	/** This class provides bindings between account vo and the account list view */
	private class AccountAdapter extends ArrayAdapter<AccountVo>
	{
		/** Data representing the view */
		protected ArrayList<AccountVo> mData;

		/**
		 * Constructor
		 * 
		 * @param context Activity context
		 * @param data ArrayList containing view data
		 */
		public AccountAdapter(Context context, ArrayList<AccountVo> data)
		{
			// A resource id of 0 is enough because getView inflates its own row layout. The base
			// class's default row creation is never reached.
			super(context, 0, data);
			// This is the same list passed to super, so mData.get(position) and getItem(position)
			// return the same entry.
			mData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// To inflate the view
			LayoutInflater inflater =
				(LayoutInflater) JoinClaystoneActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A recycled row is reused when one is given, and a new one is inflated only when
			// convertView is null.
			if (convertView == null)
					convertView = inflater.inflate(R.layout.join_claystoner_item, null);

			AccountVo account = mData.get(position);

			// Selects the holding data
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			TextView title = (TextView) convertView.findViewById(R.id.title);

			// Displays the account info
			if (account != null)
			{
				// Each view is checked on its own, so a row layout missing the image or the title
				// still shows the other.
				if(null != image)
				{
					image.setImageResource(account.iconResId);
				}
				
				if(null != title)
				{
					title.setText(account.title);
				}
			}

			return convertView;

		}
	}
}
