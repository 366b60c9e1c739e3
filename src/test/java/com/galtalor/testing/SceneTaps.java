package com.galtalor.testing;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import java.util.ArrayList;
import java.util.List;

/** Panels of an obsidian stack as the scene shows them, and taps on them as the renderer reports a pick. */
public final class SceneTaps {
	private SceneTaps() {
	}

	/** Scrolls the stacks to this one as a vertical drag does; true once it is the active stack. */
	public static boolean activate(ClayActivity clay, String stackId) throws InterruptedException {
		SceneStacks stacks = (SceneStacks) clay.objectGraph().findFirst(SceneStacks.class);
		SceneStack stack = (SceneStack) clay.objectGraph().findClayObject(stackId);
		stacks.scrollLazily((stacks.children().size() - 1 - stacks.children().indexOf(stack)) * stacks.scrollUnit());
		return PanelStarter.idleUntil(() -> stacks.activeStack() == stack, 5000, 100);
	}

	/** The titles of the intents that the stack shows a panel for, in the provider's order. */
	public static List<String> shown(ClayActivity clay, String stackId) {
		SceneStack stack = (SceneStack) clay.objectGraph().findClayObject(stackId);
		ClayObject panels = clay.objectGraph().findFirstUnder(ScenePanels.class, stack);
		List<String> titles = new ArrayList<String>();
		for (ClayObject intent : stack.provider().children()) {
			if (panel(panels, intent) != null) titles.add(((ClayIntent) intent).title());
		}
		return titles;
	}

	/** The stack's panel of the intent titled so, or null. */
	public static ClayObject panel(ClayActivity clay, String stackId, String title) {
		SceneStack stack = (SceneStack) clay.objectGraph().findClayObject(stackId);
		for (ClayObject intent : stack.provider().children()) {
			if (title.equals(((ClayIntent) intent).title())) return panel(clay.objectGraph().findFirstUnder(ScenePanels.class, stack), intent);
		}
		return null;
	}

	private static ClayObject panel(ClayObject panels, ClayObject intent) {
		for (ClayObject p : panels.children()) if (p.intent() == intent) return p;
		return null;
	}

	/** The shown primitive under o whose touch is the given one, or null. */
	public static ClayObject target(ClayObject o, String touch) {
		for (ClayObject c : o.children()) {
			if (touch.equals(c.stringParam("touch")) && c.minObject() != null && c.minObject().isVisible()) return c;
			ClayObject found = target(c, touch);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the panel's shown primitive of that touch: the renderer reports its colour as picked. */
	public static void tap(ClayActivity clay, ClayObject panel, String touch) {
		clay.onPicked(target(panel, touch).minObject().defaultColor());
	}
}
