package com.galtalor.framework.view.optionsmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Popup options menu laid out as a grid at the bottom of the screen. While shown it is the modal
 * touch listener, so a touch routed through that listener closes it.
 */
public class CustomOptionsMenu implements MainActivity.ModalTouchListener {

	public interface CustomOptionsMenuListener{
		public boolean onCreateCustomOptionsMenu(CustomOptionsMenu menu);
		public void onCustomOptionsItemSelected(CustomOptionsMenuItem menuItem);
	}
	
	private CustomOptionsMenuListener mCustomOptionsMenuListener = null; 
	private Context mContext = null;
	public LayoutInflater mLayoutInflater = null; 
	private PopupWindow mPopupWindow = null;
	private boolean mVisible = false;
	private boolean mHideOnSelect = true;
	private int mRows = 0;
	private int mItemsPerLineInPortraitOrientation = 4;
	private int mItemsPerLineInLandscapeOrientation = 8;
	/**
	 * List containing all of the items in this menu.
	 */
	private ArrayList<CustomOptionsMenuItem> mMenuItems;

	/**
	 * Constructor.
	 * @param parent -
	 * 		Parent activity that will be displaying this menu.  This required 
	 * 		in order to get references to the layoutinflator.
	 */
	public CustomOptionsMenu(Activity parent, CustomOptionsMenuListener listener){
		// The listener runs last, after the inflater is set, so it can call inflate or
		// setMenuItems on this menu; its return value is ignored. The item list stays null until
		// one of those runs, and addItem and show need it set.
		this.mContext = parent;
		this.mCustomOptionsMenuListener = listener;
		mLayoutInflater = parent.getLayoutInflater();
		
		//call the client and get a populated menu back
		this.mCustomOptionsMenuListener.onCreateCustomOptionsMenu(this);
	}
	
	/**
	 * Items go to menu, which need not be this instance; this instance only supplies resources.
	 * The parser is closed on every path, and XML or I/O errors surface as InflateException.
	 */
	public void inflate(int menuRes, CustomOptionsMenu menu) {
		XmlResourceParser parser = null;
		try {
			parser = mContext.getResources().getLayout(menuRes);
			AttributeSet attrs = Xml.asAttributeSet(parser);
	
			parseMenu(parser, attrs, menu);
	
		} catch (XmlPullParserException e) {
			throw new InflateException("Error inflating menu XML", e);
	
		} catch (IOException e) {
			throw new InflateException("Error inflating menu XML", e);
	
		} finally {
			if (parser != null)
				parser.close();
		}
	}
	
	/**
	 * Reads item tags in document order into a fresh list. Group tags are flattened. attrs wraps
	 * the parser, so at each item start tag it gives that tag's attributes.
	 */
	private void parseMenu(XmlPullParser parser, AttributeSet attrs, CustomOptionsMenu menu)
	throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		String tagName;
		boolean lookingForEndOfUnknownTag = false;
		String unknownTagName = null;
		String menuTagName = "menu";
		String groupTagName = "group";
		String itemTagName = "item";
					
		ArrayList<CustomOptionsMenuItem> menuItems = new ArrayList<CustomOptionsMenuItem>();
	
		// This loop will skip to the menu start tag
		do {
			// The first start tag must be menu; any other root throws. A document with no start
			// tag reaches the loop below, which throws on END_DOCUMENT.
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
				if (tagName.equals(menuTagName)) {
					// Go to next tag
					eventType = parser.next();
					break;
				}
	
				throw new RuntimeException("Expecting menu, got " + tagName);
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		
		//start processing the tags
		boolean reachedEndOfMenu = false;
		while (!reachedEndOfMenu) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// An unknown tag and everything inside it is skipped until an end tag of the same
				// name; a nested tag of that name ends the skip early.
				if (lookingForEndOfUnknownTag) {
					break;
				}
				
				tagName = parser.getName();
				if (tagName.equals(groupTagName)) {
					// Groups are not supported, their items are read directly
				} else if (tagName.equals(itemTagName)) {
					CustomOptionsMenuItem menuItem = readItem(attrs);
					menuItems.add(menuItem);
				} else if (tagName.equals(menuTagName)) {
	                // Internal menu tag, e.g. SubMenu
	            } else {
	                lookingForEndOfUnknownTag = true;
	                unknownTagName = tagName;
	            }
				break;
	
			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				if (lookingForEndOfUnknownTag && tagName.equals(unknownTagName)) {
					lookingForEndOfUnknownTag = false;
					unknownTagName = null;
				} else if (tagName.equals(groupTagName)) {
					// Nothing
				} else if (tagName.equals(itemTagName)) {
					// Nothing
				} else if (tagName.equals(menuTagName)) {
					// Any closing menu tag ends parsing, including a nested one, so items after a
					// nested menu are not read.
					reachedEndOfMenu = true;
					// If this menu is showing, setMenuItems refuses; the parsed items are then
					// only logged and dropped.
					try {
						menu.setMenuItems(menuItems);
					} catch (Exception e) {
						Util.logE("CustomOptionsMenu.parseMenu - Exception - " + e.getMessage());
					}
				}
				break;
	
			case XmlPullParser.END_DOCUMENT:
				throw new RuntimeException("Unexpected end of document");
			}
	
