/*
 * Detects whether the soft keyboard is showing by comparing this layout's height with the display
 * height. The check runs after every layout pass. It tells one registered listener only when the
 * result flips.
 */
package com.galtalor.obsidian.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galtalor.obsidian.util.Util;

public class KeyboardAwareLinearLayout extends LinearLayout {
    /**
     * Holds the last computed result. It starts false, so the listener first fires on a layout
     * that finds the view short enough.
     */
    private boolean m_keyboardVisible = false;
    private KeyboardVisibleChangedListener m_listener = null;
    
    public KeyboardAwareLinearLayout(Context context) {
        super(context);
    }

    public KeyboardAwareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isKeyboardVisible() {
        return m_keyboardVisible;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateKeyboardVisible();
    }

    public void updateKeyboardVisible() {
        int viewHeight = getHeight();
       
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int displayHeight = display.getHeight();
        
        // The context is cast to Activity, so this view must be inflated with an Activity context
        // or the cast throws.
        int maxStatusBarHeight = Util.getStatusBarHeight((Activity) getContext());
        
        boolean oldValue = m_keyboardVisible;
        // The view counts as shortened by a keyboard when it plus the status bar does not fill the
        // display. For example, display 1920, status bar 75 and view 1100 gives 1175 < 1920, so
        // visible; view 1845 gives 1920, so not visible.
        m_keyboardVisible = (viewHeight + maxStatusBarHeight < displayHeight);
        // Only transitions are reported, so repeated layouts at the same height notify nobody. A
        // null listener just skips the call.
        if (oldValue != m_keyboardVisible && m_listener != null) {
            m_listener.onKeyboardVisibleChanged(m_keyboardVisible);
        }
    }
    
    public void setOnKeyboardVisibleChangedListener(KeyboardVisibleChangedListener listener) {
        m_listener = listener;
    }
    
    public interface KeyboardVisibleChangedListener {
        public void onKeyboardVisibleChanged(boolean visible);
    }
}
