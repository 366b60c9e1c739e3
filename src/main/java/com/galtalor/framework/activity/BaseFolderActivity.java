/*
 * Extends the panel base with mIntentList, a list of ClaystoneIntent items that subclasses fill
 * and that both context-menu methods index by adapter position. ItemLauncher routes an item click
 * to an external file, the preferences screen, an external activity or a local activity, checked
 * in that order. For a listed item the context menu offers copy, add to launch bar and add to
 * favorites, and the selection handler acts on the same list entry. On destroy, each item's bitmap
 * is cleared unless recycling was turned off. Before the inherited idle-time framework update is
 * queued, the decor view gets a forced measure and layout pass.
 */
package com.galtalor.framework.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.preferences.ClaystonePreferencesActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.ClaystoneClipboard;
import com.galtalor.framework.util.LaunchHelpers;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.view.ClaystoneGridView;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseFolderActivity extends BaseActivity
	implements ClaystoneGridView.OnEmptySpaceListener
{
	public class ItemLauncher implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			try
            {
                // The cast expects the adapter to hold ClaystoneIntent items; a null item throws
                // on the next line and is reported as fatal.
                ClaystoneIntent intent = (ClaystoneIntent)parent.getItemAtPosition(position);
                // Order decides ties: an external file wins over everything, and the preferences
                // class name is checked before the package test, so a preferences item that also
                // has a package name still opens preferences.
                if (intent.isExternalFile() == true)
                {
                    IntentManager.launchExternalFile(intent);
                }
                else if ( TextUtils.equals(intent.getClassName(), ClaystonePreferencesActivity.class.getName()) )
                {
                	LaunchHelpers.launchPreferences();
                }
                else if ((intent.isImplicitIntent() == true) 
                    || (intent.getPackageName() != null) )
                {
                    IntentManager.startExternalActivity(intent);
                }
                else
                {
                    IntentManager.startLocalActivity(intent, v);
                }
            }
            catch (OutOfMemoryError oe)
            {
                // The adapter view's context is cast to BaseActivity, so this handler expects its
                // view to belong to such an activity.
                Stabilizer.getInstance().memoryError(oe, (BaseActivity)parent.getContext());
            }
            catch (Throwable e)
            {
                Stabilizer.getInstance().fatalException(e, (BaseActivity)parent.getContext(), R.string.base_activity_fatal_exception);
            }
		}
	};
	
	/**
	 * onContextItemSelected dispatches on these menu IDs; any other ID goes to the superclass
	 * handler.
	 */
	public static final int ADD_TO_FAVORITES = 90210;		// I know that's cheesy, but everyone knows it.
	public static final int COPY_ITEM = 1138; 	            // ...and just in case you don't know, yes, that's also cheesy
    public static final int ADD_TO_LAUNCHBAR = 2112;        // ...you know it is.
    
    /**
     * Entry i must be the item shown at adapter position i, because the context-menu methods look
     * items up by position.
     */
    protected ArrayList<ClaystoneIntent> mIntentList;
    /**
     * Starts true; calling recycleBitmaps(false) keeps each item's bitmap when the activity is
     * destroyed.
     */
    private Boolean mRecycleBitmaps = true;
    
    protected void recycleBitmaps(Boolean value)
    {
        mRecycleBitmaps = value;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
        	// The list is created before super.onCreate, so it is non-null even if the superclass
        	// call throws and is caught.
        	mIntentList = new ArrayList<ClaystoneIntent>();
            super.onCreate(savedInstanceState);
        }
        catch (OutOfMemoryError oe)
        {
            Stabilizer.getInstance().memoryError(oe, this);
        }
        catch (Throwable e)
        {
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }

    }
	
	
	/**
	 * Creates Context menu for folder specific items
	 * Base adds copy, add to launch bar and add to favorites options,
	 * subclasses should call super, then override or add to it
	 */
	public void onCreateContextMenu(ContextMenu menu,
									View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
            // Sets the header title before this method adds the item entries.
            super.onCreateContextMenu(menu, v, menuInfo);
            ClaystoneIntent intent = null;
            // The cast expects the menu to come from an AdapterView; any other menu info type
            // throws and is reported as fatal.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info != null)
            {
                // A position past the end, for example position 5 with 3 items, adds no entries
                // and leaves only the header.
                if (info.position < mIntentList.size())
                {
                    intent = mIntentList.get(info.position);
                }
            }

            if (intent != null)
            {
    			// Copy has order Menu.NONE, which is 0, so it sorts before launch bar (20) and
    			// favorites (21).
    			menu.add( Menu.NONE, 
    					  COPY_ITEM, 
    					  Menu.NONE, 
    					  R.string.hierarchy_copy );

                menu.add( Menu.NONE,
                          ADD_TO_LAUNCHBAR,
                          20,
                          R.string.hierarchy_addtolaunchbar );

                menu.add( Menu.NONE,
                          ADD_TO_FAVORITES,
                          21,
                          R.string.text_add_favorites );
            }
		}
        catch (OutOfMemoryError oe)
        {
            Stabilizer.getInstance().memoryError(oe, this);
        }
        catch (Throwable e)
        {
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Starts true, so a selection whose handling threw is still reported as consumed.
		boolean bProcessed = true;
		
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            ClaystoneIntent intent = null;
            if (info != null)
            {
                if (mIntentList != null)
                {
                    if (info.position < mIntentList.size())
                    {
                        intent = mIntentList.get(info.position);
                    }
                }
            }

            switch ( item.getItemId() )
			{
            case COPY_ITEM:
                // A known ID with no matching list item is consumed without any action.
                if ( intent != null )
                {
                    // The clipboard is cleared before the new intent is stored, so it holds only
                    // this item.
                    ClaystoneClipboard.getInstance().clear();
                    ClaystoneClipboard.getInstance().setIntent(intent);                        
                }
                break;
            case ADD_TO_LAUNCHBAR:
                if ( intent != null )
                {
                    MainActivity.getInstance().getLayout().addToLaunchBar(intent);
                }
                break;
            case ADD_TO_FAVORITES:
                if ( intent != null )
                {
                    IntentManager.addToFavorites(intent);
                }
                break;
            default:
                // Unknown IDs get the superclass result instead of true.
                bProcessed = super.onContextItemSelected(item);
                break;
			}
		}
        catch (OutOfMemoryError oe)
        {
            Stabilizer.getInstance().memoryError(oe, this);
        }
        catch (Throwable e)
        {
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }

		return bProcessed;
	}
	
	/**
	 * Empty-space clicks on the grid do nothing here; subclasses override these to react.
	 */
	@Override
	public void onEmptySpaceLongClick() 
	{
		
	}
	
	@Override
	public void onEmptySpaceClick() 
    {

    }
	
	@Override
	protected void onActivityShown(ClaystoneIntent intent)
    {
	    try
        {
            // Closes any open context menu when the panel is shown; onActivityHidden below does
            // the same when it is hidden.
            closeContextMenu();
        }
        catch (OutOfMemoryError oe)
        {
            Stabilizer.getInstance().memoryError(oe, this);
        }
        catch (Throwable e)
        {
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }
	
	@Override
	protected void onActivityHidden(ClaystoneIntent intent)
    {
	    try
        {
            closeContextMenu();
        }
        catch (OutOfMemoryError oe)
        {
            Stabilizer.getInstance().memoryError(oe, this);
        }
        catch (Throwable e)
        {
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }
	
	/**
	 * Closes any open context menu and, if bitmap recycling is
	 * enabled and the list is not empty, clears the bitmaps of
	 * all intents in the list.
	 */
	@Override
	protected void onDestroy()
	{
	    try
	    {
    		closeContextMenu();
            if ((mRecycleBitmaps != false) && (mIntentList != null) && (mIntentList.size() > 0))
    		{
    			for (ClaystoneIntent intent : mIntentList)
    			{
    				ClaystoneIntent claystoneIntent = intent;
    				// Each item drops its cached bitmap; an exception here stops the loop and goes
    				// to the report branch.
    				claystoneIntent.clearBitmap();
    			}
    		}
	    }
        catch (OutOfMemoryError oe)
        {
            Stabilizer.getInstance().memoryError(oe, this);
        }
        catch (Throwable e)
        {
            Stabilizer.getInstance().report(e);
        }

		// Called outside the try, so it still runs after a caught failure and carries out the base
		// reinflate-and-unbind cleanup.
		super.onDestroy();
	}
	public Boolean doesFolderExist(String folderName)
	{
		// Compares each title exactly and case-sensitively with compareTo and checks titles only,
		// not isFolder; a null title or null folderName throws.
		Boolean bExists = false;
		if ( mIntentList != null )
		{
			for( int index = 0; index < mIntentList.size(); index++ )
			{
				ClaystoneIntent intent =  mIntentList.get(index);
				String title = intent.getTitle();
				if( 0 == title.compareTo(folderName) )
				{
					bExists = true;
				}
			}
		}
		return bExists;
	}
	
    public boolean doesFeedOrWebpageExist(String url)
    {
        if (mIntentList != null)
        {
            for (int index = 0; index < mIntentList.size(); index++)
            {
                // Exact string match on path; null paths are skipped, and a null url matches
                // nothing because equals(null) is false.
                if ((mIntentList.get(index).getPath() != null) && (mIntentList.get(index).getPath().equals(url)))
                {
                    return true;
                }
            }
        }
        return false;
    }

	public Boolean isFolder(ClaystoneIntent intent)
	{
		// Counts as a folder only if the class name is exactly the hierarchy activity; a null
		// class name gives false.
		return ((intent.getClassName() != null) && (0 == intent.getClassName().compareTo( "com.galtalor.apps.hierarchy.ShowHierarchyActivity")));
	}

	/*
	 * Is the intent one that can be filtered by region?
	 */
	public Boolean canFilterByRegion(ClaystoneIntent intent)
	{
		// True for exactly four class names: feed, web page, hierarchy and home screen activities;
		// a null class name gives false.
		return (intent.getClassName() != null) &&
			   ((0 == intent.getClassName().compareTo( "com.galtalor.apps.feeds.ShowFeedActivity")) ||
			    (intent.getClassName().compareTo( "com.galtalor.apps.web.ShowWebPageActivity") == 0) ||
                (intent.getClassName().compareTo( "com.galtalor.apps.hierarchy.ShowHierarchyActivity") == 0) ||
                (intent.getClassName().compareTo( "com.galtalor.apps.homescreen.ShowHomeScreenActivity") == 0));
	}
	
	public Boolean containsNode(int nodeId)
	{
		Boolean bContains = false;
		if ( mIntentList != null )
		{
			Iterator<ClaystoneIntent> i = mIntentList.iterator();
			while (i.hasNext()) 
			{
				ClaystoneIntent intent = i.next();
				// Stops at the first match, so duplicate node IDs make no difference.
				if ( nodeId == intent.getNodeId())
				{
					bContains = true;
					break;
				}
			}
		}
		return bContains;
	}

	public void showPreloader()
	{
		View preloader = findViewById( R.id.preloader );
		if ( null != preloader )
		{
			preloader.setVisibility(View.VISIBLE);
		}
	}
	
	public void hidePreloader()
	{
		View preloader = findViewById( R.id.preloader );
		if ( null != preloader )
		{
			// INVISIBLE keeps the preloader's space in the layout, unlike hideAddButton, which
			// uses GONE.
			preloader.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showFolderError( String errorMessage, String instructionMessage )
	{
		View errorPanel = findViewById( R.id.folder_error );
		if ( errorPanel != null )
		{
			// The message views are looked up only when the panel exists; if the panel is present
			// but either text view is missing, setText throws.
			TextView errorMessageView = (TextView)findViewById(R.id.folder_error_message);
			errorMessageView.setText(errorMessage);
			TextView instructionMessageView = (TextView)findViewById(R.id.instruction_message);
			instructionMessageView.setText(instructionMessage);
			errorPanel.setVisibility(View.VISIBLE);
		}	
	}
	
	public void hideFolderError()
	{
		View errorPanel = findViewById( R.id.folder_error );
		if ( errorPanel != null )
		{
			errorPanel.setVisibility(View.INVISIBLE);
		}
	}
    
	public void showAddButton()
	{
		View buttonLayout = findViewById( R.id.add_button_layout );
		if ( buttonLayout != null )
		{
			buttonLayout.setVisibility(View.VISIBLE);
		}	
        ImageButton addButton = (ImageButton)findViewById(R.id.add_button);
        if ( addButton != null )
        {
        	// A new listener is set on each call, even when the layout view is absent; it forwards
        	// to onAddButtonClicked for subclasses to handle.
        	addButton.setOnClickListener(new View.OnClickListener() 
        	{
        		@Override
				public void onClick(View v) 
				{
        			onAddButtonClicked();
				}
        	});
        }
	}

	public void hideAddButton()
	{
		View buttonLayout = findViewById( R.id.add_button_layout );
		if ( buttonLayout != null )
		{
			buttonLayout.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Override me to handle add button clicks
	 */
	protected void onAddButtonClicked()
	{
	}
	
	@Override
	protected void updateFrameworkUI()
	{
		// Force a measure and layout pass of the decor view before
		// the framework UI is updated
		Window window = getWindow();
	    if ( window != null )
	    {
	    	View view = window.getDecorView();
	    	if ( view != null )
	    	{
	    		// Measures exactly at the decor view's current size, so a 1080x1920 view measures
	    		// to 1080x1920 and is laid out from (0,0) to (1080,1920).
	    		int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
	    		int heightSpec = View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY);
	    		view.measure(widthSpec, heightSpec);
	    		int right = view.getMeasuredWidth();
	    		int bottom = view.getMeasuredHeight();
	    		view.layout(0, 0, right, bottom);
	    	}
	    }
	    // The inherited idle-time update is queued only after the forced layout pass.
	    super.updateFrameworkUI();
	}

}
