package com.galtalor.framework.main;

import android.app.WallpaperManager;
import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

/**
 * Eye and look-at centre ease toward their targets, each update covering a fraction of the
 * remaining distance.
 */
public class Camera {

  // class members
  private float mTargetEyeX, mEyeX;
  private float mTargetEyeY, mEyeY;
  private float mTargetEyeZ, mEyeZ;
  private float mTargetCenterX, mCenterX;
  private float mTargetCenterY, mCenterY;
  private float mTargetCenterZ, mCenterZ;
  private boolean mAnimating;

  private float mMaxEyeX, mMinEyeX, mMaxEyeY, mMinEyeY;

  // -----------------------------------------------------------------------------------------------------------------

  public Camera(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ) {
    // start at rest: current position and target are the same
    mTargetEyeX = eyeX;
    mEyeX = mTargetEyeX;
    mTargetEyeY = eyeY;
    mEyeY = mTargetEyeY;
    mTargetEyeZ = eyeZ;
    mEyeZ = mTargetEyeZ;
    mTargetCenterX = centerX;
    mCenterX = mTargetCenterX;
    mTargetCenterY = centerY;
    mCenterY = mTargetCenterY;
    mTargetCenterZ = centerZ;
    mCenterZ = mTargetCenterZ;
    mAnimating = false;
  }

  public void apply(GL10 gl) {
    GLU.gluLookAt(gl, mEyeX, mEyeY, mEyeZ, mCenterX, mCenterY, mCenterZ, 0.0f, 1.0f, 0.0f);

    // pan the wallpaper along with the camera
    MainActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Position within [min, max], inverted. With min 0, max 10 and eye 2.5, this gives 1 -
        // 0.25 = 0.75. Min and max must differ, or the division yields NaN or infinity.
        final float fWallpaperX = 1.0f - (mEyeX - mMinEyeX) / (mMaxEyeX - mMinEyeX);
        final float fWallpaperY = 1.0f - (mEyeY - mMinEyeY) / (mMaxEyeY - mMinEyeY);
        WallpaperManager.getInstance(MainActivity.getInstance()).setWallpaperOffsets(
            MainActivity.getInstance().getDesktop().getWindowToken(),
            fWallpaperX,
            fWallpaperY
        );
      }
    });
  }

  // returns true while the camera is still moving towards its target
  public boolean update() {
    // Cleared here; animateCoordinate sets it again for any coordinate not yet snapped to its
    // target.
    mAnimating = false;

    mEyeX = animateCoordinate(mEyeX, mTargetEyeX);
    mEyeY = animateCoordinate(mEyeY, mTargetEyeY);
    mEyeZ = animateCoordinate(mEyeZ, mTargetEyeZ);
    mCenterX = animateCoordinate(mCenterX, mTargetCenterX);
    mCenterY = animateCoordinate(mCenterY, mTargetCenterY);
    mCenterZ = animateCoordinate(mCenterZ, mTargetCenterZ);

    return mAnimating;
  }

  public void setTarget(float targetEyeX, float targetEyeY, float targetEyeZ,
                 float targetCenterX, float targetCenterY, float targetCenterZ) {
    mTargetEyeX = targetEyeX;
    mTargetEyeY = targetEyeY;
    mTargetEyeZ = targetEyeZ;

    mTargetCenterX = targetCenterX;
    mTargetCenterY = targetCenterY;
    mTargetCenterZ = targetCenterZ;
  }

  public void setTargetEyeX(float targetEyeX) {
    mTargetEyeX = targetEyeX;
  }

  public void setTargetEyeY(float targetEyeY) {
    mTargetEyeY = targetEyeY;
  }

  public void setTargetEyeZ(float targetEyeZ) {
    mTargetEyeZ = targetEyeZ;
  }

  public void setTargetCenterX(float targetCenterX) {
    mTargetCenterX = targetCenterX;
  }

  public void setTargetCenterY(float targetCenterY) {
    mTargetCenterY = targetCenterY;
  }

  public void setTargetCenterZ(float targetCenterZ) {
    mTargetCenterZ = targetCenterZ;
  }

  public float getEyeX() {
    return mEyeX;
  }

  /**
   * Moves the camera immediately. If the target is not changed too, update() eases it back toward
   * the old target.
   */
  public void setEyeX(float eyeX) {
    mEyeX = eyeX;
  }

  public float getEyeY() {
    return mEyeY;
  }

  public void setEyeY(float eyeY) {
    mEyeY = eyeY;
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

  public void setCenterX(float centerX) {
    mCenterX = centerX;
  }

  public void setCenterY(float centerY) {
    mCenterY = centerY;
  }

  public void setCenterZ(float centerZ) {
    mCenterZ = centerZ;
  }

  public void setMaxEyeX(float max) {
    mMaxEyeX = max;
  }

  public void setMinEyeX(float min) {
    mMinEyeX = min;
  }

  public void setMaxEyeY(float max) {
    mMaxEyeY = max;
  }

  public void setMinEyeY(float min) {
    mMinEyeY = min;
  }

  public boolean isAnimating() {
    return mAnimating;
  }

  // -----------------------------------------------------------------------------------------------------------------

  // animates a coordinate to simulate movement
  private float animateCoordinate(float origin, float dest) {
    // Step is the remaining distance / (mPanelSpeed * 2). With mPanelSpeed 5 and distance 10, it
    // moves 1, then 0.9, and so on. mPanelSpeed must not be 0.
    if (origin < dest)
      origin += (dest - origin) / ((float) Prefs.mPanelSpeed * 2.0f);
    else if (origin > dest)
      origin -= (origin - dest) / ((float) Prefs.mPanelSpeed * 2.0f);

    // animations are drawn incrementally each frame, causing drift, and it's eventually possible that it's so slow that
    // the incremental amount drawn is very small die to floating point operations, and then the origin will never equal the dest
    // so we must always compute the (absolute) distance difference and if it's < some small value then snap it to the end
    final float error = dest - origin;
    // Snap when within 0.01, since the fractional steps alone never quite reach the target.
    if (Math.abs(error) < 0.01)
      return dest;

    // if we got here, then we need to animate and signal so
    mAnimating = true;

    return origin;
  }
}
