/*
 * Drives the contact detail panel end to end. It seeds one contact with two phones, an email and
 * two IM handles, then opens the panel through PanelStarter. It checks how the name is split and
 * which detail rows appear. It also checks the intents started by tapping a number, the email, the
 * favourite star and the edit button. The seeding comes before open because the assertions follow
 * it with no wait.
 */
package com.galtalor.apps.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ShowContactActivityTest {

	@Test
	public void showsPhonesEmailsAndImsAndActsOnThem() {
		PanelStarter.startMain();
		// Registering under ContactsContract.AUTHORITY routes the app's content resolver calls for
		// contacts URIs to this fake.
		FakeContactsProvider contacts = Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		long id = contacts.contact("Mary Ann Lee", 0);
		// The phone or email type goes into data2 as a string, for example the TYPE_HOME constant
		// written as text.
		contacts.data(id, "vnd.android.cursor.item/phone_v2", "555-0100", "" + ContactsContract.CommonDataKinds.Phone.TYPE_HOME, 0);
		contacts.data(id, "vnd.android.cursor.item/phone_v2", "555-0199", "" + ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, 0);
		contacts.data(id, "vnd.android.cursor.item/email_v2", "mary@example.com", "" + ContactsContract.CommonDataKinds.Email.TYPE_WORK, 0);
		// IM rows keep "0" in data2 and put the protocol constant in data5.
		contacts.data(id, "vnd.android.cursor.item/im", "maryl", "0", ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
		contacts.data(id, "vnd.android.cursor.item/im", "mary.icq", "0", ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);

		ShowContactActivity activity = PanelStarter.open(new ClaystoneIntent("" + id, "Mary Ann Lee", "contact_default_image", null, ShowContactActivity.class.getName(), "CONTENT"));

		assertEquals("Mary", ((TextView) activity.findViewById(R.id.contact_panel_first_name)).getText().toString());
		// The name is split after its first word. The rest is expected with two leading spaces, so
		// a change to that padding breaks this assertion.
		assertEquals("  Ann Lee", ((TextView) activity.findViewById(R.id.contact_panel_last_name)).getText().toString());
		// header + HOME phone (the pager is not shown), header + WORK email, header + Yahoo (ICQ is not shown)
		LinearLayout details = (LinearLayout) activity.findViewById(R.id.contact_details_container);
		// Gathers "label=value" for each detail row that has a label. Section headers have a label
		// but no value, so they show up as a bare label.
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < details.getChildCount(); i++) {
			TextView label = (TextView) details.getChildAt(i).findViewById(R.id.label);
			TextView value = (TextView) details.getChildAt(i).findViewById(R.id.value);
			if (label != null) texts.add(label.getText() + (value != null ? "=" + value.getText() : ""));
		}
		assertEquals("[Phone, Home=555-0100, Email, Work=mary@example.com, Instant messaging, Yahoo=maryl]", texts.toString());

		// Finds the value views by their text, so the clicks below don't depend on row positions.
		TextView number = null, mail = null;
		for (int i = 0; i < details.getChildCount(); i++) {
			TextView value = (TextView) details.getChildAt(i).findViewById(R.id.value);
			if (value != null && value.getText().toString().equals("555-0100")) number = value;
			if (value != null && value.getText().toString().equals("mary@example.com")) mail = value;
		}
		number.performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0100", dial.getDataString());
		mail.performClick();
		// Tapping the email starts a chooser, and the ACTION_SEND intent sits inside it under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("mary@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		activity.findViewById(R.id.contact_panel_favorite_image).performClick();
		// Runs whatever the star tap queued on the main looper before the database is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads straight from mDb. The provider's update writes the contacts row named by the
		// URI's last segment, so starred should now be 1.
		Cursor c = contacts.mDb.rawQuery("SELECT starred FROM contacts WHERE _id = " + id, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();

		activity.findViewById(R.id.contact_panel_edit_image).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// Only the end of the edit URI is checked, so any authority or scheme in front of
		// "/contacts/<id>" passes.
		assertTrue(edit.getDataString().endsWith("/contacts/" + id));
	}
}
