/*
 * Starts ClayActivity with native graphics and lets the main looper run for two seconds before
 * reading its object graph. It then finds, in the shopping stack's panels, the one whose intent is
 * the searsDrill object, and takes the SceneText bound to "item" inside it. The test checks that
 * text's style id and font, and counts the pixels of its drawn bitmap. It also fails on any log
 * line that names a style or a fonts path, and finally renders again with textSize removed from
 * the style.
 */
package com.galtalor.obsidian.xmlobjects.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.core.ClayApks;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.obsidian.xmlobjects.scene.SceneText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The panels of the stack ClayActivity starts on draw their texts in the styles and the font that claystone.xml gives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClayStyleTest {
	/**
	 * Depth-first search that checks each child before going into it, so the first match in
	 * document order wins; returns null when no SceneText under node has that intentField.
	 */
	private static SceneText text(ClayObject node, String intentField) {
		for (ClayObject child : node.children()) {
			if (child instanceof SceneText && intentField.equals(child.stringParam("intentField"))) return (SceneText) child;
			SceneText found = text(child, intentField);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void panelTextsAreDrawnInTheirStylesAndFont() {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ClayApks apks = clay.objectGraph();
		SceneText item = null;
		for (ClayObject panel : apks.findFirstUnder(ScenePanels.class, apks.findClayObject("shoppingStack")).children())
			if (panel.intent() == apks.findClayObject("searsDrill")) item = text(panel, "item");
		assertEquals("titleStyle", item.style().id());
		assertEquals("fonts/default.otf", item.style().textFont());

		// the product's name is drawn white (titleStyle), nowhere in the fallback red
		Bitmap drawn = ReflectionHelpers.getField(item, "mBitmap");
		int white = 0, red = 0;
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				int p = drawn.getPixel(x, y);
				// Both thresholds are applied to every pixel: an opaque (255,250,250,250) counts
				// as white, and (255,255,40,40) counts as red because red is above 150 and green
				// below 100.
				if (Color.alpha(p) > 200 && Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) white++;
				if (Color.alpha(p) > 100 && Color.red(p) > 150 && Color.green(p) < 100) red++;
			}
		}
		assertTrue(white > 0);
		assertEquals(0, red);
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(Util.TAG)) assertFalse(log.msg, log.msg.contains("Style") || log.msg.contains("fonts/"));

		// a style without textSize caches size 0: the text is still drawn
		item.style().params().remove("textSize");
		// The style keeps its size in mTextSize, so the field is rewritten from the params;
		// otherwise render would still use the size cached at load.
		ReflectionHelpers.setField(item.style(), "mTextSize", item.style().intParam("textSize"));
		assertNotNull(ReflectionHelpers.callInstanceMethod(item, "render"));
	}
}
