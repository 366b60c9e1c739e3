/*
 * Extends GridView so that, when given a ClaystoneIntentAdapter, it fills in each
 * ClaystoneIntent's missing icon and refreshes the grid as icons arrive. Lists no longer than
 * getNumberOfItemsForThread() load inline in setAdapter. Longer lists are split between two Worker
 * threads, one for the first block and one for the rest. Each worker posts the finished index to
 * mHandler, which refreshes only when that index is on screen. When empty-space clicks are
 * enabled, onTouchEvent also reports taps and long presses on the area past the last item through
 * OnEmptySpaceListener.
 */
package com.galtalor.framework.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.BackgroundWorker;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;
import java.util.EventListener;

public class ClaystoneGridView extends GridView {

  public interface OnEmptySpaceListener extends EventListener {

    public void onEmptySpaceClick();

    public void onEmptySpaceLongClick();

  }

  /**
   * Pixel margin added to the last child's right and bottom edges before a touch counts as empty
   * space.
   */
  private static final int GAP                      = 10;

  /**
   * Thread priorities: the visible-items worker (6) runs above the background worker (4).
   */
  private static final int BACKGROUND_WORKER_PRIORITY = 4;

  private static final int VISIBLEITEMS_WORKER_PRIORITY = 6;

  /**
   * Length in milliseconds of the long-press vibration.
   */
  private static final int VIBRATOR_SOUND = 60;

  private static final long CLICK_DELAY = 400L;

  private static final long LONG_CLICK_DELAY = 500L;

  private int mNumberOfItemsForThread               = 30;

