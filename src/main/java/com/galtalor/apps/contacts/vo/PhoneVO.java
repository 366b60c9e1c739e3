package com.galtalor.apps.contacts.vo;

/**
 * Holds one phone number and its type, kept as the provider's TYPE text.
 */
public class PhoneVO {
	private String mNumber;
	private String mType;
	
	public PhoneVO(String number, String type) {
		mNumber = number;
		mType = type;
	}
	
	public String getNumber() {
		return mNumber;
	}
	
	public String getType() {
		return mType;
	}
}
