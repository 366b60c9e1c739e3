/*
 * Plain holder for one contact: ids, display name, starred flag, organization, a vCard Uri, and
 * lists of IM addresses, notes, addresses, emails and phones. Each list has a setter that replaces
 * it and an add method that appends to the current list. Getters return the stored list itself, so
 * a caller's edits change the contact.
 */
package com.galtalor.apps.contacts.vo;

import android.net.Uri;

import java.util.ArrayList;

public class ContactVO {

	private String mId;
	private String mGroupId;
	private String mDisplayName;
	private OrganizationVO mOrganization;
	private ArrayList<ImVO> mImAddresses; 	
	private ArrayList<String> mNotes; 
	/**
	 * Only the address list is created with the object, so addAddress works on a new contact; the
	 * other lists start null.
	 */
	private ArrayList<AddressVO> mAddresses = new ArrayList<AddressVO>();
	private ArrayList<EmailVO> mEmail; 
	private ArrayList<PhoneVO> mPhone;
	/**
	 * Stored as given, with no range check; defaults to 0.
	 */
	private int mStarred;
	private Uri mVCardUri;
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		this.mId = id;
	}
	
	public void setGroupId(String groupId) {
		this.mGroupId = groupId;
	}
	
	public String getGroupId() {
		return mGroupId;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
	
	public void setStarred(int starred) {
		mStarred = starred;
	}
	
	public int getStarred() {
		return mStarred;
	}
	
	public OrganizationVO getOrganization() {
		return mOrganization;
	}

	public void setOrganization(OrganizationVO organization) {
		mOrganization = organization;
	}

	public ArrayList<ImVO> getImAddresses() {
		return mImAddresses;
	}

	public void setImAddresses(ArrayList<ImVO> imAddresses) {
		mImAddresses = imAddresses;
	}
	
	/**
	 * Appends to the list set by setImAddresses, so that setter must run first. addNote, addEmail
	 * and addPhone follow the same rule.
	 */
	public void addImAddresses(ImVO imAddr) {
		mImAddresses.add(imAddr);
	}
	
	public ArrayList<String> getNotes() {
		return mNotes;
	}

	public void setNotes(ArrayList<String> notes) {
		mNotes = notes;
	}
	
	public void addNote(String note) {
		mNotes.add(note);
	}
	
	public ArrayList<AddressVO> getAddresses() {
		return mAddresses;
	}

	/**
	 * Replaces the list outright, so earlier addAddress calls are lost unless the new list holds
	 * them.
	 */
	public void setAddresses(ArrayList<AddressVO> addresses) {
		mAddresses = addresses;
	}
	
	public void addAddress(AddressVO address) {
		mAddresses.add(address);
	}
	
	public ArrayList<EmailVO> getEmail() {
		return mEmail;
	}

	public void setEmail(ArrayList<EmailVO> email) {
		mEmail = email;
	}
	
	public void addEmail(EmailVO email) {
		mEmail.add(email);
	}
	
	public ArrayList<PhoneVO> getPhone() {
		return mPhone;
	}
	
	public void setPhone(ArrayList<PhoneVO> phone) {
		mPhone = phone;
	}
	
	public void addPhone(PhoneVO phone) {
		mPhone.add(phone);
	}
	public void setVCardUri(Uri value) {
		mVCardUri = value;
	}
	public Uri getVCardUri() {
		return mVCardUri;
	}

}
