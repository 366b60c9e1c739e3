/*
 * Shows one of four contact listings in a single activity, chosen by the "activityType" extra:
 * every visible contact with Favorites and Groups entries at the top, only starred contacts, the
 * members of one group, or all groups sectioned by account. onCreate picks the layout, then load()
 * dispatches to a loader. Each loader queries the contacts provider, splits the rows into sections
 * on a SeparatedListAdapter, and appends to the inherited mIntentList a ClaystoneIntent for every
 * row and a blank one for every section header. Tapping a row hands its intent to IntentManager. A
 * content observer reloads the listing whenever contacts change, and the activity-shown callback
 * reloads it after a resume.
 */
package com.galtalor.apps.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;

/*
 * ShowGroupActivity is used for displaying all contacts, favorite contacts, all configured groups or all group members.
 */
public class ShowGroupActivity extends BaseFolderActivity {

	/**
	 * mActivityType selects both the layout in onCreate and the loader in load(). Any value other
	 * than the three known ones is rewritten to "allContacts". mGroupId is bound to the single '?'
	 * of the group-members query.
	 */
	String mTitle, mGroupId, mActivityType;
	/**
	 * Assigned by each loader from the current layout before use, so load() can animate whichever
	 * list was just filled.
	 */
	ListView mList;
	/**
	 * Raised only by the content observer and cleared by loadGroupContacts after it rewrites the
	 * header count, so the count is refreshed once per contacts change.
	 */
	boolean mUpdateTitle = false;
	
	TextView mFavoritesLabel;
	/**
	 * Counts starred rows that have a usable name during loadAllContacts. The Favorites label is
	 * first built with the previous load's count and then retitled after the loop.
	 */
	int mFavoritesCount = 0;

	/**
	 * Created in onCreate and nulled in onDestroy; the null check in unregisterContentObservers
	 * then skips a second unregister.
	 */
	ContactsContentObserver mContactsContentObserver = null;
	
	/**
	 * Passed to the observer so onChange runs on the thread that created the activity, where the
	 * views may be touched.
	 */
	Handler mHandler = new Handler();
	/**
	 * Shown at the start of each loader and hidden at its end; onMemoryCleanupComplete also hides
	 * it when a retry fails.
	 */
	private View mPreloader = null;
	
