package com.galtalor.apps.contacts.vo;

/**
 * Holds one instant messaging address: the name, the handle and the protocol constant.
 */
public class ImVO {
	private String mName;
	private String mHandle;
	private int mProtocol;
	
	public ImVO(String name, String handle, int protocol) {
		mName = name;
		mHandle = handle;
		mProtocol = protocol;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getProtocol() {
		return mProtocol;
	}
}
