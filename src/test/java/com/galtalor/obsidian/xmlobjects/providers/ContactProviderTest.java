/*
 * Checks the contacts stacks of ClayActivity against contact providers registered under the
 * contacts authority. The nested Contacts provider serves rows from a static list that a test
 * fills, and StrictContacts throws on one sort order. The other tests use FakeContactsProvider
 * with contacts, groups and data rows. Some tests drive ContactProvider directly: loading,
 * filtering, reloading and calling contact actions. Others go through the scene, activating stacks
 * and picking panel buttons until the shown list matches. idle() and PanelStarter.idleUntil pace
 * the background loads against the main looper.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.galtalor.R;
import com.galtalor.apps.contacts.FakeContactsProvider;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ProviderChildren;
import com.galtalor.testing.ClayScene;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.intents.ContactIntent;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The contacts stack over a small contacts provider: load, filter, act on a contact, reload on change. */
@RunWith(RobolectricTestRunner.class)
public class ContactProviderTest {
	/** Contacts {id, name, starred}; phones {contact, number, type}; emails {contact, address, type}. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static and mutable, so it outlives a single test; loadsFiltersActsAndReloads clears it
		 * before adding rows.
		 */
		static List<Object[]> people = new ArrayList<Object[]>();
		/**
		 * Each row is {contact id as text, value, type}. A row is returned only when the query's
		 * selection contains "data2 = <type>" for its type.
		 */
		static final Object[][] PHONES = { { "1", "555-0101", 2 } };
		static final Object[][] EMAILS = { { "1", "anna@example.org", 4 } };

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			// Data queries return data1 and data2 for the contact id in args[0]. A path ending in
			// "phones" reads PHONES, and any other data path reads EMAILS.
			if (path.startsWith("/data/")) {
				MatrixCursor c = new MatrixCursor(new String[] { "data1", "data2" });
				for (Object[] row : path.endsWith("phones") ? PHONES : EMAILS) {
					if (row[0].equals(args[0]) && selection.contains("data2 = " + row[2])) c.addRow(new Object[] { row[1], row[2] });
				}
				return c;
			}
			// A group query returns an empty cursor with the requested columns.
			if (path.startsWith("/groups")) return new MatrixCursor(projection); // no groups
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "starred" });
			for (Object[] p : people) {
				// The starred filter applies only when the selection contains "starred = 1".
				// Otherwise every person is listed, in list order.
				if (!selection.contains("starred = 1") || (Integer) p[2] == 1) c.addRow(p);
			}
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			for (Object[] p : people) {
				// The row whose id matches the last path segment gets starred 1 when the value is
				// Boolean.TRUE. It gets 0 otherwise, including when the value is absent.
				if (p[0].toString().equals(uri.getLastPathSegment())) p[2] = values.getAsBoolean("starred") == Boolean.TRUE ? 1 : 0;
			}
			// Returns 1 whether or not a row matched.
			return 1;
		}
	}

	/** Rejects a bad sort order with a message that does not quote the query. */
	public static class StrictContacts extends FakeContactsProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only the exact sort "INVALID" throws; every other query goes on to
			// FakeContactsProvider.
			if ("INVALID".equals(sort)) throw new IllegalArgumentException("Invalid column INVALID");
			return super.query(uri, projection, selection, args, sort);
		}
	}

	/**
	 * Only ContactIntent children count; group providers and any other children are skipped.
	 */
	private static List<String> names(List<ClayObject> items) {
		List<String> result = new ArrayList<String>();
		for (ClayObject o : items) if (o instanceof ContactIntent) result.add(((ContactIntent) o).title());
		return result;
	}

	/**
	 * Runs twenty rounds of 25 ms, about half a second, and runs the main looper after each sleep,
	 * so background loads get time to post their results.
	 */
	private static void idle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void loadsFiltersActsAndReloads() throws Exception {
		Contacts.people.clear();
		Contacts.people.add(new Object[] { 1, "Anna Berg", 0 });
		Contacts.people.add(new Object[] { 2, "Bob Stone", 1 });
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		idle();
		ClayObject root = clay.objectGraph().findFirst(Claystone.class);
		ContactProvider contacts = (ContactProvider) clay.objectGraph().findClayObject(root, "contactsProvider");
		// Both people are listed in list order, with the unstarred one first.
		assertEquals(List.of("Anna Berg", "Bob Stone"), names(contacts.children()));

		((SceneStacks) clay.objectGraph().findFirst(SceneStacks.class)).activeStack((SceneStack) clay.objectGraph().findClayObject(root, "contactsStack"));
		// With the contacts stack active, showSearchUI shows the search bar. Text typed into
		// search_src_text then filters the children directly.
		contacts.showSearchUI();
		shadowOf(Looper.getMainLooper()).idle();
		AutoCompleteTextView search = (AutoCompleteTextView) clay.findViewById(R.id.search_src_text);
		assertEquals(View.VISIBLE, clay.findViewById(R.id.search_bar).getVisibility());
		search.setText("sto");
		// Matching ignores case: the lower-case "sto" matches the second contact's capitalised
		// surname.
		assertEquals(List.of("Bob Stone"), names(contacts.children()));
		search.setText("zed");
		assertEquals("empty", contacts.state());
		// A blank query brings both contacts back.
		search.setText(" ");
		assertEquals(2, names(contacts.children()).size());

		ContactIntent anna = (ContactIntent) contacts.children().get(0);
		anna.launchDefault();
		assertEquals(Intent.ACTION_VIEW, shadowOf(clay).getNextStartedActivity().getAction());
		// The phone type is set before the call and text actions, which the test expects to start
		// tel: and sms: intents.
		shadowOf((TelephonyManager) clay.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		anna.phoneContact();
		assertEquals("tel:555-0101", shadowOf(clay).getNextStartedActivity().getDataString());
		anna.textContact();
		assertEquals("sms:555-0101", shadowOf(clay).getNextStartedActivity().getDataString());
		anna.emailContact();
		assertEquals("anna@example.org", shadowOf(clay).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		anna.editContact();
		// Editing opens the contact's content URI, built from its id 1.
		assertEquals("content://com.android.contacts/contacts/1", shadowOf(clay).getNextStartedActivity().getDataString());

		// This person is added before starContact. The three names seen after idle() show that the
		// provider reloaded after the star change.
		Contacts.people.add(new Object[] { 3, "Cleo Ray", 0 });
		anna.starContact();
		idle();
		assertEquals(List.of("Anna Berg", "Bob Stone", "Cleo Ray"), names(contacts.children()));
		// The first contact now reports a starred value, which update() wrote.
		assertTrue(((ContactIntent) contacts.children().get(0)).starred() != null);
	}

	@Test
	public void groupsBecomeChildStacksOfTheirMembers() throws Exception {
		// Robolectric registers the fake under the contacts authority, so ClayActivity's contact
		// queries reach it.
		FakeContactsProvider fake = Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		long ann = fake.contact("Ann Lee", 0);
		fake.contact("Bob Stone", 0);
		long cleo = fake.contact("Cleo Ray", 0);
		long family = fake.group("Family", 2, "ann@example.com", "com.google");
		fake.group("Coworkers", 0, "local", "vnd.sec.contact.phone");
		// Only the first and third contacts join the group, and the second group gets no members.
		fake.data(ann, GroupMembership.CONTENT_ITEM_TYPE, "" + family, null, 0);
		fake.data(cleo, GroupMembership.CONTENT_ITEM_TYPE, "" + family, null, 0);
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		idle();
		ContactProvider contacts = (ContactProvider) clay.objectGraph().findClayObject(clay.objectGraph().findFirst(Claystone.class), "contactsProvider");

		contacts.contactType(1);
		contacts.clearChildren();
		contacts.loadContent();
		idle();
		// ProviderChildren.of collects the children that are ContactProvider objects. Only one
		// results, although two groups exist.
		List<ContactProvider> groups = ProviderChildren.of(contacts, ContactProvider.class);
		assertEquals(1, groups.size());
		// The group title carries its count in parentheses.
		assertEquals("Family (2)", groups.get(0).title());
		assertEquals(List.of("Ann Lee", "Cleo Ray"), names(groups.get(0).children()));
	}

	@Test
	public void aGroupShowsAnErrorWhenTheProviderDoesNotQuoteItsQuery() throws Exception {
		Robolectric.setupContentProvider(StrictContacts.class, ContactsContract.AUTHORITY);
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		idle();
		ContactProvider contacts = (ContactProvider) clay.objectGraph().findClayObject(clay.objectGraph().findFirst(Claystone.class), "contactsProvider");

		// With this contact type and group id, the load ends in "error" under StrictContacts, the
		// provider that throws on a bad sort order.
		contacts.contactType(3);
		contacts.groupId(1);
		contacts.clearChildren();
		contacts.loadContent();
		idle();
		assertEquals("error", contacts.state());
	}

	@Test
	public void favoritesAndGroupsStacksAndAGroupOpensItsMembersFromItsPanel() throws Exception {
		FakeContactsProvider fake = Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		long ann = fake.contact("Ann Lee", 1);
		long bob = fake.contact("Bob Stone", 0);
		long cleo = fake.contact("Cleo Ray", 0);
		long family = fake.group("Family", 3, "ann@example.com", "com.google");
		fake.data(ann, GroupMembership.CONTENT_ITEM_TYPE, "" + family, null, 0);
		fake.data(bob, GroupMembership.CONTENT_ITEM_TYPE, "" + family, null, 0);
		fake.data(cleo, GroupMembership.CONTENT_ITEM_TYPE, "" + family, null, 0);
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayScene.activate(clay, "contactFavoritesStack");
		// Only the first contact, created with 1 where the others have 0, reaches the favorites
		// stack.
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "contactFavoritesStack").equals(List.of("Ann Lee")), 5000, 100));

		ClayScene.activate(clay, "contactGroupsStack");
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "contactGroupsStack").equals(List.of("Family (3)")), 5000, 100));
		// Picking the group panel's expandOrCollapse inserts its members right after it, in name
		// order. Picking it again removes them.
		ClayScene.pick(clay, ClayScene.panel(clay, "contactGroupsStack", "Family (3)"), "expandOrCollapse");
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "contactGroupsStack").equals(List.of("Family (3)", "Ann Lee", "Bob Stone", "Cleo Ray")), 3000, 100));
		// Member panels get ids that start with "contactPanel@".
		assertTrue(ClayScene.panel(clay, "contactGroupsStack", "Cleo Ray").id().startsWith("contactPanel@"));
		ClayScene.pick(clay, ClayScene.panel(clay, "contactGroupsStack", "Family (3)"), "expandOrCollapse");
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "contactGroupsStack").equals(List.of("Family (3)")), 3000, 100));
	}

	@Test
	public void eachButtonOfAContactPanelActsAndTheStarShowsTheStarredState() throws Exception {
		FakeContactsProvider fake = Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		long ann = fake.contact("Ann Lee", 0);
		fake.contact("Bob Stone", 0);
		fake.data(ann, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0101", "" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 0);
		fake.data(ann, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.org", "" + ContactsContract.CommonDataKinds.Email.TYPE_MOBILE, 0);
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		shadowOf((TelephonyManager) clay.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ClayScene.activate(clay, "contactsStack");
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "contactsStack").equals(List.of("Ann Lee", "Bob Stone")), 5000, 100));
		// without a number or address, Bob's call, text and email show disabled and do nothing
		ClayObject bob = ClayScene.panel(clay, "contactsStack", "Bob Stone");
		// ClayScene.target returns null for each of these buttons on a panel that has no phone or
		// email data.
		assertNull(ClayScene.target(bob, "phoneContact"));
		assertNull(ClayScene.target(bob, "textContact"));
		assertNull(ClayScene.target(bob, "emailContact"));

		ClayObject panel = ClayScene.panel(clay, "contactsStack", "Ann Lee");
		ClayScene.pick(clay, panel, "phoneContact");
		assertEquals("tel:555-0101", shadowOf(clay).getNextStartedActivity().getDataString());
		ClayScene.pick(clay, panel, "textContact");
		assertEquals("sms:555-0101", shadowOf(clay).getNextStartedActivity().getDataString());
		ClayScene.pick(clay, panel, "emailContact");
		assertEquals("ann@example.org", shadowOf(clay).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ClayScene.pick(clay, panel, "editContact");
		assertEquals(Intent.ACTION_EDIT, shadowOf(clay).getNextStartedActivity().getAction());
		ClayScene.pick(clay, panel, "imContact");
		// The IM button starts no activity for this contact.
		assertNull(shadowOf(clay).getNextStartedActivity());

		// The expected texture id is "bitmap" followed by the starred drawable's resource id.
		String star = "bitmap" + R.drawable.obs_contact_starred;
		// Before starring, the star target has no texture.
		assertEquals(0, ClayScene.target(panel, "starContact").minObject().textures().size());
		ClayScene.pick(clay, panel, "starContact");
		// The panel is looked up again on each poll, since the stack may rebuild it after the star
		// change.
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.panel(clay, "contactsStack", "Ann Lee") != null
				&& ClayScene.target(ClayScene.panel(clay, "contactsStack", "Ann Lee"), "starContact").minObject().textures().size() > 0, 3000, 100));
		assertEquals(star, ClayScene.target(ClayScene.panel(clay, "contactsStack", "Ann Lee"), "starContact").minObject().textures().get(0).textureId);
		// The star also adds the contact to the favorites stack.
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "contactFavoritesStack").equals(List.of("Ann Lee")), 3000, 100));
	}
}