	// Phone specific groups
	private static final String PHONE_TYPE	    		= "vnd.sec.contact.phone";
			
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Every failure during setup goes to Stabilizer: out-of-memory errors take the memory path
    	// and anything else is reported as fatal. A launch without extras throws at the first
    	// bundle read and lands in the Throwable branch.
    	try {
    		
	        super.onCreate(savedInstanceState);

	        // Registered before any view lookup. Its callbacks are posted through mHandler on this
	        // same thread, so none can run until onCreate returns and the views exist.
	        registerContentObservers();

	        Intent intent = getIntent();
	        Bundle bundle = intent.getExtras();
	        mTitle = bundle.getString("title");
	        mActivityType = bundle.getString("activityType");
	        mGroupId = bundle.getString("groupId");	
	        
	        // The groups mode has its own layout holding group_list_view. The other three modes
	        // share contact_list and its contact_list_view, which their loaders look up.
	        if ("groups".equals(mActivityType)) {
	            
	        	setContentView(R.layout.contact_group_list);

	        }
	        else if ("groupContacts".equals(mActivityType)) {
	            
	        	setContentView(R.layout.contact_list);

	        }
	        else if ("favoriteContacts".equals(mActivityType)) {
	            
	        	setContentView(R.layout.contact_list);

	        }
	        else {
	        	
	        	// default to all contacts
	        	mActivityType = "allContacts";
	        	// An absent or unknown mode falls back to the full contact list. The stored type
	        	// is normalised so that load() takes the same branch.
	        	setContentView(R.layout.contact_list);

	        }
	        
	        // Every loader toggles this view, so it must be found before load() runs.
	        mPreloader = findViewById(R.id.preloader);
	        
	        load();

	        
    	} catch (java.lang.OutOfMemoryError oe) {
			
    		Stabilizer.getInstance().memoryError(oe, this);      

    	} catch (Throwable e) {
    		
    		Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);      
    		
    	}         
    }

	@Override
	public void onMemoryCleanupComplete() {
		
    	try {
    		
			super.onMemoryCleanupComplete();

			// Retries the full load once memory has been freed.
			load();

    	} catch (java.lang.OutOfMemoryError e) {
    		
    		// exceed memory even after cleanup, so abort
    		mPreloader.setVisibility(View.INVISIBLE);
			// A second out-of-memory error is not passed back to Stabilizer. Instead the preloader
			// is hidden and a load error is shown, so the screen is not left with a spinner over
			// an empty list.
			showFolderError(getResources().getString(R.string.main_error_load), "");
			return;    		
			
    	} catch (Throwable e) {
    		
    		Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);      
    	}
	}

    @Override
    protected void onDestroy() {

        try {
        	
	        // Unregistered first so the provider stops delivering change notifications to this
	        // activity before it is torn down.
	        unregisterContentObservers();
	        
	        mHandler = null;
	        
	        if (mList != null) {
				mList = null;
	        }
	        
        } catch (java.lang.OutOfMemoryError e) {

        	Stabilizer.getInstance().memoryError(e, this);        	

        } catch (Throwable t) {
        	
        	Stabilizer.getInstance().report(t);
        }

        // Called outside the try, so the framework teardown still runs when the cleanup above
        // throws and Stabilizer handles the error.
        super.onDestroy();
    }
    
	@Override
	protected void onActivityShown(ClaystoneIntent intent) {
		
		try {
			super.onActivityShown(intent);
			
			// mActivityResumed is inherited. Clearing it here means one resume causes one reload,
			// and later shows without a new resume keep the current list.
			if (mActivityResumed) {
				
				load();
				
				mActivityResumed = false;
				
			} 			
	        
		} catch (java.lang.OutOfMemoryError e) {
        	
        	Stabilizer.getInstance().memoryError(e, this);        	
        	
        } catch (Throwable e) {
        	
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);      

        } 
	}
	
	/**
	 * Clears any earlier error message, runs the loader for mActivityType, then refreshes the
	 * framework UI and animates mList. The animate call depends on the loader having just assigned
	 * mList.
	 */
	private void load() {
		
		hideFolderError();	
		
        if ("groups".equals(mActivityType)) {
                    
                    loadGroups();
                
        }
        else if ("groupContacts".equals(mActivityType)) {
                    
                    loadGroupContacts();
                
        }
        else if ("favoriteContacts".equals(mActivityType)) {
                    
                    loadFavoriteContacts();
                
        }
        else {
                
                // default to all contacts
                mActivityType = "allContacts";
                // Same fallback as in onCreate, so any unrecognised mode still maps to a loader.
                loadAllContacts();
                
        } 
		
		updateFrameworkUI();

        animate(mList);		
	}
	
    /**
     * Builds the all-contacts list: an unnamed first section holding the Favorites and Groups
     * entries, followed by one section per initial letter. Rows whose display name is null or
     * blank are skipped. On an empty result the list is hidden and the empty-group message is
     * shown. A null cursor skips all list setup and only hides the preloader.
     */
    @SuppressWarnings("static-access")
	private void loadAllContacts() {
    	
    	mPreloader.setVisibility(View.VISIBLE);
        
		mList = (ListView) findViewById(R.id.contact_list_view);

		Uri contacts = ContactsContract.Contacts.CONTENT_URI;
		
		// only contacts in visible groups
		String[] PROJECTION = new String[] {
		    ContactsContract.Contacts._ID,
		    ContactsContract.Contacts.DISPLAY_NAME,
		    ContactsContract.Contacts.STARRED 
		};
		String selection = null;
		// IN_VISIBLE_GROUP = 1 keeps only contacts the provider flags as belonging to a visible
		// group. There is no placeholder, so selectionArgs stays null.
		String selection_type = Data.IN_VISIBLE_GROUP + " = 1";
		selection = selection_type;
		String[] selectionArgs = null;	// selection argument	
		// The locale-aware order puts names that share a first letter in consecutive rows, which
		// is the order the section-building loop below depends on.
		String sortOrder = Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";		
		
		Cursor c = getContentResolver().query(contacts, PROJECTION, selection, selectionArgs, sortOrder );
        
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);  

        ArrayList<ClaystoneIntent> contactList = new ArrayList<ClaystoneIntent>();
        ArrayList<String> alphabLeticalSectionsList  = new ArrayList<String>();
        
        ClaystoneIntent claystoneIntent1;
        ClaystoneIntent claystoneIntent2;
        ClaystoneIntent claystoneIntent3;
        
        final Bundle bundle1 = new Bundle();
        bundle1.putString("activityType", "favoriteContacts");
        
        // The first section has an empty header and shares contactList, so the two label entries
        // added below land in it.
        adapter.addSection("", new ContactListAdapter(this, R.layout.contact_list_item, contactList));

    	// add blank intent for Favorites Label
    	claystoneIntent1 = new ClaystoneIntent();
    	// Together with this header placeholder, mIntentList starts as blank, Favorites, Groups,
    	// before any contact row.
    	mIntentList.add(claystoneIntent1);

    	// add Favorites Label
        claystoneIntent1 = new ClaystoneIntent();
        claystoneIntent1.setClassName("com.galtalor.apps.contacts.ShowGroupActivity");
        claystoneIntent1.setStackId("CONTACTS");
        claystoneIntent1.setIconId("contact_favorite_selected");
        claystoneIntent1.setId(getResources().getString(R.string.favorites_folder));
        // The count shown here is from the previous load, or 0 on the first load. The title is
        // rewritten after the loop, once this load's stars have been counted.
        claystoneIntent1.setTitle(getResources().getString(R.string.favorites_folder) + " (" + mFavoritesCount + ")");
        // Opening this entry runs this activity again in favoriteContacts mode.
        claystoneIntent1.putExtras(bundle1);
        
        // Indexes 0 and 1 fix the two labels as the first rows under the empty header.
        contactList.add(0, claystoneIntent1);

        if (!mIntentList.contains(claystoneIntent1)) {
    		mIntentList.add(claystoneIntent1);
        }  
        
        
        final Bundle bundle2 = new Bundle();
        bundle2.putString("activityType", "groups");        
        
        // add Groups Label
        claystoneIntent2 = new ClaystoneIntent();
        claystoneIntent2.setClassName("com.galtalor.apps.contacts.ShowGroupActivity");
        claystoneIntent2.setStackId("CONTACTS");
        claystoneIntent2.setIconId("contacts_groups");
        claystoneIntent2.setId(getResources().getString(R.string.contacts_groups));
        claystoneIntent2.setTitle(getResources().getString(R.string.contacts_groups));
        // Opening the Groups entry runs this activity again in groups mode.
        claystoneIntent2.putExtras(bundle2);
        
        contactList.add(1, claystoneIntent2);

        if (!mIntentList.contains(claystoneIntent2)) {
    		mIntentList.add(claystoneIntent2);
        } 
        
        if (c != null) {

	        if (c.getCount() > 0) {
	        	
	        	// Reset here so that observer-triggered reloads count from zero instead of adding
	        	// to the last total. An empty result skips the reset.
	        	mFavoritesCount = 0;
	        	
	            while (c.moveToNext()) {
	            	                            	
	            	String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            	
	            	// get contact id
	            	String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
	            	
	            	// determine starred value
	            	int isFavorite = 0;

	            	Boolean valid = false;
	            	
	                // Only rows with a non-blank display name become entries, and only those rows
	                // have their STARRED value read and counted.
	                if ((displayName != null) && (displayName.trim().length() > 0)) valid = true;

	                if (valid) {
	                    isFavorite = c.getInt(c.getColumnIndex(ContactsContract.Contacts.STARRED));
	                    if (isFavorite == 1) {
	                    	mFavoritesCount++;
	                    }
			            	
		            	
					String sectionHeader = "";

		            	// determine alphabetical section
		            	if (displayName == null || displayName.trim().length() == 0)
		            		sectionHeader = "0";
		            	else
		            		sectionHeader = displayName.substring(0,1).toUpperCase();
		            	
		            	// A new initial opens a new section. The finished section's size goes to
		            	// updateSectionIndexer, a fresh list becomes the target, and a blank
		            	// intent stands in for the new header row. The first call passes 2, the
		            	// two label rows. Example with sorted names Anna, alex, Bob: Anna opens A,
		            	// alex's upper-cased initial is also A so it joins that list, and Bob
		            	// opens B. An initial seen earlier is not reopened; such a row joins the
		            	// most recently opened section.
		            	if (!alphabLeticalSectionsList.contains(sectionHeader)) {
		            		
		            		alphabLeticalSectionsList.add(sectionHeader);
		            		
		            		// update the previous section indexer
		            		adapter.updateSectionIndexer(contactList.size());
		            		
		            		contactList = new ArrayList<ClaystoneIntent>();
		            		
		            		adapter.addSection(sectionHeader, new ContactListAdapter(this, R.layout.contact_list_item, contactList));
		            		
		            		// add blank intent to help with launcher index matching
		            		claystoneIntent3 = new ClaystoneIntent();
		            		mIntentList.add(claystoneIntent3);
		            	}
		            	
		                // create new intent
		            
		                claystoneIntent3 = new ClaystoneIntent();
		            	
		                // Contact rows open ShowContactActivity and carry the contact _ID as their
		                // id.
		                claystoneIntent3.setClassName("com.galtalor.apps.contacts.ShowContactActivity");
		            	claystoneIntent3.setStackId("CONTENT");

		                claystoneIntent3.setIconId("contact_default_image");
		            	
		            	claystoneIntent3.setId("" + id);
		            	claystoneIntent3.setTitle(displayName);
		            
		                // Each entry is added to its section list and to mIntentList unless an
		                // equal entry is already there.
		                if (!contactList.contains(claystoneIntent3)) {
		                	contactList.add(claystoneIntent3);
		                }
		                
		                if (!mIntentList.contains(claystoneIntent3)) {
		                	mIntentList.add(claystoneIntent3);
		                }
	            	}
	            }

	            // update label favorites value
		        claystoneIntent1.setTitle(getResources().getString(R.string.favorites_folder) + " (" + mFavoritesCount + ")");
			           
	            // update the last section indexer
	            adapter.updateSectionIndexer(contactList.size());
	            	
		        // The adapter is attached only after every section has been built.
		        mList.setVisibility(View.VISIBLE);
	            setFastScrollDrawableThumb(mList);
				mList.setAdapter(adapter);
				mList.setOnItemClickListener(new Launcher());
				registerForContextMenu(mList);
				
	        } else {
	
				mList.setVisibility(View.INVISIBLE);
				showFolderError(getResources().getString(R.string.contacts_empty_group), getResources().getString(R.string.contacts_empty_group_instruction));
	        }     	
            // The cursor is closed on both the filled path and the empty path.
            c.close();
        }
        mPreloader.setVisibility(View.INVISIBLE);        
    }	
        
    
    /**
     * Lists the members of group mGroupId, sectioned by initial like the other contact lists but
     * without the label entries. The selection limits contact _IDs to the sub-select returned by
     * generateGroupMembershipWhereClause.
     */
    private void loadGroupContacts() {
    	
    	mPreloader.setVisibility(View.VISIBLE);
    	
		mList = (ListView) findViewById(R.id.contact_list_view);

		hideFolderError();
        
		Uri contacts = ContactsContract.Contacts.CONTENT_URI;
		
		String[] PROJECTION = new String[] {
		    ContactsContract.Contacts._ID,
		    ContactsContract.Contacts.DISPLAY_NAME,
		    ContactsContract.Contacts.STARRED 
		};

		String selection = null;
		
		String groupMembershipWhereClause = generateGroupMembershipWhereClause();
		
		// With a sub-select S, the selection becomes "_id in (S)". The '?' inside S is the only
		// placeholder, so selectionArgs holds exactly one value.
		String selection_type = ContactsContract.Contacts._ID + " in (" + groupMembershipWhereClause + ")";
		
		selection = selection_type;
		// Concatenating with "" turns a null group id into the text "null" instead of passing
		// null.
		String[] selectionArgs = {mGroupId + ""};	// Argument for the selection placeholder represented by the '?'
		String sortOrder = Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        // initialize cursor
		Cursor c = getContentResolver().query(contacts, PROJECTION, selection, selectionArgs, sortOrder );
        
		// After a contacts change, the trailing count in the header is replaced with the new row
		// count. For example, an original title "Family (3)" with 5 rows becomes "Family (5)". A
		// title without "(" is shown unchanged.
		if (mUpdateTitle) {
			
			TextView headerText = (TextView) findViewById(R.id.title);
		
			String oldTitle = this.getOriginalIntent().getTitle();
		
			String title = oldTitle;
		
			try {
				
				int idx = oldTitle.indexOf("(");
				
				if (idx > -1) {
				
					title = oldTitle.substring(0, idx) + "(" + c.getCount() + ")";
				
				}
				
			} catch (Error e) {
				
				// do nothing
			}
			
			if (headerText != null) {
				headerText.setText(title);
			}
			
			// Cleared so that later loads not caused by a contacts change leave the title alone.
			mUpdateTitle = false;
		}    
        
        if (c != null) {

	        if (c.getCount() > 0) {
	        	
	        	SeparatedListAdapter adapter = new SeparatedListAdapter(this);  

	        	ArrayList<ClaystoneIntent> contactList = new ArrayList<ClaystoneIntent>();
		        ArrayList<String> alphabLeticalSectionsList  = new ArrayList<String>();

		        ClaystoneIntent claystoneIntent;

		        while (c.moveToNext()) {
		        	
		        	String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		        	
		        	// get contact id
		        	String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
		        	
		        	Boolean valid = false;
		        	
		            if ((displayName != null) && (displayName.trim().length() > 0)) valid = true;

		            if (valid) {
		            	
		            	String sectionHeader = "";
		            	
		            	// The check above ensures the name has at least one character, so
		            	// substring(0,1) is in range. A name with leading spaces gets a space as
		            	// its header, because trim() is used only in the check.
		            	sectionHeader = displayName.substring(0,1).toUpperCase();
		            	
		            	// The first new section passes 0 to updateSectionIndexer, the size of the
		            	// list created before the loop and never added to the adapter.
		            	if (!alphabLeticalSectionsList.contains(sectionHeader)) {
		            		
		            		alphabLeticalSectionsList.add(sectionHeader);
		            		
		            		// update the previous section indexer
		            		adapter.updateSectionIndexer(contactList.size());
		            		
		            		contactList = new ArrayList<ClaystoneIntent>();
		            		
		            		adapter.addSection(sectionHeader, new ContactListAdapter(this, R.layout.contact_list_item, contactList));
		            		
		            		// add blank intent to help with launcher index matching
		            		claystoneIntent = new ClaystoneIntent();
		            		mIntentList.add(claystoneIntent);
		            	}
		            	
			                // create new intent
			            
		            	claystoneIntent = new ClaystoneIntent();
		            	
		            	claystoneIntent.setClassName("com.galtalor.apps.contacts.ShowContactActivity");
		            	claystoneIntent.setStackId("CONTENT");

		            	claystoneIntent.setIconId("contact_default_image");
		            	
		            	claystoneIntent.setId("" + id);
		            	claystoneIntent.setTitle(displayName);
		            
			                if (!contactList.contains(claystoneIntent)) {
			                	contactList.add(claystoneIntent);
			                }
			                
			                if (!mIntentList.contains(claystoneIntent)) {
			                	mIntentList.add(claystoneIntent);
			                }
			                
		            	
		            }
		        } // loop end
		        
				mList.setVisibility(View.VISIBLE);
		        
	            // update the last section indexer
	            adapter.updateSectionIndexer(contactList.size());		        
	        	
		        setFastScrollDrawableThumb(mList);
				mList.setAdapter(adapter);
				mList.setOnItemClickListener(new Launcher());
				registerForContextMenu(mList);
				
		    } else {

				// An empty group hides the list and shows the empty-group message together with
				// its instruction.
				mList.setVisibility(View.INVISIBLE);
				showFolderError(getResources().getString(R.string.contacts_empty_group), getResources().getString(R.string.contacts_empty_group_instruction));
			}     	
            c.close();
        }

        mPreloader.setVisibility(View.INVISIBLE);
    }

	/**
	 * Builds "mimetype = '<group membership type>' and <group row id> = ?" and returns the
	 * provider's SQL sub-select for it, which yields contact ids.
	 */
	private String generateGroupMembershipWhereClause() {
		
		// The '?' is not bound by the managedQuery call below. It stays in the returned sub-select
		// so the caller can bind it.
		StringBuilder groupMembershipBuilder = new StringBuilder();

		groupMembershipBuilder.append (Data.MIMETYPE);
		
		groupMembershipBuilder.append (" =  '");
		
		groupMembershipBuilder.append (android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		
		groupMembershipBuilder.append ("'"); 
		
		groupMembershipBuilder.append ("  and ");
		
		groupMembershipBuilder.append (android.provider.ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
		
		groupMembershipBuilder.append (" = ?");	
		
		String toReturn = null;
		
		try {
			
			// the invalid sort order makes the query fail; the generated
			// sub-select is then read back from the error message
			managedQuery(Data.CONTENT_URI,// content_uri
					new String[]{ ContactsContract.Data.CONTACT_ID },	// projection: get the contact ids
					groupMembershipBuilder.toString(),				// selection: get the ids which are member of the specified group
					null,													// selectionArgs: No args  
					"INVALID"												// sortOrder: use invalid to force an error message
					);
	
		} catch (Exception ex) {
			
			// String.valueOf turns a null message into "null", so the searches below find nothing
			// and null is returned.
			String exception = String.valueOf(ex.getMessage());
			
			// Both markers are searched in an upper-cased copy, so the match ignores case. The
			// result runs from the S of SELECT up to, but not including, ORDER BY INVALID.
			// Example: a message "error ... SELECT x FROM t WHERE y = ? ORDER BY INVALID" yields
			// "SELECT x FROM t WHERE y = ? ".
			int start  = exception.toUpperCase().indexOf("SELECT ");
			
			int end    = exception.toUpperCase().indexOf("ORDER BY INVALID");
			
			// end > start also rejects a message in which ORDER BY INVALID appears before SELECT.
			if (start > -1 && end > start)
				toReturn = exception.substring(start, end);

		}  
		
		// Null when the query does not throw, or when the message lacks either marker.
		return toReturn;
	}
	
	/**
	 * Lists starred contacts by initial. Unlike loadAllContacts, it adds no label rows, leaves
	 * mFavoritesCount untouched, and shows the empty message without instruction text.
	 */
	private void loadFavoriteContacts() {
    	
		mPreloader.setVisibility(View.VISIBLE);		
    	
		mList = (ListView) findViewById(R.id.contact_list_view);

        Uri contacts = ContactsContract.Contacts.CONTENT_URI; 
        
        final String[] PROJECTION = new String[] {
        		ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, 
        	    ContactsContract.Contacts.STARRED
        	};
        
        String selection = null;
        String[] selectionArgs = null;
        
        /**
         * To only return contacts stared as favorites
         */
		String selection_type = "";
		
		// STARRED = 1 keeps only contacts marked as favourites. There is no placeholder, so
		// selectionArgs stays null.
		selection_type = ContactsContract.Contacts.STARRED + " = 1";
		
		selection = selection_type;
		
		String sortOrder = null;
		
		sortOrder = Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";		
		
		Cursor c = getContentResolver().query(contacts, PROJECTION, selection, selectionArgs, sortOrder );
        
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);  

        ArrayList<ClaystoneIntent> contactList = new ArrayList<ClaystoneIntent>();
        ArrayList<String> alphabLeticalSectionsList  = new ArrayList<String>();

        ClaystoneIntent claystoneIntent;
        
        if (c != null) {

	        if (c.getCount() > 0) {
	            
	            while (c.moveToNext()) {
	            	
	            	String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            	
	            	// get contact id
	            	String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
	            	
	            	Boolean valid = false;
	            	
	                if ((displayName != null) && (displayName.trim().length() > 0)) valid = true;

	                if (valid) {
	                                        
	            		String sectionHeader = "";
		            	
		            	sectionHeader = displayName.substring(0,1).toUpperCase();
		            	
		            	// The first new section passes 0 to updateSectionIndexer, the size of the
		            	// list created before the loop.
		            	if (!alphabLeticalSectionsList.contains(sectionHeader)) {
		            		
		            		alphabLeticalSectionsList.add(sectionHeader);
		            		
		            		// update the previous section indexer
		            		adapter.updateSectionIndexer(contactList.size());
		            		
		            		contactList = new ArrayList<ClaystoneIntent>();
		            		
		            		adapter.addSection(sectionHeader, new ContactListAdapter(this, R.layout.contact_list_item, contactList));
		            		
		            		// add blank intent to help with launcher index matching
		            		claystoneIntent = new ClaystoneIntent();
		            		mIntentList.add(claystoneIntent);
		            	
		            	}
		            	
		                // create new intent
		                claystoneIntent = new ClaystoneIntent();
		        	
		                claystoneIntent.setClassName("com.galtalor.apps.contacts.ShowContactActivity");
		            	claystoneIntent.setStackId("CONTENT");

		                claystoneIntent.setIconId("contact_default_image");
		                
		            	claystoneIntent.setId("" + id);
		            	claystoneIntent.setTitle(displayName);
		            
		                if (!contactList.contains(claystoneIntent)) {
		                	contactList.add(claystoneIntent);
		                }		                

		                if (!mIntentList.contains(claystoneIntent)) {
		                	mIntentList.add(claystoneIntent);
		                }
	            	}
	            	
	            } // end while 
	            	
				mList.setVisibility(View.VISIBLE);
	            setFastScrollDrawableThumb(mList);
				mList.setAdapter(adapter);
				mList.setOnItemClickListener(new Launcher());
				registerForContextMenu(mList);
	
	        } else {
	
				mList.setVisibility(View.INVISIBLE);
				showFolderError(getResources().getString(R.string.contacts_empty_group), "");    	
	        }     	
            c.close();
        }
        mPreloader.setVisibility(View.INVISIBLE);

    }	

    /**
     * Lists every group from the summary URI with one section per account. Each row is titled with
     * its member count and opens this activity in groupContacts mode for that group's _ID.
     */
    private void loadGroups() {
        
		mPreloader.setVisibility(View.VISIBLE);		

    	mList = (ListView) findViewById(R.id.group_list_view);
        
        Uri groups = ContactsContract.Groups.CONTENT_SUMMARY_URI;
        
        String[] PROJECTION = new String[] {
    		    ContactsContract.Groups._ID, 
    		    ContactsContract.Groups.TITLE,
    		    ContactsContract.Groups.SUMMARY_COUNT, // used for display                          
    		    ContactsContract.Groups.SYSTEM_ID,     // used as title when set
    		    ContactsContract.Groups.ACCOUNT_NAME,  // used as section of the group
    		    ContactsContract.Groups.ACCOUNT_TYPE   // used to determine phone
    		};

		String selection = null;
		String[] selectionArgs = null;	// Argument for the selection placeholder represented by the '?'
		
		// Descending order by account name keeps each account's groups in one run. The order of
		// groups within an account is left to the provider.
		String sortOrder = ContactsContract.Groups.ACCOUNT_NAME + " COLLATE LOCALIZED DESC " ;              
		
		Cursor c = getContentResolver().query(groups, PROJECTION, selection, selectionArgs, sortOrder  );

        
        if (c != null) {        	        
            if (c.getCount() > 0) {
            	
            	SeparatedListAdapter adapter = new SeparatedListAdapter(this);  
            	
            	ArrayList<ClaystoneIntent> groupList = new ArrayList<ClaystoneIntent>();
            	ArrayList<String> accountList  = new ArrayList<String>();         	
            	
            	String title = null;
            	String accountType = null;
            	String accountName = null;
            	String id = null;
            	int count = 0;
            	
                ClaystoneIntent intent;

                while (c.moveToNext()) {
                	
                	id 			= c.getString(c.getColumnIndex(ContactsContract.Groups._ID));
              	
                	accountName = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
                
                	accountType	= c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
                	
                	// SUMMARY_COUNT is the member count that the summary URI adds. SYSTEM_ID, when
                	// non-null, is used as the row text in place of TITLE.
                	count		= c.getInt(c.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT));

                	// 1) create account section if it does not exist
                	// 2) add group to account section
                	
                	if (accountType != null && accountType.equals(PHONE_TYPE)) {
                		
                		// Groups of PHONE_TYPE accounts are sectioned under "Phone". The rename
                		// happens after sorting, so these rows still sit where their real account
                		// name sorts.
                		accountName = "Phone";

                	}
                	
                	// A new account name opens a section with its own GroupListAdapter and a blank
                	// intent for the header row. A name already seen joins the most recently
                	// opened section.
                	if (!accountList.contains(accountName)) {
                		
                		accountList.add(accountName);
                		
                		groupList = new ArrayList<ClaystoneIntent>();
                		
                		adapter.addSection(accountName, new GroupListAdapter(this, R.layout.contact_group_list_item, groupList));
                		
                		// add blank intent to help with launcher index matching
                		intent = new ClaystoneIntent();
                		mIntentList.add(intent);
                	} 
                	
                	// determine the value for display
                	
                	if (c.getString(c.getColumnIndex(ContactsContract.Groups.SYSTEM_ID)) != null)
                    	title = c.getString(c.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
                    else
                    	title = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));

                    // create new intent
                    final Bundle bundle = new Bundle();
                    // The bundle carries the mode and this group's _ID. onCreate reads them back
                    // into mActivityType and mGroupId when the row is opened.
                    bundle.putString("activityType", "groupContacts");
                    bundle.putString("groupId", id);
                    
                    intent = new ClaystoneIntent();
                    
                    intent.setClassName("com.galtalor.apps.contacts.ShowGroupActivity");
                    intent.setStackId("CONTACTS");

                    intent.setIconId("contacts_groups");
                	
                    intent.setId("" + id);
                    
                    // Example: TITLE "Family" with 4 members gives "Family (4)", the form that
                    // loadGroupContacts rewrites when contacts change.
                    title = title + " (" + count + ")";

                    intent.setTitle(title);
				    intent.putExtras(bundle);  
                    
		            // mIntentList is checked only when the row was newly added to its section
		            // list.
		            if (!groupList.contains(intent)) {
                    	groupList.add(intent);

                    	if (!mIntentList.contains(intent)) {
                    		mIntentList.add(intent);
                    	}
                    
                    }
                }
                
				// Group lists get no themed fast-scroll thumb and no section indexer updates.
				mList.setVisibility(View.VISIBLE);			    
                mList.setAdapter(adapter);
                mList.setOnItemClickListener(new Launcher());
                registerForContextMenu(mList);
                
            } else {
				mList.setVisibility(View.INVISIBLE);
				showFolderError(getResources().getString(R.string.contacts_no_groups), "");
            }     
            c.close();
        }
        
        mPreloader.setVisibility(View.INVISIBLE);
        
    }	
    
    
    /**
     * Opens the tapped row by passing its adapter item, cast to ClaystoneIntent, and the tapped
     * view to IntentManager.startLocalActivity. A failed cast or any other exception is reported
     * through Stabilizer, using the list's context as the activity.
     */
    private class Launcher implements AdapterView.OnItemClickListener {
    	
        public Launcher() {
            
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            
        	try {
        		
	        	ClaystoneIntent intent = (ClaystoneIntent) parent.getItemAtPosition(position);
	        	
		        IntentManager.startLocalActivity(intent, v);
	            
        	} catch (java.lang.OutOfMemoryError e) {
 			
        		Stabilizer.getInstance().memoryError(e, (BaseActivity) parent.getContext());      

        	} catch (Throwable e) {
        		
        		Stabilizer.getInstance().fatalException(e, (BaseActivity) parent.getContext(), R.string.base_activity_fatal_exception);      

        	}
        }
    }   	    
    
    
    /**
     * Replaces the list's fast-scroll thumb with the theme's "fastscroll_thumb" drawable. It
     * reaches the private AbsListView field mFastScroller and then that object's mThumbDrawable
     * through reflection. If a field is missing, the scroller object is null, or the theme has no
     * such drawable, the list keeps its default thumb. Every exception is logged and swallowed.
     */
    private void setFastScrollDrawableThumb(ListView list) {
	
		try {
			Field f;
	
			f = AbsListView.class.getDeclaredField("mFastScroller");
	
			Object o = null;
	
			if (f != null) {
	
				f.setAccessible(true);
				o = f.get(list);
	
				// The second field is looked up on the declared type of mFastScroller, not on the
				// runtime class of the object read from it.
				f = f.getType().getDeclaredField("mThumbDrawable");
	
				if (f != null && o != null) {
	
					f.setAccessible(true);
					Drawable original = (Drawable) f.get(o);
	
					// A null current thumb throws here, and the final catch ends the method with
					// the thumb unchanged.
					Util.logPM("ShowGroupActivity.setFastScrollDrawableThumb: W = " + original.getIntrinsicWidth() + ", H = " + original.getIntrinsicHeight());
					
					Drawable drawable = ClaystoneThemes.getInstance().getTheme().getDrawable("fastscroll_thumb");
					
					if (drawable != null) {
						f.set(o, drawable);
					}
					
				}
			}
			
		} catch (IllegalAccessException e) {
			
			Util.log("setFastScrollDrawableThumb: IllegalAccessException - " + e.getMessage());
			
		} catch (NoSuchFieldException e) {
			
			Util.log("setFastScrollDrawableThumb: NoSuchFieldException - " + e.getMessage());
					
		} catch (Exception e ) {

			Util.log("setFastScrollDrawableThumb: EXCEPTION - " + e.getMessage());
        
		}
	}    
    
    /**
     * Passing true watches the whole contacts tree, so changes under any child URI also trigger
     * onChange.
     */
    private void registerContentObservers() {

		ContentResolver cr = getContentResolver();
		
		// reload when the contacts change
		mContactsContentObserver = new ContactsContentObserver(mHandler);
		cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsContentObserver);
    }       
    
    private void unregisterContentObservers() {
            
    	if (mContactsContentObserver != null) {
	            ContentResolver cr = getContentResolver();
	            cr.unregisterContentObserver(mContactsContentObserver);
	            mContactsContentObserver = null;
    	}        
    }    
    
    /**
     * In debuggable builds only, inserts 1000 test contacts, each in its own batch: a raw contact
     * with null account fields, a name row holding a random UUID, and a phone row with a fixed
     * number and type 1. The back reference to index 0 fills raw_contact_id from the result of the
     * raw contact insert, so both data rows attach to it.
     */
    private void populateContacts() {

    	if (Util.debuggable) {

    		// insert test contacts with random names
    		for (int i = 0; i < 1000; i++) {

    			try {

    				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    				int backRefIndex = 0;

    				ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
    						.withValue("account_type", null)
    						.withValue("account_name", null)
    						.build());

    				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
    						.withValueBackReference("raw_contact_id", backRefIndex)
    						.withValue("mimetype", "vnd.android.cursor.item/name")
    						.withValue("data1", UUID.randomUUID().toString())
    						.build());

    				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
    						.withValueBackReference("raw_contact_id", backRefIndex)
    						.withValue("mimetype", "vnd.android.cursor.item/phone_v2")
    						.withValue("data1", "416-555-0000")
    						.withValue("data2", Integer.valueOf(1))
    						.withValue("data3", "")
    						.build());

    				// Each contact is applied as its own batch, so contacts inserted before a
    				// failure stay in place, and the first failure ends the loop.
    				getContentResolver().applyBatch("com.android.contacts", ops);

    			} catch (Exception e) {

    				Util.logPM("ShowGroupActivity::populateContacts - EXCEPTION : " + e.getMessage());
    				return;
    			}
    		}
    	}
    }
    
    /**
     * Reloads the current listing on any contacts change. Because it was constructed with
     * mHandler, onChange and the load() it calls run on the activity's thread.
     */
    private class ContactsContentObserver extends ContentObserver {

    	public ContactsContentObserver(Handler h) {
    		super(h);
    	}

    	@Override
    	public void onChange(boolean selfChange) {            
    		
    		try {
    			
    			// Set before load() so that loadGroupContacts sees it. In the other modes nothing
    			// reads it.
    			mUpdateTitle = true;
    			
    			load();

    		} catch (java.lang.OutOfMemoryError e) {
    			
    			Stabilizer.getInstance().memoryError(e, ShowGroupActivity.this);        	
    			
    		} catch (Throwable e) {
    			
    			Stabilizer.getInstance().fatalException(e, ShowGroupActivity.this, R.string.base_activity_fatal_exception);      

    		}        
    	}
    }   

}
