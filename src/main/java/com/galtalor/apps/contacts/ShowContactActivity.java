/*
 * Shows one contact from the Android contacts provider, identified by the "id" string extra.
 * onCreate looks up the views, builds the click listeners and calls load(). load() gathers the
 * contact row and its phone, email, note, address, IM and organization rows into a ContactVO
 * through getContactDetails(), then displayContactDetails() rebuilds the detail list from it. A
 * ContentObserver on the contacts URI reloads the screen, and updates the title, whenever any
 * contact changes. onActivityShown, onMemoryCleanupComplete and the reload button also call
 * load(), and mIsStarred is shared between the loaded row and the favorite toggle, which writes it
 * back to the provider.
 */
package com.galtalor.apps.contacts;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.contacts.vo.AddressVO;
import com.galtalor.apps.contacts.vo.ContactVO;
import com.galtalor.apps.contacts.vo.EmailVO;
import com.galtalor.apps.contacts.vo.ImVO;
import com.galtalor.apps.contacts.vo.OrganizationVO;
import com.galtalor.apps.contacts.vo.PhoneVO;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The mActivityResumed flag and the onActivityShown, onMemoryCleanupComplete and updateFrameworkUI
 * hooks used below come from BaseActivity.
 */
public class ShowContactActivity extends BaseActivity {
	/**
	 * Contact from the latest load(). It is null until the first load, and the edit and favorite
	 * listeners read its id.
	 */
	private ContactVO mContactVO;
	private ImageView mEditImage;
	private ImageView mFavoriteImage;
	private ImageView mReloadButton;
	private LinearLayout mDetailContainer;
	/**
	 * Read by the phone listener to decide whether tapping a number may open the dialer.
	 */
	private TelephonyManager mTelephonyManager;

	/**
	 * The four listener fields stay null until initializeListeners() runs, and onDestroy nulls
	 * them again.
	 */
	private View.OnClickListener mEditContactClickListener;	
	private View.OnClickListener mFavoriteClickListener;
	private View.OnClickListener mEmailClickListener;
	private View.OnClickListener mPhoneNumberClickListener;

	// For Error Panel:
	private View mErrorPanel;

	// For Scrolling:
	private ScrollView mScrollContainer;

	ClaystoneIntent mClaystoneIntent;

	/**
	 * Raw "id" extra. It is the selection argument for the contact query and is passed to every
	 * per-kind data query.
	 */
	private String mContactID;
	/**
	 * 1 when the contact is starred, otherwise 0. getContactDetails sets it from the STARRED
	 * column, the favorite listener flips it, and displayContactDetails turns any value other than
	 * 1 into 0.
	 */
	private int mIsStarred = 0;
	/**
	 * Reset at the start of each display pass so that spacers go only between sections, never
	 * above the first header.
	 */
	private int mHeaderCount = 0;
	/**
	 * Set only by the content observer. It makes the next load() rewrite the title view, and
	 * load() then clears it.
	 */
	private boolean mUpdateTitle = false;

	/**
	 * Created while the activity is constructed on the main thread, so observer callbacks posted
	 * through it run where views may be touched.
	 */
	private Handler mHandler = new Handler();
	private ContactsContentObserver mContactsContentObserver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Every step runs inside one try. An OutOfMemoryError is caught before Throwable
			// because it is a subclass and would otherwise land in the general handler.
			super.onCreate(savedInstanceState);

			// Registered before any view exists. The observer lives until
			// unregisterContentObservers() in onDestroy.
			registerContentObservers();

			Intent intent = getIntent();
			// If the intent carries no extras, getExtras() returns null. The resulting
			// NullPointerException goes to the Throwable handler.
			mContactID = intent.getExtras().getString("id");
			mClaystoneIntent = getOriginalIntent();
			mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			setContentView(R.layout.contact_details_panel);
			// Must run before the setOnClickListener calls below, since until then the listener
			// fields are null and the images would get no handler.
			initializeListeners();

