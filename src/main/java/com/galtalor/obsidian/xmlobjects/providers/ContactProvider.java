/*
 * Shows the device's contacts as child items that are loaded off the UI thread and reloaded when
 * contacts change. contactType selects the query: 0 loads visible contacts, 1 loads groups, 2
 * loads starred contacts and 3 loads the members of the group in mGroupId. loadContent starts a
 * ContactsLoaderTask, which builds its query in the constructor, runs it in doInBackground and
 * hands the results or an error message to the listener. A type 1 load creates one type 3
 * ContactProvider per group, and each of those registers its own observer. When contacts change,
 * the observer clears the filter and the children, then calls loadContent again.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.galtalor.obsidian.interfaces.IProviderLoaded;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ContactIntent;

import java.util.ArrayList;

/**
 * Each instance registers a contacts observer in its constructor, so the group providers built by
 * queryGroups also watch for contact changes until onChange unregisters them.
 */
public class ContactProvider extends ClayProvider {
	/**
	 * Holds the registered observer, or null before registration, after a failed registration or
	 * after unregistering.
	 */
	ContactsContentObserver mContactsContentObserver = null;
	/**
	 * Read by the loader only for type 3, where it is bound as the group row id in the membership
	 * subquery.
	 */
	private int mGroupId;
	
	/** 
	 * Class constructor
	 * 
	 * @param inContext
	 *     : Reference to application state information
	 * @param inClayParams
	 *     : Reference to the custom attributes assigned in the layout
	 * @param inConstructorVo
	 *     : Reference to various default components inherited by ClayObject
	 */
	public ContactProvider( Context  inContext, 
	                        ClayParams  inClayParams,
	                        ConstructorVo inConstructorVo, 
	                        Integer inIterator ) throws Exception {
		super(inContext, inClayParams, inConstructorVo, inIterator);
		registerContentObservers();
	}
	
	/**
	 * Stored as a layout param and read back as an int; the switch in prepareQuery handles 0 to 3,
	 * and any other value falls back to a query of all contacts.
	 */
	public int contactType() {
	  return intParam("contactType"); 
	}
	
	/**
	 * Params are stored as strings, so the int is turned into text; for example, 3 is stored as
	 * "3" and read back by intParam.
	 */
	public void contactType(int inType) {
	  stringParam("contactType", inType + "");
	}
	
	public int groupId() {
	  return mGroupId;
	}
	
	public void groupId(int inId) {
	  mGroupId = inId;
	}
	
	/**
	 * The limit comes from queryLimit(); a limit of 0 makes the loader read every row of the
	 * cursor.
	 */
	@Override
	public void loadContent(){
		super.loadContent();
		// The group id is read only by type 3, a group's members.
		ContactsLoaderTask contactsLoader = new ContactsLoaderTask(contactType(), mGroupId, queryLimit());
		// This provider is the listener, so its onProviderLoaded receives the list, and
		// queryContacts also uses it as the parent for the ConstructorVo of each item.
		contactsLoader.setOnMediaLoadedListener(this);
		contactsLoader.execute();
	}
	
	@Override
	public Boolean searchable() {
		return new Boolean(true);
	}
	
	@Override
	public void filteredEmptyState() {
		state("empty");
	}
	
	/**
	 * Starts an early load for each group child, capped at PRELOAD_LIMIT rows. Each child is its
	 * own listener, so it fills its own list.
	 */
	@Override
	protected void preloadProviderChildren() {
	  for(ClayObject obj : children() ){
	    try{
	      ContactProvider provider = (ContactProvider)obj;
        // Only group-member children (type 3) are preloaded, because those are the children
        // queryGroups creates. A child that is not a ContactProvider fails the cast and is skipped
        // by the catch.
        if ( provider != null && provider.contactType() == 3 ) {
          ContactsLoaderTask contactsLoader = new ContactsLoaderTask(provider.contactType(), provider.groupId(), PRELOAD_LIMIT);
          contactsLoader.setOnMediaLoadedListener(provider);
          contactsLoader.execute();
        }
	    }catch ( Exception ex ) {
	      // Children that are not ContactProviders are ignored
	    }
    }
	}
	
