package com.galtalor.framework.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.BackgroundWorker;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.util.connection.XmlConnection;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The LoaderActivity of the framework. Loads a Feed in a background worker thread. Child classes should override the setData, loadFeed,
 * updateItemBitmap, and onFeedItem methods.<br />
 * <br />
 * This will load ApplicationIntents from a Feed, inflate them into the original intent and finish.<br />
 */

public class BaseLoaderActivity extends BaseActivity implements XmlUtil.OnFeedItemListener, XmlConnection.XmlConnectionListener {
    /**
     * Identifies the GOODBYE_CRUEL_WORLD message so the UI thread can finish this Activity.
     */
    private static final int GOODBYE_CRUEL_WORLD = 86;
    /**
     * The background worker priority.
     */
    private static final int BACKGROUND_WORKER_PRIORITY = 4;
    /**
     * The XmlConnection to load the Feed.
     */
    protected XmlConnection mConnection = null;
    /**
     * The XmlUtil to load the feed items.
     */
    protected XmlUtil mXmlUtil = null;
    /**
     * The custom Object to pass to the XmlConnection to help identify the specific load.
     */
    protected Object mData = null;
    /**
     * The ArrayList of ApplicationIntents loaded from the background worker thread.
     */
    protected ArrayList<ClaystoneIntent> mIntentList;
    /**
     * The UI thread handler.
     */
    protected Handler mHandler = new Handler() {
        // Runs on the thread that constructed the Activity, so the worker thread's finish request
        // is carried out there rather than on the worker.
        public void handleMessage(Message msg) {
            // If the msg is "what 86" then it's the background worker signaling to finish().
            if (msg.what == GOODBYE_CRUEL_WORLD) {
                // Only the GOODBYE_CRUEL_WORLD message finishes the Activity; any other message is
                // ignored.
                finish();
            }
        }
    };
    /**
     * The synchronized BackgroundWorker.
     */
    private volatile BackgroundWorker mBackgroundWorker;

    /**
     * onCreate
     *
     * @param savedInstanceState Map containing the most recent instance state of the Activity or null if none exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        // OutOfMemoryError is caught before Throwable because it is a subclass; in the other order
        // this catch would never be reached. setData must stay before loadFeed so mData is set
        // when the connection is built.
        try {
            // Call the super onCreate.
            super.onCreate(savedInstanceState);
            // Set the content view.
            setContentView(R.layout.stack_loader_panel);
            // Create the ArrayList of ClaystonIntents.
            mIntentList = new ArrayList<ClaystoneIntent>();
            // Create the XmlUtil.
            mXmlUtil = new XmlUtil();
            // Set the OnFeedItemListener.
            mXmlUtil.setOnFeedItemListener(this);
            // Called to set the Object to pass to the connection.
            setData();
            // Load feed.
            loadFeed();
            // Perform any required updates to the UI.
            updateFrameworkUI();
        } catch (OutOfMemoryError oe) {
            // Report the memory error.
            Stabilizer.getInstance().memoryError(oe, this);
        } catch (Throwable e) {
            // Report the fatal exception.
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }

    /**
     * Called when the memory cleanup has finished. The default implementation does nothing.<br>
     * <p/>
     * Override to extend.
     */
    public void onMemoryCleanupComplete() {
    }

    /**
     * Called from the XmlUtil when an item has been parsed from the feed. The default implementation does nothing.<br>
     * <p/>
     * Override to extend.
     *
     * @param xmlInstance The XmlUtil instance that parsed the item.
     * @param bundle      The Bundle containig the feed item.
     */
    public void onFeedItem(XmlUtil xmlInstance, Bundle bundle) {
    }

    /**
     * Cancels the loading thread and destroys the background worker thread.
     */
    protected void onDestroy() {
        try {
            // Check if the loading thread or the background worker threads are running and destroy if necessary.
            if (mConnection != null) {
                // Cancel with interrupt and drop the reference so a later onDestroy does not
                // cancel the same connection again.
                mConnection.cancel(true);
                mConnection = null;
            }
            // Runs after the connection is cancelled, so the worker is torn down whether or not
            // the feed finished loading.
            destroyBackgroundWorker();
        } catch (OutOfMemoryError oe) {
            // Report the memory error.
            Stabilizer.getInstance().memoryError(oe, this);
        } catch (Throwable e) {
            // Report the exception and continue in a safe state.
            Stabilizer.getInstance().report(e);
        }
        // Call the super onDestroy that does additional cleanup.
        super.onDestroy();
    }

    /**
     * Helper method to destroy the background worker thread if it's not already terminated.
     */
    public synchronized void destroyBackgroundWorker() {
        // Check if the background worker is not dead and destroy.
        BackgroundWorker tempWorker = mBackgroundWorker;
        // The field is only cleared for a started, live worker. The tempWorker copy below still
        // reaches a worker that was never started or has already terminated. A live worker
        // therefore gets destroy() twice.
        if (mBackgroundWorker != null && mBackgroundWorker.isStarted() && mBackgroundWorker.getState() != Thread.State.TERMINATED) {
            mBackgroundWorker.destroy();
            mBackgroundWorker = null;
        }
        // Check if the temp worker is not dead and destroy.
        if (tempWorker != null) {
            // interrupt() wakes the thread if it is blocked, so it can see it was destroyed
            // instead of waiting.
            tempWorker.destroy();
            tempWorker.interrupt();
        }
    }

    /**
     * Sets the custom Object to pass to the XmlConnection. The default implementation does nothing.<br>
     * <p/>
     * Override to extend.
     */
    protected void setData() {
    }

