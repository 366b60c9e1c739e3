/*
 * Sequence step that adds a list of intents to a stack as new panels and waits for the stack's
 * animation to finish. run() lays out stacks when the target stack was empty, registers the
 * intents with IntentManager and rewrites some intents' bitmaps. It then registers itself as the
 * animation handler, adds the intents and requests a render. Poster intents get a
 * landscape-reframed bitmap, and type-102 intents get a generated card with icon and title. When
 * an empty stack that is not the active one is filled while the layout is butterfly-locked, the
 * camera jumps to the active stack's nearest butterfly Y slot.
 */
package com.galtalor.framework.main.sequencing.operations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.stackstate.ButterflyStackState;

import java.util.ArrayList;

public class InflateIntentListOperation extends BaseOperation implements Stack.AnimationCompleteHandler {
    private Stack mStack;
    private ArrayList<ClaystoneIntent> mIntentList;
    /**
     * Assigned in set(); run() reads it first to obtain the desktop, so set() must precede run().
     */
    private MainActivity mMain;
    /**
     * Fetched on the first run() and reused on later runs.
     */
    private Desktop mDesktop;

    public BaseAction set(Stack stack, ArrayList<ClaystoneIntent> intentList) {
        mStack = stack;
        mIntentList = intentList;
        mMain = MainActivity.getInstance();
        return this;
    }

    public void run() {
        super.run();

        if (mDesktop == null) mDesktop = mMain.getDesktop();

        if (mStack == null || mIntentList == null) {
            operationFailed("InflateIntentListOperation.run() - mStack or mIntentList are null.");
            return;
        }

        // STEP 0: check if this is the first inflation into this stack
        boolean isFirstInflation = mStack.size() == 0;

        // STEP 1: re-layout stacks if it's a first inflation
        if (isFirstInflation) mDesktop.layoutStacks(mStack);

        // STEP 2: register intents with intent manager
        IntentManager.add(mIntentList);

        // STEP 3: pre-process the bitmaps of the intents passed to us
        processIntentBitmaps();

        // Read before the intents are added; the camera snap below uses this reference.
        final Stack activeStack = mDesktop.getActiveStack();
        // Registered before addIntentList so the animation the insertion starts reports back here;
        // completion arrives only through onAnimationComplete.
        mStack.setAnimationCompleteHandler(this);
        mStack.addIntentList(mIntentList);
        mDesktop.requestRender();

        // -------------------------------------------------------

        // on first inflation of a stack other than the active one, snap the camera to the active stack's nearest butterfly slot
        if (isFirstInflation && (mStack != activeStack) && mMain.getLayout().isButterflyLocked()) {
            ButterflyStackState viewStackState = (ButterflyStackState) activeStack.getStateHandler(Stack.State.BUTTERFLY);

            final float nearestYSlot = viewStackState.getNearestYSlot(activeStack.mStackY);

            // Target and current eye and center Y are all set to the same slot, so the camera
            // jumps there instead of animating.
            if (mDesktop.mCamera.getEyeY() != nearestYSlot) {
                mDesktop.mCamera.setTargetEyeY(nearestYSlot);
                mDesktop.mCamera.setTargetCenterY(nearestYSlot);
                mDesktop.mCamera.setEyeY(nearestYSlot);
                mDesktop.mCamera.setCenterY(nearestYSlot);
            }
        }
    }


    ///////////////////////////////////////////////////////////
    // Stack.AnimationCompleteHandler interface implementation
    ///////////////////////////////////////////////////////////
    public void onAnimationComplete(Stack stack) {
        if (mStack != null) mStack.removeAnimationCompleteHandler(this);
        notifyComplete();
    }
    public void onAnimationInterrupted(Stack stack) {
        notifyInterrupted();
    }


    ///////////////////////
    // Bitmap Manipulation
    ///////////////////////
    private void processIntentBitmaps() {
        // pre-process poster and external app intent bitmaps
        for (ClaystoneIntent intent : mIntentList) {
            // Poster detection is a substring match on the class name and is checked before the
            // type test, so a poster intent of type 102 still takes the poster path.
            final String className = intent.getClassName();
            if ((className != null) && (className.contains("Poster"))) {
                processPosterBitmap(intent);
            } else if (intent.getType() == 102) {
                processExternalAppBitmap(intent);
            }
        }
    }

