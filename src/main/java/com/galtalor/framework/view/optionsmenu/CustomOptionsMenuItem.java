/*
 * Holds one options-menu entry's title, icon resource, id, display order and visibility, filled
 * through setters after the no-argument constructor; id, icon and order start at -1 until set.
 */
package com.galtalor.framework.view.optionsmenu;

public class CustomOptionsMenuItem {
	private String mTitle = null;
	private int mIcon = -1;
	private int mId = -1;
	private int mOrder = -1;
	private boolean mVisible = true;
	
	public CustomOptionsMenuItem() {
	}
	
	public void setId(int id){
		mId = id;
	}
	
	public int getItemId(){
		return mId;
	}
	
	public void setTitle(String title){
		mTitle = title;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public void setIcon(int iconRes){
		mIcon = iconRes;
	}
	
	public int getIcon(){
		return mIcon;
	}
	
	/**
	 * The menu's show() draws visible items by looking up orders 1 up to the visible count, so an
	 * order outside that range is never shown.
	 */
	public void setOrder(int order){
		mOrder = order;
	}
	
	public int getOrder(){
		return mOrder;
	}
	
	public void setVisible(boolean visible){
		mVisible = visible;
	}
	
	public boolean isVisible(){
		return mVisible;
	}

}