    /**
     * Loads a new Feed using an XmlConnection.<br>
     * <p/>
     * Override to extend.
     */
    protected void loadFeed() {
        // Cancel the old connection if it's still alive.
        if (mConnection != null) {
            // Only the newest connection is kept in mConnection; the old one keeps this Activity
            // as its listener.
            mConnection.cancel(true);
        }
        // Create new connection and start it.
        mConnection = new XmlConnection(mData);
        mConnection.setConnectionListener(this);
        // Every field but the GET method is null, so what is fetched depends on how XmlConnection
        // uses mData. That is why setData must run first.
        mConnection.execute(new AsyncConnectionInfo(null, AsyncConnection.Methods.get, null, null, null, null));
    }

    /**
     * Called from the Worker to create the bitmap of an indexed ApplicationIntents. The default implementation does nothing.<br>
     * <p/>
     * Override to extend.
     *
     * @param index The 0 based index of the ApplicationIntents.
     */
    protected void updateItemBitmap(int index) {
    }

    /**
     * onConnectionProcessUpdate does nothing.
     */
    public void onConnectionProgressUpdate(Object... progress) {
    }

    /**
     * Called from the XmlConnection to do the work of read the stream in the background worker thread.
     *
     * @param is        The InputStream to read.
     * @param key       The key expected in the response.
     * @param id        The id expected in the response.
     * @param privateId A private id to help identify the results of the request.
     */
    public void onConnectionProcessResult(InputStream is, String key, String id, Bundle privateId) {
        // Sets this XmlUtil instance to read from its InputStream.
        mXmlUtil.getFeed(is, "feed", "entry", privateId);
    }

    /**
     * Called from the XmlConnection when the Async onPostExecute of the XmlConnection gets called.
     */
    public void onConnectionPostExecute(Object[] status) {
        try {
            // Get the connection's Status.
            AsyncConnection.Status statusEnum = (AsyncConnection.Status) status[0];
            // status[0] must be an AsyncConnection.Status. Any value not handled below only falls
            // through to updateFrameworkUI.
            switch (statusEnum) {
                case error: {
                    // Connection error show an error message to user.
                    Util.showMessage(this, getResources().getString(R.string.entertainment_load_error), 1000);
                    // finish() is posted 1000 ms later instead of being called directly, so the
                    // error message shown above is not cut off at once.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Finish this Activity.
                            finish();
                        }
                    };
                    // Finish after 1 second.
                    handler.postDelayed(runnable, 1000);
                    break;
                }
                // status[2] must hold the OutOfMemoryError. Any other type throws
                // ClassCastException, which the Throwable handler reports.
                case memoryError:
                    // Memory error call the Stabilizer to handle this.
                    Stabilizer.getInstance().memoryError((OutOfMemoryError) status[2], this);
                    break;
                // A worker is only started when the feed produced at least one intent. With an
                // empty list nothing here finishes the Activity.
                case result: // Result was successful.
                {
                    // Check if the list is ready.
                    if (mIntentList.size() > 0) {
                        // Report the process has finished loading and has started the bitmap creation.
                        Util.logPM("BaseLoaderActivity :: Feed Loaded");
                        // Check if the old thread is still alive and destoy if necessary.
                        destroyBackgroundWorker();
                        // Create a new background worker thread and set priority.
                        mBackgroundWorker = new Worker(mHandler);
                        // Java priorities run 1 to 10 with 5 as normal, so 4 keeps bitmap work
                        // just below the UI thread. Any earlier worker was destroyed just before
                        // this one was created.
                        mBackgroundWorker.setPriority(BACKGROUND_WORKER_PRIORITY);
                        // Start the worker thread to start creating the bitmap.
                        mBackgroundWorker.start();
                    }
                    break;
                }
            }
            // Perform any required updates to the UI.
            updateFrameworkUI();
        } catch (OutOfMemoryError oe) {
            // Report the memory error.
            Stabilizer.getInstance().memoryError(oe, this);
        } catch (Throwable e) {
            // Report the fatal exception.
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }

    /**
     * The runnable worker thread that generates the bitmap for the ApplicationIntents. This thread:<br>
     * - Calls the updateItemBitmap method for each ApplicationIntent's at a time.<br>
     * - Inflates the ApplicationIntents into the original intent.<br>
     * - Sends the GOODBYE CRUEL WORLD message to the UI thread to finish this Activity.<br>
     * - Destroys this thread.<br>
     */
    public class Worker extends BackgroundWorker {
        /**
         * Worker is an inner class, so it reads mIntentList and calls updateItemBitmap on the
         * enclosing Activity.
         */
        public Worker(Handler handler) {
            super(handler);
        }

        /**
         * The run method.
         */
        public void run() {
            // Make sure there is a list of ApplicationIntents.
            if (mIntentList == null || mIntentList.size() == 0) {
                // Destroy and return.
                destroy();
                // Returning here sends no finish message, so an empty list leaves the Activity
                // open.
                return;
            }
            // Iterate over the ApplicationIntents.
            for (int x = 0; x < mIntentList.size(); x++) {
                // Checked before each item, so the loop stops between bitmaps once mDestroy is
                // set. Returning skips inflating the list and finishing the Activity.
                if (mDestroy) {
                    return;
                }
                // Call the updateItemBitmap for each ApplicationIntent in the worker thread.
                updateItemBitmap(x);
            }
            // Inflate the loaded ApplicationIntents into the original intent.
            IntentManager.inflateIntentList(BaseLoaderActivity.this, getOriginalIntent(), mIntentList);
            // Send the GOODBYE_CRUEL_WORLD message to the UI thread handler.
            mHandler.sendEmptyMessage(GOODBYE_CRUEL_WORLD);
            // Clean up the worker thread resources.
            destroy();
        }
    }
}
