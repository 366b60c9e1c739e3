/*
 * Holds one postal address plus a type label, either as a ready-made string or as separate parts.
 * toString returns the ready-made string when it is non-empty, and otherwise joins the non-null
 * parts.
 */
package com.galtalor.apps.contacts.vo;

public class AddressVO {
	private String mType;
	private String mPoBox;
	private String mStreet;
	private String mCity;
	private String mState;
	private String mpPostalCode;
	private String country;
	/**
	 * Starts empty, so toString falls back to the joined parts unless the first constructor gives
	 * non-empty text.
	 */
	private String asString="";
	
	/**
	 * Keeps the whole address as one string; the part fields stay null.
	 */
	public AddressVO(String as, String type) {
		asString = as;
		mType = type;
	}
	
	/**
	 * Fills each part through its setter; asString stays empty, so toString builds the text from
	 * these parts.
	 */
	public AddressVO(String pobox, String street, String city, String state, String postalCode, String mCountry, String type) {
		setPoBox(pobox);setStreet(street);setCity(city);setState(state);setPostalCode(postalCode);setCountry(mCountry);setType(type);
	}
	
	public String getType() {
		return mType;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public String getPoBox() {
		return mPoBox;
	}
	
	public void setPoBox(String pobox) {
		this.mPoBox = pobox;
	}
	
	public String getStreet() {
		return mStreet;
	}
	
	public void setStreet(String street) {
		this.mStreet = street;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public void setCity(String city) {
		this.mCity = city;
	}
	
	public String getState() {
		return mState;
	}
	
	public void setState(String state) {
		this.mState = state;
	}
	
	public String getPostalCode() {
		return mpPostalCode;
	}
	
	public void setPostalCode(String pPostalCode) {
		this.mpPostalCode = pPostalCode;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String mCountry) {
		this.country = mCountry;
	}
	
	public String toString() {
		
		if (this.asString.length()>0) {
			return this.asString;
		}
		
		// Example: street "1 Main St", city "Springfield", state "IL", postal code "62701", others
		// null gives "1 Main St\nSpringfield, IL 62701 ", ending in a space.
		String strAddr= "";
		if (this.getPoBox()!=null) 
			strAddr = strAddr + this.getPoBox() + "\n";
		if (this.getStreet()!=null) 
			strAddr = strAddr + this.getStreet() + "\n";
		if (this.getCity()!=null) 
			strAddr = strAddr + this.getCity() + ", ";
		if (this.getState()!=null) 
			strAddr = strAddr + this.getState() + " ";
		if (this.getPostalCode()!=null) 
			strAddr = strAddr + this.getPostalCode() + " ";
		if (this.getCountry()!=null) 
			strAddr = strAddr + this.getCountry();		
		return strAddr;
	}
}
