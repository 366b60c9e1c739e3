/*
 * Runs LauncherStart against MainActivity with its output sent to a temporary folder, then checks
 * the written tree text and the third panel's picture. LauncherStart takes its target and output
 * folder from the start and start.out system properties, so they are set before the run and
 * cleared after it, even on failure.
 */
package com.galtalor;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.testing.PanelStarter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The start command as the README gives it for MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class LauncherStartTest {
	@Rule
	public TemporaryFolder mOut = new TemporaryFolder();

	@Test
	public void mainActivitysPanelsGiveTheirTreesAndPictures() throws Exception {
		System.setProperty("start", MainActivity.class.getName());
		System.setProperty("start.out", mOut.getRoot().getPath());
		try {
			new LauncherStart().start();
		} finally {
			System.clearProperty("start");
			System.clearProperty("start.out");
			PanelStarter.endMain();
		}
		String tree = new String(Files.readAllBytes(new File(mOut.getRoot(), "start-MainActivity.txt").toPath()), StandardCharsets.UTF_8);
		// in butterfly the desktop draws the panels through GL: their views are gone from the window, but listed
		assertTrue(tree.contains("start-MainActivity-panel-3.png\n  DecorView (gone)\n"));
		assertTrue(tree.contains("TextView #icon_text \"Preferences\""));
		byte[] png = Files.readAllBytes(new File(mOut.getRoot(), "start-MainActivity-panel-3.png").toPath());
		Bitmap panel = BitmapFactory.decodeByteArray(png, 0, png.length);
		boolean drawn = false;
		// Samples every fourth pixel both ways and passes when any differs from the top-left one,
		// so a picture of a single fill colour fails.
		for (int y = 0; y < panel.getHeight(); y += 4)
			for (int x = 0; x < panel.getWidth(); x += 4) drawn |= panel.getPixel(x, y) != panel.getPixel(0, 0);
		assertTrue(drawn);
	}
}
