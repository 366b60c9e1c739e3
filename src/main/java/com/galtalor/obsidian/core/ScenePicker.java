/*
 * Turns a tap into a touch on a scene object by colour picking. onSingleTapUp asks the renderer to
 * read the pixel under the touch point into a buffer and starts rendering. The picked colour later
 * arrives in onPicked, which sends it down the Claystone tree in a DetectTouchMessage and then
 * stops rendering. An object that reports the touch and has a render object, an intent and a touch
 * parameter gets a short vibration, an analytics event for the active stack and a reflective call
 * of the named method on its intent.
 */
package com.galtalor.obsidian.core;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.messages.DetectTouchMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import min3d.Shared;
import min3d.vos.Color4;

public class ScenePicker {
    private ClayApks mApks;
    private ClayObject mPicked = null;
    private ClayActivity mActivity;

    public ScenePicker(ConstructorVo ctorVo) {
        mApks = ctorVo.apks();
        mActivity = ctorVo.context();
    }

    public boolean onSingleTapUp(MotionEvent e) {
        // Four bytes in native order hold the single picked pixel that the renderer writes back.
        ByteBuffer pickedBuffer = ByteBuffer.allocateDirect(4);
        pickedBuffer.order(ByteOrder.nativeOrder());
        Shared.renderer().pickedPixelBuffer(pickedBuffer);
        Shared.renderer().pickingXY(e.getX(), e.getY());
        Shared.renderer().pickingEnabled(true);
        // Rendering is started here and stopped in onPicked, after the pick has been handled.
        mActivity.startRendering(this);
        return true;
    }

    /**
     * Dispatches the picked color to the scene to find which ClayObject was touched.
     *
     * @param color The color of the object picked.
     */
    public void onPicked(Color4 color) {
        Claystone claystone = (Claystone)mApks.findFirst(Claystone.class);

        // Dispatch the DetectTouchMessage to see if we picked up any ClayObjects. If we get
        // one, invoke the method named by its "touch" parameter on its intent.
        DetectTouchMessage.ITouchDetector pickCallback = new DetectTouchMessage.ITouchDetector() {
            @Override
            public void touched(ClayObject clayObject) {
                if (clayObject!=null && clayObject.minObject()!=null) {
                    // mPicked keeps the last touched object after the callback returns.
                    mPicked = clayObject;
                    Util.logPM("PICKED ::"+ mPicked.stringParam("id")+":: intent: "+ mPicked.intent());
                    if (mPicked.intent()!=null && mPicked.stringParam("touch")!=null) {
                        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator!=null) {
                            vibrator.vibrate(10);
                        }
                        trackStackClick();
                        try {
                            Class<?> c = mPicked.intent().getClass();
                            // getMethod finds only a public method with no parameters whose name
                            // is exactly the touch parameter. Any exception thrown by that method
                            // arrives wrapped in InvocationTargetException.
                            Method m = c.getMethod(mPicked.stringParam("touch"));
                            m.invoke(mPicked.intent());
                        }
                        catch(InvocationTargetException ite) {
                            Util.logE("ScenePicker.DetectTouchMessage :: ERROR - touch method threw: "+mPicked.stringParam("touch")+" :: "+ite.getCause());
                        }
                        catch(Throwable t) {
                            // A missing or otherwise unusable method ends up here.
                            Util.logE("ScenePicker.DetectTouchMessage :: ERROR - touch field not found: "+mPicked.stringParam("touch"));
                        }
                    }
                }
            }
        };
        claystone.dispatchMessage(new DetectTouchMessage(color, pickCallback));

        mActivity.stopRendering(this);
    }

    /**
     * Logs a stack-click event keyed by the active stack's provider id; nothing is logged when no
     * stack is active or the active stack has no provider.
     */
    private void trackStackClick() {
        SceneStacks stacks = (SceneStacks)mApks.findFirst(SceneStacks.class);
        SceneStack activeStack = stacks.activeStack();
        if (activeStack!=null && activeStack.provider() != null) {
            HashMap<String, String> flurryArgs = new HashMap<String, String>();
            flurryArgs.put(mActivity.getString(R.string.flurry_provider_id), activeStack.provider().id());
            mActivity.flurry().log(mActivity.getString(R.string.flurry_click_stack), flurryArgs);
        }
    }

}
