package com.galtalor.apps.contacts.vo;

/**
 * Holds a contact's company name and job title.
 */
public class OrganizationVO {
	private String mOrganization;
	private String mTitle;
	
	public void setOrganization(String organization) {
		mOrganization = organization;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
}
