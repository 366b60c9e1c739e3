package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.obsidian.core.Transform;
import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.ResolveSwitchMessage;
import com.galtalor.obsidian.messages.UninitSceneMessage;
import com.galtalor.obsidian.messages.UpdateIntentMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;
import com.galtalor.obsidian.xmlobjects.templates.ScrollSlotTemplates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scrolls the Provider's child Intents through a fixed set of 3D slots, keeping only the visible
 * ones as objects and pooling the rest by intent type for reuse.
 */
public class ClayScroller extends ClayContainer implements Cloneable, ClayIntent.OnContentChangedListener
  {
  private ClayProvider mProvider;
  private float mScroll;
  private float mScrollDest;
  private int mActiveObjectSlotIndex;                                         // The child object slot (0-based) where the active object is displayed
  private ClayTransformable mScrollParent;                                    // When scrolling, any Objects created from the Provider's children will be added as children of this object
  private int mActiveIntentIndex;                                             // The Provider's child Intent index of the active object
  private ConcurrentHashMap<ClayIntent,ClayTransformable> mVisibleObjects;     // All visible objects - the SCROLLABLE objects (all Objects created from the Provider's children)
  private HashMap<ClayTransformable,Integer> mPool;                            // All pooled/offscreen objects (by Intent type)
  private ClayObject mScrollSlots;                                            // The current 3D slot locations for all scrollable objects (this is from templates)
  private boolean mScrollable;
  private boolean mContentLoaded;
  private boolean mContentLoading;

  public ClayScroller(Context context, ClayParams attrs, ConstructorVo ctorVo, Integer xmlLine) throws Exception
    {
    super(context, attrs, ctorVo, xmlLine);
    init();
    
    }

  @Override
  public ClayScroller clone()
    {
    ClayScroller vo = (ClayScroller)super.clone();
    vo.init();
    return vo;
    }

  private void init()
    {
    mVisibleObjects = new ConcurrentHashMap<ClayIntent, ClayTransformable>(10);
    mPool = new HashMap<ClayTransformable,Integer>(15);
    mScrollSlots = null;
    mProvider = null;
    mScrollParent = null;
    mActiveIntentIndex = 0;
    mScroll = 0.0f;
    mScrollDest = 0.0f;
    mActiveObjectSlotIndex = -1;
    mScrollable = true;
    mContentLoaded = false;
    mContentLoading = false;
    
    }
  

  public void activeIntentIndex(int value)
    {
    // Explicitly changes the current active Intent index and scrolls to it
    
    if ((mActiveIntentIndex != value) && (value >= 0) && (value < mProvider.children().size()))
      {
      mActiveIntentIndex = value; 
      scrollLazily((mActiveIntentIndex - mActiveObjectSlotIndex) * this.scrollUnit());
      }
    
    }

  public int activeIntentIndex()
    {
    return mActiveIntentIndex;
    }

  public ClayProvider provider()
    {
    return mProvider;
    }

  public boolean contentLoaded()
    {
    return mContentLoaded;
    }
  
  protected void contentLoaded(boolean value)
    {
    mContentLoaded = value;
    }

  public void loadContent()
    {
    // These guards stop a second load from starting while one is in flight or already done.
    if (!this.contentLoaded() && !this.contentLoading())
      {
      this.contentLoading(true);
      mProvider.loadContent();
      }
    
    }

  public boolean contentLoading()
    {
    return mContentLoading;
    }
  
  protected void contentLoading(boolean value)
    {
    mContentLoading = value;
    }
  
  @Override
  protected void onLoadComplete(LoadCompleteMessage msg)
    {
    super.onLoadComplete(msg);
    
    String refProvider = this.stringParam("refProvider");
    if (refProvider == null)
      this.logError("Missing parameter: 'refProvider'");
    
    // The Provider is looked up by the 'refProvider' id; if it can't be found, the scroller stays
    // inert because update() returns early while mProvider is null.
    mProvider = (ClayProvider)this.apks().findClayObject(refProvider);
    if (mProvider == null)
      this.logError("Unable to find the Provider with id='" + refProvider + "'");
    else
      {
      // This must come before updateScrollSlots(), which resolves its slot template against
      // this.intent().
      this.intent(mProvider);   // This sets the scroller's intent to the provider

      // The slots must be resolved before scrollMin(), which depends on mActiveObjectSlotIndex.
      updateScrollSlots();

      mScroll = mScrollDest = this.scrollMin();
      mScrollParent = this.getScrollParent();
      
      mProvider.setOnContentChangedListener(this);
      }
    
    }
  
  @Override
  protected void onUpdateScene(UpdateSceneMessage msg)
    {
    super.onUpdateScene(msg);

    // Once providers are loaded, the scroller only updates while its min3d object exists and is
    // visible. Until then, it updates on every scene update.
    if (this.activity().providersLoaded())
      {
      if (mMinObject != null && mMinObject.isVisible())
        update();
      }
    else
      update();

    }
  
  @Override
  protected void onIntentContentChanged(IntentContentChangedMessage msg)
    {
    // The layout is only refreshed when a different slot template was selected. The scroll
    // position is reset either way.
    if (this.updateScrollSlots())
      this.update();

    // reset the view back to the scroll min position
    
    mScroll = mScrollDest = this.scrollMin();

    }

  @Override
  public void onContentChanged()
    {
    // Content is no longer loading, it's complete
    
    this.contentLoaded(true); 
    this.contentLoading(false);

    // reset the view back to the scroll min position, then lay out the new content there
    
    mScroll = mScrollDest = this.scrollMin();
    this.update();
    
    }

  /**
   * This jumps immediately: both the current and destination positions are set, then one update()
   * runs. The value is clamped to [scrollMin, scrollMax].
   */
  public void scroll(float value)
    {
    if (mScrollable)
      {
      if (value < scrollMin()) 
        value = scrollMin();
  
      if (value > scrollMax())
        value = scrollMax();
      
      if (mScroll != value)
        {
        mScrollDest = mScroll = value;
        activity().startRendering(this);
        update();
        }
      }
    
    }

  public float scroll()
    {
    return mScroll;
    }

  public float scrollMin()
    {
    // The active slot is offset so that intent 0 can sit in that slot. For example, with active
    // slot 2 and unit 80, the minimum is -160.
    return (0 - mActiveObjectSlotIndex) * scrollUnit();
    }

  public float scrollMax()
    {
    // For example, with 10 intents, active slot 2 and unit 80, the maximum is 9*80 - 160 = 560.
    // With no intents it goes below scrollMin.
    return ((mProvider.children().size()-1) * scrollUnit()) - (mActiveObjectSlotIndex * scrollUnit());
    }

  /**
   * Only the destination moves here. update() then eases mScroll toward it while rendering is on.
   */
  public void scrollLazily(float value)
    {
    if (mScrollable)
      {
      if (value < scrollMin()) 
        value = scrollMin();
  
      if (value > scrollMax())
        value = scrollMax();
      
      if (mScrollDest != value)
        {
        mScrollDest = value;
        activity().startRendering(this);
        }
      }
    
    }

  public void endScrollLazily()
    {
    // Snap the scroll destination to the nearest whole slot
    
    if (mScrollable)
      {
      float unit = this.scrollUnit();
      // For example, a destination of 130 becomes round(1.625)*80 = 160.
      mScrollDest = Math.round(mScrollDest/unit) * unit;
      }
    
    }


  public float scrollUnit()
    {
    return 80.0f;
    }

  protected ClayTransformable createScrollerChild(ClayIntent intent)
    {
    // Derivations of the ClayScroller class must override this method!
    // The derivation is responsible for creating and returning a new Object that should represent the Intent
    
    Util.logE("ClayScroller(" + this + ").createScrollerChild(" + intent + ") - subclass must override");
    
    return null;

    }
  

  protected ClayContainer getScrollParent()
    {
    // Derivations of the ClayScroller class must override this method!  
    // The derivation is responsible for returning the object that scrolled children are added to
    
    Util.logE("ClayScroller(" + this + ").getScrollParent() - subclass must override");
    
    return null;
    
    }

  /**
   * This is synchronized because it can be called both from scene updates and from scroll() or
   * content callbacks.
   */
  private synchronized void update()
    {
    if (mProvider == null || mScrollParent == null || mScrollSlots == null)
      return;
    
    // With no intents, every visible object goes back to the pool.
    if (mProvider.children().size() == 0)
      removeOldChildren(0, 0);
    else
      {
      // 1st, diminishing returns animation function for smoothing the scroll position
      
      if (mScroll != mScrollDest)
        {
        // Each update closes 20% of the remaining gap. Once within 0.01 of the destination, it
        // snaps to it, stops rendering and saves the scroll state.
        mScroll = Transform.interpolate(mScroll, mScrollDest, .2f);
        if (Math.abs(mScroll - mScrollDest) < 0.01)
          {
          mScroll = mScrollDest;
          activity().stopRendering(this);
          saveScrollState();
          }
        }
      
      // 2nd, figure out what's visible
      
      int firstVisibleIndex = firstVisibleIndex();
      int lastVisibleIndex = lastVisibleIndex();
      
      // 3rd, cull anything that is no longer visible
      
      removeOldChildren(firstVisibleIndex, lastVisibleIndex);
      
      // 4th, add anything that is now visible
      
      addNewChildren(firstVisibleIndex, lastVisibleIndex);
      
      // 5th, transform all visible objects
      
      transformChildren(firstVisibleIndex, lastVisibleIndex);
      
      }
    
    }


  private int firstVisibleIndex()
    {
    // The division truncates toward zero. For example, mScroll -160 gives -2, mScroll 0 gives 0,
    // and mScroll 100 gives 1 + 1 = 2. A negative result means the leading slots are empty.
    return ((int)(mScroll / scrollUnit())) + (mScroll <= 0.0f ? 0 : 1);
    }

  private int lastVisibleIndex()
    {
    int lastVisibleIndex = firstVisibleIndex();
    
    if (mScrollSlots != null)
      {
      // The range spans one intent per slot, capped at the last intent. For example, with 5 slots
      // and a first index of -2, the last index is 2.
      lastVisibleIndex = lastVisibleIndex + mScrollSlots.children().size() - 1;
      if (lastVisibleIndex > mProvider.children().size()-1)
        lastVisibleIndex = mProvider.children().size()-1;
      }
    
    return lastVisibleIndex;
    }

  private void removeOldChildren(int firstVisibleIndex, int lastVisibleIndex)
    {
    // Called from update(), removes all children determined to be out of bounds
    
    ArrayList<ClayIntent> toRemove = new ArrayList<ClayIntent>(mVisibleObjects.size());
    ClayIntent intent;
    
    for (Map.Entry<ClayIntent, ClayTransformable> entry : mVisibleObjects.entrySet())
      {
      intent = entry.getKey();
      int index = mProvider.children().indexOf(intent);
      
      // An index of -1 means the intent is no longer among the Provider's children, so its object
      // is removed as well.
      if (index == -1 || index < firstVisibleIndex || index > lastVisibleIndex)
        toRemove.add(intent);
      }

    // Matches are collected first and removed only after the iteration over mVisibleObjects ends.
    for (ClayIntent intentInner : toRemove)
      removeChild(intentInner);

    }
  
  private void addNewChildren(int firstVisibleIndex, int lastVisibleIndex)
    {
    ClayTransformable newChild;
    
    // Negative indices are skipped here. They still take up slots in transformChildren().
    for (int x = Math.max(firstVisibleIndex,0); x <= lastVisibleIndex && x < mProvider.children().size(); ++x)
      {
      ClayIntent intent = (ClayIntent)mProvider.children().get(x);

      if (!mVisibleObjects.containsKey(intent))
        {
        boolean inserted = false;
        newChild = null;
        
        // Don't create a new one, just find an existing object from the pool
        
        if (mPool.size() > 0 && mPool.containsValue(intent.intentType()))
          {
          for (Map.Entry<ClayTransformable,Integer> entry : mPool.entrySet())
            {
            if (entry.getValue() == intent.intentType())
              {
              newChild = entry.getKey();
              break;
              }
            }
          
          if (newChild != null)
            {
            // The object is taken out of the pool before reuse, so one object is never shown for
            // two intents.
            mPool.remove(newChild);
            inserted = true;
            }
          }

        // Pool is empty or no matching inactive object, so create new
        
        if (newChild == null)
          {
          newChild = createScrollerChild(intent);
          inserted = false;
          }
        
        // If we now have an object to add (either new or from the pool), add it
        
        if (newChild != null)
          {
          // Add the scrollable child as a child of the scroll parent
          
          mScrollParent.children().add(newChild);
          newChild.parent(mScrollParent);
          
          // A pooled object only needs an intent update - a newly created one needs a load complete message
          
          if (inserted)
            newChild.dispatchMessage(new UpdateIntentMessage(intent));
          else
            newChild.dispatchMessage(new LoadCompleteMessage(intent));

          newChild.dispatchMessage(new InitSceneMessage());
          
          mVisibleObjects.put(intent, newChild);
          }
        }
      }
    
    }

  private void transformChildren(int firstVisibleIndex, int lastVisibleIndex)
    {
    // Called from update(), transforms all objects 
    
    float interpolation;      // interpolation factor between this slot and the next slot position based on current scroll position
    ArrayList<ClayTransformable> zSlotOrder = new ArrayList<ClayTransformable>(mVisibleObjects.size());
    Transform transform;

    // 1st, calculate the percentage to offset... to the next item
    
    if (mScroll <= 0.0f)
      interpolation = (-mScroll % scrollUnit()) / scrollUnit();
    else
      interpolation = (scrollUnit() - (mScroll % scrollUnit())) / scrollUnit();
    
    // 2nd, loop thru and adjust all visible objects, creating an ordered (z) list at the same time
    
    for (int x = 0, i = firstVisibleIndex; i <= lastVisibleIndex && x < mScrollSlots.children().size(); ++i, ++x)
      {
      if (i < 0)
        continue;
      else if (i >= mProvider.children().size())
        break;
      
      ClayIntent intent = (ClayIntent)mProvider.children().get(i);
      ClayTransformable tItem = mVisibleObjects.get(intent);
      
      if (tItem == null)
        {
        // A missing object gives its slot to the next intent.
        x = (x > 0 ? x-1 : x);
        }
      else
        {
        transform = mScrollSlots.children().get(x).transform().clone();
  
        // The last slot has no next slot, so it is placed without interpolation.
        if (x < mScrollSlots.children().size()-1)
          transform.interpolateTo(mScrollSlots.children().get(x+1).transform(), interpolation);

        tItem.transform(transform);
        
        // Inserting at the front reverses the order, so the object in slot 0 is re-added last.
        zSlotOrder.add(0, tItem);
        }
      }
    
    // 3rd, detach all children and re-attach so z-order matches visual order
    
    for (ClayTransformable tContainerItem : zSlotOrder)
      mScrollParent.minObject().removeChild(tContainerItem.minObject());

    for (ClayTransformable tContainerItem : zSlotOrder)
      mScrollParent.minObject().addChild(tContainerItem.minObject());

    }

  private void removeChild(ClayIntent intent)
    {
    // Called from update(), takes the object in the scroller and puts it back in the pool to be re-used later
    
    ClayTransformable object = mVisibleObjects.remove(intent);
    // The object's UninitSceneMessage removes its min3d object from the parent, and it is then
    // pooled under its intent type.
    mScrollParent.children().remove(object);
    object.dispatchMessage(new UninitSceneMessage());
    mPool.put(object, new Integer(intent.intentType()));

    }

  private boolean updateScrollSlots()
    {
    // Called from onLoadComplete() and onIntentContentChanged()
    
    ScrollSlotTemplates tTemplate = null;
    String refScrollSlots = this.stringParam("refScrollSlots");
    // This returns true only when a different slot template was selected.
    boolean updated = true;
    
    if (refScrollSlots == null)
      this.logError("Missing parameter: 'refScrollSlots'");
    
    tTemplate = (ScrollSlotTemplates)this.apks().findClayObject(refScrollSlots);
    
    if (tTemplate == null)
      {
      updated = false;
      this.logError("Unable to find the ScrollSlotTemplates with id='" + refScrollSlots + "'");
      }
    else
      {
      ClayObject tScrollSlotObject = null;
      ResolveSwitchMessage msg = new ResolveSwitchMessage(this.intent(), "uiState");
      
      if (msg == null)
        updated = false;
      else 
        {
        tTemplate.dispatchMessage(msg);
        tScrollSlotObject = msg.result();
        }
        
      if (tScrollSlotObject == null)
        {
        updated = false;
        
        if (this.intent() instanceof ClayProvider)
          this.logError("Unable to find a <Case> in the ScrollSlotTemplates with id='" + refScrollSlots + "' to handle the current intent's uiState() (" + ((ClayProvider)this.intent()).uiState());
        else
          this.logError("Unable to find a <Case> in the ScrollSlotTemplates with id='" + refScrollSlots + "' to handle the current intent's uiState(). Current intent() is not a ClayProvider! Should be!");
        }
      else
        {
        if (tScrollSlotObject == mScrollSlots)
          updated = false;
        else
          {
          int oldActiveObjectSlotIndex = mActiveObjectSlotIndex;
          
          // The first child that has "activeSlot" becomes the active slot. If none has it, the
          // previous index is kept, which is -1 before any template is found.
          for (int x = 0; x < tScrollSlotObject.children().size(); ++x)
            {
            if (tScrollSlotObject.children().get(x).paramExists("activeSlot"))
              {
              mActiveObjectSlotIndex = x;
              break;
              }
            }
  
          mScrollSlots = tScrollSlotObject;
          
          // Without a "scrollable" param, the slots default to scrollable.
          mScrollable = (tScrollSlotObject.paramExists("scrollable") ? tScrollSlotObject.booleanParam("scrollable") : true);
  
          // The scroll is reset only when an existing active slot changes, not on the first
          // assignment.
          if (oldActiveObjectSlotIndex != -1 && oldActiveObjectSlotIndex != mActiveObjectSlotIndex)
             mScroll = mScrollDest = this.scrollMin();
          }
        }
      }
    
    return updated;
    
    }

  private void saveScrollState()
    {
    ClayIntent intent;
    
    try
      {
      // Save off scroll state
      
      Bundle state = activity().savedInstanceState();
      if (state != null)
        {
        // For example, with active slot 1, mScroll 0 gives index 1, and mScroll 160 gives index 3.
        int index = Math.round(mScroll / scrollUnit()) + mActiveObjectSlotIndex;
        if (index >= 0 && index < mProvider.children().size())
          {
          intent = (ClayIntent)mProvider.children().get(index);
          // The state is keyed by this scroller's id, with the intent's id as the value.
          state.putString(this.id(), intent.intentId());
          }
        }

      // Log swipe

      HashMap<String, String> lParams = new HashMap<String, String>();
      lParams.put(activity().getString(R.string.flurry_provider_id), mProvider.id());
      activity().flurry().log(activity().getString(R.string.flurry_swipes_stack), lParams);
      }
    catch (Throwable t)
      {
      Util.logE("ClayScroller.saveScrollState :: Exception : " + t.getMessage());
      }
    }
  
  }
