/*
 * Acts as the main screen's root layout. It owns the stack toolbar, the launch bar, the preloader
 * and two butterfly buttons, one for portrait and one for landscape, and it routes touches among
 * them. MainActivity must call onCreate after inflation before anything else, since almost every
 * field stays null until then. A butterfly click toggles the desktop between BUTTERFLY and
 * FULL_STACK. A lock animation flies a snapshot of a view off screen and then launches an intent.
 * Both actions block input through InputManager with token objects until released, and every UI
 * callback sends OutOfMemoryError and other throwables to Stabilizer instead of letting them
 * escape.
 */
package com.galtalor.framework.main;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtalor.R;
import com.galtalor.framework.dialog.FeedOrWebDialog;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.InputManager;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.sequencing.sequences.StartLocalActivitySequence;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.LaunchBar;
import com.galtalor.framework.view.StackToolbar;
import com.galtalor.framework.view.ThemedButton;

import java.util.ArrayList;

public class MainLayout extends RelativeLayout implements FeedOrWebDialog.FeedOrWebDialogListener {
    private MainActivity mMain;
    private LinearLayout mButterflyButtonContainer;
    private ThemedButton mButterflyButtonPort;
    private ThemedButton mButterflyButtonLand;
    /**
     * Whichever of the portrait or landscape button is active now; it is null until
     * updateButterflyButton first runs.
     */
    private ThemedButton mButterflyButton;
    private Desktop mDesktop;
    private StackToolbar mStackToolbar;
    private LaunchBar mLaunchBar;
    /**
     * Time of the last accepted butterfly click, used for the 600 ms debounce; rejected clicks do
     * not update it.
     */
    private long mLastButterflyButtonTime = 0;
    /**
     * Token passed to InputManager: only the object's identity matters. It is null while this
     * layout holds no butterfly block.
     */
    public ButterflyButtonSemaphore mButterflyButtonSemaphore = null;
    /**
     * Holds one token for each lock animation still in progress; each token stands for one input
     * block that must be released exactly once.
     */
    private ArrayList<LockedAnimationSemaphore> mLockedAnimationSemaphores = new ArrayList<LockedAnimationSemaphore>();

    /**
     * Empty marker classes whose instances serve only as distinct block tokens.
     */
    public class ButterflyButtonSemaphore { };
    public class LockedAnimationSemaphore {};

