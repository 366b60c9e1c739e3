/*
 * Shows one folder of a content hierarchy that ClaystoneDatabaseHelper stores, as a grid or a
 * list, and lets the user add, edit, cut, paste and remove folders, items, feeds and web pages
 * from a context menu. Changes move in one direction. A menu choice opens a dialog, and the
 * dialog's callback builds or changes a ClaystoneIntent and hands it to the helper. The helper
 * then reports through onItemAdded, onItemInserted, onItemDeleted or onItemUpdated, and those
 * calls patch or reload the inherited mIntentList and rebuild the adapter. Menu positions and
 * dialog array indexes point straight into mIntentList, so they are only meaningful while the list
 * matches what is on screen. The activity becomes the helper's listener in onCreate and calls
 * removeListener in onDestroy.
 */
package com.galtalor.apps.hierarchy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.dialog.AddApplicationDialog;
import com.galtalor.framework.dialog.AddFeedDialog;
import com.galtalor.framework.dialog.AddFolderDialog;
import com.galtalor.framework.dialog.AddItemDialog;
import com.galtalor.framework.dialog.BaseIntentListDialog;
import com.galtalor.framework.dialog.FeedOrWebDialog;
import com.galtalor.framework.dialog.SetRegionDialog;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.ClaystoneClipboard;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.view.ClaystoneGridView;

import java.util.ArrayList;

/**
 * Implements each dialog listener so the dialogs can call back here, the database listener to
 * learn of changes the helper makes, and the preference listener to reload when regional settings
 * change.
 */