  /**
   * Created without a Looper argument, so messages are handled on the thread that constructs the
   * view; msg.what carries the item index a Worker just loaded.
   */
  protected Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      updateItemView(msg.what);
    }

  };

  /**
   * Shared with the Worker threads, hence volatile; null before a ClaystoneIntentAdapter is set
   * and after destroy().
   */
  protected volatile ArrayList<ClaystoneIntent> mData               = null;

  private volatile BackgroundWorker       mBackgroundWorker = null;

  private volatile BackgroundWorker       mVisibleItemsWorker = null;

  private OnEmptySpaceListener            mEmptySpaceListener = null;

  private boolean mIsEmptySpace = false;

  private boolean mSetEmptySpaceClickable = false;

  private CountDownTimer mTimer = null;

  private boolean mIsTimerFinished = false;

  /**
   * Counts long clicks fired in the current gesture so onEmptySpaceLongClick runs once per press.
   */
  private int mRepeat = 0;

  private ClaystoneIntentAdapter mAdapter = null;

  public ClaystoneGridView(Context context) {
    super(context);
  }

  public ClaystoneGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ClaystoneGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * After this, any item update reaches a null mData, and updateItemData logs the resulting
   * exception.
   */
  public void destroy() {
    destroyBackgroundWorker();
    destroyVisibleItemsWorker();

    mData = null;
  }

  public synchronized void destroyBackgroundWorker() {
    // Keeps a reference before the field may be cleared. The field is cleared only for a started,
    // non-terminated worker, but the kept reference is destroyed and interrupted whenever it
    // exists.
    BackgroundWorker worker = mBackgroundWorker;

    if (mBackgroundWorker != null
        && mBackgroundWorker.isStarted()
        && mBackgroundWorker.getState() != Thread.State.TERMINATED) {
      mBackgroundWorker.destroy();
      mBackgroundWorker = null;
    }

    if (worker != null) {
      worker.destroy();
      worker.interrupt();
    }
  }

  public synchronized void destroyVisibleItemsWorker() {
    BackgroundWorker worker = mVisibleItemsWorker;

    if (mVisibleItemsWorker != null
        && mVisibleItemsWorker.isStarted()
        && mVisibleItemsWorker.getState() != Thread.State.TERMINATED) {
      mVisibleItemsWorker.destroy();
      mVisibleItemsWorker = null;
    }

    if (worker != null) {
      worker.destroy();
      worker.interrupt();
    }
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Old workers and the scroll listener go first so threads started for a previous adapter stop
    // feeding this one.
    setOnScrollListener(null);
    destroyBackgroundWorker();
    destroyVisibleItemsWorker();

    mAdapter = null;
    mData = null;

    if (adapter != null && adapter instanceof ClaystoneIntentAdapter) {
      mAdapter = (ClaystoneIntentAdapter)adapter;
      mData = mAdapter.getData();
      if (mData != null && mData.size() > 0) {
        int length = mData.size();
        // With the default of 30, a 30-item list loads inline. A 100-item list gets a visible
        // worker for indexes 0..30 and a background worker for 31..99; both ranges are inclusive.
        if (length > this.getNumberOfItemsForThread()) {
          setOnScrollListener(mOnScrollListener);
          // Setting start thread for visible items. Start must be 0.
          setVisibleItemsWorker(0, this.getNumberOfItemsForThread());
          // Setting start thread for items not visible. Start must be this.getNumberOfItemsForThread() + 1. Because the
          // next ClaystoneIntent after what visible items ended.
          setBackgroundWorker(this.getNumberOfItemsForThread() + 1);
        }
        else {

          // Inline loading runs on the calling thread before super.setAdapter, so every icon is
          // ready before the grid first draws.
          for (int i = 0; i < length; i++) {
            updateItemData(i);
            updateItemView(i);
          }
        }
      }
    }

    super.setAdapter(adapter);
  }

  /**
   * Loads the missing icon of the ClaystoneIntent at the given index.
   *
   * @param idx of ClaystoneIntent
   */
  public void updateItemData(int idx) {
    try {
      ClaystoneIntent desktopItem = mData.get(idx);

      // Type 102 items without an internal icon get a drawable; every other item gets a bitmap.
      // Either is loaded only when absent, so repeated calls for one index do no extra loading.
      if (desktopItem.getType() == 102
          && !desktopItem.useInternalIcon()
          && desktopItem.getDrawable() == null) {
        desktopItem.setDrawable(BitmapUtil.getExternalApplicationIconAsDrawable(getContext(), desktopItem));
      }
      else {
        if (desktopItem.getBitmap() == null) {
          desktopItem.setBitmap(BitmapUtil.getBitmap(getContext(), desktopItem));
        }
      }
    }
    catch (Exception re) {
      Util.logE("Error: ClaystoneGridView.updateItemData() :: EXCEPTION :: " + re.getMessage());
    }
  }

  /**
   * Refreshes the adapter if the ClaystoneIntent at idx lies between getFirstVisiblePosition() and
   * getLastVisiblePosition(); other indexes are ignored.
   *
   * @param idx of ClaystoneIntent
   *
   */
  public void updateItemView(int idx) {
    if (mAdapter == null || idx < getFirstVisiblePosition() || idx > getLastVisiblePosition()) {
      return;
    }

    // Refreshes the whole adapter, so every visible index a worker posts causes a full rebind.
    mAdapter.notifyDataSetChanged();
  }

  public void setOnEmptySpaceListener(OnEmptySpaceListener listener) {
    mEmptySpaceListener = listener;
  }

  public void setEmptySpaceClickable(boolean clickable) {
    mSetEmptySpaceClickable = clickable;
  }

  public int getNumberOfItemsForThread() {
    return mNumberOfItemsForThread;
  }

  public void setNumberOfItemsForThread(int numberOfItemsForThread) {
    // Values of 2 or less are ignored; a new value takes effect at the next setAdapter.
    if (numberOfItemsForThread > 2) {
      mNumberOfItemsForThread = numberOfItemsForThread;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!mSetEmptySpaceClickable) return super.onTouchEvent(event);
    boolean result = true;
    // The cases fall through on purpose. An UP that was not a quick empty-space tap continues into
    // the MOVE check. With the timer already cleared there, it then reaches super.onTouchEvent.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        mIsEmptySpace = isEmptySpace(event);
        mIsTimerFinished = false;
        mRepeat = 0;
        if (mIsEmptySpace) {
          // The long press is armed 500 ms after DOWN, but fires only on a MOVE after that.
          mTimer = new CountDownTimer(LONG_CLICK_DELAY, LONG_CLICK_DELAY) {

            public void onTick(long millisUntilFinished) {
              // leave in blank
            }

            public void onFinish() {
              mIsTimerFinished = true;
            }

          }.start();
        }
        result = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_UP:
        if (mTimer != null) {
          mTimer.cancel();
          mTimer = null;
          mIsTimerFinished = false;
          mRepeat = 0;
        }

        if (mIsEmptySpace) {
          // Only releases under 400 ms count as a tap. A release between 400 ms and the long press
          // does nothing.
          if ((event.getEventTime() - event.getDownTime()) < CLICK_DELAY) {
            if (mEmptySpaceListener != null) {
              mEmptySpaceListener.onEmptySpaceClick();
              break;
            }
          }
        }
      case MotionEvent.ACTION_MOVE:
        if (mTimer != null && mIsTimerFinished && mRepeat == 0) {
          if (mEmptySpaceListener != null) {
            mEmptySpaceListener.onEmptySpaceLongClick();
            Vibrator v = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 0 ms, then vibrates 60 ms; -1 means it does not repeat.
            v.vibrate(new long[] { 0L, VIBRATOR_SOUND }, -1);
            mRepeat++;
            break;
          }
        }
      default:
        result = super.onTouchEvent(event);
    }

    return result;
  }

  private boolean isEmptySpace(MotionEvent event) {
    boolean result;
    // With no items the whole view is empty space. Otherwise a touch can only be empty when the
    // last item is laid out on screen.
    if (getAdapter() == null || getAdapter().getCount() == 0) {
      result = true;
    }
    else {
      int[] location = new int[2];
      getLocationOnScreen(location);
      int x = location[0];
      int y = location[1];

      View child = null;
      if (getChildCount() > 0) {
        child = getChildAt(getChildCount() - 1);
      }

      if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0
          || getLastVisiblePosition() != getCount() - 1) {
        result = false;
      }
      else {
        // Child offsets are relative to the view, so the view's screen position is added to
        // compare with getRawX/getRawY.
        int top = y + child.getTop();
        int right = child.getLeft() + x + child.getWidth() + GAP;
        int bottom = child.getHeight() + top + GAP;

        // && binds before ||. With the view at screen (0,100) and a 100x100 last child at left 200
        // and top 300: top=400, right=310, bottom=510. Then (350,450) is empty, (150,450) is not,
        // and (150,520) is.
        result = event.getRawX() > right && event.getRawY() > top || event.getRawY() > bottom;
      }
    }

    return result;
  }

  /**
   * Installed only for lists above the threshold. Whenever scrolling stops, the visible-items
   * worker restarts on the range now shown.
   */
  private OnScrollListener mOnScrollListener = new OnScrollListener() {

    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
        setVisibleItemsWorker(getFirstVisiblePosition(), getLastVisiblePosition());
      }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

  };


  private synchronized void setVisibleItemsWorker(int start, int end) {
    // Always destroy the old worker thread before creating a new one.
    destroyVisibleItemsWorker();

    // Create new background worker
    mVisibleItemsWorker = new Worker(mHandler, start, end);
    // Setting priority
    mVisibleItemsWorker.setPriority(VISIBLEITEMS_WORKER_PRIORITY);
    // Start worker
    mVisibleItemsWorker.start();
  }

  private synchronized void setBackgroundWorker(int start) {
    destroyBackgroundWorker();

    // The end index is inclusive, so the last item loaded is mData.size() - 1.
    mBackgroundWorker = new Worker(mHandler, start, mData.size() - 1);
    mBackgroundWorker.setPriority(BACKGROUND_WORKER_PRIORITY);
    mBackgroundWorker.start();
  }

  private class Worker extends BackgroundWorker {

    private int mStart = 0;

    private int mEnd = 0;

    public Worker(Handler handler, int start, int end) {
      super(handler);
      mStart = start;
      mEnd = end;
    }

    @Override
    public void run() {
      // Ends at once if the data was dropped or is empty before the thread runs.
      if (mData == null || mData.size() == 0) {
        destroy();
        return;
      }

      int id = 0;
      for (int i = mStart; i <= mEnd; i++) {
        // mDestroy is checked once per item, so a destroy stops the loop before the next item but
        // not mid-load.
        if (mDestroy) return;
        updateItemData(i);
        id = i;
        // Item data is filled on this thread, while the view refresh happens where mHandler
        // delivers the index.
        mHandler.sendEmptyMessage(id);

      }
      destroy();
    }

  }

}