    public MainLayout(Context context) {
        super(context);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * findViewById only works once the layout's children are inflated, so this must run after
     * inflation. Both buttons must be found and given listeners before updateButterflyButton
     * chooses between them.
     */
    public void onCreate(MainActivity main) {
        mMain = main;
        mDesktop = mMain.getDesktop();

        showPreloader();
        
        mStackToolbar = (StackToolbar)findViewById(R.id.stack_toolbar);
        mStackToolbar.init();

        mLaunchBar = (LaunchBar)findViewById(R.id.launchbar);

        mButterflyButtonContainer = (LinearLayout)findViewById(R.id.butterfly_button_container);
        
        mButterflyButtonPort = (ThemedButton)findViewById(R.id.butterfly_themed_button);
        mButterflyButtonPort.setOnClickListener(onButterflyClick);
        
        mButterflyButtonLand = (ThemedButton)findViewById(R.id.butterfly_themed_button_land);
        mButterflyButtonLand.setOnClickListener(onButterflyClick);
        
        updateButterflyButton();

        mLaunchBar.loadLaunchBar();
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(mLaunchBar != null) {
            mLaunchBar.prepareContextMenu(menu, v, menuInfo);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // With no launch bar the item is reported as handled.
        return (mLaunchBar != null) ? mLaunchBar.contextItemSelected(item) : true;
    }

    public boolean isButterflyLocked() {
        // Locked means the active button is checked; it reads false before any button is chosen.
        return (mButterflyButton != null) ? mButterflyButton.getChecked() : false;
    }

    /**
     * Picks the landscape button when the display is wider than it is tall, so 800x480 gives land
     * and 480x800 gives port. On a switch it hides the old button and copies its checked and
     * pressed state, so a lock survives rotation. On the first call curBut is null and the chosen
     * button is only shown.
     */
    public void updateButterflyButton() {
        Display display = MainActivity.getInstance().getWindowManager().getDefaultDisplay();

        ThemedButton curBut = mButterflyButton;
        mButterflyButton = (display.getWidth() > display.getHeight()) ? mButterflyButtonLand : mButterflyButtonPort;
        if(mButterflyButton != curBut) {
            if(curBut != null) {
                curBut.setVisibility(View.GONE); 

                mButterflyButton.setChecked(curBut.getChecked());
                mButterflyButton.setPressed(curBut.getPressed());
            }
            mButterflyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the sort controls were visible before hiding, so the caller can tell whether
     * this call dismissed anything.
     */
    public boolean hideStackSortControls() {
        boolean sortVisible = mStackToolbar.areSortingControlsVisible();
        mStackToolbar.hideSortingControls();

        return sortVisible;
    }

    public void uncheckButterflyButton() {
        if(mButterflyButton != null && isButterflyLocked()) {
            mButterflyButton.setChecked(false);
        }
    }

    /**
     * Hands the launch bar its own clone, so later changes to the caller's intent do not reach the
     * stored entry.
     */
    public void addToLaunchBar(ClaystoneIntent intent) {
        if(mLaunchBar != null) {
            // Create a copy
            ClaystoneIntent newIntent = (ClaystoneIntent)intent.clone();
            mLaunchBar.addIntent(newIntent);
        }
    }

    public void showFullStackControls() {
        mLaunchBar.setVisibility(View.VISIBLE);
        mButterflyButtonContainer.setVisibility(View.VISIBLE);
    }

    public void hideFullStackControls() {
        mLaunchBar.setVisibility(View.GONE);
        mButterflyButtonContainer.setVisibility(View.GONE);
    }

    public void showStackToolbar() {
        mStackToolbar.show();
    }

    public void hideStackToolbar() {
        mStackToolbar.hide();
    }

    /**
     * Accepts a click only if onCreate has run, the default activities have started, the activity
     * is not busy, the desktop is not animating and more than 600 ms have passed since the last
     * accepted click. With accepted clicks at 1000 ms, a click at 1400 (delta 400) is ignored and
     * one at 1700 (delta 700) is accepted.
     */
    private View.OnClickListener onButterflyClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if(mMain != null 
                   && mMain.haveDefaultActivitiesStarted() 
                   && !mMain.isBusy()) {
                    long deltaTime = System.currentTimeMillis() - mLastButterflyButtonTime;
                    if(!mDesktop.isAnimating() 
                       && deltaTime > 600) {
                        mLastButterflyButtonTime = System.currentTimeMillis();
                    
                        // Input is blocked before the state change, so no touch arrives
                        // mid-transition; the block lasts until unblockButterflyButton is called.
                        blockButterflyButton();
                        mDesktop.setState((mDesktop.getState() == Desktop.State.BUTTERFLY) ? Desktop.State.FULL_STACK : Desktop.State.BUTTERFLY);
                    }
                }
            } catch(OutOfMemoryError oome) {
                Stabilizer.getInstance().memoryError(oome);
            } catch(Throwable e) {
                Stabilizer.getInstance().report(e);
            }
        }
    };

    /**
     * Touches inside the launch bar are never intercepted, so its children receive them. Otherwise
     * a modal touch listener, if one is set, decides; if not, the desktop does. Returning true
     * sends the rest of the gesture to onTouchEvent.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean handled = false;

        try {
            if(!isLaunchBarTouchEvent(event)) {
                if(MainActivity.getInstance().getModalTouchListener() != null) {
                    handled = MainActivity.getInstance().getModalTouchListener().onModalTouchEvent(event);
                } else {
                    // The desktop is looked up by id here rather than through mDesktop.
                    Desktop desktop = (Desktop)findViewById(R.id.desktop);
                    handled = desktop.handleOnInterceptTouchEvent(event);
                }
            }
        } catch(OutOfMemoryError oome) {
            Stabilizer.getInstance().memoryError(oome, null);
        } catch(Throwable e) {
            Stabilizer.getInstance().report(e);
        }
        
        return handled;
    }

    /**
     * If handling throws, false is returned and the event is not consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            final Desktop desktop = (Desktop)findViewById(R.id.desktop);
            return desktop.handleOnTouchEvent(event);
        } catch(OutOfMemoryError oome) {
            Stabilizer.getInstance().memoryError(oome, null);
        } catch(Throwable e) {
            Stabilizer.getInstance().report(e);
        }

        return false;
    }

    /**
     * Synchronized with unblockButterflyButton so storing the token and blocking or unblocking on
     * it cannot interleave. Each call stores a fresh token and unchecks the active button.
     */
    public synchronized void blockButterflyButton() {
        mButterflyButtonSemaphore = new ButterflyButtonSemaphore();
        InputManager.blockInput(mButterflyButtonSemaphore);
        mButterflyButton.setChecked(false);
    }

    public synchronized void unblockButterflyButton() {
        // Releases the stored token and clears the field, so a second call does nothing.
        if(mButterflyButtonSemaphore != null) {
            InputManager.unblockInput(mButterflyButtonSemaphore);
            mButterflyButtonSemaphore = null;
        }
    }

    public void handleOnConfigurationChanged(Configuration newConfig) {
        if(mLaunchBar != null) {
            mLaunchBar.handleOnConfigurationChanged(newConfig);
        }
    }

    /**
     * Does nothing when the intent or the view is null.
     */
    public void showLockAnimation(ClaystoneIntent intent, View view) {
        if(intent != null && view != null) {
            LockedAnimationSemaphore semaphore = new LockedAnimationSemaphore();
            try {
                // The token is listed and input blocked before any other work, so the catch blocks
                // can release it. remove returns true only while the token is still listed, so it
                // is unblocked at most once.
                mLockedAnimationSemaphores.add(semaphore);
                InputManager.blockInput(semaphore);
                
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                // The drawing cache is switched on only long enough to take a snapshot.
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap drawingCache = view.getDrawingCache();
                Bitmap bitmap = (drawingCache != null) ? Bitmap.createBitmap(drawingCache) : null;
                view.setDrawingCacheEnabled(false);

                // Without a snapshot the block is released at once, and no animation or launch
                // follows.
                if(bitmap == null) {
                    mLockedAnimationSemaphores.remove(semaphore);
                    InputManager.unblockInput(semaphore);
                } else {
                    ImageView image = new ImageView(mMain);
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                    image.bringToFront();
                    image.requestFocus();
                    
                    // The image is sized like the view and placed at the view's screen position.
                    // The status bar height is subtracted so the screen y becomes a y inside this
                    // layout, assuming the layout starts just below the status bar.
                    LayoutParams params = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
                    
                    params.leftMargin = location[0];
                    params.topMargin = location[1] - Util.getStatusBarHeight();

                    // The image is added to the view with id main, fetched through the activity.
                    MainLayout main = (MainLayout)MainActivity.getInstance().findViewById(R.id.main);
                    
                    main.addView(image, params);

                    AnimationSet animationSet = new AnimationSet(true);

                    // In portrait the image's centre moves to the horizontal middle and its top
                    // moves to the bottom edge. For width 480, x=40 and bitmap width 100, toXDelta
                    // = 240-40-50 = 150; for height 800 and y=300, toYDelta = 500. In landscape it
                    // moves to the right edge and the vertical middle instead.
                    int midPoint = main.getWidth() / 2;
                    float toXDelta = midPoint - location[0] - bitmap.getWidth() / 2;
                    float toYDelta = main.getHeight() - location[1];
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        midPoint = main.getHeight() / 2;
                        toXDelta = main.getWidth() - location[0];
                        toYDelta = midPoint - location[1] - bitmap.getHeight() / 2;
                    }

                    // A 400 ms move and a 400 ms fade from opaque to transparent run together in
                    // one set.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, toXDelta, 0, toYDelta);
                    translateAnimation.setDuration(400);
                    translateAnimation.setInterpolator(new AccelerateInterpolator());
                    translateAnimation.setZAdjustment(Animation.ZORDER_BOTTOM);

                    animationSet.addAnimation(translateAnimation);
                    
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setInterpolator(new LinearInterpolator());
                    alphaAnimation.setDuration(400);

                    animationSet.addAnimation(alphaAnimation);

                    image.setAnimation(animationSet);
                    animationSet.setAnimationListener(new LockAnimationListener(intent, image));
                    image.startAnimation(animationSet);

                    // The butterfly intent is recorded when the animation starts, before the
                    // activity is launched at its end.
                    IntentManager.setButterflyIntent(intent);
                }
            } catch(OutOfMemoryError oome) {
                if(mLockedAnimationSemaphores.remove(semaphore)) {
                    InputManager.unblockInput(semaphore);
                }
                Stabilizer.getInstance().memoryError(oome);
            } catch(Throwable e){
                if(mLockedAnimationSemaphores.remove(semaphore)) {
                    InputManager.unblockInput(semaphore);
                }
                Stabilizer.getInstance().report(e);
                
                Util.logPM("MainActivity.showLockAnimation :: Exception e" + e.getMessage());
            }
        }
    }

