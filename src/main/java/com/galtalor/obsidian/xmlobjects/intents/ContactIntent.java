/*
 * Wraps one contact whose contacts-provider id is kept in intentId. The phone and email getters
 * each query the provider the first time they are called and cache the answer in a field.
 * phoneNumber() and emailAddress() try those getters in a fixed order until one returns text. The
 * action methods view, email, dial, text, edit or star the contact; each first checks that
 * intentId is non-empty and logs any exception rather than throwing it.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * ContactIntent provides an Intent abstraction for Contact like Intents.
 */
public class ContactIntent extends ClayIntent
{
	// Public Methods
    
    public ContactIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
    }
        
    // Starred property; only ever set to true, otherwise stays null
    private Boolean mIsStarred = null;
    public Boolean starred() { return mIsStarred; }
    /**
     * false is ignored, so this setter can only turn the star on; starContact() is what turns it
     * back off, to null.
     */
    public void starred(boolean starred) { if (starred) mIsStarred = Boolean.valueOf(starred); }
    
    // PrimaryPhone property
    private String mPrimaryPhone;
    /**
     * A lookup that finds nothing returns "", which is non-null, so the provider is queried at
     * most once per getter and later contact edits are not seen.
     */
    public String primaryPhone() { if (mPrimaryPhone == null) mPrimaryPhone = primarynumber (); return mPrimaryPhone; }
    
    // HomePhone property
    private String mHomePhone;
    /**
     * Same lazy caching as primaryPhone(): the first call runs number() for the given Phone type,
     * and its result, even "", is kept.
     */
    public String homePhone() { if (mHomePhone == null) mHomePhone = number (Phone.TYPE_HOME); return mHomePhone; }
    
    // MobilePhone property
    private String mMobilePhone;
    public String mobilePhone() { if (mMobilePhone == null) mMobilePhone = number (Phone.TYPE_MOBILE); return mMobilePhone; }
    
    // WorkPhone property
    private String mWorkPhone;
    public String workPhone() { if (mWorkPhone == null) mWorkPhone = number (Phone.TYPE_WORK); return mWorkPhone; }
    
    // OtherPhone property
    private String mOtherPhone;
    public String otherPhone() { if (mOtherPhone == null) mOtherPhone = number (Phone.TYPE_OTHER); return mOtherPhone; }
    
    // HomeEmail property
    private String mHomeEmail;
    /**
     * Same lazy caching, using email() with the Email type constant.
     */
    public String homeEmail() { if (mHomeEmail == null) mHomeEmail = email (Email.TYPE_HOME); return mHomeEmail; }
    
    // MobileEmail property
    private String mMobileEmail;
    public String mobileEmail() { if (mMobileEmail == null) mMobileEmail = email (Email.TYPE_MOBILE); return mMobileEmail; }
    
    // WorkEmail property
    private String mWorkEmail;
    public String workEmail() { if (mWorkEmail == null) mWorkEmail = email (Email.TYPE_WORK); return mWorkEmail; }
    
    // OtherEmail property
    private String mOtherEmail;
    public String otherEmail() { if (mOtherEmail == null) mOtherEmail = email (Email.TYPE_OTHER); return mOtherEmail; }
    
    /**
     * Type code 2 marks contact entries for UI code that branches on intentType().
     */
    @Override
    public int intentType() { return 2; }
    
    /**
     * contactPhoto makes image() load this contact's photo through AsyncImageField.
     */
    @Override
    public ImageLoaderTask.ImageType imageType() { return ImageLoaderTask.ImageType.contactPhoto; }
    
    @Override
    public void launchDefault()
    {
        // Skips all work when no contact id is set, so an empty intent never opens a malformed
        // URI.
        if (intentId() != null &&
            intentId().length() != 0)
        {
            try
            {
                Intent intentContact = new Intent(Intent.ACTION_VIEW);
                
                Uri contactUri = null;
                
                // The id is appended as a path segment, so id "42" yields the Contacts.CONTENT_URI
                // path ending in /42.
                contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(intentId()));
                
                intentContact.setData(contactUri);
                
                activity().startActivity(intentContact);
            }
            catch(Throwable t) { Util.logE("ContactIntent.launchDefault :: Exception : " + t.getMessage()); }
        }
    }
    
    /**
     * Returns a phone number to use when a contacts phone number is needed.
     */
    public String phoneNumber()
    {
        // The fallback order is primary, mobile, home, work, other; isEmpty treats the "" cached
        // for a missing number as absent, and the result is "" when the contact has no number.
        String result = primaryPhone();
        
        if (TextUtils.isEmpty(result)) result = mobilePhone();
        if (TextUtils.isEmpty(result)) result = homePhone();
        if (TextUtils.isEmpty(result)) result = workPhone();
        if (TextUtils.isEmpty(result)) result = otherPhone();
        
        return result;
    }
    
    /*
     * emailAddress() returns an email address for the contact if one is available; otherwise, returns "".
     */
    public String emailAddress()
    {
        // Email has no primary lookup; the order is mobile, home, work, other, and the result is
        // "" when no address exists.
        String result = mobileEmail();

        if (TextUtils.isEmpty(result)) result = homeEmail();
        if (TextUtils.isEmpty(result)) result = workEmail();
        if (TextUtils.isEmpty(result)) result = otherEmail();

        return result;
    }
    
    /**
     * Opens up Intent to email contact
     */
    public void emailContact()
    {
        if (intentId() != null &&
            intentId().length() != 0)
        {
            try
            {
                Intent email = new Intent(Intent.ACTION_SEND);
                // The recipient goes only in EXTRA_EMAIL, with no mailto data; with no known
                // address the array holds "".
                email.putExtra(Intent.EXTRA_EMAIL, new String[] {this.emailAddress()});
                email.setType("text/plain");
                activity().startActivity(email);
            }
            catch(Throwable t) { Util.logE("ContactIntent.emailContact :: Exception : " + t.getMessage()); }
        }
    }
    
    /**
     * Opens up Intent to call contact
     */
    public void phoneContact()
    {
        if (intentId() != null &&
            intentId().length() != 0)
        {
            try
            {
                // Only dial on devices that can make phone calls
                TelephonyManager tManager = (TelephonyManager) activity().getSystemService(Context.TELEPHONY_SERVICE);
                // PHONE_TYPE_NONE means the device has no phone radio; in that case, or when there
                // is no TelephonyManager, nothing happens.
                if (tManager != null &&
                    tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                {
                    // ACTION_DIAL opens the dialer with the number filled in but places no call,
                    // so the user confirms it.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:"+phoneNumber()));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity().startActivity(callIntent);
                }
            }
            catch(Throwable t) { Util.logE("ContactIntent.phoneContact :: Exception : " + t.getMessage()); }
        }
    }

    /**
     * Opens up Intent to text contact
     */
    public void textContact()
    {
        if (intentId() != null &&
            intentId().length() != 0)
        {
            try
            {
                Intent txtIntent = new Intent(Intent.ACTION_SENDTO);
                txtIntent.addCategory(Intent.CATEGORY_DEFAULT);
                txtIntent.setType("vnd.android-dir/mms-sms");
                // Texting uses mobilePhone() only, not the phoneNumber() fallback, so a contact
                // with no mobile number gets a bare "sms:" URI.
                txtIntent.setData(Uri.parse("sms:"+ mobilePhone()));
                activity().startActivity(txtIntent);  
            }
            catch(Throwable t) { Util.logE("ContactIntent.textContact :: Exception : " + t.getMessage()); }  
        }      
    }
    
    /**
     * IM intent; currently does nothing.
     */
    public void imContact()
    {
        if (intentId() != null &&
            intentId().length() == 0)
        {
        }
    }
    
    /**
     * Opens up Intent to edit contact
     */
    public void editContact()
    {
        if (intentId() != null &&
            intentId().length() != 0)
        {
            try
            {
                Intent editIntent = new Intent(Intent.ACTION_EDIT);
                // The string id is parsed to a long so ContentUris can append it as a numeric path
                // segment.
                long id = Util.parseLong(intentId());
                Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);     
                editIntent.setData(contactUri);
                activity().startActivity(editIntent);    
            }
            catch(Throwable t) { Util.logE("ContactIntent.editContact :: Exception : " + t.getMessage()); }
        }
    }
    
    /**
     * Star the contact. Updates value.
     */
    public void starContact()
    {
        if (intentId() != null &&
            intentId().length() != 0)
        {
            // Toggle; null means not starred
            mIsStarred = (mIsStarred != null && mIsStarred) ? null : true;
            
            try
            {
                final Uri selectedUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Util.parseInteger(this.intentId()));
    
                final ContentValues values = new ContentValues();
                // Unstarring puts 0 for STARRED.
                values.put(Contacts.STARRED, (mIsStarred != null && mIsStarred) ? 1 : 0);
    
                activity().getContentResolver().update(selectedUri, values, null, null);
                // Notifies observers of the whole contacts URI, so any contact list watching it
                // can re-query and show the new star.
                activity().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            }
            catch(Throwable t) { Util.logE("ContactIntent.starContact :: Exception : " + t.getMessage()); }
        }
    }

    
    @Override
    public String toString()
    {
        String s = "ContactIntent :: ";
        // Prints the contact id on one line and the title indented on the next.
        s += intentId() + "\n";
        s += "                 " + title() + "\n";
        return s;
    }
    
  //private methods
	private String primarynumber(){
	
		// Starts as "", which is returned unchanged when the query finds no row or throws.
		String primaryNumber ="";
		//Query Values
		Uri uri = Phone.CONTENT_URI;
		// The contact id is bound through the ? placeholder from selectionArgs, and only rows
		// flagged as primary match.
		String selection = Phone.CONTACT_ID + " = ? AND " + Phone.IS_PRIMARY + " = 1";
		
		/**
		* Restricts the query to the current contact's id
		* so you only get their phone numbers.
		*/
		String[] selectionArgs = { new String("" + intentId()) };
		Cursor cNumber;
		try
		{
			cNumber = activity().getContentResolver().query(uri, null, selection, selectionArgs, null);
			if(cNumber != null)
			{
				// Each matching row overwrites the previous one, so the last row wins when more
				// than one matches.
				while (cNumber.moveToNext())
				{
					primaryNumber = cNumber.getString(cNumber.getColumnIndex(Phone.NUMBER));
				}
				cNumber.close();
			}		
		}
		catch (Throwable t) { Util.logE("ContactIntent.primaryPhoneNumber error - " + t.getMessage()); }
		return primaryNumber;
	}
	
	private String number(int type)
	{
		String phoneNumber ="";
		//Query Values
		Uri uri = Phone.CONTENT_URI;
		// The int type is concatenated straight into the selection, while the contact id is still
		// bound through the ? placeholder.
		String selection = Phone.CONTACT_ID + " = ? AND " + Phone.TYPE + " = " + type;
		
		/**
		* Restricts the query to the current contact's id
		* so you only get their phone numbers.
		*/
		String[] selectionArgs =  { new String("" + this.intentId()) };
		Cursor cNumber;
		try
		{
			cNumber = activity().getContentResolver().query(uri, null, selection, selectionArgs, null);
			if(cNumber != null)
			{
				// As in primarynumber(), the last matching row's number is the one returned.
				while (cNumber.moveToNext())
				{
					phoneNumber = cNumber.getString(cNumber.getColumnIndex(Phone.NUMBER));
				}
				cNumber.close();
			}
		}      
		catch (Throwable t) { Util.logE("ContactIntent.phoneNumber - " + t.getMessage()); }
		
		return phoneNumber;
	}
	
	private String email(int type)
	{
		String email ="";
		//Query Values
		Uri uri = Email.CONTENT_URI;
		// Filters email rows by contact id (bound) and Email type (inlined), the same shape as
		// number().
		String selection = Email.CONTACT_ID + " = ? AND " + Email.TYPE + " = " + type;
		
		/**
		* Restricts the query to the current contact's id
		* so you only get their email addresses.
		*/
		String[] selectionArgs =  { new String("" + this.intentId()) };
		Cursor cEmail;
		try
		{
			cEmail = activity().getContentResolver().query(uri, null, selection, selectionArgs, null);
            if(cEmail != null)
            {
                while (cEmail.moveToNext())
				{
					// Email.DATA holds the address itself; the last matching row wins.
					email = cEmail.getString(cEmail.getColumnIndex(Email.DATA));
				}
				cEmail.close();
			}     
		}      
		catch (Throwable t) { Util.logE("ContactIntent.emailAddress - " + t.getMessage()); }
		return email;
	}
	
	private void imAccounts()
	{
		//Query Values
		Uri uri = ContactsContract.Data.CONTENT_URI;
		// Matches Data rows by contact id and by the IM MIME type, since the generic Data table
		// holds every kind of contact detail.
		String selection = ContactsContract.CommonDataKinds.Im.CONTACT_ID + " = ? AND " +
		ContactsContract.Data.MIMETYPE + " = ?";
		
		/**
		* Restricts the query to the current contact's id
		* so you only get their IM accounts.
		*/
		String[] selectionArgs =  { new String("" + this.intentId()), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
		Cursor cEmail;
		try
		{
			cEmail = activity().getContentResolver().query(uri, null, selection, selectionArgs, null);
			if(cEmail != null)
			{
				while (cEmail.moveToNext())
				{
					// DATA1 holds the IM handle, and PROTOCOL holds the protocol constant that
					// imProtocolName() turns into a label.
					String data = cEmail.getString(cEmail.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
					int protol = cEmail.getInt(cEmail.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
					
					// Results are only written to the log; nothing is returned or cached.
					Util.logPM("                " + data + " (" + imProtocolName(protol) + ")");
				}
				cEmail.close();
			}
		}      
		catch (Throwable t) { Util.logE("ContactIntent.imAccounts - " + t.getMessage()); }
	}
	
	private String imProtocolName(int protocol)
	{
		String protocolName = "";
		// Only AIM, Google Talk, MSN and Yahoo get a label; any other protocol gives "".
		switch(protocol)
		{
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
				protocolName = mContext.getResources().getString(R.string.contacts_im_aim);
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
				protocolName = mContext.getResources().getString(R.string.contacts_im_google_talk);
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
				protocolName = mContext.getResources().getString(R.string.contacts_im_windows_live);;
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
				protocolName = mContext.getResources().getString(R.string.contacts_im_yahoo);
				break;
		}
		return protocolName;
	}
}