			mScrollContainer = (ScrollView) findViewById(R.id.scroll);
			mFavoriteImage = (ImageView) findViewById(R.id.contact_panel_favorite_image);
			// The unselected star is shown until load() reads the real STARRED value.
			mFavoriteImage.setImageBitmap(BitmapUtil.getBitmap(this,new ClaystoneIntent("contact_favorite_unselected")));
			mFavoriteImage.setWillNotCacheDrawing(true);

			mFavoriteImage.setOnClickListener(mFavoriteClickListener);

			mDetailContainer = (LinearLayout) findViewById(R.id.contact_details_container);
			mEditImage = (ImageView) findViewById(R.id.contact_panel_edit_image);
			mEditImage.setImageBitmap(BitmapUtil.getBitmap(this,new ClaystoneIntent("contact_edit_icon")));
			mEditImage.setWillNotCacheDrawing(true);
			mEditImage.setOnClickListener(mEditContactClickListener);

			// For Error Panel
			mErrorPanel = (View) findViewById(R.id.panel_error);
			// Error text is set once here. showError replaces it with its own message when called.
			TextView errorText = (TextView) mErrorPanel.findViewById(R.id.error_text);
			errorText.setText(getResources().getString(R.string.video_error_loading));
			mReloadButton = (ImageView) findViewById(R.id.error_refresh_button);
			mReloadButton.setOnClickListener(reloadOnClick);

			// Starts hidden, and hideError() in load() keeps it hidden unless showError is called
			// later.
			mErrorPanel.setVisibility(View.INVISIBLE);

