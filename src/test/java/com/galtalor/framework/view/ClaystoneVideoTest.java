/*
 * Opens a ShowVideoActivity panel for a local file inside a started main activity and checks the
 * ClaystoneVideo view it holds. After show and start, the placeholder is gone, the bottom control
 * bar is visible, the play button is checked and the position reads 0:00. The volume button mutes
 * the music stream and then brings back its earlier level. showError reveals the error panel, and
 * its refresh button makes it invisible again.
 */
package com.galtalor.framework.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.videos.ShowVideoActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class ClaystoneVideoTest {

	@Test
	public void playsWithItsControlBarsMutesAndReloadsAfterAnError() {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		// A fixed signature goes on the launcher package before startMain, as in the other panel
		// tests.
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		PanelStarter.startMain();
		ClaystoneIntent clip = new ClaystoneIntent("/sdcard/DCIM/beach.mp4", "Beach", "videos", "/sdcard/DCIM/beach.mp4",
				ShowVideoActivity.class.getName(), "VIDEOS");
		Bundle extras = new Bundle();
		extras.putString("youtube", "false");
		// The extras are attached before open, so the panel has them from its first start.
		clip.putExtras(extras);
		ShowVideoActivity panel = PanelStarter.open(clip);
		ClaystoneVideo video = (ClaystoneVideo) panel.findViewById(R.id.videopanel_claystonevideo);
		assertNotNull(video);

		video.show();
		video.start();
		assertEquals(View.GONE, video.findViewById(R.id.claystone_video_placeholder).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.claystone_video_mediaControlBarBotom).getVisibility());
		ThemedButton play = (ThemedButton) video.findViewById(R.id.claystone_video_mediaControlButton);
		assertTrue(play.getChecked());
		assertEquals("0:00", ((TextView) video.findViewById(R.id.claystone_video_currentPosition)).getText().toString());

		AudioManager audio = (AudioManager) panel.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 is set first, so the unmute check shows that the earlier level returns rather
		// than 0 staying.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ThemedButton mute = (ThemedButton) video.findViewById(R.id.claystone_video_volumeControlButton);
		// The checked state is set before each click, so the click acts on the state the test
		// chose: checked mutes to 0, unchecked restores 5.
		mute.setChecked(true);
		mute.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		mute.setChecked(false);
		mute.performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The error text is the panel's own video_error_loading resource.
		video.showError(panel.getString(R.string.video_error_loading));
		assertEquals(View.VISIBLE, video.findViewById(R.id.panel_error).getVisibility());
		video.findViewById(R.id.error_refresh_button).performClick();
		// Refresh leaves the error panel INVISIBLE, not GONE, so that exact value is asserted.
		assertEquals(View.INVISIBLE, video.findViewById(R.id.panel_error).getVisibility());
	}
}
