/*
 * Holds a look-at camera whose eye and centre ease toward target positions, one step per update
 * call. apply loads the current view into GL. It also posts a task to the UI thread that maps the
 * eye's X and Y within set bounds to wallpaper offsets. Direct setters move the current position
 * without changing the target, so the next update eases back toward the target.
 */
package com.galtalor.framework.main.gl;

import android.app.WallpaperManager;
import android.opengl.GLU;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.managers.Prefs;

import javax.microedition.khronos.opengles.GL10;

public class Camera {

    private float mEyeX;
    private float mEyeY;
    private float mEyeZ;

    private float mTargetEyeX;
    private float mTargetEyeY;
    private float mTargetEyeZ;

    private float mCenterX;
    private float mCenterY;
    private float mCenterZ;

    private float mTargetCenterX;
    private float mTargetCenterY;
    private float mTargetCenterZ;

    /**
     * Set by update when any of the six coordinates is still short of its target.
     */
    private boolean mAnimating;

    /**
     * Used only to turn the eye position into 0..1 wallpaper offsets, so each max must differ from
     * its min for the division to give a fraction.
     */
    private float mMaxEyeX;
    private float mMinEyeX;
    private float mMaxEyeY;
    private float mMinEyeY;

    public Camera(float eyeX, float eyeY, float eyeZ,
                float centerX, float centerY, float centerZ) {
        mTargetEyeX = eyeX;
        mEyeX = eyeX;

        mTargetEyeY = eyeY;
        mEyeY = eyeY;

        mTargetEyeZ = eyeZ;
        mEyeZ = eyeZ;

        mTargetCenterX = centerX;
        mCenterX = centerX;

        mTargetCenterY = centerY;
        mCenterY = centerY;

        mTargetCenterZ = centerZ;
        mCenterZ = centerZ;

        mAnimating = false;
    }

    /**
     * Runs on the GL thread. The wallpaper offsets are inverted: with min 0, max 10 and eye X 2.5,
     * x is 1 - 0.25 = 0.75.
     */
    public void apply(GL10 gl) {
        GLU.gluLookAt(gl, mEyeX, mEyeY, mEyeZ, mCenterX, mCenterY, mCenterZ, 0f, 1f, 0f);

        // The task reads the eye fields when it runs on the UI thread, not when it is posted, so
        // it may see values from a later frame.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float x = 1.0f - (mEyeX - mMinEyeX) / (mMaxEyeX - mMinEyeX);
                float y = 1.0f - (mEyeY - mMinEyeY) / (mMaxEyeY - mMinEyeY);

                WallpaperManager wpm = WallpaperManager.getInstance(MainActivity.getInstance());
                wpm.setWallpaperOffsets(MainActivity.getInstance().getDesktop().getWindowToken(), x, y);
            }
        });
    }

    /**
     * Clears the flag first, so the result reflects only this step. It is true if any coordinate
     * had not yet snapped to its target.
     */
    public boolean update() {
        mAnimating = false;

        mEyeX = animateCoordinate(mEyeX, mTargetEyeX);
        mEyeY = animateCoordinate(mEyeY, mTargetEyeY);
        mEyeZ = animateCoordinate(mEyeZ, mTargetEyeZ);

        mCenterX = animateCoordinate(mCenterX, mTargetCenterX);
        mCenterY = animateCoordinate(mCenterY, mTargetCenterY);
        mCenterZ = animateCoordinate(mCenterZ, mTargetCenterZ);

        return mAnimating;
    }

    public void setTarget(float eyeX, float eyeY, float eyeZ,
                float centerX, float centerY, float centerZ) {
        mTargetEyeX = eyeX;
        mTargetEyeY = eyeY;
        mTargetEyeZ = eyeZ;
        mTargetCenterX = centerX;
        mTargetCenterY = centerY;
        mTargetCenterZ = centerZ;
    }

    public void setTargetEyeX(float eyeX) {
        mTargetEyeX = eyeX;
    }

    public void setTargetEyeY(float eyeY) {
        mTargetEyeY = eyeY;
    }

    public void setTargetEyeZ(float eyeZ) {
        mTargetEyeZ = eyeZ;
    }

    public void setTargetCenterX(float centerX) {
        mTargetCenterX = centerX;
    }

    public void setTargetCenterY(float centerY) {
        mTargetCenterY = centerY;
    }

    public void setTargetCenterZ(float centerZ) {
        mTargetCenterZ = centerZ;
    }

    public float getEyeX() {
        return mEyeX;
    }

    /**
     * Jumps the eye without moving its target; unless the target is also set, the next update
     * eases back from here.
     */
    public void setEyeX(float x) {
        mEyeX = x;
    }

    public float getEyeY() {
        return mEyeY;
    }

    public void setEyeY(float y) {
        mEyeY = y;
    }

    public float getEyeZ() {
        return mEyeZ;
    }

    public float getTargetEyeX() {
        return mTargetEyeX;
    }

    public float getTargetEyeY() {
        return mTargetEyeY;
    }

    public void setCenterX(float x) {
        mCenterX = x;
    }

    public void setCenterY(float y) {
        mCenterY = y;
    }

    public void setCenterZ(float z) {
        mCenterZ = z;
    }

    public void setMaxEyeX(float x) {
        mMaxEyeX = x;
    }

    public void setMinEyeX(float x) {
        mMinEyeX = x;
    }

    public void setMaxEyeY(float y) {
        mMaxEyeY = y;
    }

    public void setMinEyeY(float y) {
        mMinEyeY = y;
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * Moves a fixed fraction of the remaining gap, 1 / (mPanelSpeed * 2). With mPanelSpeed 5 that
     * is a tenth, so a gap of 1 shrinks to 0.9, then 0.81, and so on.
     */
    private float animateCoordinate(float curCoord, float targetCoord) {
        float coord = curCoord;

        if (curCoord < targetCoord) {
            coord += (targetCoord - curCoord) / (Prefs.mPanelSpeed * 2f);
        } else if (curCoord > targetCoord) {
            coord -= (curCoord - targetCoord) / (Prefs.mPanelSpeed * 2f);
        }

        // The proportional step alone would only ever approach the target. Snapping within 0.01
        // ends the animation and lets update report false.
        if (Math.abs(targetCoord - coord) < 0.01) {
            coord = targetCoord;
        } else {
            mAnimating = true;
        }

        return coord;
    }

}