			// Called last because load() touches mErrorPanel, mScrollContainer, mDetailContainer
			// and mFavoriteImage, all of which are assigned above.
			load();
		} catch(OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, this);
		} catch(Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	public void onMemoryCleanupComplete() {
		try {
			super.onMemoryCleanupComplete();
			// Rebuilds the screen after the base class frees memory. If memory runs out again, the
			// error panel is shown in place of the details.
			load();
		} catch(OutOfMemoryError e) {
			showError( getString(R.string.main_error_load) );
		} catch(Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			mEditContactClickListener = null;
			mFavoriteClickListener = null;
			mEmailClickListener = null;
			mPhoneNumberClickListener = null;

			if(mEditImage != null) {
				mEditImage.setOnClickListener(null);
				mEditImage = null;
			}

			if(mFavoriteImage != null) {
				mFavoriteImage.setOnClickListener(null);
				mFavoriteImage = null;
			}

			if(mReloadButton != null) {
				mReloadButton.setOnClickListener(null);
				mReloadButton = null;
			}

			if(mDetailContainer != null) {
				// Removes the inflated detail rows, which still hold the email and phone
				// listeners.
				mDetailContainer.removeAllViews();
			}

			if(mScrollContainer != null) {
				mScrollContainer = null;
			}

			if(mErrorPanel != null) {
				mErrorPanel = null;
			}

			// Stops observer callbacks, which would otherwise call load() on a destroyed activity.
			unregisterContentObservers();

		} catch(OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, this);
		} catch(Throwable e) {
			Stabilizer.getInstance().report(e);
		}

		// Kept outside the try so the base class always runs its own teardown, even when cleanup
		// above throws.
		super.onDestroy();
	}

	@Override
	protected void onActivityShown(final ClaystoneIntent intent) { 
		try {
			super.onActivityShown(intent);
			// The inherited flag makes the activity reload once per resume. Clearing it stops
			// later shows from reloading again.
			if(mActivityResumed) {
				load();
				mActivityResumed = false;
			}
		} catch(OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, this);
		} catch(Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	private void registerContentObservers() {
		// Observe any changes to contacts:
		ContentResolver cr = getContentResolver();
		mContactsContentObserver = new ContactsContentObserver(mHandler);
		// Passing true also delivers changes on URIs below Contacts.CONTENT_URI, such as a single
		// contact's URI.
		cr.registerContentObserver(Contacts.CONTENT_URI, true, mContactsContentObserver);
	}

	private void unregisterContentObservers() {
		if(mContactsContentObserver != null) {
			ContentResolver cr = getContentResolver();
			cr.unregisterContentObserver(mContactsContentObserver);
			// Clearing the field makes a second call a no-op.
			mContactsContentObserver = null;
		}
	}

	private void initializeListeners(){

		mFavoriteClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try{

					// The local state and icon are flipped first, so the star changes even when no
					// contact is loaded and nothing is written.
					if(mIsStarred == 1)
					{						
						mIsStarred = 0;
						mFavoriteImage.setImageBitmap(BitmapUtil.getBitmap(v.getContext(),new ClaystoneIntent("contact_favorite_unselected")));
					}
					else
					{
						mIsStarred = 1;
						mFavoriteImage.setImageBitmap(BitmapUtil.getBitmap(v.getContext(),new ClaystoneIntent("contact_favorite_selected")));
					} // else
					if (mContactVO != null) {
						// Builds the single-contact URI. For example, id "42" gives
						// Contacts.CONTENT_URI with "/42" appended.
						Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Util.parseInteger(mContactVO.getId())); 
						ContentValues values = new ContentValues();

						// Writes the new 0 or 1 into the starred column of that contact.
						values.put(ContactsContract.Data.STARRED, mIsStarred);
						getContentResolver().update(uri, values,null,null); 
						// This notification also reaches this activity's own observer, which
						// reloads and re-reads STARRED, so the icon ends up matching the stored
						// value.
						getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
					}
				} catch(OutOfMemoryError oe) {
					Stabilizer.getInstance().memoryError(oe, ShowContactActivity.this);
				} catch(Throwable e) {
					Stabilizer.getInstance().fatalException(e, ShowContactActivity.this, R.string.base_activity_fatal_exception);
				}
			}
		};

		mEditContactClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try{

					Intent editIntent = new Intent(Intent.ACTION_EDIT);
					// If no contact has been loaded yet, mContactVO is null here. The
					// NullPointerException then goes to the Throwable handler.
					long id = Util.parseLong(mContactVO.getId());
					Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
					editIntent.setData(contactUri);
					// If no installed activity handles ACTION_EDIT, the tap is only logged.
					startActivity(editIntent);
				} catch(ActivityNotFoundException activityException) {
					Util.logE("ShowContactActivity.mEditContactClickListener : ActivityNotFoundException :"+activityException.getMessage());
				} catch(OutOfMemoryError oe) {
					Stabilizer.getInstance().memoryError(oe, ShowContactActivity.this);
				} catch(Throwable e) {
					Stabilizer.getInstance().fatalException(e, ShowContactActivity.this, R.string.base_activity_fatal_exception);
				}
			} 
		};

		/**
		 *  Send email clicked
		 */
		mEmailClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try {

					// The address is the clicked value TextView's text, which addDetailItem filled
					// with the email address.
					String email = ((TextView)v).getText().toString();
					// A specific recipient:
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
					emailIntent.setType("text/plain");
					// A chooser is always shown, so the user picks the mail client. The recipient
					// travels in EXTRA_EMAIL as a one-element array.
					startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.contacts_email_client_chooser)));
				}catch(ActivityNotFoundException activityException) {
					Util.logE("ShowContactActivity.mEmailClickListener : ActivityNotFoundException :"+activityException.getMessage());
				} catch(OutOfMemoryError oe) {
					Stabilizer.getInstance().memoryError(oe, ShowContactActivity.this);
				} catch(Throwable e) {
					Stabilizer.getInstance().fatalException(e, ShowContactActivity.this, R.string.base_activity_fatal_exception);
				}
			} 
		};

		/**
		 *  Call phone clicked
		 */
		mPhoneNumberClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try {
					// Only a device that reports a phone type acts on the tap. Otherwise it is
					// silently ignored.
					if( mTelephonyManager != null && mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
						String phone = ((TextView)v).getText().toString();
						Intent callIntent = new Intent(Intent.ACTION_DIAL); 
						// ACTION_DIAL only opens the dialer with the tapped text after "tel:". It
						// does not place the call.
						callIntent.setData( Uri.parse("tel:" + phone) ); 
						callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callIntent);
					}
				} catch(ActivityNotFoundException activityException) {
					Util.logE("ShowContactActivity.mPhoneNumberClickListener : ActivityNotFoundException :"+activityException.getMessage());
				} catch(OutOfMemoryError oe) {
					Stabilizer.getInstance().memoryError(oe, ShowContactActivity.this);
				} catch(Throwable e) {
					Stabilizer.getInstance().fatalException(e, ShowContactActivity.this, R.string.base_activity_fatal_exception);
				}
			} 
		};
	}
	/**
	 * Load the contact details
	 */
	private void load() {
		// Remove any error panel if present:
		hideError();

		// getContactDetails never returns null, because both of its return paths give the
		// ContactVO it creates. When no row matches, the object simply has unset fields.
		mContactVO = getContactDetails();

		if(mContactVO!=null){
			// The title view is rewritten only after an observer-driven change, and only when the
			// layout has such a view.
			if(mUpdateTitle) {
				TextView headerText = (TextView)findViewById(R.id.title);
				String title = mContactVO.getDisplayName();
				if(headerText!=null) {
					headerText.setText(title);
				}
				mUpdateTitle = false;
			}

			displayContactDetails(mContactVO);
			// Inherited hook, called after the new details are in place.
			updateFrameworkUI();
		}
	} // load


	private ContactVO getContactDetails(){

		ContactVO contactVO = new ContactVO();

		/* Query For all of the fields we'll be parsing out */
		Uri uri = Contacts.CONTENT_URI;

		// A null projection returns every column, and a null sort order leaves row order to the
		// provider.
		String[] projection = null; 
		String selection = Contacts._ID + " = ?";
		String[] selectionArgs = new String[] {String.valueOf(mContactID)}; 
		String sortOrder = null; 

		// The cursor is closed here before returning. The _ID selection matches at most one row.
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs,sortOrder);

		if((cursor != null) && (cursor.getCount() > 0)) {

			while(cursor.moveToNext()){		

				// ID:
				String id = mContactID;
				contactVO.setId(id);

				// DisplayName:
				String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				contactVO.setDisplayName(displayName);	

				// Sets the shared star state as a side effect, which displayContactDetails later
				// turns into the icon.
				mIsStarred = cursor.getInt(cursor.getColumnIndex(Contacts.STARRED));	
				contactVO.setStarred(mIsStarred);

				// HAS_PHONE_NUMBER is read as a string and parsed. "1" leads to the phone query
				// and "0" skips it, leaving the phone list unset.
				int hasPhone = Integer.parseInt(cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER)));
				if (hasPhone > 0)
				{	
					// Get all the phone number entries associated with the selected contact:
					contactVO.setPhone(getPhoneNumbers(id));
					ArrayList<PhoneVO> phoneVOs = getPhoneNumbers(id);
					contactVO.setPhone(phoneVOs);

				} // if

				// Email
				contactVO.setEmail(getEmailAddresses(id));

				// Note
				contactVO.setNotes(getContactNotes(id));

				// Addresses
				contactVO.setAddresses(getContactAddresses(id));

				// IM addresses
				contactVO.setImAddresses(getIM(id));

				// Organization
				contactVO.setOrganization(getContactOrganization(id));

				// VCard:
				String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
				// Without a lookup key the vCard URI stays unset. With one, the key is appended to
				// the vCard base URI.
				if (lookupKey != null) {
					Uri vCardUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
					contactVO.setVCardUri(vCardUri);
				}
			}// while
			cursor.close();
			return contactVO;
		}// if
		// Reached when the query returned null or no rows. The empty ContactVO is returned and the
		// cursor is closed if it exists.
		if(cursor != null) {
			cursor.close();
		}
		return contactVO;
	}

	private void displayContactDetails(ContactVO contactVO){

		// Resetting here means the first addHeader of this pass adds no spacer.
		mHeaderCount = 0;

		// Add any contact items:
		LinearLayout contactDetailsContainer = (LinearLayout) findViewById(R.id.contact_details_container);
		if (contactDetailsContainer.getChildCount() > 0) {
			// Clean out all items before we start:
			contactDetailsContainer.removeAllViews();
		}

		// Each section header is added once, just before that section's first recognized entry. A
		// section whose entries are all of unlisted types gets no header.
		Boolean phoneHeaderPresented = false;
		Boolean emailHeaderPresented = false;
		Boolean iMHeaderPresented = false;

		//Phone
		ArrayList<PhoneVO> phoneNumbers = contactVO.getPhone();
		if(phoneNumbers != null && phoneNumbers.size() > 0)
		{
			for(PhoneVO phoneVO:phoneNumbers)
			{
				String number = phoneVO.getNumber();
				// Only home, work, mobile and other numbers are shown. A fax or pager number falls
				// through the switch and is dropped, as is an entry whose type parses to -1.
				int type = Util.parseInteger(phoneVO.getType());
				if(type != -1){
					switch(type)
					{
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						if(!phoneHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_phone_name));
							phoneHeaderPresented = true;
						}
						addDetailItem(getResources().getString(R.string.text_home), number, mPhoneNumberClickListener);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						if(!phoneHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_phone_name));
							phoneHeaderPresented = true;
						}
						addDetailItem(getResources().getString(R.string.text_work), number, mPhoneNumberClickListener);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						if(!phoneHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_phone_name));
							phoneHeaderPresented = true;
						}
						addDetailItem(getResources().getString(R.string.text_mobile), number, mPhoneNumberClickListener);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
						if(!phoneHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_phone_name));
							phoneHeaderPresented = true;
						}
						// The "other" label for phones reuses the email section's "other" string
						// resource.
						addDetailItem(getResources().getString(R.string.contacts_email_other), number, mPhoneNumberClickListener);
						break;
					}// switch(type)
				}// if(type!=-1)
			}//for
		}//if

		//Email
		ArrayList<EmailVO> emailAddresses = contactVO.getEmail();
		if(emailAddresses != null && emailAddresses.size() > 0)
		{
			for(EmailVO emailVO:emailAddresses)
			{
				String address = emailVO.getAddress();
				// Email types follow the same rule: home, work, mobile and other are shown, and
				// any other type is dropped.
				int type = Util.parseInteger(emailVO.getType());

				if(type!=-1){
					switch(type)
					{
					case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
						if(!emailHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_email_name));
							emailHeaderPresented = true;
						}
						addDetailItem(getResources().getString(R.string.text_home), address, mEmailClickListener);
						break;
					case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
						if(!emailHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_email_name));
							emailHeaderPresented = true;
						}
						addDetailItem(getResources().getString(R.string.text_work), address, mEmailClickListener);
						break;
					case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
						if(!emailHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_email_name));
							emailHeaderPresented = true;
						}
						addDetailItem(getResources().getString(R.string.text_mobile), address, mEmailClickListener);
						break;
					case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
						if(!emailHeaderPresented )
						{
							// Add the header:
							addHeader(getResources().getString(R.string.main_email_name));
							emailHeaderPresented = true;
						}
						addDetailItem(getResources().getString(R.string.contacts_email_other), address, mEmailClickListener);
						break;
					} // switch type
				} // if type != -1
			} //for
		}//if

		//Instant messaging addresses
		ArrayList<ImVO> addresses = contactVO.getImAddresses();
		if(addresses != null && addresses.size() > 0)
		{
			for(ImVO imVO:addresses)
			{
				String address = imVO.getName();
				// Only the AIM, Google Talk, MSN and Yahoo protocols are listed. Rows using any
				// other protocol are not shown.
				int protocol = imVO.getProtocol();

				switch(protocol)
				{
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
					if(!iMHeaderPresented )
					{
						// Add the header:
						addHeader(getResources().getString(R.string.contacts_im_header));
						iMHeaderPresented = true;
					}
					// IM values get a null listener, so tapping them starts nothing.
					addDetailItem(getResources().getString(R.string.contacts_im_aim), address, null);
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
					if(!iMHeaderPresented )
					{
						// Add the header:
						addHeader(getResources().getString(R.string.contacts_im_header));
						iMHeaderPresented = true;
					}
					addDetailItem(getResources().getString(R.string.contacts_im_google_talk), address, null);
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
					if(!iMHeaderPresented )
					{
						// Add the header:
						addHeader(getResources().getString(R.string.contacts_im_header));
						iMHeaderPresented = true;
					}
					addDetailItem(getResources().getString(R.string.contacts_im_windows_live), address, null);
					break;
				case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
					if(!iMHeaderPresented )
					{
						// Add the header:
						addHeader(getResources().getString(R.string.contacts_im_header));
						iMHeaderPresented = true;
					}
					addDetailItem(getResources().getString(R.string.contacts_im_yahoo), address, null);
					break;
				} // switch
			} // for
		} //if

		// Profile picture:
		ImageView profilePicture = (ImageView) findViewById(R.id.contact_panel_image);
		profilePicture.setWillNotCacheDrawing(true);

		try {
			// When the contact has no photo, openContactPhotoInputStream returns null and decoding
			// yields null, so the default image is used.
			Bitmap bm = getPhoto( getContentResolver(), contactVO.getId());
			if(bm != null){profilePicture.setImageBitmap(bm);}
			else{profilePicture.setImageBitmap(BitmapUtil.getBitmap(this,new ClaystoneIntent("contact_default_image")));}
		}
		catch(Exception e){
			// On failure the error is only logged and the image view keeps whatever it showed
			// before.
			Util.logE("ShowContactActivity: displayContactDetails [Set the profile picture]  :: Exception"+e.getMessage());
		}

		// Display name:
		String firstName = "";
		String lastName = "";
		String myDisplayName = contactVO.getDisplayName();	

		try{
			// A null display name, as in an empty ContactVO, throws here. The catch below then
			// puts null into lastName.
			int firstNamePosition = myDisplayName.indexOf(" ");	
			if (firstNamePosition != -1)
			{
				// Worked examples: "Ann Lee" gives first "Ann" and last "Lee". "Mary Ann Lee"
				// gives first "Mary" and last " Ann Lee", because the first word is cut off the
				// front and the leading space stays. "Cher" has no space, so it all goes to the
				// last name.
				String [] splitStr = myDisplayName.split(" ");
				if(splitStr.length > 2){
					firstName = splitStr[0];
					lastName = myDisplayName.substring(firstName.length());
				}
				else if(splitStr.length == 2){
					firstName = splitStr[0];
					lastName = splitStr[1];
				}
			} // if
			else
			{
				lastName = myDisplayName;
			} // else
		}
		catch(Exception e){
			lastName = myDisplayName;
			Util.logE("ShowContactActivity: displayContactDetails [extract first and last name from displayName]  :: Exception"+e.getMessage());
		}

		TextView firstNameViewId = (TextView) findViewById(R.id.contact_panel_first_name);
		firstNameViewId.setText(firstName);
		TextView lastNameViewId = (TextView) findViewById(R.id.contact_panel_last_name);

		// The separating space is added only when a first name exists, so that "Ann" and "Lee"
		// read as "Ann Lee" across the two views.
		if(firstName.trim().length()==0){lastNameViewId.setText(lastName);}
		else{lastNameViewId.setText(" "+lastName);}

		try{
			// Favorite image:
			if(mIsStarred == 1){mFavoriteImage.setImageBitmap(BitmapUtil.getBitmap(this,new ClaystoneIntent("contact_favorite_selected")));}
			else {mIsStarred = 0; mFavoriteImage.setImageBitmap(BitmapUtil.getBitmap(this,new ClaystoneIntent("contact_favorite_unselected")));}
		}
		catch(Exception e){
			Util.logE("ShowContactActivity: displayContactDetails [mFavoriteImage.setImageBitmap]  :: Exception"+e.getMessage());
		}
	}	

	/**
	 *	Get the profile picture.
	 */
	private Bitmap getPhoto(ContentResolver cr, String id) { 

		// The contact id string is parsed and appended to the contacts URI, as in the favorite
		// listener.
		long contactId = Util.parseLong(id);
		Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

		InputStream photodataStream = Contacts.openContactPhotoInputStream(cr, person);
		return BitmapFactory.decodeStream(photodataStream); 
	} //getPhoto

	private ArrayList<PhoneVO> getPhoneNumbers(String Id){

		ArrayList<PhoneVO> phoneNumbers = new ArrayList<PhoneVO>();

		// Selects every phone data row whose CONTACT_ID equals the given id. TYPE is kept as the
		// raw string and parsed at display time.
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
				Phone.CONTACT_ID + " = ?",
				new String[] {Id }, 
				null);

		// A null cursor yields an empty list, never null.
		if (phones != null){
			String phoneNumber;
			String phoneType;
			PhoneVO phoneNumberVO;

			while (phones.moveToNext())
			{
				phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				phoneType =  phones.getString(phones.getColumnIndex(Phone.TYPE));
				phoneNumberVO = new PhoneVO(phoneNumber, phoneType);
				phoneNumbers.add(phoneNumberVO);
			}//while
			phones.close();
			return phoneNumbers;
		}//if

		return phoneNumbers;

	}//getPhoneNumbers

	private ArrayList<EmailVO> getEmailAddresses(String Id){

		ArrayList<EmailVO> emailList = new ArrayList<EmailVO>();

		// The Phone.CONTACT_ID and Phone.TYPE constants name the same columns as their Email
		// counterparts, so this selects the contact's email rows and reads their type.
		Cursor emails = getContentResolver().query(Email.CONTENT_URI,
				null,
				Phone.CONTACT_ID + " = ?",
				new String[] {Id}, 
				null);
		if (emails != null){
			String emailAddress;
			String emailType;
			while(emails.moveToNext())
			{
				// For email rows, DATA1 is the column that holds the address.
				emailAddress = emails.getString(emails.getColumnIndex(Email.DATA1));
				emailType = emails.getString(emails.getColumnIndex(Phone.TYPE));
				EmailVO emailVO = new EmailVO(emailAddress,emailType);
				emailList.add(emailVO);
			}
			emails.close();
			return emailList;
		}
		return emailList;
	}

	private ArrayList<String> getContactNotes(String contactId)
	{
		ArrayList<String> noteList = new ArrayList<String>();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
		String note;

		// Data rows are filtered by both the contact id and the note MIME type. Only the first row
		// is read, and an empty note is dropped, so the list has zero or one element.
		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
		if(cursor != null) {
			// Get the first item for display:
			if (cursor.moveToFirst()) {
				note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
				if(note != null && note.length() > 0) {
					noteList.add(note);
				} // if
			} // if
			cursor.close();
		} // if cursor
		return noteList;
	} //getContactNotes

	private ArrayList<AddressVO> getContactAddresses(String contactId)
	{
		ArrayList<AddressVO> addrList = new ArrayList<AddressVO>();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };

		String poBox, street, city, state, postalCode, country, type;

		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
		if(cursor != null){
			// Each postal row becomes one AddressVO. Any of its seven fields may be null when the
			// provider has no value.
			while (cursor.moveToNext()) {
				poBox = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.POBOX ));
				street = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.STREET ));
				city = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.CITY ));
				state = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.REGION ));
				postalCode = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE ));
				country = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY ));
				type = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.TYPE ));

				AddressVO addr = new AddressVO(poBox, street, city, state, postalCode, country, type);
				addrList.add(addr);
			}
			cursor.close();
			return addrList;
		}
		return addrList;
	} //getContactAddresses

	private ArrayList<ImVO> getIM(String contactId){

		ArrayList<ImVO> imList = new ArrayList<ImVO>();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[]{contactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };

		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
		if(cursor != null){
			String name, handle;
			int protocol;

			while (cursor.moveToNext()) {
				name = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Im.DATA ));
				// Reads the Im.TYPE column into the variable named handle, which is passed on with
				// the name and protocol.
				handle = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Im.TYPE ));
				protocol  = cursor.getInt(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Im.PROTOCOL ));

				// Rows with a null or empty IM address are skipped, so the display never shows a
				// blank IM entry.
				if(name != null && name.length()>0){
					ImVO imVO = new ImVO(name, handle, protocol);
					imList.add(imVO);
				} // if 
			} // while
			cursor.close();
			return imList;
		}// if cursor
		return imList;
	} // getIM

	private OrganizationVO getContactOrganization(String contactId)
	{
		OrganizationVO org = new OrganizationVO();
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
		String orgName;
		String title;

		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
		if(cursor != null) {
			// Get the first item for display:
			if (cursor.moveToFirst()) {
				orgName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
				if(orgName != null && orgName.length() > 0) {
					org.setOrganization(orgName);
					org.setTitle(title);
				} // if
			} // if
			cursor.close();
		} // if cursor
		return org;
	} //getContactOrganization

	/**
	 * Add a section header to the view
	 */
	private void addHeader(String label) {
		// Every header except the first in a display pass gets a spacer above it, separating the
		// sections.
		if(mHeaderCount >= 1) {
			// Add the transparent spacer:
			View spacer = getLayoutInflater().inflate(R.layout.transparent_spacer, null);
			// Set the various 'height' params:
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
					20); 
			spacer.setLayoutParams(param);
			// Add the spacer to the current container:
			mDetailContainer.addView(spacer);
		} // if

		// Add the detail header:
		View header = getLayoutInflater().inflate(R.layout.contact_detail_header, null);
		mDetailContainer.addView(header);
		// Grab the label:
		TextView labelText = (TextView)header.findViewById(R.id.label);
		labelText.setText(label);

		// Counts headers only. Detail items do not change this value.
		mHeaderCount++;
	}

	/**
	 * Each call appends one label and value row to mDetailContainer. The given listener handles
	 * taps on the value text, and with null no action runs.
	 */
	private void addDetailItem(String type, String value, View.OnClickListener onTouchListener) {
		// Add a new detail item:
		View detail = getLayoutInflater().inflate(R.layout.contact_detail_item, null);
		mDetailContainer.addView(detail);
		// Grab the label:
		TextView labelText = (TextView)detail.findViewById(R.id.label);
		TextView valueText = (TextView)detail.findViewById(R.id.value);

		// Set the values:
		labelText.setText(type);
		valueText.setText(value);
		valueText.setOnClickListener(onTouchListener);
	}

	/**
	 * Show error
	 */
	private void showError(String error) {
		// Needs mErrorPanel and mScrollContainer, which onCreate assigns before any load.
		TextView errorText = (TextView)mErrorPanel.findViewById(R.id.error_text);
		errorText.setText(error);

		mErrorPanel.setVisibility(View.VISIBLE);
		mScrollContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hide error
	 */
	private void hideError() {
		// The reverse of showError: the details become visible and the error panel is hidden.
		// load() calls it first on every reload.
		mErrorPanel.setVisibility(View.INVISIBLE);
		mScrollContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Listener for reload button
	 */
	private final View.OnClickListener reloadOnClick  = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			load();
		} // onClick
	};

	/**
	 * Content observer of all contacts:
	 */
	private class ContactsContentObserver extends ContentObserver {
		/**
		 * The handler passed in decides which thread onChange runs on. Here it is the main-thread
		 * handler from the activity.
		 */
		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			try {
				// Reload whenever any contact changes:
				mUpdateTitle = true;
				load();
			} catch(OutOfMemoryError oe) {
				Stabilizer.getInstance().memoryError(oe, ShowContactActivity.this);
			} catch(Throwable e) {
				Stabilizer.getInstance().fatalException(e, ShowContactActivity.this, R.string.base_activity_fatal_exception);
			}
		}
	} // ContactsContentObserver

}
