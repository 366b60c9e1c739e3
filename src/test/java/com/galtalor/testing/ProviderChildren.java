package com.galtalor.testing;

import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;

import java.util.ArrayList;
import java.util.List;

/** The panels a provider holds now, of one type, in its order. */
public final class ProviderChildren {
	private ProviderChildren() {
	}

	public static <T> List<T> of(ClayProvider provider, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (ClayObject o : provider.children()) {
			if (type.isInstance(o)) found.add(type.cast(o));
		}
		return found;
	}
}
