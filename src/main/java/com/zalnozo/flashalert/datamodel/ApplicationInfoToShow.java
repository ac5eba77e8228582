package com.zalnozo.flashalert.datamodel;

import android.graphics.drawable.Drawable;

/**
 * A row of the app picker: a launcher app with its icon and whether it is picked.
 */
public class ApplicationInfoToShow {

	private String name;
	private String packageName;
	private Drawable icon;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The package name has no getter, so it leaves a row only through here. The icon and the
	 * selected flag are not carried into the saved entry.
	 */
	public ApplicationInfo toApplicationInfo() {
		return new ApplicationInfo(name, packageName);
	}
}
