package com.galtalor.apps.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.R;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ShowFileSystemActivityTest {
	@Rule public TemporaryFolder mTemp = new TemporaryFolder();

	@Before
	public void startMain() {
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShowFileSystemActivity open(File dir) throws Exception {
		Intent intent = new Intent();
		intent.putExtra("path", dir.getAbsolutePath());
		intent.putExtra("title", dir.getName());
		intent.putExtra("className", ShowFileSystemActivity.class.getName());
		intent.putExtra("stackId", "FILES");
		ShowFileSystemActivity activity = Robolectric.buildActivity(ShowFileSystemActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void listsTheFolderWithFoldersFirst() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = mTemp.newFolder("docs");
		new FileWriter(new File(dir, "a.txt")).append("x").close();
		new File(dir, "zeta").mkdir();
		ShowFileSystemActivity activity = open(dir);
		ClaystoneGridView grid = (ClaystoneGridView) activity.findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("zeta", ((ClaystoneIntent) grid.getAdapter().getItem(0)).getTitle());
		assertEquals("a.txt", ((ClaystoneIntent) grid.getAdapter().getItem(1)).getTitle());
		assertFalse(activity.isFinishing());
	}
}
