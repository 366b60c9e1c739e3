package com.galtalor.apps.contacts.vo;

/**
 * Holds one e-mail address and its type, kept as the provider's TYPE text.
 */
public class EmailVO {
	private String mAddress;
	private String mType;
	
	public EmailVO(String address, String type) {
		mAddress = address;
		mType = type;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getType() {
		return mType;
	}
}
