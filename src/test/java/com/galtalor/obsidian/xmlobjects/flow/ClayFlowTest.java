/*
 * Tests the flow nodes that decide whether their children are reached. Each node is built with
 * ClayParams and a ConstructorVo from a live ClayActivity, and gets a LoadCompleteMessage carrying
 * the current intent. propagateToChildren then answers whether its children are reached.
 * Conditions read the activity's flags, an intent field picked by method name, or a scene
 * preference. A Switch shares its field value with its Case children.
 */
package com.galtalor.obsidian.xmlobjects.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.core.Attrs;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.ResolveSwitchMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.intents.ContactIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClayFlowTest {
	/**
	 * Both are built fresh before each test; the vo wraps the activity, its object graph and its
	 * scene.
	 */
	private ClayActivity mActivity;
	private ConstructorVo mVo;

	@Before
	public void start() {
		mActivity = Robolectric.buildActivity(ClayActivity.class).setup().get();
		mVo = new ConstructorVo(mActivity, mActivity.objectGraph(), mActivity.scene);
	}

	/**
	 * Takes keys and values in turn, so an odd number of arguments would read past the end of the
	 * array.
	 */
	private ClayParams params(String... kv) {
		ClayParams p = new ClayParams();
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		return p;
	}

	/**
	 * Sends the load message, the only step a flow needs before propagateToChildren, and returns
	 * the same flow so it can be chained.
	 */
	private <T extends ClayFlow> T loaded(T flow, ClayIntent intent) {
		flow.dispatchMessage(new LoadCompleteMessage(intent));
		return flow;
	}

	@Test
	public void conditionsTestFlagsIntentFieldsAndPreferences() throws Exception {
		ContactIntent named = new ContactIntent(mActivity, new ClayParams(), mVo, -1);
		named.title("Ann");
		ContactIntent unnamed = new ContactIntent(mActivity, new ClayParams(), mVo, -1);

		// flags: ClayActivity starts with the portrait bit (0x2) only
		assertTrue(loaded(new IfTrue(mActivity, params("flags", "0x2"), mVo, 1), null).propagateToChildren(null));
		// Flag 0x1 is not set, so IfTrue fails while IfFalse passes.
		assertFalse(loaded(new IfTrue(mActivity, params("flags", "0x1"), mVo, 1), null).propagateToChildren(null));
		assertTrue(loaded(new IfFalse(mActivity, params("flags", "0x1"), mVo, 1), null).propagateToChildren(null));
		assertFalse(loaded(new IfTrue(mActivity, params("flags", "0x" + Attrs.flags.showPreloader), mVo, 1), null).propagateToChildren(null));
		// intent fields: a null field reads as "null"
		assertTrue(loaded(new IfNotNull(mActivity, params("intentField", "title"), mVo, 1), named).propagateToChildren(null));
		assertFalse(loaded(new IfNull(mActivity, params("intentField", "title"), mVo, 1), named).propagateToChildren(null));
		assertTrue(loaded(new IfNull(mActivity, params("intentField", "title"), mVo, 1), unnamed).propagateToChildren(null));
		// IfFalse fails too for the unnamed contact's null title.
		assertFalse(loaded(new IfFalse(mActivity, params("intentField", "title"), mVo, 1), unnamed).propagateToChildren(null));
		// a preference node of the scene replaces the intent (showGround defaults to true)
		assertTrue(loaded(new IfTrue(mActivity, params("refPreference", "prefShowGround", "intentField", "prefValue"), mVo, 1), named).propagateToChildren(null));
		// an unknown method leaves the value "null"
		assertTrue(loaded(new IfNull(mActivity, params("intentField", "noSuchField"), mVo, 1), named).propagateToChildren(null));
	}

	@Test
	public void caseMatchesItsSwitchValueExactly() throws Exception {
		ContactIntent named = new ContactIntent(mActivity, new ClayParams(), mVo, -1);
		named.title("Ann");
		// The Switch has id 1 and the cases have ids 2 and 3. Each Case is linked by hand both
		// ways: it is added to the Switch's children and given the Switch as parent.
		Switch s = new Switch(mActivity, params("intentField", "title"), mVo, 1);
		Case ann = new Case(mActivity, params("value", "Ann"), mVo, 2);
		Case lower = new Case(mActivity, params("value", "ann"), mVo, 3);
		for (Case c : new Case[] { ann, lower }) {
			s.children().add(c);
			c.parent(s);
		}
		loaded(s, named);
		// Matching is case-sensitive: "Ann" passes while "ann" does not.
		assertTrue(ann.propagateToChildren(null));
		assertFalse(lower.propagateToChildren(null));

		ResolveSwitchMessage msg = new ResolveSwitchMessage(named, "title");
		s.dispatchMessage(msg);
		// A ResolveSwitchMessage for the same intent and field resolves to the Case that matches.
		assertEquals(ann, msg.result());
	}
}
