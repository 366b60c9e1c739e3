/*
 * Checks that JoinClaystoneActivity toggles between its sign-in and signed-in views: picking an
 * account shows the manage title and the sign-out block and hides the login block, and the
 * sign-out button brings back the join title and the login block.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoinClaystoneActivityTest {
	@Test
	public void pickingAnAccountSwitchesToTheSignedInViewAndSignOutSwitchesBack() {
		// The intent names the activity explicitly within the test application.
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), JoinClaystoneActivity.class.getName());
		JoinClaystoneActivity join = Robolectric.buildActivity(JoinClaystoneActivity.class, intent).setup().get();
		ListView accounts = join.findViewById(R.id.loginOptionlist);
		assertEquals(2, accounts.getCount());

		// Calls the list's item listener directly with no row view, at position 0, the first
		// account.
		accounts.performItemClick(null, 0, 0);
		assertEquals(join.getString(R.string.manage_claystone_title), ((TextView) join.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, join.findViewById(R.id.signOutLayout).getVisibility());
		assertEquals(View.GONE, join.findViewById(R.id.loginLayout).getVisibility());

		join.findViewById(R.id.signOutButtonLayout).performClick();
		assertEquals(join.getString(R.string.join_claystone_title), ((TextView) join.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, join.findViewById(R.id.loginLayout).getVisibility());
	}
}