	/** 
	 * Registers an observer that reloads the content when contacts change
	 */
	private void registerContentObservers() {
	  // The true flag also reports changes to URIs below Contacts.CONTENT_URI. If registration
	  // fails, the error is only logged and the field can stay null, which
	  // unregisterContentObservers tolerates.
	  try{
  		ContentResolver contentResolver = activity().getContentResolver();
  		mContactsContentObserver = new ContactsContentObserver( activity().handler() );
  		contentResolver.registerContentObserver(Contacts.CONTENT_URI, true, mContactsContentObserver);
	  }catch(Throwable t) {
	    Util.logE( t.getMessage() );
	  } 
	}
	
	/** 
	 * Unregisters the contacts observer
	 */
	private void unregisterContentObservers() {
	  // The null check makes a second call do nothing, because the field is cleared after
	  // unregistering.
	  if (mContactsContentObserver != null){
	    ContentResolver contentResolver = activity().getContentResolver();
	    contentResolver.unregisterContentObserver(mContactsContentObserver);
	    mContactsContentObserver = null;
	  }
	}
	
	/* Contacts observer class */
	private class ContactsContentObserver extends ContentObserver{
		
		/**
		 * The handler comes from the activity, so onChange is posted to that handler's thread.
		 */
		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
		  try {
		    // Children are cleared before the reload, and any failure is swallowed so the observer
		    // callback never throws. The reload fills the full list, so a filter is dropped and both
		    // lists are cleared.
		    filtered(false);
		    // Group children registered their own observers when they were constructed.
		    // Unregistering them before clearChildren keeps discarded children from reloading on
		    // later changes.
		    for ( ClayObject obj : children() ) {
		      if ( obj instanceof ContactProvider ) {
		        ((ContactProvider)obj).unregisterContentObservers();
		      }
		    }
		    clearChildren();
	      	loadContent();
		  } catch ( Throwable t ) {
		    // Ignored
		  }
			
		}
	}
	
	/* Contacts async loader class */
	private class ContactsLoaderTask extends AsyncTask<Void, Void, Void>{
		/**
		 * The defaults are replaced in the constructor. mFolderId is bound into the query only for
		 * type 3, and mResults is filled by doInBackground.
		 */
		private int mFolderId = -1;
		private int mType = -1;
		private int mLimit = -1;
		private Uri mUri = null;
		private String[] mProjection = null;
		private String mSelection = null;
		private String[] mSelectionArgs = null;
    	private String mSortOrder = null;
    	private ArrayList<ClayObject> mResults;
    	private IProviderLoaded mListener = null;
        
        /**
         * The query is fixed when the task is built, so later changes to the provider's type or
         * group id do not affect a task that has already been created.
         */
        public ContactsLoaderTask(int inType, int inFolderId, int inLimit) {
        	mType = inType;
        	mFolderId = inFolderId;
        	mLimit = inLimit;
        	prepareQuery();
        }
        
        public void setOnMediaLoadedListener(IProviderLoaded listener){
        	mListener = listener;
        }
        
        /**
         * Every type starts from the contacts URI, a name-ascending sort and the id, name and
         * starred columns. The cases then replace only what differs, and an unmatched type keeps a
         * null selection, which matches all contacts.
         */
        private void prepareQuery(){
        	mUri = Contacts.CONTENT_URI;
    		mSortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    		
    		mProjection = new String[] {
				Contacts._ID,
				Contacts.DISPLAY_NAME,
				Contacts.STARRED
    		};
    		
    		switch ( mType ) {
    		
    		// Return Visible Contacts
    		case 0 :
    			mSelection = Contacts.IN_VISIBLE_GROUP + " = 1";
    			
    			break;
    		
    		// Return All Contacts Groups
    		case 1 : 
    			// Groups are read from the summary URI so each row carries SUMMARY_COUNT, which
    			// queryGroups appends to the title and uses to skip empty groups.
    			mUri = Groups.CONTENT_SUMMARY_URI;
        		mProjection = new String[]{
        			Groups._ID,
        			Groups.TITLE,
        			Groups.SUMMARY_COUNT,
        			Groups.SYSTEM_ID,
        			Groups.ACCOUNT_NAME,
        			Groups.ACCOUNT_TYPE
        		};
        		mSortOrder = Groups.ACCOUNT_NAME + " COLLATE LOCALIZED DESC ";
        		
    			break;
    		
    		// Return Starred Contacts
    		case 2 : 
    			mSelection = new StringBuilder(
    	        			Contacts.STARRED)
		                 	.append(" = 1")
		                 	.toString();
    			break;
    			
    		// Return Contacts by Group
    		case 3 :
    			// The returned text is the membership subquery that selects contact ids for one
    			// group. If extraction fails, the method returns null, and the selection becomes
    			// "_id in (null)".
    			String whereClause = generateGroupMembershipWhereClause();
    			
    			mSelection = Contacts._ID + " in ("+ whereClause +")";
    			// There is one argument for the single "?" in the subquery; for example, a group
    			// id of 7 is passed as "7".
    			mSelectionArgs = new String[]{new String(mFolderId +"")};
    			break;
    		}
        }
        
        /**
         * The listener callbacks are made from inside this method, so onProviderLoaded and
         * onProviderError run on the task's worker thread, not the UI thread.
         */
        @Override
		protected Void doInBackground(Void... unused){
        	if ( isCancelled() ) {
				return null;
			}
        	mResults = new ArrayList<ClayObject>();
        	mResults.clear();
        	// Type 1 rows have a different column set and become ContactProvider children instead
        	// of ContactIntent items, so they need a separate reader.
        	if ( mType == 1 ) {
        		queryGroups();
        	} else {
        		queryContacts();
        	}       	
        	
        	return null;
        }
        
        /**
         * Turns each row with a non-blank name into a ContactIntent. A null cursor or an empty
         * cursor still reports an empty list to the listener.
         */
        private void queryContacts () {
        	try{
          	  Cursor cursor = activity().managedQuery(
        			mUri, 
        			mProjection, 
        			mSelection,
        			mSelectionArgs,
        			mSortOrder);
        	
        	if ( cursor != null && cursor.getCount() > 0 ) {
        		String id;
        		String name;
        		int starred;
        		Boolean valid;
        		int limit = 0;
        		ContactProvider parent = null;
        		ContactIntent contactIntent = null;
        		// Loops until the limit or the end of the cursor. For example, a limit of 5 on 12
        		// rows reads rows 0 to 4, while a limit of 0 reads all 12 rows.
        		for(int i = 0; i < (mLimit == 0 ? cursor.getCount() : mLimit) && cursor.moveToNext(); i++){
        			id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
        			name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        			starred = cursor.getInt(cursor.getColumnIndex(Contacts.STARRED));
        			// A row whose name is null or only spaces creates no item, but it still counts
        			// toward the limit below.
        			valid = name != null && name.trim().length() > 0;
        			
        			// The listener doubles as the parent, so a null listener means no items are
        			// built and an empty list is never reported.
        			if (valid && (parent = (ContactProvider)mListener) != null){              
            		    contactIntent = new ContactIntent(
		            		    mContext, 
		            		    new ClayParams(),
		            			new ConstructorVo(parent.activity(), parent.apks(), parent.scene()), -1);
        			    contactIntent.title(name);
        			    contactIntent.intentId(id);
        			    contactIntent.starred(starred == 1);
        			    
        			    mResults.add(contactIntent);
        			}
        			limit++;
        			// The limit != 0 check keeps an unlimited load (0) from stopping here, because
        			// limit starts at 0 and is raised before the test.
        			if ( limit == mLimit && limit != 0 ) {
        				break;
        			}
        			
        		}
        	}

        	}catch(Throwable t) {
        		// On any failure, including a listener that is not a ContactProvider, only the
        		// error message is sent, and onProviderLoaded is skipped because of the return.
        		if(mListener != null){
            		mListener.onProviderError(t.getMessage());
            	}
        		return;
        	}
        	if(mListener != null){
        		mListener.onProviderLoaded(mResults);
        	}
          
        }
        
        /**
         * Builds one type 3 ContactProvider per non-empty group and reports them all at once, so
         * picking a group item loads that group's members.
         */
        private void queryGroups () {
        	try{
	          Cursor cursor = activity().managedQuery(
	        			mUri, 
	        			mProjection, 
	        			mSelection,
	        			mSelectionArgs,
	        			mSortOrder);
	        	
	        	if ( cursor != null && cursor.getCount() > 0) {
	        		String id;
	        		String name;
	        		int count;
	        		Boolean valid;
	        		ContactProvider parent = null;
	        		ContactProvider groupsProvider = null;
	        		for ( ; cursor.moveToNext(); ) {
	        			id = cursor.getString(cursor.getColumnIndex(Groups._ID));
	        			count = cursor.getInt(cursor.getColumnIndex(Groups.SUMMARY_COUNT));
	        			// SYSTEM_ID is preferred over TITLE when present, and the member count is
	        			// then appended; for example, a title of "Friends" with 4 members becomes
	        			// "Friends (4)".
	        			if ( cursor.getString(cursor.getColumnIndex(Groups.SYSTEM_ID)) != null )
		        		 name = cursor.getString(cursor.getColumnIndex(Groups.SYSTEM_ID));
		        		else
		        			name = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
	        			name += " ("+count+")";
	        			valid = name != null && name.trim().length() > 0;
	        			
	        			// Groups with a count of 0 are left out, so a group item never opens an
	        			// empty member list.
	        			if (valid && count != 0 && (parent = (ContactProvider)mListener) != null){
	        				groupsProvider = new ContactProvider(
	    		            		    mContext, 
	    		            		    new ClayParams(),
	    		            			new ConstructorVo(parent.activity(), parent.apks(), parent.scene()), -1);
	        				// The group id column is read as a string and parsed for groupId,
	        				// which the child binds back into its membership query.
	        				groupsProvider.groupId(Util.parseInteger(id));
	        				groupsProvider.title(name);
	        				groupsProvider.contactType(3);
	        				Util.logPM("Group ("+groupsProvider.groupId()+") :: " + groupsProvider.title());
	        				mResults.add(groupsProvider);
	            		}
	        		}
	          } 
	        	
	        }catch(Throwable t) {
	        	if(mListener != null){
            		mListener.onProviderError(t.getMessage());
	        	}
	        	return;
	        }
        	if(mListener != null){
        		mListener.onProviderLoaded(mResults);
        	}
          
        }
        
        /* Extracts the group membership subquery SQL from the exception raised by a deliberately invalid sort order */
        private String generateGroupMembershipWhereClause () {
        	// SQL for Group Membership (Get Contact IDs)
			StringBuilder groupMembershipPrjSB = new StringBuilder()
				.append(Data.MIMETYPE)
				.append(" =  '")
		        .append(GroupMembership.CONTENT_ITEM_TYPE)
		        .append("'  and ")
		        .append(GroupMembership.DATA1)
		        .append(" = ?");
			
			String arr = null;
			try {
				// The returned cursor is never used; only the message of the exception this call
				// raises is read in the catch.
				activity()
					.managedQuery(Data.CONTENT_URI,
	              			new String[]{ Data.CONTACT_ID },
	              			groupMembershipPrjSB.toString(),
	              			null,
	              			"INVALID");
			} catch(Exception e) {
				String exMsg = String.valueOf(e.getMessage());
				// The exception message must contain "SELECT " and then "ORDER BY INVALID"
				// (matched case-insensitively); the text between them is the membership subquery.
				// If the query does not throw, or a marker is missing, null is returned.
				int startIdx = exMsg.toUpperCase().indexOf("SELECT ");
				int endIdx = exMsg.toUpperCase().indexOf("ORDER BY INVALID");
				// For example, a message that holds "... SELECT contact_id FROM data WHERE ...
				// ORDER BY INVALID" yields the text from "SELECT" up to just before "ORDER BY",
				// which becomes the body of the "in (...)" clause.
				if (startIdx > -1 && endIdx > startIdx)
					arr = exMsg.substring(startIdx, endIdx);
			}
			return arr;
        }
 }
}