    public void onFeedOrWebAdded(Dialog dialog, String title, String url, String iconId, int selectedIndex,
            boolean isFeed) {
        mLaunchBar.onFeedOrWebAdded(dialog, title, url, iconId, selectedIndex, isFeed);
    }

    public void onFeedOrWebEdited(Dialog dialog, String feedTitle, String feedUrl, String iconName, int selectedIndex) {
        mLaunchBar.onFeedOrWebEdited(dialog, feedTitle, feedUrl, iconName, selectedIndex);
    }


    /**
     * When the animation ends, this presses the butterfly button. It then posts a step that
     * removes the image, releases the press, runs the launch sequence and frees one input block.
     */
    private class LockAnimationListener implements Animation.AnimationListener {
        ClaystoneIntent mIntent;
        ImageView mImageView;
        
        public LockAnimationListener(ClaystoneIntent intent, ImageView image) {
            mIntent = intent;
            mImageView = image;
        }

        /**
         * The currently active butterfly button gets the pressed feedback.
         */
        public void onAnimationEnd(Animation arg0) {
            try {
                final MainLayout main = (MainLayout)MainActivity.getInstance().findViewById(R.id.main);
                // The button is captured now, so the same button is released later even if
                // rotation changes mButterflyButton in between.
                final ThemedButton butterflyButton = mButterflyButton;
                if(butterflyButton != null) {
                    butterflyButton.setPressed(true);
                }

                // Posting through a Handler made on this thread moves the view removal and launch
                // out of the animation callback into a later message.
                Handler handler = new Handler();

                final Runnable runnable = new Runnable() {
                    public void run() {
                        main.removeView(mImageView);
                        if(butterflyButton != null) {
                            butterflyButton.setPressed(false);
                        }

                        StartLocalActivitySequence startSequence = new StartLocalActivitySequence();
                        startSequence.set(mIntent);
                        startSequence.run();

                        // Removes the most recently added token, which may not be this animation's
                        // own when animations overlap. Each finished animation still frees exactly
                        // one block, so the count stays balanced.
                        int index = mLockedAnimationSemaphores.size() - 1;
                        if(index >= 0) {
                            LockedAnimationSemaphore semaphore = mLockedAnimationSemaphores.remove(index);
                            InputManager.unblockInput(semaphore);
                        }
                    }
                };

                handler.post(runnable);
            } catch(OutOfMemoryError oome) {
                Stabilizer.getInstance().memoryError(oome);
            } catch(Throwable e) {
                Stabilizer.getInstance().report(e);
            }
        }

