/*
 * Tests the contacts list panel in the four modes chosen by its activityType extra: all contacts,
 * favoriteContacts, groups and groupContacts. setUp seeds three named contacts, one whose name is
 * only spaces, and two groups in different accounts, with Ann and Carl in Family. Each test opens
 * the panel through open and reads its list adapter. That adapter's items are either header
 * strings or ClaystoneIntent entries.
 */
package com.galtalor.apps.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ShowGroupActivityTest {
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private FakeContactsProvider mContacts;
	// Kept so the tests can compare entry ids against them and build membership rows that point at
	// them.
	private long mAnn, mBob, mCarl;

	@Before
	public void setUp() {
		PanelStarter.startMain();
		mContacts = Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		mAnn = mContacts.contact("Ann Lee", 1);
		mBob = mContacts.contact("Bob Stone", 0);
		mCarl = mContacts.contact("Carl Ray", 1);
		// A name made only of spaces, which the first test expects to be left out of the list.
		mContacts.contact("  ", 0);
		// Family's summ_count of 2 matches its two membership rows and is what the "Family (2)"
		// title shows.
		long family = mContacts.group("Family", 2, "ann@example.com", "com.google");
		mContacts.group("Coworkers", 0, "local", "vnd.sec.contact.phone");
		// Membership rows hold the group's id as text in data1.
		mContacts.data(mAnn, "vnd.android.cursor.item/group_membership", "" + family, null, 0);
		mContacts.data(mCarl, "vnd.android.cursor.item/group_membership", "" + family, null, 0);
	}

	private ShowGroupActivity open(String activityType, String groupId) {
		// The intent id is the mode and the group id joined as strings. With both null it is
		// "nullnull", so each mode and group pair gets a different id.
		ClaystoneIntent intent = new ClaystoneIntent(activityType + groupId, "Contacts", "contacts", null, ShowGroupActivity.class.getName(), "CONTACTS");
		Bundle extras = new Bundle();
		// Extras are added only when given, so the all-contacts mode sends an empty bundle.
		if (activityType != null) extras.putString("activityType", activityType);
		if (groupId != null) extras.putString("groupId", groupId);
		intent.putExtras(extras);
		return PanelStarter.open(intent);
	}

	private static String title(ListAdapter adapter, int position) {
		// Valid only for entry positions, because casting a header string to ClaystoneIntent
		// throws ClassCastException.
		return ((ClaystoneIntent) adapter.getItem(position)).getTitle();
	}

	@Test
	public void allContactsComeInLetterSectionsAfterFavoritesAndGroups() {
		ListView list = (ListView) open(null, null).findViewById(R.id.contact_list_view);
		ListAdapter adapter = list.getAdapter();
		// "" header, Favorites, Groups, then A, B, C sections; the blank name is skipped
		assertEquals(9, adapter.getCount());
		assertFalse(adapter.isEnabled(0));
		assertEquals("Favorites (2)", title(adapter, 1));
		assertEquals("Groups", title(adapter, 2));
		assertEquals("A", adapter.getItem(3));
		ClaystoneIntent ann = (ClaystoneIntent) adapter.getItem(4);
		assertEquals("com.galtalor.apps.contacts.ShowContactActivity", ann.getClassName());
		assertEquals("" + mAnn, ann.getId());
		assertEquals("Carl Ray", title(adapter, 8));
		// The sections are "", A, B and C, and the rows run "", Favorites, Groups, A, Ann, B, Bob,
		// C, Carl. So section 3 (C) starts at position 7, and position 6 (Bob) is in section 2
		// (B).
		SectionIndexer indexer = (SectionIndexer) adapter;
		assertEquals(7, indexer.getPositionForSection(3));
		assertEquals(2, indexer.getSectionForPosition(6));
	}

	@Test
	public void favoritesGroupsAndMembers() {
		ListAdapter favorites = ((ListView) open("favoriteContacts", null).findViewById(R.id.contact_list_view)).getAdapter();
		// Only Ann and Carl are starred, and each gets its own letter header, giving A, Ann, C,
		// Carl.
		assertEquals(4, favorites.getCount());
		assertEquals("Ann Lee", title(favorites, 1));
		assertEquals("Carl Ray", title(favorites, 3));

		ListAdapter groups = ((ListView) open("groups", null).findViewById(R.id.group_list_view)).getAdapter();
		// accounts sorted by name, descending; the phone account is shown as "Phone"
		assertEquals("Phone", groups.getItem(0));
		assertEquals("Coworkers (0)", title(groups, 1));
		assertEquals("ann@example.com", groups.getItem(2));
		assertEquals("Family (2)", title(groups, 3));
		assertEquals("groupContacts", ((ClaystoneIntent) groups.getItem(3)).getExtras().getString("activityType"));

		// Takes the group id from Family's entry rather than from setUp, so the check covers the
		// id the groups list hands on.
		String familyId = ((ClaystoneIntent) groups.getItem(3)).getExtras().getString("groupId");
		ListAdapter members = ((ListView) open("groupContacts", familyId).findViewById(R.id.contact_list_view)).getAdapter();
		assertEquals(4, members.getCount());
		assertEquals("Ann Lee", title(members, 1));
		assertEquals("Carl Ray", title(members, 3));
	}

	@Test
	public void groupMembersAreMatchedByContactIdNotRawContactId() {
		long friends = mContacts.group("Friends", 1, "local", "vnd.sec.contact.phone");
		// Bob's raw contact has the id that Ann's contact has
		mContacts.mDb.execSQL("INSERT INTO data (raw_contact_id, contact_id, mimetype, data1) VALUES (" + mAnn + ", " + mBob + ", 'vnd.android.cursor.item/group_membership', '" + friends + "')");
		// If members were matched on raw_contact_id, this row would point at Ann instead of Bob.
		ListAdapter members = ((ListView) open("groupContacts", "" + friends).findViewById(R.id.contact_list_view)).getAdapter();
		// Two rows: Bob's letter header and Bob.
		assertEquals(2, members.getCount());
		assertEquals("Bob Stone", title(members, 1));
	}

	@Test
	public void anEmptyGroupShowsItsMessage() {
		// No membership row names group "99", so the panel hides its list and shows the
		// empty-group message.
		ShowGroupActivity activity = open("groupContacts", "99");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.contact_list_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.folder_error).getVisibility());
		assertEquals(activity.getString(R.string.contacts_empty_group), ((TextView) activity.findViewById(R.id.folder_error_message)).getText().toString());
	}
}
