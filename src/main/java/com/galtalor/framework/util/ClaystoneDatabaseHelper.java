/*
 * Stores a menu content hierarchy, a launch bar and home-screen panels as nested-set trees in
 * SQLite tables, and converts between table rows and ClaystoneIntent objects. On first run
 * createDatabase copies the packaged database file from the app's assets. openDatabase then opens
 * a separate read-write connection in mDataBase, applies a pending column upgrade and makes sure
 * each tree table and its root row exist; most writes use mDataBase directly, so that order must
 * be kept. Each tree keeps its shape in lft/rgt bounds: loads read a node's direct children with a
 * depth query, optionally limited to the user's region, while add, insert and delete shift the
 * bounds and then notify every registered DatabaseListener. When the database file is absent, the
 * hierarchy and launch-bar loads fall back to built-in entries that the same class builds, and
 * backup and restore copy the database file to and from external storage.
 */
package com.galtalor.framework.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.apps.applications.ShowApplicationsActivity;
import com.galtalor.apps.hierarchy.ShowHierarchyActivity;
import com.galtalor.apps.preferences.ClaystonePreferencesActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uses the platform helper base class only for file creation and version checks; reads and writes
 * go through the class's own mDataBase connection.
 */
public class ClaystoneDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Callers pass these table names to the generic add, insert, update, delete and find methods
     * to choose a tree; openDatabase creates the first three, and only createMediaTable creates
     * the media table.
     */
    public static String CONTENT_TABLE = "contentHierarchyTable";
    public static String LAUNCHBAR_TABLE = "launchBarTable";
    public static String HOMESCREEN_TABLE = "homeScreenPanelTable";
    public static String MEDIA_TABLE = "mediaTable";

    /**
     * The constructor replaces this with the directory the context reports for DB_NAME, so this
     * initial value only lasts until the first instance is built; every path built from it relies
     * on the trailing slash.
     */
    private static String DB_PATH = "/data/data/com.galtalor/databases/";
    private static String DB_NAME = "ContentTreeDB.db";
    /**
     * Passed to the base helper, so an older file on disk triggers onUpgrade; openDatabase also
     * stamps it onto mDataBase.
     */
    private static int DB_VERSION = 2;
    /**
     * findFavoritesFolder matches this against the id column of the content table, not against
     * node_id.
     */
    private static String FAVORITES_FOLDER_ID = "16309";
    /**
     * Equals the node_id written by generateInsertRoot, so it addresses the root row of every tree
     * table.
     */
    public static final int ROOT_NODEID = 1;

    /**
     * Set by onUpgrade while the base helper opens the file in createDatabase, and read by
     * openDatabase, which then runs upgradeDataBase.
     */
    private Boolean mbUpgrade = false;
    /**
     * openDatabase opens this connection itself, apart from the one the base helper manages. The
     * load methods open it on demand, but add, insert, update, delete, find and the home-screen
     * root lookup use it as it is, so openDatabase must have run before them.
     */
    private SQLiteDatabase mDataBase;
    private final Context mContext;
    /**
     * After each successful add, insert, update or delete, every listener here is called in
     * registration order on the caller's thread.
     */
    private final ArrayList<DatabaseListener> mListenerList;
    /**
     * Holds whatever list setApplicationList last stored; it starts empty and this class never
     * fills it.
     */
    ArrayList<ClaystoneIntent> mApplicationList;

    /**
     * Points at the most recently constructed helper, because each constructor call overwrites it.
     */
    private static ClaystoneDatabaseHelper singleton;  // Singleton pattern

    /**
     * Callbacks fired after a tree row changes; the table argument tells the listener which tree
     * the ClaystoneIntent came from.
     */
    public interface DatabaseListener {
        /**
         * parentNodeId is the node the item was added under, after -1 has been mapped to the root.
         */
        void onItemAdded(String table, ClaystoneIntent intent, int parentNodeId);
        /**
         * rightNodeId is the sibling that the new item was placed directly after.
         */
        void onItemInserted(String table, ClaystoneIntent intent, int rightNodeId);
        void onItemUpdated(String table, ClaystoneIntent intent);
        void onItemDeleted(String table, ClaystoneIntent intent);
    }
    
    /**
     * Orders home-screen panels by the integer in their "panelOrder" extra, ascending. When either
     * intent has no extras the pair compares equal, and because Collections.sort is stable such
     * panels keep the order the query returned.
     */
    class PanelOrderComparator implements Comparator<ClaystoneIntent> {
        public int compare(ClaystoneIntent a, ClaystoneIntent b) {
            int res = 0;
            Bundle b1 = a.getExtras();
            Bundle b2 = b.getExtras();
            if (b1 != null && b2 != null) {
                // Bundle.getString returns null when an intent has extras but no panelOrder key,
                // and that null goes straight to Util.parseInteger.
                int order1 = Util.parseInteger(b1.getString("panelOrder"));
                int order2 = Util.parseInteger(b2.getString("panelOrder"));
                if (order1 > order2) {
                    res = 1;
                }
                else if (order1 < order2) {
                    res = -1;
                }
            }
            return res;
        }
    }

    /**
     * Orders feed intents by path, ignoring case; a pair where either path is null compares equal.
     */
    class FeedLinkComparator implements Comparator<ClaystoneIntent> {
        public int compare(String a, String b) {
           return a.compareToIgnoreCase(b);
        }

        public int compare(ClaystoneIntent a, ClaystoneIntent b) {
            String link1 = a.getPath();
            String link2 = b.getPath();

            if (link1 != null && link2 != null) {
                return link1.compareToIgnoreCase(link2);
            }
            return 0;
        }
     }

    /**
     * Sets the static DB_PATH and singleton as side effects, so building a second helper changes
     * what getInstance returns. Nothing is opened here; createDatabase and then openDatabase must
     * follow.
     */
    public ClaystoneDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        singleton = this;
        mListenerList = new ArrayList<DatabaseListener>();
        mApplicationList = new ArrayList<ClaystoneIntent>();
   }

    // ***************************************************************************************
    // ** Inherited Methods
    // ***************************************************************************************

    // Singleton accessor; the constructor must have been called first
    public static ClaystoneDatabaseHelper getInstance() {
        // When no helper has been constructed yet, this logs and returns null to the caller.
        if (singleton == null) {
            Util.log("ClaystoneDatabaseHelper.getInstance :: ERROR - ClaystoneDatabaseHelper constructor needs to be called to set singleton.");
        }
        return singleton;
    }

    /**
     * Empty because the tables come from the asset copy in createDatabase and are created, if
     * missing, by openDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    /**
     * Closes the separate mDataBase connection as well as the one the base class holds.
     */
    @Override
    public synchronized void close() {
        if (mDataBase != null) {
            Util.logPM("ClaystoneDatabaseHelper:close - Closing database.");
            mDataBase.close();
        }
        super.close();
    }

    /**
     * Only records that an upgrade is due. The schema change runs later in openDatabase on the
     * separate connection, so nothing changes on the db passed in here.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Util.logPM("ClaystoneDatabaseHelper.onUpgrade - UPGRADING VERSION " + oldVersion + " to " + newVersion);
        if (oldVersion < newVersion) {
            mbUpgrade = true;
        }
	}

    // ***************************************************************************************
    // ** Public Interface
    // ***************************************************************************************
    public void setListener(DatabaseListener listener) {
        // Null listeners are ignored; adding the same listener twice makes it fire twice for each
        // change.
        if (listener != null) {
            mListenerList.add(listener);
        }
    }

    /**
     * ArrayList.remove drops one occurrence, matched by equals.
     */
    public void removeListener(DatabaseListener listener) {
        if (listener != null) {
            mListenerList.remove(listener);
        }
    }

    /**
     * On first run the base helper creates an empty file through getReadableDatabase, and
     * copyDataBase then overwrites it with the packaged asset. On later runs getWritableDatabase
     * lets the base helper compare versions and call onUpgrade. Any failure is only logged.
     */
    public void createDatabase() {
        try {
            if (isUsingDatabase()) {
                getWritableDatabase();
            } else {
                getReadableDatabase();
                copyDataBase();
            }
        } catch (Exception se) {
            Util.logE("EXCEPTION: ClaystoneDatabaseHelper.createDatabase - " + se.getMessage());
        }
    }

    public void openDatabase() {
        Util.logPM("ClaystoneDatabaseHelper.openDatabase - USING DATABASE");
        try {
            // Opened by full path with the raw SQLite API, so this handle is independent of the
            // helper's cached connection.
            mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            // Stamping the version here stops the next helper open from reporting the same upgrade
            // again.
            mDataBase.setVersion(DB_VERSION);

            // Runs before the create statements. Tables created fresh below already include the
            // country column, so only tables that already existed need it added.
            if (mbUpgrade) {
                upgradeDataBase();
            }

           // Each tree table is created only if absent and gets a root row with bounds 0 to 1. A
           // failure in any statement skips every later one in this block.
           mDataBase.execSQL(generateCreateTable(CONTENT_TABLE));
           mDataBase.execSQL(generateInsertRoot(CONTENT_TABLE));

           mDataBase.execSQL(generateCreateTable(LAUNCHBAR_TABLE));
           mDataBase.execSQL(generateInsertRoot(LAUNCHBAR_TABLE));

           mDataBase.execSQL(generateCreateTable(HOMESCREEN_TABLE));
           mDataBase.execSQL(generateInsertRoot(HOMESCREEN_TABLE));
        } catch (Exception se) {
            Util.logE("EXCEPTION: ClaystoneDatabaseHelper.openDatabase - " + se.getMessage());
        }
    }

    /**
     * Tells whether the file at DB_PATH + DB_NAME can be opened by opening it read-only and
     * closing it at once; any exception counts as absent. Many public methods call this first, so
     * each of them pays for an extra open and close.
     */
    public boolean isUsingDatabase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (Exception se) {
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB == null ? false : true;
    }

    /**
     * Adds the media table, which has the shared tree columns plus descriptive media columns, and
     * its root row. It does nothing when the file is absent, and it needs mDataBase already open,
     * since a null handle ends in the logged exception.
     */
    public void createMediaTable() {
        Util.logPM("ClaystoneDatabaseHelper.createMediaTable");
        try {
            if (isUsingDatabase()) {
                String CREATE_TABLE = 
                    "CREATE TABLE IF NOT EXISTS %s ("
                        + "node_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        // Intent items
                        + "id VARCHAR(255), "
                        + "title VARCHAR(255), "
                        + "iconId VARCHAR(255), "
                        + "path VARCHAR(255), "
                        + "className VARCHAR(255), "
                        + "stackId VARCHAR(255), "
                        + "packageName VARCHAR(255), "
                        + "locked INT, "
                        + "bundle VARCHAR(255), "
                        + "country VARCHAR(255), "
                        // Media extension
                        + "actor VARCHAR, "
                        + "director VARCHAR, "
                        + "writer VARCHAR, "
                        + "producer VARCHAR, "
                        + "released VARCHAR, "
                        + "rated VARCHAR, "
                        + "description VARCHAR, "
                        + "runtime VARCHAR, "
                        + "rating VARCHAR, "
                        + "votes VARCHAR, "
                        // End of media extension
                        + "lft INT NOT NULL, "
                        + "rgt INT NOT NULL"
                     + ");";
                String query = String.format(CREATE_TABLE, MEDIA_TABLE);
                mDataBase.execSQL(query);
                mDataBase.execSQL(generateInsertRoot(MEDIA_TABLE));
            }
        } catch (Exception se) {
            Util.logE("EXCEPTION: ClaystoneDatabaseHelper.createMediaTable - " + se.getMessage());
        }
    }

    // **************************************************************
    // ** Generic Registry Actions
    // **************************************************************
    // **********************************
    // ** Select data from registry
    // **********************************
    public ArrayList<ClaystoneIntent> loadHierarchy(int nodeId) {
        // Returns the direct children of nodeId in the content tree. Without a database file it
        // returns getCoreIntents instead, whatever nodeId is given.
        ArrayList<ClaystoneIntent> items;
        if (!isUsingDatabase()) {
            items = getCoreIntents();
        } else {
            items = new ArrayList<ClaystoneIntent>();
            // A new map for each call, so duplicates are only detected within this one result.
            HashMap<String, Integer> filterMap = new HashMap<String, Integer>();

            if (mDataBase == null) {
                openDatabase();
            }

            Cursor c = null;
            try {
                // The query yields every node in nodeId's subtree with its depth relative to
                // nodeId, ordered by lft descending. Only depth 1 rows are direct children, so
                // deeper descendants are read and skipped.
                String query = generateQueryNodes(CONTENT_TABLE, nodeId);
                c = mDataBase.rawQuery(query, null);

                if (c != null && c.moveToFirst()) {
                    do {
                        int depth = c.getInt(c.getColumnIndex("depth"));

                        if (depth == 1) {
                            ClaystoneIntent intent = createIntentFromCursor(c);
                            if (!filterResult(filterMap, intent)) {
                                Util.logPM("           " + intent.getTitle());
                                items.add(intent);
                            }
                        }
                    } while (c.moveToNext());
                }

            } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.loadHierarchy - EXCEPTION" + se.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return items;
    }
    
    // Stops at the first direct child found
    public Boolean hasChildren(int nodeId) {
        // Unlike the load methods, this does not open mDataBase, so it answers false until
        // something else has opened it. The same region filter as the loads applies, so a node
        // whose only children belong to another region reports none.
        if (mDataBase == null) {
            return false;
        }

        Cursor c = null;
        try {
            String query = generateQueryNodes(CONTENT_TABLE, nodeId);
            c = mDataBase.rawQuery(query, null);

            if (c != null && c.moveToFirst()) {
                do {
                    int depth = c.getInt(c.getColumnIndex("depth"));

                    if (depth == 1) {
                        return true;
                    }
                } while (c.moveToNext());
            }

        } catch (Exception se) {
           Util.logE("ClaystoneDatabaseHelper.hasChildren - " + se.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Does nothing when the favorites folder is missing or not locked. The item becomes the
     * folder's leftmost child, which the loads list last.
     */
    public void addToFavorites(ClaystoneIntent intent) {
        ClaystoneIntent favoritesFolder = findFavoritesFolder();
        if (favoritesFolder != null && intent != null) {
            addItem(CONTENT_TABLE, intent, favoritesFolder.getNodeId());
        }
    }

    /**
     * Returns the launch-bar root's direct children, or the built-in defaults when the database
     * file is absent.
     */
    public ArrayList<ClaystoneIntent> loadLaunchBar() {
        ArrayList<ClaystoneIntent> items;
        if (!isUsingDatabase()) {
            items = loadLaunchBarDefaults();
        } else {
            items = new ArrayList<ClaystoneIntent>();
            if (mDataBase == null) {
                openDatabase();
            }

            Cursor c = null;
            try {
                String query = generateQueryNodes(LAUNCHBAR_TABLE, ROOT_NODEID);
                c = mDataBase.rawQuery(query, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        int depth = c.getInt(c.getColumnIndex("depth"));

                        if (depth == 1) {
                            ClaystoneIntent intent = createIntentFromCursor(c);
                            // Legacy fix: unlock app drawer
                            if (TextUtils.equals(intent.getClassName(), ShowApplicationsActivity.class.getName()) && intent.isLocked()) {
                                Util.logPM("ClaystoneDatabaseHelper.loadLaunchBar - Legacy fix to unlock app drawer.");
                                intent.setLocked(false);
                            }
                            // createValuesFromIntent stores no column for this flag, so it is set
                            // again on every load.
                            intent.setFromLaunchBar(true);
                            items.add(intent);
                        }
                    } while (c.moveToNext());
                }

           } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.loadLaunchBar - " + se.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return items;
    }

    /**
     * Writes the built-in launch-bar defaults under the launch-bar root, and loadLaunchBar later
     * returns them in the same order. The first default gets bounds 1-2; the second insert shifts
     * it to 3-4 and takes 1-2, and descending lft lists the first one first. Existing rows are not
     * checked, so a second call stores each default twice.
     */
    public void populateLaunchBar() {
        ArrayList<ClaystoneIntent> items = loadLaunchBarDefaults();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                addItem(LAUNCHBAR_TABLE, items.get(i), ROOT_NODEID);
            }
        }
    }

    /**
     * Returns the first home-screen row whose id column is 'ROOT_HOMESCREEN', or null. It neither
     * checks for the file nor opens mDataBase, so an unopened handle yields the logged exception
     * and null.
     */
    public ClaystoneIntent getHomeScreenRoot() {
        String SEARCH_QUERY;
        ClaystoneIntent root = null;
        Cursor c = null;
        try {
            SEARCH_QUERY = "Select node.* " +
                           "FROM " + HOMESCREEN_TABLE + " AS node " +
                           "WHERE node.id='ROOT_HOMESCREEN';";
            c = mDataBase.rawQuery(SEARCH_QUERY, null);
            if (c != null && c.moveToFirst()) {
                root = createIntentFromCursor(c);
            }
        } catch (Exception se) {
            Util.logE("ClaystoneDatabaseHelper.getHomeScreenRoot - " + se.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return root;
    }

    /**
     * Returns null rather than an empty list when the database file is absent, so callers must
     * handle both. The panels are the root's direct children, re-sorted by panelOrder after the
     * query's lft order.
     */
    public ArrayList<ClaystoneIntent> loadHomeScreenPanels() {
       ArrayList<ClaystoneIntent> items = null;

        if (isUsingDatabase()) {
            items = new ArrayList<ClaystoneIntent>();

            if (mDataBase == null) {
                openDatabase();
            }

            Cursor c = null;
            try {
                String query = generateQueryNodes(HOMESCREEN_TABLE, ROOT_NODEID);
                c = mDataBase.rawQuery(query, null);

                if (c != null && c.moveToFirst()) {
                    do {
                        int depth = c.getInt(c.getColumnIndex("depth"));

                        if (depth == 1) {
                            ClaystoneIntent intent = createIntentFromCursor(c);
                            items.add(intent);
                        }
                    } while (c.moveToNext());
                }

            } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.loadHomeScreenPanels - " + se.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            
            // Sort items based on panelOrder
            PanelOrderComparator comparitor = new PanelOrderComparator();
            Collections.sort(items, comparitor);
        }
        return items;
    }

    /**
     * Returns the direct children of a home-screen node, deduplicated like loadHierarchy, or null
     * when the database file is absent.
     */
    public ArrayList<ClaystoneIntent> loadHomeScreenContents(int nodeId) {
        ArrayList<ClaystoneIntent> items = null;

        if (isUsingDatabase()) {
            items = new ArrayList<ClaystoneIntent>();
            HashMap<String, Integer> filterMap = new HashMap<String, Integer>();

            if (mDataBase == null) {
                openDatabase();
            }

            Cursor c = null;
            try {
                String query = generateQueryNodes(HOMESCREEN_TABLE, nodeId);
                c = mDataBase.rawQuery(query, null);

                if (c != null && c.moveToFirst()) {
                    do {
                        int depth = c.getInt(c.getColumnIndex("depth"));

                        if (depth == 1) {
                            ClaystoneIntent intent = createIntentFromCursor(c);
                            if (!filterResult(filterMap, intent)) {
                                items.add(intent);
                            }
                       }
                    } while (c.moveToNext());
                }

            } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.loadHomeScreenContents - " + se.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return items;
    }

    // **********************************
    // ** Insert data from registry
    // **********************************
    public void addItem(String table, ClaystoneIntent intent, int parentNodeId) {
        // Nested-set add that makes the new node the parent's leftmost child. Take a root at 0-3
        // holding a child at 1-2: adding under the root reads myLeft 0, moves the old child to 3-4
        // and the root to 0-5, and gives the new node 1-2. Listeners fire only when the parent row
        // exists.
        if (isUsingDatabase()) {
            Cursor cursor = null;
            try {
                // -1 is accepted as a shorthand for the root node.
                if (parentNodeId == -1) {
                    parentNodeId = ROOT_NODEID; // put under root node
                }

                cursor = mDataBase.rawQuery("SELECT lft AS myLeft" +
                                " FROM " + table +
                                " WHERE node_id = '" + parentNodeId + "';", null);
    
                if (cursor != null && cursor.moveToFirst()) {
                    // Every bound greater than the parent's left, including the parent's own
                    // right, moves up by 2 to open the slot myLeft+1..myLeft+2; the parent's lft
                    // equals myLeft and stays put.
                    int myLeft = cursor.getInt(cursor.getColumnIndex("myLeft"));
    
                    // Make room for the node
                    mDataBase.execSQL("UPDATE " + table + " SET rgt = rgt + 2 WHERE rgt > " + myLeft + ";");
                    mDataBase.execSQL("UPDATE " + table + " SET lft = lft + 2 WHERE lft > " + myLeft + ";");
    
                    // Add new node
                    ContentValues args = createValuesFromIntent(intent);
                    args.put("lft", myLeft + 1);
                    args.put("rgt", myLeft + 2);
    
                    // insert returns the new row id, which is written back into the caller's
                    // intent so later update and delete calls can address the row.
                    int nodeId = (int)mDataBase.insert(table, null, args);
                    intent.setNodeId(nodeId);
                    for (DatabaseListener listener : mListenerList) {
                        listener.onItemAdded(table, intent, parentNodeId);
                   }
                }
    
            } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.addNode - " + se.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Places the new node directly after node rightNodeId, as its sibling under the same parent.
     * With a root at 0-5 holding A at 1-2 and B at 3-4, inserting right of A reads myRight 2,
     * moves B to 5-6 and the root to 0-7, and gives the new node 3-4. Nothing happens when
     * rightNodeId does not exist.
     */
    public void insertItem(String table, ClaystoneIntent intent, int rightNodeId) {
        if (isUsingDatabase()) {
            Cursor cursor = null;
            try {
                cursor = mDataBase.rawQuery("SELECT rgt AS myRight" +
                                " FROM " + table +
                                " WHERE node_id = '" + rightNodeId + "';", null);
    
                if (cursor != null && cursor.moveToFirst()) {
                    int myRight = cursor.getInt(cursor.getColumnIndex("myRight"));
    
                    // Make room for the node
                    mDataBase.execSQL("UPDATE " + table + " SET rgt = rgt + 2 WHERE rgt > " + myRight + ";");
                    // Bounds equal to myRight, which belong to the node itself, stay put; only the
                    // nodes after it and its ancestors widen.
                    mDataBase.execSQL("UPDATE " + table + " SET lft = lft + 2 WHERE lft > " + myRight + ";");
    
                    // Add new node
                    ContentValues args = createValuesFromIntent(intent);
                    args.put("lft", myRight + 1);
                    args.put("rgt", myRight + 2);
    
                    int nodeId = (int)mDataBase.insert(table, null, args);
                    intent.setNodeId(nodeId);
                    for (DatabaseListener listener : mListenerList) {
                        listener.onItemInserted(table, intent, rightNodeId);
                   }
                }
    
            } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.insertNode - " + se.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    // *************************************
    // ** Update data from registry
    // *************************************
    public void updateItem(String table, ClaystoneIntent intent) {

        // Overwrites every intent-derived column of the row whose node_id matches the intent. lft
        // and rgt are not in the values, so the row keeps its place in the tree. Listeners fire
        // whether or not a row matched.
        if (isUsingDatabase()) {
            try {
                ContentValues args = createValuesFromIntent(intent);
                args.put("node_id", intent.getNodeId());
                // The node_id put into args equals the where value, so the key itself never
                // changes.
                mDataBase.update(table, args, "node_id = " + intent.getNodeId(), null);
                for (DatabaseListener listener : mListenerList) {
                    listener.onItemUpdated(table, intent);
                }
            } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.updateNode - " + se.getMessage());
            }
        }
    }

    // ****************************************
    // ** Delete data from registry
    // ****************************************
    public void deleteItem(String table, ClaystoneIntent intent) {

        // Removes the node together with its whole subtree, then closes the gap. With a root at
        // 0-7 holding A 1-2, N 3-4 and B 5-6, deleting N gives width 2, removes the rows with lft
        // 3..4, and shifts B to 3-4 and the root to 0-5.
        if (isUsingDatabase()) {
            Cursor cursor = null;
            try {
                cursor = mDataBase.rawQuery("SELECT lft AS myLeft, rgt as myRight, (rgt - lft + 1) as myWidth" +
                                                   " FROM " + table +
                                                   " WHERE node_id = '" + intent.getNodeId() + "';", null);
    
                if (cursor != null && cursor.moveToFirst()) {
                    // myWidth, rgt - lft + 1, is twice the number of rows in the subtree, and
                    // every later bound must move down by that amount.
                    int myLeft  = cursor.getInt(cursor.getColumnIndex("myLeft"));
                    int myRight = cursor.getInt(cursor.getColumnIndex("myRight"));
                    int myWidth = cursor.getInt(cursor.getColumnIndex("myWidth"));
    
                    // Delete node
                    mDataBase.execSQL("DELETE FROM " + table + " WHERE lft BETWEEN " + myLeft + " AND " + myRight);
    
                    // Close gap in tree
                    mDataBase.execSQL("UPDATE " + table + " SET rgt = rgt - " + myWidth + " WHERE rgt > " + myRight + ";");
                    // Bounds inside the deleted range are gone, so only rows past myRight shift;
                    // ancestors shrink through their rgt alone.
                    mDataBase.execSQL("UPDATE " + table + " SET lft = lft - " + myWidth + " WHERE lft > " + myRight + ";");

                    for (DatabaseListener listener : mListenerList) {
                        listener.onItemDeleted(table, intent);
                    }
                }
    
            } catch (Exception se) {
               Util.logE("ClaystoneDatabaseHelper.deleteNode - " + se.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Finds rows in table that point at the same target as intent, with the match rule chosen by
     * the intent's type: class name plus id for 101, package name alone for 102, path plus id with
     * no class name for 103. Any other type returns null, and so does an absent database file; an
     * empty list means nothing matched.
     */
    public ArrayList<ClaystoneIntent> findIntents(String table, ClaystoneIntent intent) {
        ArrayList<ClaystoneIntent> searchList = null;
        if (!isUsingDatabase()) {
            return searchList;
        }

        String SEARCH_QUERY = null;
        // Intent values are bound as query parameters
        String[] selectionArgs = null;
        Cursor c = null;
        try {
            switch (intent.getType()) {
                case 101: { // content intent
                    SEARCH_QUERY = "Select node.* " +
                                   "FROM " + table + " AS node " +
                                   "WHERE node.className=? " +
                                   "AND node.id=?;";
                    // String.valueOf turns a null field into the four-letter text "null" instead
                    // of binding SQL NULL.
                    selectionArgs = new String[] { String.valueOf(intent.getClassName()), String.valueOf(intent.getId()) };
                    break;
                }
                case 102: { // implicit intent
                    SEARCH_QUERY = "Select node.* " +
                                   "FROM " + table + " AS node " +
                                   "WHERE node.packageName=?;";
                    selectionArgs = new String[] { String.valueOf(intent.getPackageName()) };
                    break;
                }
                case 103: { // external file
                    SEARCH_QUERY = "Select node.* " +
                                   "FROM " + table + " AS node " +
                                   "WHERE node.path=? " +
                                   "AND node.id=? " +
                                   "AND node.className ISNULL;";
                    selectionArgs = new String[] { String.valueOf(intent.getPath()), String.valueOf(intent.getId()) };
                    break;
                }
            }
            if (SEARCH_QUERY == null) {
                return null;
            }

            Util.logPM(SEARCH_QUERY);
            c = mDataBase.rawQuery(SEARCH_QUERY, selectionArgs);
            if (c != null) {
                searchList = new ArrayList<ClaystoneIntent>();
                if (c.moveToFirst()) {
                    do {
                        ClaystoneIntent resultIntent = createIntentFromCursor(c);
                        searchList.add(resultIntent);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception se) {
           Util.logE("ClaystoneDatabaseHelper.deleteNode - " + se.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return searchList;
    }

    /**
     * Reads the content row whose id equals FAVORITES_FOLDER_ID; if several match, the last one
     * read wins. Returns null when the file is absent, no row matches, or the row is not locked.
     */
    public ClaystoneIntent findFavoritesFolder() {
        ClaystoneIntent resultIntent = null;
        if (!isUsingDatabase()) {
            return resultIntent;
        }

        String SEARCH_QUERY = "Select node.* " +
                              "FROM " + CONTENT_TABLE + " AS node " +
                              "WHERE node.id='" + FAVORITES_FOLDER_ID + "';";
        Cursor c = null;
        try {
            c = mDataBase.rawQuery(SEARCH_QUERY, null);
            if (c != null && c.moveToFirst()) {
                do {
                    resultIntent = createIntentFromCursor(c);
                } while (c.moveToNext());
            }
        } catch (Exception se) {
           Util.logE("ClaystoneDatabaseHelper.findFavoritesFolder - " + se.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Validate that favorites is locked
        if (resultIntent != null && resultIntent.isLocked()) {
            return resultIntent;
        } else {
            return null;
        }
    }

    /**
     * Collects every row in table whose class name is the feed activity, sorted case-insensitively
     * by path; returns null when the database file is absent.
     */
    public ArrayList<ClaystoneIntent> getFeeds(String table) {
        ArrayList<ClaystoneIntent> feedList = null;
        if (isUsingDatabase()) {

            ClaystoneIntent intent = new ClaystoneIntent();
            intent.setClassName("com.galtalor.apps.feeds.ShowFeedActivity");
            String SEARCH_QUERY = "Select node.* " +
                    "FROM " + table + " AS node " +
                    "WHERE node.className='" + intent.getClassName() + "';";

            Cursor c = null;
            try {
                c = mDataBase.rawQuery(SEARCH_QUERY, null);
                if (c != null) {
                    feedList = new ArrayList<ClaystoneIntent>();
                    if (c.moveToFirst()) {
                        do {
                            ClaystoneIntent resultIntent = createIntentFromCursor(c);
                            feedList.add(resultIntent);
                        } while (c.moveToNext());
                    }
                }

                // Sort Items by Feed Link
                FeedLinkComparator comparitor = new FeedLinkComparator();
                Collections.sort(feedList, comparitor);
            } catch (Exception se) {
                Util.logE("ClaystoneDatabaseHelper.getFeeds - " + se.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return feedList;
    }

    /**
     * Merges the feed lists of the content and home-screen tables and keeps the first item for
     * each path, so a content-table feed wins over a home-screen one with the same link. If either
     * list is null, the exception from addAll is logged and the empty list is returned.
     */
    public ArrayList<ClaystoneIntent> getAllFeeds() {
        ArrayList<ClaystoneIntent> allFeeds = new ArrayList<ClaystoneIntent>();
        try {
            ArrayList<ClaystoneIntent> contentList, homeList, fullList;
            contentList = getFeeds(CONTENT_TABLE);
            homeList = getFeeds(HOMESCREEN_TABLE);
            fullList = new ArrayList<ClaystoneIntent>();
            fullList.addAll(contentList);
            fullList.addAll(homeList);

            // Remove duplicate links
            Set<String> links = new HashSet<String>();
            for (ClaystoneIntent item : fullList) {
                // HashSet.add returns false for a path already seen, including a second null path.
                if (links.add(item.getPath())) {
                    allFeeds.add(item);
                }
            }
        } catch (Exception e) {
            Util.logE("ClaystoneDatabaseHelper.getAllFeeds - " + e.getMessage());
        }
        return allFeeds;
    }

    /**
     * Deletes every shortcut that matches intent under findIntents' type rules, from the content,
     * launch-bar and home-screen tables in turn. Deleting a matched folder also removes everything
     * beneath it.
     */
    public void removeShortcuts(ClaystoneIntent intent) {
        if (intent == null || !isUsingDatabase()) {
            return;
        }

        ArrayList<ClaystoneIntent> list = findIntents(CONTENT_TABLE, intent);
        if (list != null) {
            for (ClaystoneIntent item : list) {
                deleteItem(CONTENT_TABLE, item);
            }
        }

        list = findIntents(LAUNCHBAR_TABLE, intent);
        if (list != null) {
            for (ClaystoneIntent item : list) {
               deleteItem(LAUNCHBAR_TABLE, item);
            }
        }

        list = findIntents(HOMESCREEN_TABLE, intent);
        if (list != null) {
            for (ClaystoneIntent item : list) {
               deleteItem(HOMESCREEN_TABLE, item);
            }
        }
    }

    // ************************************************
    // ** Backup and Restore Database
    // ************************************************
    public void backupDatabase(String folderName, String fileName) {
        // Copies the live database file into the named folder on external storage and shows a
        // success message. It does nothing when that storage is not writable or the file is
        // missing. Only the last folder level is created, and any exception shows the error
        // message.
        try {
            if (Environment.getExternalStorageDirectory().canWrite()) {
                File backupFolder = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
                if (!backupFolder.exists()) {
                    backupFolder.mkdir();
                }
                File backupDB = new File(backupFolder, fileName);
                File currentDB = new File(DB_PATH, DB_NAME);

                if (currentDB.exists()) {
                    copyFile(currentDB, backupDB);

                    Util.showMessage(mContext, mContext.getResources().getString(R.string.backup_configuration_success));
                }
            }
        }
        catch (Exception e) {
            Util.logE("ClaystoneDatabaseHelper.backupDatabase exception: " + e.getMessage());
            Util.showMessage(mContext, mContext.getResources().getString(R.string.backup_configuration_error));
        }
    }

    /** Copies a file's bytes over another; both channels are closed, also when the copy fails. */
    private static void copyFile(File from, File to) throws IOException {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(from).getChannel();
            dst = new FileOutputStream(to).getChannel();
            // The output stream has just truncated the destination, so transferFrom writes the
            // source's bytes from position 0.
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
    }

    /**
     * Copies a backup over the live database file and returns true. Returns false when storage is
     * not writable, the backup or live file is missing, or mDataBase has never been opened; only
     * an exception shows the error message.
     */
    public Boolean restoreDatabase(String folderName, String fileName) {
        try {
            if (Environment.getExternalStorageDirectory().canWrite()) {
                File backupFolder = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
                File backupFile = new File(backupFolder, fileName);

                if (backupFile.exists()) {
                    File currentDB  = new File(DB_PATH, DB_NAME);

                    if (currentDB.exists() && mDataBase != null) {
                        copyFile(backupFile, currentDB);

                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            Util.logE("ClaystoneDatabaseHelper.restoreDatabase exception: " + e.getMessage());
            Util.showMessage(mContext, mContext.getResources().getString(R.string.restore_configuration_error));
        }
        return false;
    }

    /**
     * Reports only whether the backup file exists, and answers false whenever external storage is
     * not writable.
     */
    public boolean doesBackupExist(String folderName, String fileName) {
        try {
            if (Environment.getExternalStorageDirectory().canWrite()) {
                File backupFolder = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
                File backupFile = new File(backupFolder, fileName);

                if (backupFile.exists()) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            Util.logE("ClaystoneDatabaseHelper.doesBackupExist exception: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Builds the fixed list of built-in entries in display order. The stack entry gated by the
     * resource flag comes first and only when that flag is set; the preferences entry is always
     * last.
     */
    public ArrayList<ClaystoneIntent> getClaystoneApplications() {
        ArrayList<ClaystoneIntent> claystoneApps = new ArrayList<ClaystoneIntent>();
         
        if (mContext.getResources().getBoolean(R.bool.open_google_play_stack)) {
            claystoneApps.add(getGooglePlay());
        } 
        claystoneApps.add(getFeaturedMovies());
        claystoneApps.add(getFeaturedFeeds());
        claystoneApps.add(getContentIntent());
        claystoneApps.add(new ClaystoneIntent(null, "contacts_name", "contacts", null, "com.galtalor.apps.contacts.ShowGroupActivity", "CONTACTS"));
        claystoneApps.add(new ClaystoneIntent(null, "photos_name", "gallery", null, "com.galtalor.apps.photos.ShowFolderActivity", "PHOTOS"));
        claystoneApps.add(new ClaystoneIntent(null, "videos_name", "videos", null, "com.galtalor.apps.videos.ShowFolderActivity", "VIDEOS")); 
        claystoneApps.add(new ClaystoneIntent(null, "youtube_name", "youtube", null, "com.galtalor.apps.youtube.ShowContentActivity", "YOUTUBE")); 
        claystoneApps.add(new ClaystoneIntent(null, "filesystem_name", "filesystem", null, "com.galtalor.apps.filesystem.ShowFileSystemActivity", "FILES")); 
        // The browser entry uses the current home page as both its id and its path.
        String homePage = getBrowserHomePage();
        claystoneApps.add(new ClaystoneIntent(homePage, "web_title", "browser", homePage, "com.galtalor.apps.web.ShowWebPageActivity", "WEB_BROWSERS"));

        // Preferences
        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setClassName(ClaystonePreferencesActivity.class.getName());
        intent.setTitle("main_options_menu_preferences");
        intent.setIconId("preferences");

        claystoneApps.add(intent);
        return claystoneApps;
    }
    
    /**
     * The built-in entries plus the all-applications entry, which loadHierarchy uses when there is
     * no database file.
     */
    public ArrayList<ClaystoneIntent> getCoreIntents() {
        ArrayList<ClaystoneIntent> homeItems = getClaystoneApplications();
        homeItems.add(getAppDrawerIntent());
        return homeItems;
    }
    
    /**
     * Entry that opens the content hierarchy at its root path; it has no extras or package, so it
     * reads back from the database as type 101.
     */
    public ClaystoneIntent getContentIntent() {
        ClaystoneIntent contentIntent = new ClaystoneIntent();
        contentIntent.setPath(ShowHierarchyActivity.CONTENT_ROOT);
        contentIntent.setClassName("com.galtalor.apps.hierarchy.ShowHierarchyActivity");
        contentIntent.setTitle("hierarchy_root_name"); // Root name
        contentIntent.setIconId("content_root");
        contentIntent.setStackId("CONTENT");
        
        return contentIntent;
    }

    /**
     * Returns a new intent on each call, so getMyAppDrawerIntent can change its copy freely.
     */
    public ClaystoneIntent getAppDrawerIntent() {
        ClaystoneIntent appIntent = new ClaystoneIntent();
        appIntent.setClassName("com.galtalor.apps.applications.ShowApplicationsActivity");
        appIntent.setTitle("applications_apps"); // All Applications
        appIntent.setIconId("apps");
        appIntent.setStackId("HOME_SCREEN");
        
        return appIntent;
    }

    /**
     * A panelOrder of "0" sorts this panel ahead of any panel with a larger order in
     * loadHomeScreenPanels.
     */
    public ClaystoneIntent getMyAppDrawerIntent() {
        ClaystoneIntent appIntent = getAppDrawerIntent();
        appIntent.setTitle("applications_myapps"); // My Applications
        appIntent.setId(ShowApplicationsActivity.MY_APPLICATIONS);
        
        Bundle bundle = new Bundle();
        bundle.putString("panelOrder", "0");
        appIntent.putExtras(bundle);
        
        return appIntent;
    }

    /**
     * Type 104 matches the isStackLoader extra, from which createIntentFromCursor derives 104, so
     * the entry keeps its type after a round trip through the database.
     */
    public ClaystoneIntent getFeaturedMovies() {
        ClaystoneIntent featured = new ClaystoneIntent();
        String featuredFeed = "http://content.example/feeds/featured-movies.xml";
        featured.setTitle("entertainment_featured_movies");
        featured.setIconId("featured_movies");
        featured.setClassName("com.galtalor.apps.entertainment.ShowEntertainmentActivity");
        featured.setStackId("FEATURED_MOVIES");
        featured.setType(104);
        featured.setPath(featuredFeed);
        
        // Mark as stack loader
        Bundle bundle = new Bundle();
        bundle.putString("isStackLoader", "true");
        featured.putExtras(bundle);
        
        return featured;
    }

    /**
     * Same stack-loader form as getFeaturedMovies, but without a path.
     */
    public ClaystoneIntent getFeaturedFeeds() {
        ClaystoneIntent featured = new ClaystoneIntent();
        featured.setTitle("entertainment_featured_feeds");
        featured.setIconId("featured_feeds");
        featured.setClassName("com.galtalor.apps.feeds.LoadFeaturedFeedsActivity");
        featured.setStackId("FEATURED_FEEDS");
        featured.setType(104);
        // Mark as stack loader
        Bundle bundle = new Bundle();
        bundle.putString("isStackLoader", "true");
        featured.putExtras(bundle);
        
        return featured;
    }
    
    /**
     * Stack-loader entry whose path is a bare file name rather than a full address.
     */
    public ClaystoneIntent getGooglePlay() {
        ClaystoneIntent googlePlay = new ClaystoneIntent();
        
        googlePlay.setTitle("google_play");
        googlePlay.setIconId("play_stack");
        googlePlay.setClassName("com.galtalor.apps.googleplay.LoadRootActivity");
        googlePlay.setStackId("GOOGLE_PLAY");
        googlePlay.setType(104);
        googlePlay.setPath("google_play.xml");
        
        // Mark as stack loader
        Bundle bundle = new Bundle();
        bundle.putString("isStackLoader", "true");
        googlePlay.putExtras(bundle);
        
        return googlePlay;
    }
    
    /**
     * Implicit dial action with an empty tel: number; the isImplicitIntent extra keeps it type 102
     * when read back.
     */
    public ClaystoneIntent getPhoneIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("isImplicitIntent", "true");
        bundle.putString("intentAction", Intent.ACTION_DIAL);
        bundle.putString("intentData", "tel:");
        bundle.putString("useInternalIcon", "true");

        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setTitle("main_phone_name");
        intent.setIconId("external_app_phone");
        intent.setType(102);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Implicit main action on the messaging content type. It has no package name, so the
     * isImplicitIntent extra is what keeps its type 102 when read back.
     */
    public ClaystoneIntent getMessagingIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("isImplicitIntent", "true");
        bundle.putString("intentAction", Intent.ACTION_MAIN);
        bundle.putString("intentType", "vnd.android-dir/mms-sms");
        bundle.putString("useInternalIcon", "true");

        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setTitle("main_messaging_name");
        intent.setIconId("external_app_messaging");
        intent.setType(102);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Explicit package-and-class entry with no isImplicitIntent extra; its package name alone
     * makes createIntentFromCursor assign type 102.
     */
    public ClaystoneIntent getGmailIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("useInternalIcon", "true");

        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setTitle("main_gmail_name");
        intent.setIconId("external_app_gmail");
        intent.setType(102);
        intent.setClassName("com.google.android.gm.ConversationListActivityGmail");
        intent.setPackageName("com.google.android.gm");
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Same explicit package-and-class form as the entry above, for another installed package.
     */
    public ClaystoneIntent getMarketIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("useInternalIcon", "true");

        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setTitle("main_market_name");
        intent.setIconId("external_app_market");
        intent.setType(102);
        intent.setClassName("com.android.vending.AssetBrowserActivity");
        intent.setPackageName("com.android.vending");
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Builds an implicit send-text entry shown through a chooser, with the recipient address and
     * subject taken from resources; the subject joins its two parts around the app version string
     * with single spaces.
     */
    public ClaystoneIntent getBrowserIntent() {
        String subject = mContext.getString(R.string.feedback_email_subject_part1) + " "
                + mContext.getString(R.string.app_svnversion) + " "
                + mContext.getString(R.string.feedback_email_subject_part2);

        Bundle bundle = new Bundle();
        bundle.putString("isImplicitIntent", "true");
        bundle.putString("useInternalIcon", "true");
        bundle.putString("intentAction", Intent.ACTION_SEND);
        bundle.putString("intentType", "text/plain");
        bundle.putString("intentTitle", "Send feedback via");
        bundle.putString(Intent.EXTRA_EMAIL, mContext.getString(R.string.feedback_email_address));
        bundle.putString(Intent.EXTRA_SUBJECT, subject);
        bundle.putString("intentChooser", "true");

        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setTitle("feedback_preference_title");
        intent.setIconId("claystone_logo");
        intent.setType(102);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Implicit entry aimed at an activity inside this app's own package.
     */
    public ClaystoneIntent getFacebookPostIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("isImplicitIntent", "true");

        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setPackageName("com.galtalor");
        intent.setClassName("com.galtalor.framework.util.FacebookPostActivity");
        intent.setTitle("claystone_facebook_post");
        intent.setIconId("provider_facebook");
        intent.setType(102);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Same form as the entry above, for the second posting activity.
     */
    public ClaystoneIntent getTwitterPostIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("isImplicitIntent", "true");

        ClaystoneIntent intent = new ClaystoneIntent();
        intent.setPackageName("com.galtalor");
        intent.setClassName("com.galtalor.framework.util.TwitterPostActivity");
        intent.setTitle("claystone_twitter_post");
        intent.setIconId("provider_twitter");
        intent.setType(102);
        intent.putExtras(bundle);
        return intent;
    }
    
    /**
     * Stores the caller's list reference as it is, so later changes the caller makes show through
     * getApplicationList.
     */
    public void setApplicationList(ArrayList<ClaystoneIntent> appList) {
        mApplicationList = appList;
    }
    
    public ArrayList<ClaystoneIntent> getApplicationList() {
        return mApplicationList;
    }
    
    /**
     * Reads the editable-region preference, which defaults to false; any exception also gives
     * false. True turns off both the country filter in generateQueryNodes and the deduplication in
     * filterResult.
     */
    public Boolean canSetRegion() {
        Boolean ret = false;
        try {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (preference != null) {
               String key = mContext.getResources().getString(R.string.edit_regional_content_preferences_key);
               ret = preference.getBoolean(key, false);
            }
        } catch (Exception e) {
            Util.logE("ClaystoneDatabaseHelper.canSetRegion exception: " + e.getMessage());
        }
        return ret;
    }

    // ***************************************************************************************
    // ** Private - Methods
    // ***************************************************************************************

    // *****************************************
    // Copy database from assets folder
    // *****************************************
    private void copyDataBase() {
        // Streams the packaged asset over the database file in 1 KB chunks; read returns -1 at end
        // of stream, which ends the loop. Only IOException is caught, and both streams are closed
        // either way.
        try {
            InputStream myInput = mContext.getAssets().open(DB_NAME);
            OutputStream myOutput = null;
            try {
                String outFileName = DB_PATH + DB_NAME;
                myOutput = new FileOutputStream(outFileName);

                byte[] buffer = new byte[1024];
                int length;
                while((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
  
                myOutput.flush();
            } finally {
                if (myOutput != null) {
                    myOutput.close();
                }
                myInput.close();
            }
        } catch (IOException e) {
            Util.logE("ClaystoneDatabaseHelper.copyDataBase - Error copying database to " + DB_PATH);
        }
    }

    /**
     * Adds the country column to the three tree tables inside one try block, so a failure on one
     * statement, such as a column that already exists, skips the ones after it.
     */
    private void upgradeDataBase() {
        try {
            String query = String.format("ALTER TABLE %s ADD COLUMN country text;", CONTENT_TABLE);
            mDataBase.execSQL(query);

            query = String.format("ALTER TABLE %s ADD COLUMN country text;", HOMESCREEN_TABLE);
            mDataBase.execSQL(query);

            query = String.format("ALTER TABLE %s ADD COLUMN country text;", LAUNCHBAR_TABLE);
            mDataBase.execSQL(query);
        } catch (Exception e) {
            Util.logE("ClaystoneDatabaseHelper.upgradeDataBase - Error upgrading - " + e.getMessage());
        }
    }

    /**
     * Maps one cursor row to a ClaystoneIntent. The cursor must sit on a row that carries every
     * tree column, since getColumnIndex gives -1 for a missing one.
     */
    private ClaystoneIntent createIntentFromCursor(Cursor c) {
        ClaystoneIntent intent = null;
        if (c != null) {
            int intentNodeId = c.getInt(c.getColumnIndex("node_id"));
            String id = c.getString(c.getColumnIndex("id"));
            String title = c.getString(c.getColumnIndex("title"));
            String className = c.getString(c.getColumnIndex("className"));
            String path = c.getString(c.getColumnIndex("path"));
            String stackId = c.getString(c.getColumnIndex("stackId"));
            String packageName = c.getString(c.getColumnIndex("packageName"));
            String bundleString = c.getString(c.getColumnIndex("bundle"));
            int locked = c.getInt(c.getColumnIndex("locked"));
            String iconId = c.getString(c.getColumnIndex("iconId"));
            String country = c.getString(c.getColumnIndex("country"));
    
            // Populate intent data
            intent = new ClaystoneIntent();
            intent.setNodeId(intentNodeId);
            // The literal text "null" is treated like SQL NULL, so the field stays unset.
            if (id != null && id.compareTo("null") != 0)
                intent.setId(id);
            if (title != null && title.compareTo("null") != 0)
                intent.setTitle(title);
            if (className != null && className.compareTo("null") != 0)
                intent.setClassName(className);
            if (path != null && path.compareTo("null") != 0)
                intent.setPath(path);
            if (stackId != null && stackId.compareTo("null") != 0) 
                intent.setStackId(stackId);
            if (packageName != null && packageName.compareTo("null") != 0)
                intent.setPackageName(packageName);
            if (bundleString != null && bundleString.compareTo("null") != 0)
                intent.putExtras(bundleString);
    
            // iconId is copied without that check, so null or "null" reaches the intent unchanged.
            intent.setIconId(iconId);
            intent.setLocked(locked > 0);
            if (country != null && country.compareTo("null") != 0)
                intent.setCountry(country);
    
            // Set Intent Type
            Bundle bundle = intent.getExtras();
            // Type has no column of its own; it is derived here in order of precedence.
            // isExternalFile gives 103, then isImplicitIntent or any package name gives 102, then
            // isStackLoader gives 104, and anything else gives 101. So a row with a package name
            // and isStackLoader reads back as 102.
            if (bundle != null && bundle.getString("isExternalFile") != null &&
                                  bundle.getString("isExternalFile").equals("true")) {
                intent.setType(103);
            }
            else if ((bundle != null && bundle.getString("isImplicitIntent") != null &&
                                    bundle.getString("isImplicitIntent").equals("true")) ||
                                    intent.getPackageName() != null) {
                intent.setType(102);
            }
            else if (bundle != null && bundle.getString("isStackLoader") != null &&
                                       bundle.getString("isStackLoader").equals("true")) {
                intent.setType(104);
            }
            else {
                intent.setType(101);
            }
        }
        return intent;
    }

    /**
     * Fills every intent column except node_id, lft and rgt. addItem and insertItem add the
     * bounds, while updateItem leaves them out so the row keeps its tree position.
     */
    private ContentValues createValuesFromIntent(ClaystoneIntent intent) {
        ContentValues args = new ContentValues();
        args.put("id", intent.getId());
        args.put("title", intent.getTitle());
        args.put("iconId", intent.getIconId());
        args.put("path", intent.getPath());
        args.put("className", intent.getClassName());
        args.put("stackId", intent.getStackId());
        args.put("packageName", intent.getPackageName());
        args.put("country", intent.getCountry());
        
        // Bundle
        args.put("bundle", intent.bundleToString());
        
        // Locked
        args.put("locked", intent.isLocked() ? 1 : 0);
        return args;
    }

    /**
     * Builds the five default launch-bar entries. On devices with phone service, the first and
     * fourth are dial and messaging; otherwise they are photos and videos. Each entry is flagged
     * as coming from the launch bar.
     */
    private ArrayList<ClaystoneIntent> loadLaunchBarDefaults() {
        ArrayList<ClaystoneIntent> items = new ArrayList<ClaystoneIntent>();

        // Item1: "Phone" or "Photos"
        ClaystoneIntent firstIntent;
        if (Util.isPhoneServiceSupported(mContext)) {
            firstIntent = getPhoneIntent();
            firstIntent.setIconId("launchbar_phone");
        }
        else {
            firstIntent = new ClaystoneIntent(null, "photos_name", "launchbar_photos", null, "com.galtalor.apps.photos.ShowFolderActivity", "PHOTOS");
        }
        firstIntent.setFromLaunchBar(true);
        items.add(firstIntent);

        // Item2: "Contacts"
        ClaystoneIntent contactsIntent = new ClaystoneIntent(null, "contacts_name", "launchbar_contacts", null, "com.galtalor.apps.contacts.ShowGroupActivity", "CONTACTS");
        contactsIntent.setFromLaunchBar(true);
        items.add(contactsIntent);

        // Item3: "Apps"
        ClaystoneIntent secondIntent = new ClaystoneIntent(null, "applications_apps", "launchbar_apps", null, "com.galtalor.apps.applications.ShowApplicationsActivity", "HOME_SCREEN");
        secondIntent.setFromLaunchBar(true);
        items.add(secondIntent);
        
        // Item4: "Messaging" or "Videos"
        if (Util.isPhoneServiceSupported(mContext)) {
            secondIntent = getMessagingIntent();
            secondIntent.setIconId("launchbar_messaging");
        }
        else {
            secondIntent = new ClaystoneIntent(null, "videos_name", "launchbar_videos", null, "com.galtalor.apps.videos.ShowFolderActivity", "VIDEOS");
        }
        secondIntent.setFromLaunchBar(true);
        items.add(secondIntent);

        // Item5: "Browser"
        String homePage = getBrowserHomePage();
        ClaystoneIntent browserIntent = new ClaystoneIntent(homePage, "web_title", "launchbar_browser", homePage, "com.galtalor.apps.web.ShowWebPageActivity", "WEB_BROWSERS");
        browserIntent.setFromLaunchBar(true);
        items.add(browserIntent);
        
        return items;
    }

    /**
     * Returns the saved home-page preference, or the default link resource when none has been
     * saved.
     */
    private String getBrowserHomePage() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String prefHomePageKey = mContext.getString(R.string.web_preferences_home_page_key);
        final String defaultHomePage = mContext.getString(R.string.web_link_default);
        return sharedPreferences.getString(prefHomePageKey, defaultHomePage);
    }

    /**
     * Reads the column names by running a one-row select on the table; the cursor reports the
     * names even when the table is empty. columns stays null when the query throws.
     */
    private List<String> getColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = null;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (cursor != null) {
                columns = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
            }
        } catch (Exception e) {
            Util.logE("ClaystoneDatabaseHelper.getColumns :: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        
        // Debug print columns and tables
        if (Util.debuggable) {
            Util.logPM("Database Table: " + tableName);
            for (String column : columns) {
                Util.logPM("                column: " + column);
            }
        }
        
        return columns;
    }
    //**
    //** Query Strings
    //**
    private String generateQueryNodes(String table, int nodeId) {
        // Nested-set subtree query. sub_tree finds nodeId and its absolute depth by counting the
        // ancestors whose bounds enclose it. The outer part takes each node inside nodeId's bounds
        // and subtracts that depth from its own, so nodeId gets 0 and its children 1. With a root
        // at 0-5 holding A at 1-4 and C at 2-3, nodeId A has depth 1 and C's absolute depth is 2,
        // so C gets 1.
        final String QUERY_NODES =
                "SELECT node.*, (COUNT(parent.node_id) - (sub_tree.depth + 1)) AS depth" +
                " FROM %s AS node, %s AS parent, %s AS sub_parent, (" +
                "     SELECT node.node_id, (COUNT(parent.node_id) - 1) AS depth" +
                "     FROM %s AS node, %s AS parent" +
                "     WHERE node.lft BETWEEN parent.lft AND parent.rgt" +
                "     AND node.node_id = %d" +
                "     GROUP BY node.node_id" +
                "     ORDER BY node.lft)" +
                " AS sub_tree" +
                " WHERE node.lft BETWEEN parent.lft AND parent.rgt" +
                "     AND node.lft BETWEEN sub_parent.lft AND sub_parent.rgt" +
                "     AND sub_parent.node_id = sub_tree.node_id";
        String ret = QUERY_NODES;
        // The country clause must be appended before GROUP BY because it extends the WHERE
        // conditions.
        if (!canSetRegion()) {
            ret = addCountryQuery(QUERY_NODES);
        }
        // String.format fills the five %s slots with the same table and the single %d with nodeId.
        String FULL_QUERY = ret + " GROUP BY node.node_id ORDER BY node.lft DESC;";
        
        return String.format(FULL_QUERY, table, table, table, table, table, nodeId);
    }

    /**
     * Shared schema of the three tree tables; lft and rgt are required, so every row carries
     * nested-set bounds.
     */
    private String generateCreateTable(String table) {
        final String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS %s ("
                    + "node_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "id VARCHAR(255), "
                    + "title VARCHAR(255), "
                    + "iconId VARCHAR(255), "
                    + "path VARCHAR(255), "
                    + "className VARCHAR(255), "
                    + "stackId VARCHAR(255), "
                    + "packageName VARCHAR(255), "
                    + "locked INT, "
                    + "bundle VARCHAR(255), "
                    + "country VARCHAR(255), "
                    + "lft INT NOT NULL, "
                    + "rgt INT NOT NULL"
                + ");";
            return String.format(CREATE_TABLE, table);
    }

    /**
     * Root row with node_id 1 and bounds 0 to 1, the empty-tree state. OR IGNORE makes repeat
     * calls leave an existing root, and the bounds it has grown to, unchanged.
     */
    private String generateInsertRoot(String table) {
        final String INSERT_ROOT =
            "INSERT OR IGNORE INTO %s (node_id, id, title, lft, rgt) VALUES (1, '1', 'Root', 0, 1);";
        return String.format(INSERT_ROOT, table);
    }
    
    // Returns true if result should be filtered out (i.e. not added to datalist)
    private Boolean filterResult(HashMap<String, Integer> map, ClaystoneIntent intent) {
        // Deduplicates feed and web-page entries within one load when region editing is off. The
        // key joins title, path and country, so "News" with path "p" and country "us" gives
        // "Newspus". Rows arrive in descending lft order, so the entry kept is the one with the
        // highest lft.
        Boolean filter = false;
        if (canSetRegion()) {
            return filter;
        }
        
        String className = intent.getClassName();
        if (className != null) {
            // Only feeds and web pages are deduplicated
            if (className.compareTo("com.galtalor.apps.feeds.ShowFeedActivity") == 0 ||
                className.compareTo("com.galtalor.apps.web.ShowWebPageActivity") == 0) {
                String key = intent.getTitle() + intent.getPath() + intent.getCountry();
                if (map.containsKey(key)) {
                    filter = true;
                    Util.logPM("ClaystoneDatabaseHelper.filterResult :: Omit - " + intent.getTitle() + 
                            "(" + intent.getCountry() + ")");
                }
                else {
                    map.put(key, 1);
                }
            }
        }
        
        return filter;
    }    
    
    /**
     * Limits results to one country or to rows with no country. The code comes from the SIM when
     * auto-detect is on, which is the default, and from the regional preference otherwise. For
     * code "us" the clause is AND (node.country = 'us' OR node.country is null).
     */
    private String addCountryQuery(String query) {
        String countryQuery = query;
        SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean bAutoDetectSim = manager.getBoolean(mContext.getString(R.string.autodetect_region_key), true);
        String countryCode;
        if (bAutoDetectSim) {
            countryCode = Util.getSimCountryCode(mContext);
        }
        else {
          countryCode = manager.getString(mContext.getString(R.string.regional_content_preferences_key), null);
        }

        // Fall back to the default region
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = mContext.getString(R.string.content_default_region);
        }
        // Rows with a null country pass whatever region is chosen.
        countryQuery +=  "     AND (node.country = '" + countryCode + "' OR node.country is null)";
 
        return countryQuery;
    }
}