        public void onAnimationStart(Animation anim) {
        }

        public void onAnimationRepeat(Animation anim) {
        }
    };

    // True when the touch falls inside the visible launch bar while not in butterfly mode
    private boolean isLaunchBarTouchEvent(MotionEvent event) {
        // Always false in butterfly state, and when the launch bar is missing or has zero size.
        boolean retVal = false;
            
        if(mDesktop.getState() != Desktop.State.BUTTERFLY) {
            LaunchBar launchbar = (LaunchBar)findViewById(R.id.launchbar);
            if(launchbar != null
               && launchbar.getWidth() > 0 
               && launchbar.getHeight() > 0) {
                int[] location = new int[2];
                launchbar.getLocationOnScreen(location);

                int left = location[0];
                int top = location[1];
                int right = left + launchbar.getWidth();
                int bottom = top + launchbar.getHeight();
                // Comparisons are strict, so a touch exactly on the bar's edge does not count as
                // inside.
                if(event.getRawX() > left && event.getRawX() < right && event.getRawY() >top && event.getRawY() < bottom) {
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    public void showPreloader() {
        // The preloader is looked up each time and skipped when absent.
        View preloader = findViewById(R.id.preloader);
        
        if (preloader != null) {
            preloader.setVisibility(View.VISIBLE);
        }
    }
    
    public void hidePreloader() {
        // Safe to call whether or not showPreloader ran before; a missing preloader is ignored.
        View preloader = findViewById(R.id.preloader);
        
        if (preloader != null) {
            preloader.setVisibility(View.GONE);
        }
    }
}