			eventType = parser.next();
		}
	}
	
	public CustomOptionsMenuItem readItem(AttributeSet attrs) {
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CustomOptionsMenuItem);
	
		// A missing id, icon or order becomes 0, and show never places order 0 because slots start
		// at 1. A missing title stays null.
		final int defaultItemId = 0;
		final int defaultItemOrder = 0;
		final boolean defaultItemVisible = true;
		final int defaultItemIconId = 0;
		
		// attribute indices: 0 id, 1 order, 2 title, 3 icon, 4 visible
		int itemId = a.getResourceId(0, defaultItemId);
		int itemOrder = a.getInt(1, defaultItemOrder);
		String itemTitle = a.getString(2);
		int itemIconResId = a.getResourceId(3, defaultItemIconId);
		boolean itemVisibility = a.getBoolean(4, defaultItemVisible);
		
		a.recycle();
	
		CustomOptionsMenuItem menuItem = new CustomOptionsMenuItem();
		menuItem.setId(itemId);
		menuItem.setTitle(itemTitle);
		menuItem.setIcon(itemIconResId);
		menuItem.setOrder(itemOrder);
		menuItem.setVisible(itemVisibility);
		
		return menuItem;
	}

	
	/**
	 * Registers the listener and marks the menu visible on every call, but builds a popup only
	 * when at least one item is visible and none is open; hide first to rebuild.
	 */
	public synchronized void show(final View v){
		MainActivity.getInstance().setModalTouchListener(this);
		mVisible = true;
		boolean isLandscape = false;
		int itemCount = this.getVisibleItemsCount();
		if (itemCount >= 1 && mPopupWindow == null){
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		    // Equal width and height count as portrait.
		    if(display.getWidth() > display.getHeight()) { 
		      isLandscape = true;
		    }
		    
			View view = this.mLayoutInflater.inflate(R.layout.custom_options_menu, null);
	        // The popup is not focusable, and its width is then forced to the display's pixel
	        // width.
	        mPopupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false); 
	        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	        mPopupWindow.setWidth(display.getWidth());
	        mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	        // Rows are the visible count divided by items per line, rounded up: 10 items at 4 per
	        // line give 3 rows (4, 4, 2).
	        int divisor = this.mItemsPerLineInPortraitOrientation;
	        if(isLandscape) divisor = this.mItemsPerLineInLandscapeOrientation;
	        if (itemCount < divisor){
	        	mRows = 1;
	        }else{
	        	mRows = itemCount/divisor;
	        	if (itemCount%divisor != 0) mRows++;
	        }
	        
	        //now we wanna find each of the view elements that'll get filled in 
	        //later
	        TableLayout table = (TableLayout)view.findViewById(R.id.custom_options_menu_table);
	        table.setStretchAllColumns(true);
	        TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        rowLp.weight = 1.0f;
	        // Width 0 lets weight decide; equal weights with stretched columns give equal cells.
	        TableRow.LayoutParams cellLp = new TableRow.LayoutParams(0,LayoutParams.FILL_PARENT);
	        cellLp.weight = 0.25f;
	        
	        table.removeAllViews();
	        for(int i = 0; i < mRows; i++){
	        	TableRow row = new TableRow(mContext);
	        	for(int j = 0; j < divisor; j++){
	        		int currentItem = (i * divisor) + j;
	        		if(currentItem + 1 > itemCount) break;//can't have more menu items than there actually are
	        		int order = currentItem + 1;//order doesn't start at zero
	        		// Slot k shows the visible item whose order is k, so visible items need orders
	        		// 1 to N with no gaps; on repeats the first in the list wins.
	        		final CustomOptionsMenuItem menuItem = this.findItemByOrderId(order);
	        		if(menuItem != null && menuItem.isVisible()){
	        			View itemLayout = mLayoutInflater.inflate(R.layout.custom_options_menu_item, null);
	        			TextView tv = (TextView)itemLayout.findViewById(R.id.custom_options_menu_item_label);
	        			tv.setText(menuItem.getTitle());
	        			ImageView iv = (ImageView)itemLayout.findViewById(R.id.custom_options_menu_item_icon);
	        			iv.setImageResource(menuItem.getIcon());
	        			itemLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								// The listener runs before hide, so it still sees the menu as
								// visible and setMenuItems would refuse. Errors are reported, not
								// thrown; the out-of-memory path needs the context to be a
								// BaseActivity.
								try{
									mCustomOptionsMenuListener.onCustomOptionsItemSelected(menuItem);
									if(mHideOnSelect) hide();
								}catch(OutOfMemoryError oe){
									Stabilizer.getInstance().memoryError(oe, (BaseActivity)mContext);
								}catch(Throwable e){
									Stabilizer.getInstance().report(e);
								}
							}
						});
	        			row.addView(itemLayout,cellLp);
	        		}
        		}
	        	table.addView(row,rowLp);
			}
    	}
	}
	
	/**
	 * Can be called repeatedly. Clearing mPopupWindow lets the next show build a fresh popup from
	 * the current items.
	 */
	public synchronized void hide(){
		MainActivity.getInstance().removeModalTouchListener();
		mVisible = false;
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	/**
	 * Any modal touch closes the menu and is consumed; false only when hiding threw.
	 */
	@Override
	public boolean onModalTouchEvent(MotionEvent event) {
		try{
			hide();
			return true;
			}catch(OutOfMemoryError oe){
				Stabilizer.getInstance().memoryError(oe, (BaseActivity)mContext);
			}catch(Throwable e){
				Stabilizer.getInstance().report(e);
			}
			return false;
	}
    
	/**
	 * Sets the list of menu items displayed by the context menu. Only call this method
	 * before the menu is displayed.
	 * @param list - ArrayList of CustomOptionMenuItems defining all of the context menu items
	 * @throws Exception - On an attempt to set the item list after the menu is being displayed
	 */
	public synchronized void setMenuItems(ArrayList<CustomOptionsMenuItem> list) throws Exception{
		// Keeps the given list itself, so later changes by the caller reach this menu.
		if(mVisible) throw new Exception("Menu list may not be modified while menu is displayed.");
		mMenuItems = list;
	}
	
	/**
	 * Adds an item to the context menu.
	 * @param id
	 * @param title
	 * @param iconResId
	 * @param order
	 * @param visible
	 */
	public void addItem(int id, String title, int iconResId, int order, boolean visible){
		// Appends to the current list, which must already be set. Allowed while showing, but an
		// open popup is not rebuilt.
		CustomOptionsMenuItem menuItem = new CustomOptionsMenuItem();
		menuItem.setId(id);
		menuItem.setTitle(title);
		menuItem.setIcon(iconResId);
		menuItem.setOrder(order);
		menuItem.setVisible(visible);
		
		mMenuItems.add(menuItem);
	}
	
	public boolean isVisible(){
		return mVisible;
	}
	
	public void setHideOnSelect(boolean doHideOnSelect){
		mHideOnSelect = doHideOnSelect;
	}
	
	public void setItemsPerLineInPortraitOrientation(int count){
		mItemsPerLineInPortraitOrientation = count;
	}
	
	public void setItemsPerLineInLandscapeOrientation(int count){
		mItemsPerLineInLandscapeOrientation = count;
	}
	
	public CustomOptionsMenuItem getItem(int index){
		// index is the list position, not the order value.
		return mMenuItems.get(index);
	}
	
	public int getVisibleItemsCount(){
		int size = mMenuItems.size(); 
		int count = 0;
		for(int i = 0; i < size; i++){
			CustomOptionsMenuItem item = mMenuItems.get(i);
			if(item.isVisible()) count++;
		}
		return count;
	}
	
	/**
	 * Returns the context menu item list for this context menu.
	 * @return List of all of the context menu items that have been added to this context menu.
	 */
	public ArrayList<CustomOptionsMenuItem> getMenuItems() throws Exception{
		// The live list; changes through it change the menu.
		return mMenuItems;
	}
	
	/**
	 * Finds a menu item based on the id parameter.
	 * @param id - The id to search the item list for
	 * @return	Returns the menu item by id, returns null if not found
	 */
	public CustomOptionsMenuItem findItem(int id) {
		int size = this.mMenuItems.size();
		for (int i = 0; i < size; i++) {
			CustomOptionsMenuItem item = mMenuItems.get(i);
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Finds a menu item based on the order id parameter.  This will only find
	 * items that are visible
	 * @param order - The order id to search the item list for
	 * @return	Returns the menu item by order id, returns null if not found
	 */
	public CustomOptionsMenuItem findItemByOrderId(int order) {
		int size = this.mMenuItems.size();
		for (int i = 0; i < size; i++) {
			CustomOptionsMenuItem item = mMenuItems.get(i);
			if (item.getOrder() == order && item.isVisible()) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Finds a menu item based on the itemTitle parameter.
	 * @param itemTitle - The title to search the item list for
	 * @return	Returns the menu item by title, returns null if not found
	 */
	public CustomOptionsMenuItem findItemByTitle(String itemTitle) {
		int size = this.mMenuItems.size();
		for (int i = 0; i < size; i++) {
			CustomOptionsMenuItem item = mMenuItems.get(i);
			// Exact, case-sensitive match. itemTitle and every title checked before the match must
			// be non-null.
			if (item.getTitle().compareTo(itemTitle) == 0) {
				return item;
			}
		}
		return null;
	}
	
}
