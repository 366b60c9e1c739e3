/*
 * Immutable description of a theme: its display name, the package holding its resources and an xml
 * name. Equality compares all three fields null-safely, and any non-ThemeVo object is never equal.
 */
package com.galtalor.obsidian.activities;

import android.text.TextUtils;

public final class ThemeVo {

	public final String name;
	public final String packageName;
	public final String xmlName;

	public ThemeVo(String name, String packageName, String xmlName) {
		this.name = name;
		this.packageName = packageName;
		this.xmlName = xmlName;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ThemeVo) {
			ThemeVo other = (ThemeVo) o;
			return (TextUtils.equals(name, other.name) && TextUtils.equals(packageName, other.packageName) && TextUtils.equals(xmlName, other.xmlName));
		}
		return false;
	}
}