public class ShowHierarchyActivity extends BaseFolderActivity implements
AddFolderDialog.FolderDialogListener, FeedOrWebDialog.FeedOrWebDialogListener, BaseIntentListDialog.ItemDialogListener,
SetRegionDialog.SetRegionDialogListener, ClaystoneDatabaseHelper.DatabaseListener,
SharedPreferences.OnSharedPreferenceChangeListener {
   /**
    * The view type constants are stored as a string under the "viewType" extra of mCurrentIntent.
    * The view-options dialog also uses them as positions in R.array.hierarchy_view_options, so
    * their values must follow that array's order.
    */
   private static final int   GRID_VIEW                 = 0;
   private static final int   LIST_VIEW                 = 1;
   private static final int   TEXT_ONLY                 = 2;

   /* Context menu options */
   private static final int   FOLDER_ADD                = 1;
   /**
    * These are menu item ids matched in onContextItemSelected. An unmatched id is passed to the
    * superclass, so none of them may equal an id the base menu uses, such as COPY_ITEM.
    */
   private static final int   FOLDER_REMOVE             = 2;
   private static final int   FOLDER_EDIT               = 3;
   private static final int   ITEM_ADD                  = 4;
   private static final int   ITEM_REMOVE               = 5;
   private static final int   ITEM_PASTE                = 6;
   private static final int   ITEM_CUT                  = 7;
   private static final int   DEBUG_LOCK_TOGGLE         = 8;
   private static final int   FEED_ADD                  = 10;
   private static final int   FEED_EDIT                 = 11;
   private static final int   WEBPAGE_ADD               = 12;
   private static final int   WEBPAGE_EDIT              = 13;
   private static final int   APPLICATION_ADD           = 14;
   private static final int   VIEW_OPTIONS              = 15;
   private static final int   SET_REGION                = 16;

   /**
    * onCreate compares the incoming path with this string to detect the top-level folder.
    */
   public static String       CONTENT_ROOT              = "ContentRoot";
   /**
    * Describes the folder being shown. Its node id decides which helper callbacks concern this
    * screen, and its extras hold the chosen view type.
    */
   private ClaystoneIntent           mCurrentIntent;
   private ClaystoneIntentAdapter    mAdapter             = null;
   private ClaystoneDatabaseHelper   mHelper;
   private ClaystoneGridView         mHomeGrid;
   /**
    * Set by a long click on empty grid space just before the context menu opens.
    * onCreateContextMenu reads it to leave out the item-specific entries and then resets it.
    */
   private boolean            mIsHomeGridEmptySpaceLongClick = false;
   /**
    * Set right before a view-type change is written. onItemUpdated then only rebuilds the adapter
    * instead of reloading, and clears the flag.
    */
   private Boolean            mIsViewUpdating = false;
   /**
    * When true, load goes through filter instead of taking the helper's list as it is.
    */
   private Boolean			  mIsContentRoot = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      try {
         // Create base body view 
         super.onCreate(savedInstanceState);
         setContentView(R.layout.folder);

         // The launching intent supplies the folder's node id, path and title.
         mCurrentIntent = getOriginalIntent();
         Util.logPM("Hierarchy: " + mCurrentIntent.getTitle() + "(node = " + mCurrentIntent.getNodeId() + ")");
         
         // Registered here and unregistered in onDestroy so that regional preference changes
         // reload this folder while the activity exists.
         PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

         // The root folder gets the helper's root node id and a localized path. Folders created
         // inside it later build their paths from this localized name.
         if(mCurrentIntent.getPath().compareTo(CONTENT_ROOT) == 0) {
            mCurrentIntent.setNodeId(ClaystoneDatabaseHelper.ROOT_NODEID); 
            mCurrentIntent.setPath(getResources().getString(R.string.hierarchy_root_name));
            mIsContentRoot = true;
         }
         
         mHomeGrid = (ClaystoneGridView)findViewById(R.id.grid);
         // The listeners, the helper link and the first load all need the grid, so they are only
         // set up when the layout contains it.
         if(null != mHomeGrid) {
            mHomeGrid.setEmptySpaceClickable(true);
            mHomeGrid.setOnItemClickListener(new ItemLauncher());
            mHomeGrid.setOnEmptySpaceListener(new EmptySpaceListener(this));
            registerForContextMenu(mHomeGrid);

            // The helper must be assigned before load, because load reads the hierarchy from it.
            mHelper = ClaystoneDatabaseHelper.getInstance();
            mHelper.setListener(this);
            
            /* Create view */
            load();
            updateFrameworkUI();
            
            animate(mHomeGrid);
         }
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch( Throwable e )  {
         Stabilizer.getInstance().fatalException( e, this, R.string.base_activity_fatal_exception );
      }
   }

   @Override
   public void onDestroy() {
      try{
         // Undoes the preference registration from onCreate.
         PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
         if (mHomeGrid != null) {
            mHomeGrid.destroy();
            mHomeGrid = null;
         }
         // Detaches from the helper so it stops sending database callbacks to this finishing
         // activity.
         mHelper.removeListener(this);
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }     
      catch(Throwable e){
         Stabilizer.getInstance().report(e);
      }
      
      // The superclass teardown sits outside the try, so it runs even when the cleanup above
      // fails.
      super.onDestroy();
   }
   
   @Override
   public void onMemoryCleanupComplete() {
      try {
         super.onMemoryCleanupComplete();
         // Reloads the list after a memory cleanup. If memory runs out again, a folder error
         // message is shown instead of the memory-error path.
         load();
      } catch (java.lang.OutOfMemoryError e) {
         showFolderError(getResources().getString(R.string.hierarchy_load_error), "");
      } catch (Throwable t) {
         Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
         ContextMenu.ContextMenuInfo menuInfo) {
      try{
         // The menu is cleared before the superclass fills in its entries, so they are rebuilt
         // fresh on each opening.
         menu.clear();
         super.onCreateContextMenu(menu, v, menuInfo);

         // Without a database, only the superclass entries remain and nothing can be edited.
         if(mHelper.isUsingDatabase()){
            // After an empty-space long click there is no item under the finger, so the item
            // branch is skipped and the flag is reset for the next opening.
            if(!mIsHomeGridEmptySpaceLongClick){
               AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

               ClaystoneIntent selected = null;
               // The bounds check keeps a stale position from indexing past the list. In that case
               // selected stays null and only the general entries are added.
               if(info != null && info.position < mIntentList.size())
                  selected = mIntentList.get(info.position);

               if (null != selected) {
                  // Drop entries of the base menu that don't apply to folders
                  if(isFolder(selected)) {
                     menu.removeItem(COPY_ITEM);
                     menu.removeItem(ADD_TO_LAUNCHBAR);
                     menu.removeItem(ADD_TO_FAVORITES);
                  }

                  // A locked entry gets no remove, edit, cut or set-region entries. It can still
                  // receive paste and the add entries below.
                  if(!selected.isLocked()) {
                     if(isFolder(selected)){
                        menu.add(0, FOLDER_REMOVE, 5, R.string.hierarchy_removefolder);
                        menu.add(0, FOLDER_EDIT, 6, R.string.hierarchy_editfolder);
                     }
                     else{
                        menu.add(0, ITEM_CUT, 1, R.string.hierarchy_cut);
                        menu.add(0, ITEM_REMOVE, 5, R.string.hierarchy_removeitem);
                     }
                     
                     // The feed and web-page edit entries depend on which activity class the entry
                     // launches. A null class name adds neither of them.
                     if (null != selected.getClassName()) {      	                    	  
                        if(selected.getClassName().equals("com.galtalor.apps.feeds.ShowFeedActivity"))
                           menu.add(0, FEED_EDIT, 12, R.string.hierarchy_editfeed);
                        else if(selected.getClassName().equals("com.galtalor.apps.web.ShowWebPageActivity"))
                           menu.add(0, WEBPAGE_EDIT, 14, R.string.hierarchy_editwebpage);
					  }

					// Add Set Region menu item
					if (mHelper.canSetRegion() && canFilterByRegion(selected) ) {
						// Order 0 puts Set Region at the top of the menu. The orders given to the
						// other entries, such as 1 for cut and 5 for remove, place them after it.
						menu.add(0, SET_REGION, 0, R.string.hierarchy_setregion);
                     }
                  }

                  // Debug builds get a lock toggle whose label shows the state it would switch to.
                  if(Util.debuggable)
                     menu.add(0, DEBUG_LOCK_TOGGLE, 31, selected.isLocked() ? "Debug: Unlock" : "Debug: Lock");
               }
            }
            else
               mIsHomeGridEmptySpaceLongClick = false;

            // Paste is offered only while the clipboard holds an intent, which a cut leaves there.
            ClaystoneClipboard clipboard = ClaystoneClipboard.getInstance();
            if(clipboard.getIntent() != null){
               menu.add(0, ITEM_PASTE, 2, R.string.hierarchy_paste);
            }

            // The add entries and view options are added whether the menu came from an item or
            // from empty space.
            menu.add(0, FOLDER_ADD, 3,  R.string.hierarchy_insertfolder);
            menu.add(0, ITEM_ADD, 4,  R.string.hierarchy_insertitem);
            menu.add(0, APPLICATION_ADD, 4,  R.string.hierarchy_insertapp);
            menu.add(0, FEED_ADD, 11,  R.string.hierarchy_addfeed);
            menu.add(0, WEBPAGE_ADD, 13,  R.string.hierarchy_addwebpage);
            menu.add(0, VIEW_OPTIONS, 25,  R.string.filesystem_contextmenu_viewing);
         }
     }
     catch(java.lang.OutOfMemoryError oe) {
        Stabilizer.getInstance().memoryError(oe, this);
     }
     catch( Throwable e ) {
        Stabilizer.getInstance().fatalException( e, this, R.string.base_activity_fatal_exception );
     }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Both values keep their defaults when the item carries no menu info. arrayIndex then stays
      // -1, which the dialog callbacks read as "append at the end".
      ClaystoneIntent selected = null;
      int arrayIndex = -1;
      try{
         AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
         if(menuInfo != null){
            arrayIndex = menuInfo.position;
            if(arrayIndex < mIntentList.size()){
               selected = mIntentList.get(arrayIndex);
            }
         }

         switch(item.getItemId()) {
         case FOLDER_ADD:
         {
            // A null intent opens the dialog to create a folder. The index goes back through
            // onFolderAdded to place the folder before the pressed item.
            AddFolderDialog folderDialog = new AddFolderDialog(this, arrayIndex, null);
            folderDialog.setFolderDialogListener(this);
            folderDialog.show();
            break;
         }
         case FOLDER_EDIT:
         {
            // Passing the selected folder opens the same dialog for editing, and the answer
            // arrives through onFolderEdited.
            AddFolderDialog folderDialog = new AddFolderDialog(this, arrayIndex, selected);
            folderDialog.setFolderDialogListener(this);
            folderDialog.show();
            break;
         }
         case ITEM_ADD:
         {
            AddItemDialog addItemDialog = new AddItemDialog(this, arrayIndex, selected, Util.getStyledResourceId(1));
            addItemDialog.setItemDialogListener(this);
            addItemDialog.show();
            break;
         }
         case APPLICATION_ADD:
         {
            AddApplicationDialog addApplicationDialog = new AddApplicationDialog(this, arrayIndex, selected, Util.getStyledResourceId(1));
            addApplicationDialog.setItemDialogListener(this);
            addApplicationDialog.show();
            break;
         }
         case FEED_ADD:
         {
            AddFeedDialog addFeedDialog = new AddFeedDialog(this, arrayIndex, selected, Util.getStyledResourceId(1));
            addFeedDialog.setItemDialogListener(this);
            addFeedDialog.show();
            break;
         }
         case FEED_EDIT:
         {
            // The final boolean picks the feed form (true) or the web-page form (false). Both
            // forms report through onFeedOrWebAdded or onFeedOrWebEdited.
            FeedOrWebDialog feedOrWebpageDialog = new FeedOrWebDialog(this, arrayIndex, selected, true);
            feedOrWebpageDialog.setFeedDialogListener(this);
            feedOrWebpageDialog.show();
            break;
         }
         case WEBPAGE_ADD:
         {
            FeedOrWebDialog feedOrWebpageDialog = new FeedOrWebDialog(this, arrayIndex, null, false);
            feedOrWebpageDialog.setFeedDialogListener(this);
            feedOrWebpageDialog.show();
            break;
         }
         case WEBPAGE_EDIT:
         {
            FeedOrWebDialog feedOrWebpageDialog = new FeedOrWebDialog(this, arrayIndex, selected, false);
            feedOrWebpageDialog.setFeedDialogListener(this);
            feedOrWebpageDialog.show();
            break;
         }
         case ITEM_REMOVE:
            mHelper.deleteItem(ClaystoneDatabaseHelper.CONTENT_TABLE, selected);
            break;
         // Cut empties the clipboard, stores the entry and deletes it from the database. The entry
         // then exists only in the clipboard until it is pasted.
         case ITEM_CUT:
            ClaystoneClipboard.getInstance().clear();
            ClaystoneClipboard.getInstance().setIntent(selected);
            if(selected != null){
               mHelper.deleteItem(ClaystoneDatabaseHelper.CONTENT_TABLE, selected);
            }
            break;
         // Before re-adding, the pasted entry's region is cleared and it is unlocked. Clearing the
         // clipboard afterwards allows one paste per cut.
         case ITEM_PASTE:
            ClaystoneIntent clipIntent = ClaystoneClipboard.getInstance().getIntent();
            clipIntent.setCountry(null);
            clipIntent.setLocked(false);
            // The paste goes before the pressed item, or is appended when nothing was pressed.
            addToDatabase(clipIntent, selected, arrayIndex);
            ClaystoneClipboard.getInstance().clear();
            break;
         case FOLDER_REMOVE:
            removeFolder(selected);
            break;
         case VIEW_OPTIONS:
            showViewOptions();
            break;
         case SET_REGION:
        	 SetRegionDialog setRegionDialog = new SetRegionDialog(this, selected);
        	 setRegionDialog.setRegionDialogListener(this);
        	 setRegionDialog.show();
        	 break;
         // Flips the lock and stores it. The update callback then reloads the list, so the menu
         // entries change on the next opening.
         case DEBUG_LOCK_TOGGLE:
            if(selected != null){
               selected.setLocked(!selected.isLocked());
               mHelper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE, selected);
            }
            break;
         // Ids not handled here go to the superclass. Every handled id falls through to return
         // true.
         default:
            return super.onContextItemSelected(item);
         }
      }
      catch(java.lang.OutOfMemoryError e) {
         Stabilizer.getInstance().memoryError(e, this);
      }
      catch( Throwable t ) {
         Stabilizer.getInstance().fatalException( t, this, R.string.base_activity_fatal_exception );
      }

      return true;
   }

   /**
    * Acts only on content-table additions whose parent is this folder, so additions made in other
    * folders are ignored.
    */
   public void onItemAdded(String table, ClaystoneIntent intent, int parentNodeId) {
      try{
         if(table.compareTo(ClaystoneDatabaseHelper.CONTENT_TABLE) == 0 && parentNodeId == mCurrentIntent.getNodeId()){
            if(isFolder(intent)){
               // A folder's id is its node id as text, for example node 42 gives id "42". The id
               // is written back with updateItem instead of rebuilding the view here.
               intent.setId(""+intent.getNodeId());
               mIntentList.add(intent);
               mHelper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent);
            }
            else{
               mIntentList.add(intent);
               // The list may have been empty before this addition, so the add button is hidden
               // before the adapter is rebuilt.
               hideAddButton();

               setViewAdapter();
            }
         }
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
   }

   /**
    * rightNodeId is the node the new entry was placed before, the one passed to insertItem. The
    * new entry goes at that node's index and shifts it right. For example, with [A(5), B(7)] and
    * rightNodeId 7, the index is 1 and the list becomes [A, new, B].
    */
   public void onItemInserted(String table, ClaystoneIntent intent, int rightNodeId) {
      try{
         if(table.compareTo(ClaystoneDatabaseHelper.CONTENT_TABLE) == 0 && containsNode(rightNodeId)){
            int arrayIndex = -1;
            for(int i=0; i<mIntentList.size(); i++){
               int nodeId = mIntentList.get(i).getNodeId();
               if(nodeId == rightNodeId){
                  arrayIndex = i;
                  break;
               }
            }

            // As in onItemAdded, a folder's id is set from its node id and saved, while any other
            // entry rebuilds the adapter at once.
            if(isFolder(intent)){
               intent.setId(""+intent.getNodeId());
               mIntentList.add(arrayIndex, intent);
               mHelper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent);
            }
            else{
               mIntentList.add(arrayIndex, intent);
               setViewAdapter();
            }
         }
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }

   }

   /**
    * A deletion can touch several entries, such as a folder and its contents, so the whole list is
    * reloaded instead of removing a single element.
    */
   public void onItemDeleted(String table, ClaystoneIntent intent) {
      try{
         if(table.compareTo(ClaystoneDatabaseHelper.CONTENT_TABLE) == 0 && containsNode(intent.getNodeId())){
            load();
         }
      }
      catch(java.lang.OutOfMemoryError e) {
         Stabilizer.getInstance().memoryError(e, this);
      }
      catch( Throwable t ) {
         Stabilizer.getInstance().fatalException( t, this, R.string.base_activity_fatal_exception );
      }
   }

   /**
    * Matches updates to entries of this folder and to this folder itself. A view-type change
    * arrives as an update to mCurrentIntent.
    */
   public void onItemUpdated(String table, ClaystoneIntent intent) {
      try{
         if(table.compareTo(ClaystoneDatabaseHelper.CONTENT_TABLE) == 0 && 
               (containsNode(intent.getNodeId())||intent.getNodeId() == mCurrentIntent.getNodeId())){
            // A reload only happens when the update did not come from a view-type change. That
            // change only needs the adapter rebuilt with the new layout.
            if(!mIsViewUpdating){
               load();
            }
            else{
               hideAddButton();
               setViewAdapter();
            }
            mIsViewUpdating = false;
         }
      }
      catch(java.lang.OutOfMemoryError e) {
         Stabilizer.getInstance().memoryError(e, this);
      }
      catch( Throwable t ) {
         Stabilizer.getInstance().fatalException( t, this, R.string.base_activity_fatal_exception );
      }
   }

   /* Callbacks from dialogs */
   public void onFolderAdded(Dialog dialog, String folderName, String iconName, int arrayIndex) {
      try{
         // An empty or null name shows a message and leaves the dialog open so the user can
         // correct it.
         if(folderName != null && folderName.length() != 0){
            ClaystoneIntent dirInt = new ClaystoneIntent();
            dirInt.setTitle(folderName);
            dirInt.setClassName("com.galtalor.apps.hierarchy.ShowHierarchyActivity");
            dirInt.setStackId("CONTENT");
            // The child path is the parent path, a backslash and the name. For example, path P and
            // name Music give P\Music.
            dirInt.setPath(mCurrentIntent.getPath() + "\\" + folderName);;
            dirInt.setIconId(iconName);

            ClaystoneIntent selected = null;
            // An index of -1, or one past the list, appends the folder as the last child.
            // Otherwise the folder is inserted before the chosen entry.
            if(arrayIndex != -1 && arrayIndex < mIntentList.size())
               selected = mIntentList.get(arrayIndex);

            if(selected == null){
               mHelper.addItem(ClaystoneDatabaseHelper.CONTENT_TABLE, dirInt, mCurrentIntent.getNodeId());
            }
            else{
               mHelper.insertItem(ClaystoneDatabaseHelper.CONTENT_TABLE, dirInt, selected.getNodeId());
            }

            // The dialog is dismissed only once the folder has been sent to the helper.
            dialog.dismiss();
         }
         else{
            Util.showMessage(this, getResources().getString(R.string.hierarchy_emptyname));
         }
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
   }

   /* Callbacks from dialogs */
   public void onFolderEdited(Dialog dialog, String folderName, String iconId, int arrayIndex) {
      try{
         if(folderName != null && folderName.length() != 0){
            // With index -1 nothing is changed, but the dialog is still dismissed.
            if(arrayIndex != -1){
               ClaystoneIntent folder = mIntentList.get(arrayIndex);
               // The title is replaced only when it differs; the icon is stored on every save.
               if(folderName.compareTo(folder.getTitle()) != 0){
                  folder.setTitle(folderName);
               }
               folder.setIconId(iconId);
               mHelper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE, folder);
            }

            dialog.dismiss();
         }
         else{
            Util.showMessage(this, getResources().getString(R.string.hierarchy_emptyname));
         }
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
   }

   /* Callbacks from dialogs */
   public void onFeedOrWebAdded(Dialog dialog, String title, String url, String iconId, int arrayIndex, boolean isFeed) {
      try{
         if(title!= null && title.length() != 0){
            // The duplicate check runs on the URL after getValidUrl normalizes it. A
            // rejected URL leaves the dialog open.
            url = XmlUtil.getValidUrl(url, true);
            if(url != null && doesFeedOrWebpageExist(url)){
               Util.showMessage(this, getResources().getString(R.string.text_already_exists));
            }
            else{
               if(url == null){
                  Util.showMessage(this, getResources().getString(R.string.web_error_url));
               }
               else{
                  String className; 
                  String stackId;
                  // The class name chosen here is what onCreateContextMenu checks to offer the
                  // matching edit entry. The stack id goes with it.
                  if(isFeed) {
                     className = "com.galtalor.apps.feeds.ShowFeedActivity";
                     stackId = "FEEDS";
                  }
                  else {
                     className = "com.galtalor.apps.web.ShowWebPageActivity";
                     stackId = "WEB_BROWSERS";
                  }
                  ClaystoneIntent intent = new ClaystoneIntent();
                  intent.setTitle(title);
                  intent.setClassName(className);
                  // The normalized URL is stored both as id and as path. The edit callback
                  // compares a new URL against the path.
                  intent.setId(url);
                  intent.setStackId(stackId);
                  intent.setPath(url);
                  intent.setIconId(iconId);

                  ClaystoneIntent selected = null;
                  if(arrayIndex != -1 && arrayIndex < mIntentList.size())
                     selected = mIntentList.get(arrayIndex);

                  // Placement follows the same rule as folders: append when nothing valid was
                  // chosen, otherwise insert before it.
                  if(selected == null){
                     mHelper.addItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent, mCurrentIntent.getNodeId());
                  }
                  else{
                     mHelper.insertItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent, selected.getNodeId());
                  }

                  dialog.dismiss();
               }
            }
         }
         else{
            Util.showMessage(this, getResources().getString(R.string.hierarchy_emptyname));
         }
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
   }

   /* Callbacks from dialogs */
   public void onFeedOrWebEdited(Dialog dialog, String title, String url, String iconId, int arrayIndex) {
      try{
         if(title != null && title.length() != 0){
            url = XmlUtil.getValidUrl(url, true);
            if(url == null){
               Util.showMessage(this, getResources().getString(R.string.web_error_url));
            }
            else{
               if(arrayIndex != -1){
                  ClaystoneIntent intent = mIntentList.get(arrayIndex);
                  // The duplicate check is skipped when the URL is unchanged, so an entry can be
                  // saved with a new title without matching itself. On a clash, the early return
                  // keeps the dialog open.
                  if(!url.equals(intent.getPath()) && doesFeedOrWebpageExist(url)){
                     Util.showMessage(this, getResources().getString(R.string.text_already_exists));
                     return;
                  }

                  intent.setTitle(title);
                  intent.setId(url);
                  intent.setPath(url);
                  intent.setIconId(iconId);

                  mHelper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent);
               }
               // The dialog closes after a valid URL even when index -1 left nothing to update.
               dialog.dismiss();
            }
         }
         else{
            Util.showMessage(this, getResources().getString(R.string.hierarchy_emptyname));
         }
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
   }
   
   @Override
   public void onItemDialogAdded(Dialog dialog, int arrayIndex,
         ClaystoneIntent intent) {
      try{
         ClaystoneIntent selected = null;
         if(arrayIndex != -1 && arrayIndex < mIntentList.size())
            selected = mIntentList.get(arrayIndex);

         // A null result from the dialog only closes it. When a result is present, addToDatabase
         // either appends it or inserts it before the chosen entry.
         if(intent != null){
            addToDatabase(intent, selected, arrayIndex);
         }

         dialog.dismiss();

      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
   }

   public void onSetRegion( Dialog dialog, ClaystoneIntent intent, String countryCode ) {
	   try {
		   Util.logPM("ShowHierarchy.onSetRegion :: "+intent.getTitle()+" ( "+countryCode+")");
		   // The country code is stored on the entry and saved. onItemUpdated then reloads the
		   // list if the entry belongs to this folder.
		   intent.setCountry(countryCode);
		   mHelper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent);
		   dialog.dismiss();
	   } catch(java.lang.OutOfMemoryError oe) {
           Stabilizer.getInstance().memoryError(oe, this);
       } catch(Throwable e) {
    	   Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
       }
   }

   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) { 	   
      try {
         // Only the three region-related keys cause a reload. Other keys and a null key are
         // ignored.
         if(key != null) {
        	 if (key.equals(getResources().getString(R.string.autodetect_region_key)) ||
                 key.equals(getResources().getString(R.string.regional_content_preferences_key)) ||
                 key.equals(getResources().getString(R.string.edit_regional_content_preferences_key))) {
        		 Util.logPM("Hierarchy: Regional preference changed - Reload " + mCurrentIntent.getTitle());
        		 load();
            }
         }         
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
	}
   
   @Override
   protected void onAddButtonClicked() {
      try{
         // The add button opens the same context menu as a long press on the grid.
         openContextMenu(mHomeGrid);
      }
      catch(java.lang.OutOfMemoryError oe) {
         Stabilizer.getInstance().memoryError(oe, this);
      }
      catch(Throwable e){
         Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
      }
   }

   // Loads database hierarchy.
   private void load() {
      // The root folder goes through filter, which empties mIntentList in place and refills it.
      // Other folders replace the list with the helper's result.
      if(mIsContentRoot)
         filter();
      else  	  
         mIntentList = mHelper.loadHierarchy(mCurrentIntent.getNodeId());
      
      // An empty folder shows the add button so the user has something to press.
      if(mIntentList.size() == 0){
         showAddButton();
      }
      else{
         hideAddButton();
      }

      setViewAdapter();
   }
   
   private void removeFolder(ClaystoneIntent selected) {
      if(selected != null){
         // A folder with no children is deleted without asking. Otherwise the deletion waits for
         // confirmation.
         if(!mHelper.hasChildren(selected.getNodeId())){
            mHelper.deleteItem(ClaystoneDatabaseHelper.CONTENT_TABLE, selected);
         }
         else{
            // The final copy lets the dialog's click handler reach the folder after this method
            // returns.
            final ClaystoneIntent folder = selected;
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setMessage(getResources().getString(R.string.hierarchy_removefolder_warning));
            alertbox.setPositiveButton(getResources().getString(R.string.filesystemdialog_button_yes),
                  new DialogInterface.OnClickListener(){
               public void onClick(DialogInterface dialog, int which) {
                  try{
                     mHelper.deleteItem(ClaystoneDatabaseHelper.CONTENT_TABLE, folder);
                  }
                  catch(java.lang.OutOfMemoryError oe) {
                     Stabilizer.getInstance().memoryError(oe, ShowHierarchyActivity.this);
                  }
                  catch(Throwable e){
                     Stabilizer.getInstance().fatalException(e, ShowHierarchyActivity.this, 
                           R.string.base_activity_fatal_exception);
                  }
               }
            });

            alertbox.setNegativeButton(getResources().getString(R.string.text_no),
                  new DialogInterface.OnClickListener(){
               public void onClick(DialogInterface dialog, int which) { 
                  dialog.cancel();
               }
            });

            alertbox.show();
         }
      }
   }

   private void addToDatabase(ClaystoneIntent intent, ClaystoneIntent selected, int arrayIndex){
      // Nothing is written when the helper is not using a database, so paste and item dialogs then
      // change nothing.
      if(mHelper.isUsingDatabase()) { 
         if(selected == null){
            mHelper.addItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent, mCurrentIntent.getNodeId());
         }
         else{
            mHelper.insertItem(ClaystoneDatabaseHelper.CONTENT_TABLE, intent, selected.getNodeId());
         }
      }
   }
   
   private void showViewOptions(){
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      // The current view type is preselected. Picking the same row only closes the dialog. Picking
      // another row stores its index as the new view type.
      alertDialog.setSingleChoiceItems(R.array.hierarchy_view_options, getViewType(), new DialogInterface.OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            try{
               if(getViewType() != which){
                  Bundle bundle = mCurrentIntent.getExtras();
                  if(bundle == null)
                     bundle = new Bundle();
                  
                  bundle.putString("viewType", ""+which);
                  mCurrentIntent.putExtras(bundle);
                  // The flag must be set before updateItem, so the resulting onItemUpdated
                  // rebuilds the adapter instead of reloading.
                  mIsViewUpdating = true;
            
                  mHelper.updateItem(ClaystoneDatabaseHelper.CONTENT_TABLE, mCurrentIntent);
               }
               
            }
            catch(java.lang.OutOfMemoryError oe) {
               Stabilizer.getInstance().memoryError(oe, ShowHierarchyActivity.this);
            }
            catch(Throwable e){
               Stabilizer.getInstance().fatalException(e, ShowHierarchyActivity.this, R.string.base_activity_fatal_exception);
            }
            
            // The dialog closes even if saving the choice failed.
            dialog.dismiss();
         }
         
      });
     
      alertDialog.setNegativeButton(getResources().getString(R.string.filesystemdialog_button_cancel), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
 
            dialog.dismiss();
         }
      });
  
      alertDialog.create();
      alertDialog.show();
   }

   /**
    * Each view type picks an item layout and a column setup. LIST_VIEW uses thumbnail rows in one
    * stretched column, TEXT_ONLY uses text rows in one stretched column, and GRID_VIEW or any
    * unknown value uses the default adapter with auto-fit columns.
    */
   private void setViewAdapter(){
      int viewType = getViewType();

      switch (viewType) 
      {
      case LIST_VIEW:
         mAdapter = new ClaystoneIntentAdapter(this, R.layout.hierarchy_thumblist_item, mIntentList);
         mHomeGrid.setNumColumns(1);
         mHomeGrid.setStretchMode(ClaystoneGridView.STRETCH_COLUMN_WIDTH);
         break;
      case TEXT_ONLY:
         mAdapter = new ClaystoneIntentAdapter(this, R.layout.hierarchy_list_item, mIntentList);
         mHomeGrid.setNumColumns(1);
         mHomeGrid.setStretchMode(ClaystoneGridView.STRETCH_COLUMN_WIDTH);
         break;
      case GRID_VIEW:
      default:
         mAdapter = new ClaystoneIntentAdapter(this, mIntentList);
         mHomeGrid.setNumColumns(ClaystoneGridView.AUTO_FIT);
         break;
      }
      // A new adapter is built each time, so the grid shows whatever mIntentList holds right now.
      mHomeGrid.setAdapter(mAdapter);
   }

   private int getViewType() {
      int viewType = GRID_VIEW;
      // No extras, or no "viewType" key, gives GRID_VIEW. A stored "1" gives LIST_VIEW, and "2"
      // gives TEXT_ONLY.
      Bundle bundle = mCurrentIntent.getExtras();
      if(bundle != null){
         String value = bundle.getString("viewType");
         if(value != null){
            viewType = Util.parseInteger(value);
         }
      }
      
      return viewType; 
   }

   /**
    * A short click on empty space does nothing. A long click sets the empty-space flag before
    * opening the menu, so onCreateContextMenu leaves out the item entries.
    */
   private class EmptySpaceListener implements
      ClaystoneGridView.OnEmptySpaceListener {
      private ShowHierarchyActivity mActivity;
      public EmptySpaceListener(ShowHierarchyActivity context){
         mActivity = context;
      }
      public void onEmptySpaceClick() {
      }
      public void onEmptySpaceLongClick() {
         try{
            mIsHomeGridEmptySpaceLongClick = true;
            openContextMenu(mHomeGrid);
         }
         catch(java.lang.OutOfMemoryError oe) {
            Stabilizer.getInstance().memoryError(oe, mActivity);
         }
         catch(Throwable e){
            Stabilizer.getInstance().fatalException(e, mActivity, R.string.base_activity_fatal_exception);
         }
      }
   }
   
   /**
    * Rebuilds the root list from the helper. Entries with type 101, implicit intents and the
    * helper's Gmail and Market intents are dropped, unless their class name is this activity,
    * which keeps folders. Each entry that is kept is added as its clone().
    */
   private void filter(){
	   mIntentList.clear();
	   ArrayList<ClaystoneIntent> list = mHelper.loadHierarchy(mCurrentIntent.getNodeId());
	   for (ClaystoneIntent intent : list){   	 
		   if((intent.getType() == 101) || 
				   intent.isImplicitIntent() || 
				   intent.equals(mHelper.getGmailIntent()) ||
				   intent.equals(mHelper.getMarketIntent())) {   			
			   // TextUtils.equals treats a null class name as different from this name, so matched
			   // entries with no class name are removed too.
			   if(!TextUtils.equals(intent.getClassName(), "com.galtalor.apps.hierarchy.ShowHierarchyActivity")) {
				   Util.logPM("ShowHierarchy.filter :: Removing item: "+intent.getTitle());
				   continue;
			   }
		   }
		   mIntentList.add((ClaystoneIntent)intent.clone());
	   }      
   }
}
