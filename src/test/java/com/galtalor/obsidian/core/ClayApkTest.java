/*
 * Checks how ClayApk turns an XML tag name into a fully qualified class under
 * com.galtalor.obsidian.xmlobjects. Name patterns pick a sub-package, and a name that matches
 * none, like Claystone, stays in the root package.
 */
package com.galtalor.obsidian.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClayApkTest {
	@Test
	public void tagNamesMapToSubPackagesFirstRuleFirst() {
		ClayApk apk = new ClayApk(RuntimeEnvironment.getApplication(), "com.galtalor");
		String root = "com.galtalor.obsidian.xmlobjects.";
		assertEquals(root + "scene.SceneStack", apk.classPath("SceneStack"));
		// ScenePath goes to scene, not providers.paths like FeedPaths, because the first matching
		// rule decides.
		assertEquals(root + "scene.ScenePath", apk.classPath("ScenePath"));
		assertEquals(root + "templates.PanelTemplate", apk.classPath("PanelTemplate"));
		assertEquals(root + "templates.ScrollSlotTemplates", apk.classPath("ScrollSlotTemplates"));
		assertEquals(root + "vos.ContentVo", apk.classPath("ContentVo"));
		// ContactProvider goes to providers while FeedPaths goes to providers.paths, so the two
		// provider-style rules do not swallow each other.
		assertEquals(root + "providers.ContactProvider", apk.classPath("ContactProvider"));
		assertEquals(root + "providers.paths.FeedPaths", apk.classPath("FeedPaths"));
		assertEquals(root + "flow.IfNotNull", apk.classPath("IfNotNull"));
		assertEquals(root + "flow.Case", apk.classPath("Case"));
		assertEquals(root + "style.ClayStyles", apk.classPath("ClayStyles"));
		assertEquals(root + "intents.PreferenceIntent", apk.classPath("PreferenceIntent"));
		assertEquals(root + "Claystone", apk.classPath("Claystone"));
	}
}
