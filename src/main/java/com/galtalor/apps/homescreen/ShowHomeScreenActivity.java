package com.galtalor.apps.homescreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.galtalor.R;
import com.galtalor.apps.homescreen.widgets.BaseClaystoneWidget;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.dialog.AddApplicationDialog;
import com.galtalor.framework.dialog.AddFeedDialog;
import com.galtalor.framework.dialog.AddItemDialog;
import com.galtalor.framework.dialog.BaseIntentListDialog;
import com.galtalor.framework.dialog.FeedOrWebDialog;
import com.galtalor.framework.dialog.SetRegionDialog;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.ClaystoneClipboard;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.view.contextpopupbar.ContextPopupBar;

import java.util.ArrayList;
import java.util.UUID;

public class ShowHomeScreenActivity extends BaseFolderActivity implements BaseIntentListDialog.ItemDialogListener,
																			FeedOrWebDialog.FeedOrWebDialogListener,
																			SetRegionDialog.SetRegionDialogListener,
																			View.OnLongClickListener, ContextPopupBar.ContextPopupBarListener,
																			SharedPreferences.OnSharedPreferenceChangeListener{

/**************************DEFINES***************************/
	
	public static final String ROOT_HOMEPANEL_ID = "ROOT_HOMESCREEN";
	
	// Action codes for the context popup bar
	public final static int ACTION_DELETE				= 9;
	/**
	 * These codes become the string id of each popup bar entry and return as itemId in
	 * onContextBarItemSelected, so they must stay distinct from each other.
	 */
	public final static int ACTION_EDIT_FEED			= 10;
	public final static int ACTION_EDIT_WEB_PAGE		= 11;
	public final static int ACTION_RESIZE_WIDGET		= 12;
	public final static int ACTION_COPY_ITEM			= 13;
	public final static int ACTION_CUT_ITEM				= 14;
	public final static int ACTION_SET_REGION			= 15;
	
	// Action codes from the context menu are assigned arbitrary ranges
	private static final int WIDGET_ADD				= 1;
	private static final int PANEL_ADD				= 3;
	private static final int ITEM_ADD				= 4;
	private static final int ITEM_PASTE				= 5;
	private static final int APPLICATION_ADD		= 6;
	private static final int FEED_ADD				= 7;
	private static final int WEBPAGE_ADD			= 8;
	
	private static final int DEBUG_TEST_YOUTUBE			= 16;
	
	/**
	 * Cell of the first item on a panel created because the current panel was full.
	 */
	static final int NEW_PANEL_FIRST_ITEM_X	= 0;
	static final int NEW_PANEL_FIRST_ITEM_Y	= 0;
	
	
	// Item type codes are assigned specific ranges depending on the item type
	static final int ITEM_TYPE_APPWIDGET = 1001;
	static final int ITEM_TYPE_SHORTCUT = 1002;
	
	/**
	 * Shortcuts always take one cell. addShortcutToDatabase stores these values as the item's
	 * span.
	 */
	static final int SHORTCUT_SPAN_X = 1;
	static final int SHORTCUT_SPAN_Y = 1;
	
	// AppWidgets support
	private static final int REQUEST_CREATE_APPWIDGET = 5;
	/**
	 * Request codes only need to differ from each other within onActivityResult.
	 */
	private static final int REQUEST_PICK_APPWIDGET = 9;
	
	// Extra key used for Claystone Widgets
	static final String CLAYSTONE_WIDGET = "claystone_widget";
	
	// Widget host id
	static final int BASE_WIDGET_HOST_ID = 2012;
	
	
/**************************PRIVATE MEMBERS***************************/
		
	private HomeScreenWorkspace mWorkspace = null;
	private DragLayer mDragLayer = null;
	private AppWidgetManager mAppWidgetManager;
	private WidgetHost mAppWidgetHost;
	private ResizeViewHandler mScreensEditor = null;
	private boolean mIsWidgetEditMode = false;
	private HomeScreenItemInfo mEditingAppWidget = null;
	private ClaystoneIntent mEditingIntent = null;
	private CellLayout.CellInfo mAddItemCellInfo;
	/**
	 * The item waiting to be added to a panel that createNewPanel is creating.
	 */
	private ClaystoneIntent mPendingIntent = null;
	private HomeScreenModel mHomeScreenModel = null;
	private ClaystoneIntent mCurrentIntent;
	AlertDialog.Builder mAlertbox = null;
	private Intent mNewWidgetIntent = null;
	/**
	 * -1 means no long-pressed empty cell is pending. The add methods consume the value and reset
	 * it.
	 */
	private int mLastClickedX = -1;
	private int mLastClickedY = -1;
	
	/************************* PUBLIC FUNCTIONS ************************/
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		try{
			super.onCreate(savedInstanceState);
			// Create and set the activity UI
			setContentView(R.layout.homescreen_panel);
			
			mHomeScreenModel = new HomeScreenModel(this);
			
			// Get the Homesreen Workspace from the layout
			mWorkspace = (HomeScreenWorkspace)findViewById(R.id.workspace);
			mDragLayer = (DragLayer)findViewById(R.id.drag_layer);
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
			
			mCurrentIntent = getOriginalIntent();
		
				// Refernce to the AppWigetManager
				mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		
				// Initialize the AppWidget host
				mAppWidgetHost = WidgetHost.getInstance();	// use single instance
				// A single host instance is shared. A new one is created with BASE_WIDGET_HOST_ID
				// only when none exists, because widget ids allocated earlier belong to that host
				// id.
				if(mAppWidgetHost == null){
					mAppWidgetHost = new WidgetHost(getApplicationContext(), BASE_WIDGET_HOST_ID);
				}
				// Matched by stopListening in onDestroy.
				mAppWidgetHost.startListening();
		
				// Workspace must be properly initalized before configuring home screen
				if (mWorkspace != null) {
					mWorkspace.setCellLayout((CellLayout) findViewById(R.id.cell));
					mWorkspace.setHomeScreenActivity(this);
					mWorkspace.setOnLongClickListener(this);
					registerForContextMenu(mWorkspace);
					mWorkspace.setDragger(mDragLayer);
					// An initial vacant-cell snapshot is taken here, from the model, before the
					// contents are loaded. Later adds refresh it.
					mAddItemCellInfo = mWorkspace.findAllVacantCellsFromModel();
					
					// Register listeners
					mWorkspace.registerProvider();
				}

				loadHomeScreenContents();
			
			
			// Show the content
			new Handler().post(new Runnable() {	   
			         
				@Override
				public void run() {
					// Posted so the framework UI update runs after onCreate has returned.
					updateFrameworkUI();
				}
			});
			
			
		}
		catch(OutOfMemoryError oe){
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
		

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{				
		try {			
			Util.logLN("MainActivity.onConfigurationChanged()");
			
			// Always pass to base class
			super.onConfigurationChanged(newConfig);			
			
			// Clean the workspace
			cleanWorkspace();
			
			// Load it agan
			loadHomeScreenContents();
			
			// Show
			updateFrameworkUI();
			
		}
		catch (OutOfMemoryError oome) {			
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e) {
			Stabilizer.getInstance().report(e);
		}	
	}

	@Override
	public void onMemoryCleanupComplete()
	{		
		try {
			super.onMemoryCleanupComplete();		

			// Clean the workspace
			cleanWorkspace();
			
			// Load it agan
			loadHomeScreenContents();
			
			// Show
			updateFrameworkUI();
			
		}
		catch (OutOfMemoryError e) {	
			
			// Running out of memory again while recovering from an earlier OutOfMemory error:
			// show the load error instead of crashing
			showFolderError(getString(R.string.main_error_load), "");
		}
		catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}		
	}	
	
	
	@Override
	protected void onDestroy() 
	{
		try{		
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
			
			// Unlink listeners
			mHomeScreenModel.destroy();
			mAppWidgetManager = null;
			// Widget teardown runs before the workspace reference is dropped, because
			// findClaystoneWidget needs the workspace.
			mAppWidgetHost.stopListening();
			if(mWorkspace != null){
				
				// Shut down all the widgets ..
				for (ClaystoneWidgets.Widgets widgetData : ClaystoneWidgets.Widgets.values()){
					BaseClaystoneWidget widgetView = (BaseClaystoneWidget)mWorkspace.findClaystoneWidget(widgetData);
					if(widgetView != null){
						widgetView.destroy();
					}
				}
				
				// Unlink listeners
				mWorkspace.unregisterProvider();
				mWorkspace.setDragger(null);
				
				//... homecreen workspace
				mWorkspace = null;
			}
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().report(e);
		}
		// Outside the try block, so the base class is always destroyed even if cleanup throws.
		super.onDestroy();		
	}	
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{		
		try{
			// Cleanup
			menu.clear();
			// Set title
			menu.setHeaderTitle(getResources().getString(R.string.main_actions));	
			// Create menu
			menu.add(0,WIDGET_ADD,1,R.string.widgets_add);
			// Order values set the on-screen order. Item ids are the constants above.
			menu.add(0,ITEM_ADD,2,R.string.hierarchy_additem);
			menu.add(0,APPLICATION_ADD,3,R.string.hierarchy_addapp);	
			menu.add(0,PANEL_ADD,4,R.string.homescreen_add_panel);
			menu.add(0,FEED_ADD,6,R.string.hierarchy_addfeed);
			menu.add(0,WEBPAGE_ADD,7,R.string.hierarchy_addwebpage);
			
			ClaystoneClipboard clipboard = ClaystoneClipboard.getInstance();
			// Paste appears only while the clipboard holds an item, and its order 0 puts it at the
			// top.
			if(clipboard.getIntent() != null)
				menu.add(0,ITEM_PASTE,0,R.string.hierarchy_paste);
			
		}
		catch(OutOfMemoryError oe){
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		try{
			// Initial setup. Do not remove as we this code may be called from
			// CMenu or Popup menu. Actual value is used on only of the cases
			int selectedIndex = -1;
			// Menu info is present only for adapter-based menus. Otherwise selectedIndex stays -1
			// when it is passed to the dialogs.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			if(info != null)
				selectedIndex = info.position;
			switch (item.getItemId()) {
			
				
				case WIDGET_ADD:{
					
					// Allocate a widget id
					int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
			
					// Create the pick intent
					Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		
					// Add the app widget id parameter
					pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					
					// Add the Claystone Widgets
					ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
					for (ClaystoneWidgets.Widgets widget : ClaystoneWidgets.Widgets.values()) {
						AppWidgetProviderInfo appWidgetProviderInfo = new AppWidgetProviderInfo();
						appWidgetProviderInfo.provider = new ComponentName(getPackageName(), widget.getClassName());
						appWidgetProviderInfo.label = getString(widget.getTitleId());
						appWidgetProviderInfo.icon = R.drawable.claystone_logo;
						customInfo.add(appWidgetProviderInfo);
					}
					// Each in-app widget is offered in the system picker under this package and
					// the app logo.
					pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
			
					// Add extras
					ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
					// Custom extras are built in the same enum order as the custom info list
					// above. The picker pairs them by index, so both loops must keep the same
					// order.
					for (ClaystoneWidgets.Widgets widget : ClaystoneWidgets.Widgets.values()) {
						Bundle b = new Bundle();
						b.putString(CLAYSTONE_WIDGET, widget.toString());
						customExtras.add(b);
					}
					pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
		
		
					startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
		        break;
		    }
				case PANEL_ADD:{
					
					// Create a new panel intent and set its data
					ClaystoneIntent intent = new ClaystoneIntent();
					intent.setClassName("com.galtalor.apps.homescreen.ShowHomeScreenActivity");	
					intent.setId("" + UUID.randomUUID().toString());
					intent.setStackId("HOME_SCREEN");
					intent.setTitle("homescreen_new_name");
					int parentId = 1;
					HomeScreenModel.addItemToDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent, parentId);
					IntentManager.startLocalActivity(intent, null);
                break;
		    }
				case ITEM_ADD:{
					AddItemDialog addItemDialog = new AddItemDialog(this, selectedIndex, null, Util.getStyledResourceId(1));
					addItemDialog.setItemDialogListener(this);
					addItemDialog.show();
                break;
		    }
				case ITEM_PASTE:{
					ClaystoneClipboard clipboard = ClaystoneClipboard.getInstance();
					ClaystoneIntent intent = clipboard.getIntent();					
					// Thinks like country & last_checked are not valid any more for target folder
					intent.setCountry(null);
					intent.setLocked(false);	
					addShortcutToDatabase(intent);						
					clipboard.clear();
                break;
		    }
				case APPLICATION_ADD:{
					AddApplicationDialog addApplicationDialog = new AddApplicationDialog(this, selectedIndex, null, Util.getStyledResourceId(1));
					addApplicationDialog.setItemDialogListener(this);
					addApplicationDialog.show();
                break;
		    }
				case FEED_ADD:{
					AddFeedDialog addFeedDialog = new AddFeedDialog(this, selectedIndex, null, Util.getStyledResourceId(1));
					addFeedDialog.setItemDialogListener(this);
					addFeedDialog.show();
                break;
		    }
				case WEBPAGE_ADD:{
					FeedOrWebDialog feedOrWebpageDialog = new FeedOrWebDialog(this, selectedIndex, null, false);
					feedOrWebpageDialog.setFeedDialogListener(this);
					feedOrWebpageDialog.show();
                break;
		    }
				case DEBUG_TEST_YOUTUBE:
					Util.testYouTube(this);
						break;
				default:{
					return super.onContextItemSelected(item);
		    }
			}
		}
		catch(OutOfMemoryError e){
			Stabilizer.getInstance().memoryError(e, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}	
		return true;
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) 
	{		
		try{
			super.onContextMenuClosed(menu);
		}
		catch(OutOfMemoryError oe){
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}	
	}	
	
	@Override
	public void onActivityClose()
	{		
		try{
			confirmPanelClose();		
		}
		catch(OutOfMemoryError oe){
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}	
	}
	
	@Override
	protected void onActivityResume(ClaystoneIntent intent) 
	{	
		super.onActivityResume(intent);		
		
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				try{
					
					// The new widget is added from a posted runnable after resume, not inside
					// onActivityResult.
					if(mNewWidgetIntent != null){
						addWidgetToDatabase(mNewWidgetIntent);
						mNewWidgetIntent = null;
					}
				}
				catch(OutOfMemoryError e){
					Stabilizer.getInstance().memoryError(e, ShowHomeScreenActivity.this); 
				}
				catch(Throwable e){
					Stabilizer.getInstance().fatalException(e, ShowHomeScreenActivity.this, R.string.base_activity_fatal_exception);
				}
				finally{
					// Cleared in finally as well, so an add that throws is not retried on every
					// later resume.
					mNewWidgetIntent = null;
				}
			}
		};
		handler.post(runnable);
	}
	
	// Defaul handling - to show the context menu
	@Override
	protected void onAddHomeScreenWidgetSelected()
	{
		try{			
			super.onAddHomeScreenWidgetSelected();			
			openContextMenu(mWorkspace);	
		}
		catch(OutOfMemoryError e){
			Stabilizer.getInstance().memoryError(e, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}	
	}
	
	
	public HomeScreenModel getModel() {
		return(mHomeScreenModel);
	}

	public HomeScreenWorkspace getWorkspace() {
		return(mWorkspace);
	}
	
	public ClaystoneIntent getCurrentIntent() {
		return(mCurrentIntent);
	}
	
	/************************* PROTECTED and PRIVATE FUNCTIONS ************************/
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		 if (resultCode == RESULT_OK) {
		        switch (requestCode) {

		            case REQUEST_PICK_APPWIDGET:
		                try {
		                    addWidget(data);
		                } catch (OutOfMemoryError e) {
							Stabilizer.getInstance().memoryError(e, this); 							
		                } catch (Throwable e) {
		                    Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		                }
		                break;

		            case REQUEST_CREATE_APPWIDGET:
		                try {
		                    /* Save create intent for processing on resume */   
		                	mNewWidgetIntent = data;		                	
		                } catch (OutOfMemoryError e) {
							Stabilizer.getInstance().memoryError(e, this); 
		                } catch (Throwable e) {
		                    Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		                }
		                break;
		        }
		    } else if ((requestCode == REQUEST_PICK_APPWIDGET ||
		            requestCode == REQUEST_CREATE_APPWIDGET) &&
		            resultCode == RESULT_CANCELED && data != null) {
		        try {
		            // A cancelled pick or configure releases the allocated id so it does not stay
		            // bound to the host. This only happens when the result still carries data with
		            // the id.
		            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		            if (appWidgetId != -1) {
		                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
		            }
		        } catch (OutOfMemoryError e) {
					Stabilizer.getInstance().memoryError(e, this); 
		        } catch (Throwable e) {
		            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		        }
		    }
	}	
	 
	public void onItemAddedToDatabase(ClaystoneIntent addedIntent, int rightNodeId) 
	{
		try {
	    	String className = addedIntent.getClassName();
	 
	    	// Selected to create a new panel icon or shortcut
		    Bundle bundle = addedIntent.getExtras();
		    String isNewPanel = null;
		    if ((bundle != null) && (className != null) &&
		    	(className.compareTo("com.galtalor.apps.homescreen.ShowHomeScreenActivity") == 0)) {		    	
		    	isNewPanel = bundle.getString("isNewPanel");
			    }
		    
		    // Runs only when the added item is a panel created by createNewPanel and an item is
		    // still pending. The pending item is stored under the new panel's node id and cleared
		    // so it is added once.
		    if ((isNewPanel != null) && (isNewPanel.compareTo("true") == 0) && (mPendingIntent != null)) {	 
			    	
			    	// Add pending item to the newly created panel
		    		HomeScreenModel.addItemToDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, mPendingIntent, addedIntent.getNodeId());
		    		
		    		// Nulify temp
		    		mPendingIntent = null;
		 
			    	// Refresh and start newly created intent
					IntentManager.startLocalActivity(addedIntent, null);
		    }
		    	
		    // Regular add
		    else {		    
				// Items added under another node are ignored. Only children of this panel join the
				// display list.
				if (rightNodeId == mCurrentIntent.getNodeId()) {
		
		    		// Add externally created intent to the display list
					Util.logPM("HomePanel: " + mCurrentIntent.getTitle() + "(node = " + mCurrentIntent.getNodeId() + ") : Added: ");
					mIntentList.add(addedIntent);
				}
		    }	
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	public void onItemInsertedInDatabase(String tableName, ClaystoneIntent intent, int id) {
		// Not handled by home screen panels
	}
	
	public void onItemDeletedFromDatabase(ClaystoneIntent deletedIntent) 
	{
		try {
			
			// Remove 
			Util.logPM("HomePanel: " + mCurrentIntent.getTitle() + "(node = " + mCurrentIntent.getNodeId() + ") : Deleting: " + deletedIntent.getTitle());
			// The view and model entry are removed first, then the list is reloaded from the
			// database so mIntentList matches the stored rows.
			View view = mWorkspace.findViewByClaystoneIntent(deletedIntent);
			mWorkspace.removeFromLayout(view);
			HomeScreenItemInfo itemInfo = mHomeScreenModel.findDesktopItemByIntent(deletedIntent);
			removeDesktopItem(itemInfo); 
			
			// Reload intent list and update UI
			mIntentList = mHomeScreenModel.loadHomeScreenContents(mCurrentIntent.getNodeId());
			updateFrameworkUI();
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	public void onItemUpdatedInDatabase(ClaystoneIntent modifiedIntent) 
	{
		try {
			// Widgets are skipped: their view is already moved live while resizing. Other items
			// are removed and added again at the cell values stored in their extras.
			Util.logPM("HomePanel: " + mCurrentIntent.getTitle() + "(node = " + mCurrentIntent.getNodeId() + ") : Updating: ");
				
			// Widget?
			if(isWidget(modifiedIntent) == false){
				
					// No widget, delete it ..
				View view = mWorkspace.findViewByClaystoneIntent(modifiedIntent);
				mWorkspace.removeFromLayout(view);
				HomeScreenItemInfo itemInfo = mHomeScreenModel.findDesktopItemByIntent(modifiedIntent);
				removeDesktopItem(itemInfo);
				
				// Parse new coordinates

				Bundle bundle = modifiedIntent.getExtras();
				String x_str = bundle.getString("x");
				String y_str = bundle.getString("y");
				String spanX_str = bundle.getString("spanX");
				String spanY_str = bundle.getString("spanY");

				int x = Util.parseInteger(x_str);
				int y = Util.parseInteger(y_str);
				int spanX = Util.parseInteger(spanX_str);
				int spanY = Util.parseInteger(spanY_str);
				
				// ... and readd it
				addItemToLayout(x, y, spanX, spanY, modifiedIntent);
				updateFrameworkUI();
			}
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onItemDialogAdded(Dialog dialog, int selectedIndex, ClaystoneIntent newIntent) 
	{
		try {
			
			if (newIntent != null) {
				
				// Add new shortuct to database and screen
				addShortcutToDatabase(newIntent);
			}

			// Must be last stop - others cause memory leaks
			dialog.dismiss(); 
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public boolean onLongClick(View v) 
	{
		try{
			View view = null;
			// A long press on a child is resolved through its parent CellLayout, whose tag carries
			// the CellInfo. A press on the layout itself uses its own tag.
			if(!(v instanceof CellLayout))
				view = (View)v.getParent();
			else
				view = v;			
			CellLayout.CellInfo cellInfo = (CellLayout.CellInfo)view.getTag();
			
			if (cellInfo != null && mWorkspace.allowLongPress()){		
				if (cellInfo.cell == null) {

					// An empty, valid cell records its position for the next add, and turns off
					// further long presses while the context menu opens.
					if (cellInfo.valid) {										

						// Add item dialog context menu - set the flag used to
						// differentiate long press on an empty area and add the item there
						mLastClickedX = cellInfo.cellX;
						mLastClickedY = cellInfo.cellY;								
						
						// Suppress other long press
						mWorkspace.setAllowLongPress(false);
						openContextMenu(mWorkspace);
					}
					
				} else {
					// The popup bar and drag start only if the gesture interception could be
					// cancelled.
					if(MainActivity.getInstance().cancelGestureInterception()){

						final View child = cellInfo.cell;
						final HomeScreenItemInfo info = (HomeScreenItemInfo) child.getTag();
						if(info != null && child != null){
							
							// Create, attache to the view and show context bar
							ContextPopupBar contextBar = new ContextPopupBar(child, info.intent);
							contextBar.setContextPopupBarListener(this);
							// The bar is kept on the child under this key, next to the item info
							// in the plain tag.
							child.setTag(R.id.HOMESCREEN_POPUP_BAR, contextBar);
							contextBar.show();
						}							
						
						// Start dragging
						mWorkspace.startDrag(cellInfo);								
					}
				}
			}						
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}		
		return true;
	}

	@Override
	public void onFeedOrWebAdded(Dialog dialog, String name, String path, String iconId, int folderIndex, boolean bIsFeed) 
	{
		try {			
			
			// Validate name
			if(name == null || name.length() == 0){
					Util.showMessage(this, getResources().getString(R.string.hierarchy_emptyname));
				// Returning before dismiss leaves the dialog open so the user can correct the
				// input. The same applies to the URL check.
				return;
			}
			
			// Validate url
			String url = XmlUtil.getValidUrl(path, true);
			if (url == null)
			{
				Util.showMessage(this, getResources().getString(R.string.web_error_url));			
				return;
			}
	
			// Create intent based on type
			String className, stackId;
			if (bIsFeed) {
				className = "com.galtalor.apps.feeds.ShowFeedActivity";
				stackId = "FEEDS";					
			}
			else {
				className = "com.galtalor.apps.web.ShowWebPageActivity";
				stackId= "CONTENT";
			}
			ClaystoneIntent intent = new ClaystoneIntent();
			intent.setTitle(name);
			intent.setClassName(className);
			// The validated URL is both id and path, so adding the same URL twice gives items with
			// the same id.
			intent.setId(url);
			intent.setStackId(stackId);				
			intent.setPath(url);							
			intent.setIconId(iconId);
	
			// Add new item to database and the current view
			addShortcutToDatabase(intent);
	
			// Must be last stop - others cause memory leaks
			dialog.dismiss();
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	public void onFeedOrWebEdited(Dialog dialog, String name, String path, String customIcon, int folderIndex) 
	{
		try {
			
			// Validate name
			if(name == null || name.length() == 0){
				
				// Error
				Util.showMessage(this, getResources().getString(R.string.hierarchy_emptyname));
				return;
			}
			
			// Validate url
			String url = XmlUtil.getValidUrl(path, true);
			if (url == null)
			{
				Util.showMessage(this, getResources().getString(R.string.web_error_url));			
				return;
			}
			
			// Retrive intent
			FeedOrWebDialog feedOrWebDialog = (FeedOrWebDialog)dialog;
			ClaystoneIntent intent = feedOrWebDialog.getIntent();
			if(intent != null){
				
				// Update title and path
				intent.setTitle(name);
				intent.setPath(url);
				intent.setIconId(customIcon);
				
				// Update item in database
				HomeScreenModel.updateItemInDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent);
			}

			// Must be last stop - others cause memory leaks
			dialog.dismiss();		
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onCreateContextBar(ArrayList<ClaystoneIntent> action,
			ClaystoneIntent intent) 
	{
		try {
			
			// Initialize
			action.clear();
			ClaystoneIntent act;
			
			// Add delete button ...
			act = new ClaystoneIntent();
			act.setId(String.valueOf(ACTION_DELETE));
			act.setIconId("homescreen_popup_bar_delete_icon");
			act.setTitle(getResources().getString(R.string.text_delete));
			action.add(act);
			
			// ... and resize button for widgets
			if(isWidget(intent)){
				act = new ClaystoneIntent();
				act.setId(String.valueOf(ACTION_RESIZE_WIDGET));
				act.setIconId("homescreen_popup_bar_edit_icon");
				act.setTitle(getResources().getString(R.string.homescreen_popup_bar_resize));
				action.add(act);
			}
			else {
				String className = intent.getClassName();
			
				// Feed it's edit?
				if ((className != null) && (className.compareTo("com.galtalor.apps.feeds.ShowFeedActivity") == 0)) {
					act = new ClaystoneIntent();
					act.setId(String.valueOf(ACTION_EDIT_FEED));
					act.setIconId("homescreen_popup_bar_edit_icon");
					act.setTitle(getResources().getString(R.string.homescreen_popup_bar_edit));
					action.add(act);					
				}
	
				// On the other hand, perhaps it is a web page - then show web page edit..
				else
					if ((className != null) && (className.compareTo("com.galtalor.apps.web.ShowWebPageActivity") == 0)) {
						act = new ClaystoneIntent();
						act.setId(String.valueOf(ACTION_EDIT_WEB_PAGE));
						act.setIconId("homescreen_popup_bar_edit_icon");
						act.setTitle(getResources().getString(R.string.homescreen_popup_bar_edit));
						action.add(act);					
					}
				
				// Copy Icon
				act = new ClaystoneIntent();
				act.setId(String.valueOf(ACTION_COPY_ITEM));
				act.setIconId("homescreen_popup_bar_copy_icon");
				act.setTitle(getResources().getString(R.string.text_copy));
				action.add(act);
				
				// Cut Icon
				act = new ClaystoneIntent();
				act.setId(String.valueOf(ACTION_CUT_ITEM));
				act.setIconId("homescreen_popup_bar_cut_icon");
				act.setTitle(getResources().getString(R.string.text_cut));
				action.add(act);
			}
			
			// Set region
			ClaystoneDatabaseHelper db = ClaystoneDatabaseHelper.getInstance();
			if (db.canSetRegion()) {
				if (canFilterByRegion(intent)) {
					act = new ClaystoneIntent();
					act.setId(String.valueOf(ACTION_SET_REGION));
					act.setIconId("homescreen_popup_bar_edit_icon");
					act.setTitle(getResources().getString(R.string.hierarchy_setregion));
					action.add(act);
				}
			}
		}
		catch(OutOfMemoryError e){
			Stabilizer.getInstance().memoryError(e, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onContextBarItemSelected(ContextPopupBar popupBar, int itemId, ClaystoneIntent intent) 
	{
		try {
			
			//Dismiss
			popupBar.dismiss();
			if (intent == null)
				return;
			
			// Selected action code is the same as item id
			switch(itemId){
			// Only the database row is deleted here. The view and model entry are removed when
			// onItemDeletedFromDatabase is called back.
			case ACTION_DELETE:
				
				// Delete icon from database. It will be deleted from activity when we receive
				// database deleted event
				HomeScreenModel.deleteItemFromDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent);
				break;
				
			case ACTION_CUT_ITEM:
				
				// Load to clipboard then delete
				ClaystoneClipboard.getInstance().clear();
				// The intent goes to the clipboard before its row is deleted, so cut keeps the
				// item available for paste.
				ClaystoneClipboard.getInstance().setIntent(intent);
				HomeScreenModel.deleteItemFromDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent);
				break;
				
			case ACTION_COPY_ITEM:

				// Load to clipboard
				ClaystoneClipboard.getInstance().clear();
				ClaystoneClipboard.getInstance().setIntent(intent);
				break;
				
			case ACTION_EDIT_FEED:
			case ACTION_EDIT_WEB_PAGE:
				
				// Show web or feed dialog dialog
				FeedOrWebDialog feedOrWebpageDialog = new FeedOrWebDialog(this, -1, intent, itemId == ACTION_EDIT_FEED);
				feedOrWebpageDialog.setFeedDialogListener(this);
				feedOrWebpageDialog.show();
				
				break;
				
			case ACTION_RESIZE_WIDGET:

				// Handle widget edit
				View widget = mWorkspace.findViewByClaystoneIntent(intent);
				resizeWidget(widget, intent);			
				break;
				
			case ACTION_SET_REGION:
				
				SetRegionDialog dialog = new SetRegionDialog(this, intent);
				dialog.setRegionDialogListener(this);
				dialog.show();
				break;
			}
			
		}
		catch(OutOfMemoryError e){
			Stabilizer.getInstance().memoryError(e, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	public void onSetRegion(Dialog dialog, ClaystoneIntent selectedIntent, String countryCode)
	{
		try {
			Util.logPM("ShowHierarchy.onSetRegion :: " + selectedIntent.getTitle() + " ( " + countryCode + ")");
			selectedIntent.setCountry(countryCode);
			
			// Update item in database
			HomeScreenModel.updateItemInDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, selectedIntent);
			// Dismissed only after the update returns. If the update throws, the dialog stays
			// open.
			dialog.dismiss();
		}
		catch(OutOfMemoryError e){
			Stabilizer.getInstance().memoryError(e, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	
	public void updateUIFromWidget(){
		updateFrameworkUI();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// Only the three regional preference keys trigger a rebuild. Other keys and a null key are
		// ignored.
		try{

			// Filter changes and let's see if we need to do anything while we are alive
			if ((key != null) && ((key.equals(getResources().getString(R.string.autodetect_region_key))) || 
					 (key.equals(getResources().getString(R.string.regional_content_preferences_key))) ||
					 (key.equals(getResources().getString(R.string.edit_regional_content_preferences_key))))) {
					
				Util.logPM("HomePanel: Regional preference " + key + " changed. Reload.");
				cleanWorkspace();
				loadHomeScreenContents();
			}
		}
		catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, this); 
		}
		catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	/**
	 * Shows a resize view so that we can resize the widget
	 * @param widget the widget to be resized
	 */
	protected void resizeWidget(View widget, ClaystoneIntent intent){
		
		try{
			
			if(mWorkspace != null){
				
				mIsWidgetEditMode = true;

				// The widget's tag must be its HomeScreenItemInfo, as set in addItemToLayout. Its
				// cellX/cellY/spanX/spanY are changed in place while resizing and saved by
				// stopWidgetResize.
				mEditingAppWidget = (HomeScreenItemInfo)widget.getTag();
				mEditingIntent = intent;
				CellLayout cellLayout = mWorkspace.getCellLayout();
				// Cell size in pixels is the workspace size minus the layout padding, divided by
				// the cell count. Integer division drops the remainder: a width of 482 with no
				// padding and 4 columns gives 120, and the last 2 pixels are not part of any cell.
				int BLOCK_WIDTH = (mWorkspace.getWidth() - cellLayout.getLeftPadding() - cellLayout.getRightPadding()) / cellLayout.getCountX();
				int BLOCK_HEIGHT = (mWorkspace.getHeight() - cellLayout.getBottomPadding() - cellLayout.getTopPadding()) / cellLayout.getCountY();
				final int minw = BLOCK_WIDTH;
				final int minh = BLOCK_HEIGHT;
				mScreensEditor = new ResizeViewHandler(this);
	
				// Setup and posicionate editor view
				int width = mEditingAppWidget.spanX * BLOCK_WIDTH;
				int height = mEditingAppWidget.spanY * BLOCK_HEIGHT;
				Rect screenRect;
				screenRect  = new Rect(0, 0, mWorkspace.getWidth(), mWorkspace.getHeight());
				final int x = mEditingAppWidget.cellX * BLOCK_WIDTH;
				final int y = mEditingAppWidget.cellY * BLOCK_HEIGHT;
	
				// Position them in grid positon but true size
				final int[] spans = new int[]{1,1};
				final int[] position = new int[]{1,1};
				final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) widget.getLayoutParams();	
				RectF widgetRect = new RectF(x, y, x+width, y+height);
	
				// Move the resize borders according to the alignment rules
				mScreensEditor.setup(null, screenRect, widgetRect, false, false,  minw, minh-10);	
				mDragLayer.addView(mScreensEditor);
				mScreensEditor.setOnValidateSizingRect(new ResizeViewHandler.OnSizeChangedListener() {
	
					@Override
					public void onTrigger(RectF r) {
						
						if(r != null){
			
							// Snaps the dragged rectangle to whole cells before it is drawn. With
							// minw = 120, left = 170 gives round(1.42) = 1, so tx = 120, and width
							// = 250 gives round(2.08) = 2, so the width becomes 240. A width of 40
							// rounds to 0 and is raised to 1, so the box is never narrower than
							// one cell.
							int txi = Math.round(r.left/minw);
							float tx = txi * minw;
							int tyi = Math.round(r.top/minh);
							float ty = tyi * minh;
							int tswi = Math.max(Math.round(r.width()/minw), 1);
							float tsw = tswi * minw;
							int tshi = Math.max(Math.round(r.height()/minh), 1);
							float tsh = tshi * minh;
							r.set(tx, ty, tx+tsw, ty+tsh);
						}
					}					
				});
				
				final Rect checkRect = new Rect();
				mScreensEditor.setOnSizeChangedListener(new ResizeViewHandler.OnSizeChangedListener() {
	
					@Override
					public void onTrigger(RectF r) {
						if(MainActivity.getInstance().cancelGestureInterception()){
							
							// Find out sizes and positions
							int[] tmpspans= new int[]{Math.max(Math.round(r.width()/minw), 1),Math.max(Math.round(r.height()/minh), 1)};
							int[] tmpposition = new int[]{Math.round(r.left/minw), Math.round(r.top/minh)};				
							// checkRect is in cell units, not pixels, so it can be compared with
							// the x/y/spanX/spanY cell values stored in each item's extras.
							checkRect.set(tmpposition[0], tmpposition[1], tmpposition[0]+tmpspans[0], tmpposition[1]+tmpspans[1]);
	
							// Check for occupied area. Exclude resizing widget
							boolean isOccupied = ocuppiedArea(mEditingIntent, checkRect);
							if(!isOccupied)
								mScreensEditor.setColliding(false);
							else
					        	mScreensEditor.setColliding(true);
							// Resize, but only when NOT colliding
							if((tmpposition[0] != position[0]  || tmpposition[1] != position[1] || tmpspans[0] != spans[0] || tmpspans[1] != spans[1]) && isOccupied == false){						
								
								// Set new position and size
								position[0] = tmpposition[0];
								position[1] = tmpposition[1];
								spans[0] = tmpspans[0];
								spans[1] = tmpspans[1];						
								
								lp.cellX = position[0];
								lp.cellY = position[1];
								lp.cellHSpan = spans[0];						
								lp.cellVSpan = spans[1];
								widget.setLayoutParams(lp);
	
								// Update internal variables
								mEditingAppWidget.cellX = lp.cellX;
								mEditingAppWidget.cellY = lp.cellY;
								mEditingAppWidget.spanX = lp.cellHSpan;
								mEditingAppWidget.spanY = lp.cellVSpan;
								widget.setTag(mEditingAppWidget);
							}
						}
					}			
				});
			}
		}
		catch(OutOfMemoryError e)
		{
			Stabilizer.getInstance().memoryError(e, this); 
		}
		catch(Throwable e){
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	/**
	 * Ends the widget resize, saves the new size and position and removes the resize view
	 */
	public void stopWidgetResize(){
		
		try{
			
			// The cell values are written back into the intent extras as strings, in the same keys
			// loadHomeScreenContents parses, before the database update. The editor view is then
			// removed whether or not an intent was being edited.
			mIsWidgetEditMode = false;
			if (mEditingIntent != null) {
				Bundle bundle = mEditingIntent.getExtras();
				bundle.putString("spanX", "" + mEditingAppWidget.spanX);
				bundle.putString("spanY", "" + mEditingAppWidget.spanY);
				bundle.putString("x", "" + mEditingAppWidget.cellX);
				bundle.putString("y", "" + mEditingAppWidget.cellY);
				mEditingIntent.putExtras(bundle);
				
				// Update database
				HomeScreenModel.updateItemInDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, mEditingIntent);
				mEditingIntent = null;
			}
			if(mScreensEditor != null){
				mDragLayer.removeView(mScreensEditor);
				mScreensEditor = null;
			}
		}
		catch(OutOfMemoryError oe){
			Stabilizer.getInstance().memoryError(oe, this); 
		}
		catch(Throwable e){
				Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}			
	}
	
	/**
	 * 
	 * @param ignoreIntent - the item being moved
	 * @param rect the position being moved to
	 * @return True if there's a collision
	 */
	boolean ocuppiedArea(ClaystoneIntent ignoreIntent, Rect rect){
		
		if(ignoreIntent != null && rect != null){
			try{
				
				// Run throgh all widgets, but ingnore the one moved
				Rect r = new Rect();		
				// If parsing an item throws, the error is reported and the method falls through to
				// false, so the area counts as free.
				for(ClaystoneIntent intent : mIntentList){
					
					// Ignore the widget being moved
					boolean intentFound = intent.equals(ignoreIntent);
					if(intentFound == false){
						
						// Parse info out
						Bundle bundle = intent.getExtras();
						String x_str = bundle.getString("x");
						String y_str = bundle.getString("y");
						String spanX_str = bundle.getString("spanX");
						String spanY_str = bundle.getString("spanY");
			
						int x = Util.parseInteger(x_str);
						int y = Util.parseInteger(y_str);
						int spanX = Util.parseInteger(spanX_str);
						int spanY = Util.parseInteger(spanY_str);
						
						// Check if it collides
						r.set(x, y, x + spanX, y + spanY);
						// Rect.intersect treats edges that only touch as no overlap. Cells [0,1)
						// and [1,2) share edge 1 and do not collide. When it returns true it also
						// shrinks rect to the overlap, which is why the caller resets checkRect
						// with set() on every trigger.
						if(rect.intersect(r))
							return true;
					}
				}
			}
			catch(OutOfMemoryError e)
			{
				Stabilizer.getInstance().memoryError(e, this); 
			}
			catch(Throwable e){
				Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
			}			
		}
		return false;
	}
	
	/**
	 * Removes an HomeScreenItemInfo from the home screen model
	 * @param item
	 */
	private void removeDesktopItem(HomeScreenItemInfo item){
		
			// Remove object from home screen info
			mHomeScreenModel.removeDesktopItem(item);
	}
	
	/**
	 * Loads home screen list of items into the workspace
	 */
	private void loadHomeScreenContents(){
			
		// Obtain list of icons to recreate
		mIntentList = mHomeScreenModel.loadHomeScreenContents(mCurrentIntent.getNodeId());
		
		// Reattach every item to the layout
		Util.logPM("HomePanel: " + mCurrentIntent.getTitle() + "(node = " + mCurrentIntent.getNodeId() + ")");
		for(ClaystoneIntent intent : mIntentList){		
				
			// Parse relevant info
			Bundle bundle = intent.getExtras();
			String x_str = bundle.getString("x");
			String y_str = bundle.getString("y");
			String spanX_str = bundle.getString("spanX");
			String spanY_str = bundle.getString("spanY");
			
			int[] xy = new int[2];
			int x = Util.parseInteger(x_str);
			int y = Util.parseInteger(y_str);
			int spanX = Util.parseInteger(spanX_str);
			int spanY = Util.parseInteger(spanY_str);
				
			// Check for free space
			if(isWidget(intent)){
				// On reload the free-space search only decides whether the item is shown. The item
				// is always placed at its stored x/y, not at the slot found.
				if (findSlot(mAddItemCellInfo, xy, spanX, spanY)) 
					addItemToLayout(x, y, spanX, spanY, intent);
			}
			else{
				if(findSingleSlot(mAddItemCellInfo))
					addItemToLayout(x, y, spanX, spanY, intent);
			}
		}
	}	
	
	private void addWidget(Intent data){
		
        // The picker result carries the id allocated in WIDGET_ADD and, for an in-app entry, the
        // CLAYSTONE_WIDGET extra copied from the chosen custom entry.
        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        String claystoneWidget = data.getStringExtra(CLAYSTONE_WIDGET);
        ClaystoneWidgets.Widgets widget = ClaystoneWidgets.Widgets.getWidgetByName(claystoneWidget);
        if (widget != null) {
            // In-app widgets are not hosted by the AppWidgetHost, so the id allocated for the
            // picker is released right away.
            mAppWidgetHost.deleteAppWidgetId(appWidgetId);
    		addClaystoneWidgetToDatabase(widget);
        } else {
	        AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
	        // A provider with a configure activity gets that activity first, and its result
	        // returns as REQUEST_CREATE_APPWIDGET. Without one, the pick result is passed straight
	        // to the same branch, so in both cases the data is only stored in mNewWidgetIntent and
	        // added on resume.
	        if (appWidget.configure != null) {
	
	            // Launch over to configure widget, if needed
	            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
	            intent.setComponent(appWidget.configure);
	            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
	        } else {
	            // Otherwise just add it
	            onActivityResult(REQUEST_CREATE_APPWIDGET, RESULT_OK, data);
	        }
        }
    }
	
	/**
	 * Adds a new Android widget to the database and the screen
	 * @param data
	 */
	private void addWidgetToDatabase(Intent data){
		
		// Retrive widget id
		int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		
		// Detrmine the width required to span the desired number of cells
		CellLayout layout = mWorkspace.getCellLayout();
		int maxSpanX = layout.getCountX();
		int maxSpanY = layout.getCountY();
		int[] spans = layout.rectToCell(appWidgetInfo.minWidth, appWidgetInfo.minHeight);
		mAddItemCellInfo = mWorkspace.findAllVacantCellsFromModel();
		CellLayout.CellInfo cellInfo = mAddItemCellInfo;
		// Spans are clamped to the grid. A provider needing 5 columns on a 4-column grid gets
		// spanX = 4.
		int spanX = spans[0] > maxSpanX ? maxSpanX : spans[0];
		int spanY = spans[1] > maxSpanY ? maxSpanY : spans[1];
		// xy starts at the long-pressed cell when one was recorded, otherwise at 0,0. The recorded
		// position is reset to -1 so it applies to one add only.
		int[] xy = new int[2];
		
		// Selected free space
		if (mLastClickedX != -1) {
			xy[0] = mLastClickedX;	// User pressed on the empty place
			mLastClickedX = -1;
		}
		if (mLastClickedY != -1) {
			xy[1] = mLastClickedY;	// User pressed on the empty place
			mLastClickedY = -1;
		}
		// When no slot is free, the widget is not dropped but moved to a new panel through
		// createNewPanel.
		boolean validSpace = findSlot(cellInfo, xy, spanX, spanY);
		
		// Create generic icon
		ClaystoneIntent intent = new ClaystoneIntent();
		intent.setClassName(appWidgetInfo.provider.getClassName());
		intent.setPackageName(appWidgetInfo.provider.getPackageName());
		intent.setTitle(appWidgetInfo.label);
		intent.setId("" + appWidgetId);
		
		Bundle bundle = new Bundle();
		bundle.putString("spanX", "" + spanX);
		bundle.putString("spanY", "" + spanY);
		bundle.putString("isWidget", "true");		
		
		// Valid space?
		if (validSpace) {
			bundle.putString("x", "" + xy[0]);
			bundle.putString("y", "" + xy[1]);
		
			intent.putExtras(bundle);
			
			// Add new item to database and screen
			HomeScreenModel.addItemToDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent, mCurrentIntent.getNodeId());
			addItemToLayout(xy[0], xy[1], spanX, spanY, intent);
		}
		
		else {
			
			// Prepare intent for another panel
			createNewPanel(intent, bundle);
		}
		
		// Close the menu since we cannot now add any more items. The space is full 
		closeContextMenu();
	
		updateFrameworkUI();
    }
	

	/**
	 * Adds a new Claystone widget to the database and the screen
	 * @param widget
	 */
	private void addClaystoneWidgetToDatabase(ClaystoneWidgets.Widgets widget){
		
		// Get the size
		HomeScreenItemInfo info = widget.createInfoInstance();
		int spanX = info.spanX;
		int spanY = info.spanY;
		int[] xy = new int[2];
		
		// User long-press on a free space and has selected "Add Item" menu command?
		if (mLastClickedX != -1) {
			xy[0] = mLastClickedX;
			mLastClickedX = -1;
		}
		if (mLastClickedY != -1) {
			xy[1] = mLastClickedY;
			mLastClickedY = -1;
		}
		mAddItemCellInfo = mWorkspace.findAllVacantCellsFromModel();
		CellLayout.CellInfo cellInfo = mAddItemCellInfo;
		boolean validSpace = findSlot(cellInfo, xy, spanX, spanY);
		
		// Create generic icon
		ClaystoneIntent intent = new ClaystoneIntent();
		intent.setTitle(getString(widget.getTitleId()));
		intent.setClassName(widget.getClassName());
		intent.setPackageName(widget.getPackageName());
		intent.setId("" + UUID.randomUUID().toString());
		
		Bundle bundle = new Bundle();
		bundle.putString("spanX", "" + spanX);
		bundle.putString("spanY", "" + spanY);
		bundle.putString("isWidget", "true");		
		
		// Valid space?
		if (validSpace) {
			bundle.putString("x", "" + xy[0]);
			bundle.putString("y", "" + xy[1]);
		
			intent.putExtras(bundle);
			
			// Add new item to database and screen
			HomeScreenModel.addItemToDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent, mCurrentIntent.getNodeId());
			addItemToLayout(xy[0], xy[1], spanX, spanY, intent);
		}
		
		else {
			
			// Prepare intent for another panel
			createNewPanel(intent, bundle);
		}
		
		// Close the menu since we cannot now add any more items. The space is full 
		closeContextMenu();
	
		updateFrameworkUI();
    }
	
	
	/**
	 * Add a new icon to the database
	 * @param intent
	 */
	private void addShortcutToDatabase(ClaystoneIntent intent){
		
		int spanX = SHORTCUT_SPAN_X, spanY = SHORTCUT_SPAN_Y;
		// findSingleSlot writes the free cell into mAddItemCellInfo, which is read just below. A
		// recorded long-press cell then overrides it.
		mAddItemCellInfo = mWorkspace.findAllVacantCellsFromModel();
		boolean validSpace = findSingleSlot(mAddItemCellInfo);
		int x = mAddItemCellInfo.cellX;
		int y = mAddItemCellInfo.cellY;		
		
		// User long-press on a free space and has selected "Add Item" menu command?
		if (mLastClickedX != -1) {
			x = mLastClickedX;
			mLastClickedX = -1;
		}
		if (mLastClickedY != -1) {
			y = mLastClickedY;
			mLastClickedY = -1;
		}
		// Existing extras are kept, and only the placement keys and the isWidget flag are
		// overwritten.
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			bundle = new Bundle();			
		bundle.putString("spanX", "" + spanX);
		bundle.putString("spanY", "" + spanY);
		bundle.putString("isWidget", "false");	
		
		// Valid space is found ...
		if (validSpace) {			
			bundle.putString("x", "" + x);
			bundle.putString("y", "" + y);
			intent.putExtras(bundle);
			
			// Add new item to database and screen
			intent.setId(intent.getId());
			HomeScreenModel.addItemToDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent, mCurrentIntent.getNodeId());
			addItemToLayout(x, y, spanX, spanY, intent);
		}
		else {
			
			// Prepare intent for another panel
			createNewPanel(intent, bundle);
		}
		
		// Close the menu since we cannot now add any more items. The space is full 
		closeContextMenu();
	
		updateFrameworkUI();
	}
	
    /**
     * Adds an item to a specific cell in the master shortcut presenter..
     * also creates a shortcut object
     * @param x
     * @param y
     * @param intent
     */
    private void addItemToLayout(int x, int y, int maxSpanX, int maxSpanY, ClaystoneIntent intent){
    	    	
    	if(intent != null){   	
	
    		HomeScreenItemInfo itemInfo = new HomeScreenItemInfo();
    		itemInfo.spanX = maxSpanX;
    		itemInfo.spanY = maxSpanY;
    		itemInfo.cellX = x;
    		itemInfo.cellY = y;
    		itemInfo.intent = intent;
    		
	    	View itemView;
	    	if(isWidget(intent)){
				// For Android widgets the intent id is the numeric widget id stored by
				// addWidgetToDatabase. For in-app widgets the id is a UUID string, and the parsed
				// value appears only in the log.
				int appWidgetId = Util.parseInteger(intent.getId());
				ClaystoneWidgets.Widgets widget = ClaystoneWidgets.Widgets.getWidgetByClassName(intent.getClassName());
	        	if (widget != null) {
	        		Util.logPM("           Claystone Widget: " + intent.getTitle() + " (" + appWidgetId + ")");
	        		itemInfo = widget.createInfoInstance();
	        		itemInfo.spanX = maxSpanX;
	        		itemInfo.spanY = maxSpanY;
	        		itemInfo.cellX = x;
	        		itemInfo.cellY = y;
	        		itemInfo.intent = intent;
	        		itemInfo.homeScreenActivity = this;
	        		itemView = widget.createView();
	        		if (itemView != null) {
	        			((BaseClaystoneWidget) itemView).setWidgetItemInfo(itemInfo);
			        	itemInfo.view = itemView;
			     		itemInfo.view.setTag(itemInfo);
	        		}
	        	} else {
		    		Util.logPM("           Android Widget: " + intent.getTitle() + " (" + appWidgetId + ")");
					AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
					itemView = mAppWidgetHost.createView(this, appWidgetId, appWidgetInfo);
					// Returns before registering in the model, so a widget whose view cannot be
					// created is left off both the model and the layout.
					if (itemView == null) {
						Util.logPM("ShowHomeScreenActivity.addItemToLayout - unable to create view for Android widget");
						return;
					}
					itemView.setId(appWidgetId);
			        itemInfo.view = itemView;
			    	itemInfo.view.setTag(itemInfo);
					((AppWidgetHostView) itemInfo.view).setAppWidget(appWidgetId, appWidgetInfo);
					if (appWidgetInfo != null) {
						appwidgetReadyBroadcast(appWidgetId, appWidgetInfo.provider);	// Tell the widget we exist
					}
	        	}
	    	}
	    	else{
	    		Util.logPM("           Shortcut: " + intent.getTitle());
	    		itemView = createShortcutView(intent);
		    	itemInfo.view = itemView;
		     	itemInfo.view.setTag(itemInfo);
	    	}		
		    // Register object in the home screen info
		    mHomeScreenModel.addDesktopItem(itemInfo);
			// The item is registered in the model before it is laid out, so lookups by intent can
			// find it once it is visible.
			mWorkspace.addToLayout(itemView, x, y, maxSpanX, maxSpanY);
    	}
    }
    
    private void appwidgetReadyBroadcast(int appWidgetId, ComponentName cname)
    {
        // The broadcast is sent to the provider component only, with the widget id under both
        // extra keys.
        Intent ready = new Intent("mobi.intuitit.android.hpp.ACTION_READY")
        			.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId)	/* compliance */
        			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)				/* android default */
        			.putExtra("mobi.intuitit.android.hpp.EXTRA_API_VERSION", 2)				/* this is second version */
        			.setComponent(cname);								/* set component if single package serve different app providers */
        sendBroadcast(ready);
    }    
    
    /**
     * Places the item at the first cell of a new panel and keeps it in mPendingIntent. It then
     * stores a panel entry flagged isNewPanel, which onItemAddedToDatabase uses to move the
     * pending item into that panel and open it.
     */
    private void createNewPanel(ClaystoneIntent intent, Bundle bundle) {
    	
		// Set the new position, set parameter and continue with panel creation
		bundle.putString("x", "" + NEW_PANEL_FIRST_ITEM_X);
		bundle.putString("y", "" + NEW_PANEL_FIRST_ITEM_Y);
		intent.putExtras(bundle);
			
		// Save it to be addess when the new panel is loaded
		mPendingIntent = intent;
		
		// Create a new panel intent and set its data
		ClaystoneIntent panelIntent = new ClaystoneIntent();
		panelIntent.setClassName("com.galtalor.apps.homescreen.ShowHomeScreenActivity");	
		panelIntent.setId("" + UUID.randomUUID().toString());
		panelIntent.setStackId("HOME_SCREEN");
		panelIntent.setTitle("homescreen_new_name");
		Bundle pbundle = new Bundle();
		// Only panels created here carry this flag. Panels from the PANEL_ADD menu entry are
		// opened directly and never take a pending item.
		pbundle.putString("isNewPanel", "true");
		panelIntent.putExtras(pbundle);
		
		// Add new item to database and open it on add
		HomeScreenModel.addItemToDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, panelIntent, ClaystoneDatabaseHelper.ROOT_NODEID);
    }
    
    /**
     * Generates a shortcut icon view
     * @param intent item the icon is created for
     * @return
     */
    private View createShortcutView(ClaystoneIntent intent){
    	
    	// Get and set the icon
    	if (intent.getType() == 102  && !intent.useInternalIcon() 
    			&& intent.getDrawable() == null) {
    		// Only items of type 102 that do not use the internal icon and have no drawable yet
    		// get the external application icon. Every other item loads a bitmap.
    		intent.setDrawable(BitmapUtil.getExternalApplicationIconAsDrawable(this, intent));
    	} else {
        	intent.setBitmap(BitmapUtil.getBitmap(this, intent));		
    	}
    	ArrayList<ClaystoneIntent> singleItemList = new ArrayList<ClaystoneIntent>();
		singleItemList.add(intent);
    	
		// Pick the icon layout for the orientation
    	int iconLayout;
    	int orentation = Prefs.mOrientation;
    	// An orientation value of 0 selects the landscape icon layout.
    	if(orentation == 0)
    		iconLayout = R.layout.icon_land;
    	else
    		iconLayout = R.layout.icon;
    	// The adapter builds the single icon view at position 0 from a one-item list.
    	final View view = new ClaystoneIntentAdapter(this, iconLayout, singleItemList).getView(0, null, null);
	    if (view != null) {
	    	view.setOnClickListener(this.new ShortcutLauncher(intent));
	    }
    	return(view);    	
    }
    
    /**
     * Searches for free space for the given span
     * @param cellInfo
     * @param xy
     * @param spanX
     * @param spanY
     */
    private boolean findSlot(CellLayout.CellInfo cellInfo, int[] xy, int spanX, int spanY){
    	
		boolean validSpace = true;
		// The cached vacant-cell snapshot is tried first. Only if it has no room is a fresh
		// vacancy map taken from the workspace. A null cellInfo counts as space found without any
		// search.
		if (cellInfo != null && !cellInfo.findCellForSpan(xy, spanX, spanY)) {
			
			boolean[]out = (boolean[]) null;			
			boolean occ = mWorkspace.findAllVacantCells(out).findCellForSpan(xy, spanX, spanY);
			if(!occ){
				validSpace = false;
				Util.showMessage(this, getString(R.string.widgets_out_of_space));
			}
		}
		return validSpace;		
    }

    /**
     * Search for space to add an icon
     * @param cellInfo
     * @return true if space is found, otherwise false
     */
    private boolean findSingleSlot(CellLayout.CellInfo cellInfo){

		// Returns true when a 1x1 slot was found, and writes that cell into cellInfo for the
		// caller to read.
		boolean isOccupied = true;
		int[] xy = new int[2];
		boolean validSpace = findSlot(cellInfo, xy, 1, 1);
		if (validSpace) {
			cellInfo.cellX = xy[0];
			cellInfo.cellY = xy[1];
		}
		else
			isOccupied = false;
		return isOccupied;
    }
    
    /**
     * PopUp the panel close warning and cleanbvup alartbox after the user response
     */
    private void confirmPanelClose(){
    
	    // The builder is reused while a confirmation is open and dropped after either answer, so
	    // the next close builds it fresh.
	    if (mAlertbox == null)
	    	mAlertbox = new AlertDialog.Builder(this);
		mAlertbox.setMessage(getResources().getString(R.string.widgets_close_panel_message));			   
		mAlertbox.setPositiveButton(getResources().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener() {

		   public void onClick(DialogInterface arg0, int arg1) {  
		    	
				try{
			    	// Panel itself must be deleted from database to provide for permanent data integrity
					// The object data will be deleted in a subsequent deletedFromDatabaseEvent
					HomeScreenModel.deleteItemFromDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, mCurrentIntent);
					// The panel row is deleted before finishing. Its contents are removed later
					// when the database deleted event arrives.
					finish();
					
					// Close menu, cleanup and exit
					closeContextMenu();	
					arg0.cancel();
					mAlertbox = null;
				}
				catch(OutOfMemoryError e){
					Stabilizer.getInstance().memoryError(e, ShowHomeScreenActivity.this); 
				}
				catch(Throwable e){
					Stabilizer.getInstance().fatalException(e, ShowHomeScreenActivity.this, R.string.base_activity_fatal_exception);
				}
		   }
		  });
			   
		  mAlertbox.setNegativeButton(getResources().getString(R.string.text_no), new DialogInterface.OnClickListener(){
			
			  public void onClick(DialogInterface arg0, int arg1) {
			   
				  try{			   
					   arg0.cancel();
					   mAlertbox = null;
				  }
				  catch(OutOfMemoryError e){
					  Stabilizer.getInstance().memoryError(e, ShowHomeScreenActivity.this); 
				  }
				  catch(Throwable e){
					  Stabilizer.getInstance().fatalException(e, ShowHomeScreenActivity.this, R.string.base_activity_fatal_exception);
				  }
			   }
		  });
	
		  // Show
		  mAlertbox.show();    
    }
    
    /**
     * Tests if a ClaystoneItem is a widget
     * @param item
     * @return
     */
    private Boolean isWidget(ClaystoneIntent item){
    	
    	// Only the exact string "true" in the isWidget extra marks a widget. A missing bundle, a
    	// missing key or a null item means not a widget.
    	Boolean isWidget = false;
    	if(item != null){
			Bundle bundle = item.getExtras();
			if (bundle != null) {
				String value = bundle.getString("isWidget");
				if((value != null) && (value.compareTo("true") == 0))
					isWidget = true;
			}    		
    	}
    	return isWidget;
    }
    
    /**
     * Cleans the contents of the workspace
     */
    private void cleanWorkspace(){
    	
    	// Walks the current mIntentList, so it must run before loadHomeScreenContents replaces the
    	// list.
    	for(ClaystoneIntent intent : mIntentList){
    		View view = mWorkspace.findViewByClaystoneIntent(intent);
    		mWorkspace.removeFromLayout(view);
    		HomeScreenItemInfo itemInfo = mHomeScreenModel.findDesktopItemByIntent(intent);
    		removeDesktopItem(itemInfo); 
    	}
    }  

    /**
     * Tests if the intent is a hierarchy folder
     */
	@Override
	public Boolean isFolder(ClaystoneIntent intent) {
		
		Boolean isFolder = false;
		// Only ShowHierarchyActivity items count as folders.
		if((intent.getClassName() != null) && (intent.getClassName().compareTo("com.galtalor.apps.hierarchy.ShowHierarchyActivity") == 0))
			isFolder = true;
		return isFolder;
	}    

	/**
	 * Generic onClickListener. It handles some generic hierarchy items from this tree 
	 */
		private class ShortcutLauncher implements View.OnClickListener {

			private ClaystoneIntent mIntent;
			
			public ShortcutLauncher(ClaystoneIntent intent) {
		    	mIntent = intent;
			}

	        @Override
	        public void onClick(View v) {
				
				// External files go to the file launcher. Implicit intents and intents naming a
				// package start an external activity. Everything else starts inside the app, with
				// the clicked view passed along.
				try{		
					
					// What kind of object it is
					if (mIntent.isExternalFile())
						IntentManager.launchExternalFile(mIntent);
					else
						if ((mIntent.isImplicitIntent()) || (mIntent.getPackageName() != null))
							IntentManager.startExternalActivity(mIntent);
						else
							IntentManager.startLocalActivity(mIntent, v);
				}
				catch(OutOfMemoryError oe){
					Stabilizer.getInstance().memoryError(oe, ShowHomeScreenActivity.this); 
				}
				catch(Throwable e){
					Stabilizer.getInstance().fatalException(e, ShowHomeScreenActivity.this, R.string.base_activity_fatal_exception);
				}			
	        }
		}

}