    private void processPosterBitmap(ClaystoneIntent intent) {
        // Only landscape desktops are reframed; in portrait the poster bitmap is left as it is.
        if (mDesktop.mLandscape == false) return;

        Bitmap src = intent.getBitmap();

        if (src == null) return;

        // create bitmap with swapped dimensions
        Bitmap dest = Bitmap.createBitmap(src.getHeight(), src.getWidth(), Bitmap.Config.RGB_565);

        // scale src to the dest height and center it horizontally
        float ratio = (float) src.getWidth() / src.getHeight();
        // The source is scaled to fit the destination height, which equals the source width.
        // Example: a 300x400 source gives ratio 0.75, scaledWidth 225 and a 400x300 destination.
        // midFactor is (400-225)/2 = 87, so the image spans x 87 to 312 with black bars on either
        // side.
        int scaledWidth = (int) (src.getWidth() * ratio);
        int midFactor = (src.getHeight() - scaledWidth) / 2;

        // resample src into dest
        Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Rect destRect = new Rect(midFactor, 0, midFactor + scaledWidth, dest.getHeight());

        // fill dest bitmap with black
        dest.eraseColor(0xff000000);

        // draw bitmap
        Canvas canvas = new Canvas(dest);
        // drawBitmap scales the whole source rect into destRect; the black fill done beforehand
        // forms the side bars.
        canvas.drawBitmap(src, srcRect, destRect, null);

        // set revised bitmap to intent
        intent.setBitmap(dest);

        // release original bitmap
        src.recycle();
    }

    private void processExternalAppBitmap(ClaystoneIntent intent) {
        // The texture is 512 on one side and 512*512 divided by the desktop width (landscape) or
        // height (portrait) on the other, truncated by the compound assignment. For example, a
        // landscape width of 1280 gives factor 0.4 and a 512x204 texture.
        int texWidth = 512;
        int texHeight = 512;

        if (mDesktop.mLandscape) {
            float factor = 512.f / (float) mDesktop.mWidth;
            texHeight *= factor;
        } else {
            float factor = 512.f / (float) mDesktop.mHeight;
            texWidth *= factor;
        }

        Bitmap dest = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.RGB_565);
        dest.eraseColor(0xff000000);

        // draw bitmap
        Canvas canvas = new Canvas(dest);

        final Drawable image = intent.getDrawable();

        // The icon is a square 40% of the shorter side, e.g. (int)(204*0.4) = 81 for a 512x204
        // texture.
        final int imageContentSize = (int) ((float) Math.min(texWidth, texHeight) * 0.4f); // square content
        int imageTop;
        // The icon top sits 20% down in landscape and 30% down in portrait, e.g. (int)(0.2*204) =
        // 40.
        if (mDesktop.mLandscape) {
            imageTop = (int) (0.2f * (float) texHeight);
        } else {
            imageTop = (int) (0.3f * (float) texHeight);
        }

        // Centres the icon horizontally: for width 512 and size 81, left is (512-81)/2 = 215 and
        // right is 296.
        image.setBounds((texWidth - imageContentSize) / 2, imageTop, ((texWidth - imageContentSize) / 2) + imageContentSize, imageTop + imageContentSize);
        image.draw(canvas);

        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(24.f);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setAntiAlias(true);

        // The title wraps within the texture width minus a 10% margin on each side, e.g. 512 -
        // 2*51 = 410 pixels.
        final int margin = texWidth / 10;

        StaticLayout layoutTitle;
        canvas.save();
        // The title begins a sixth of the icon size below the icon's bottom edge.
        canvas.translate(margin, imageTop + imageContentSize + imageContentSize / 6);
        layoutTitle = new StaticLayout(intent.getTitle(), mTextPaint, texWidth - margin * 2, Layout.Alignment.ALIGN_CENTER, 1.f, 0.f, true);
        layoutTitle.draw(canvas);
        canvas.restore();

        // Any previous bitmap is recycled because it is replaced by dest just below.
        if (intent.getBitmap() != null) {
            final Bitmap previous = intent.getBitmap();
            previous.recycle();
        }

        // set revised bitmap to intent
        intent.setBitmap(dest);
    }
}
