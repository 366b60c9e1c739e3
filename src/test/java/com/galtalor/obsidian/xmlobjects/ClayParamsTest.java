/*
 * Stores raw strings in ClayParams and reads them back through the typed getters. These parse on
 * each read and give 0 or false when a key is missing or its value does not parse.
 */
package com.galtalor.obsidian.xmlobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClayParamsTest {
	@Test
	public void typedParamsParseTheStringsAndGiveZeroWhenMissingOrBad() {
		ClayParams p = new ClayParams();
		p.put("i", "42");
		p.put("f", "-1.5");
		p.put("b", "true");
		// A color is written as "#" plus hex digits and comes back as the same int, here
		// 0xff102030. A reference is "@" followed by a decimal number.
		p.put("c", "#ff102030");
		p.put("r", "@2130837546");
		p.put("bad", "x1");
		assertEquals(42, p.intParam("i"));
		assertEquals(-1.5f, p.floatParam("f"), 0);
		assertTrue(p.booleanParam("b"));
		assertEquals(0xff102030, p.colorParam("c"));
		assertEquals(2130837546, p.referenceParam("r"));
		assertEquals(0, p.intParam("bad"));
		assertEquals(0, p.referenceParam("missing"));
		assertEquals(0, p.colorParam("bad"));
		assertFalse(p.booleanParam("missing"));
		assertFalse(p.exists(null));
	}
}
