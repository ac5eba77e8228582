package com.zalnozo.flashalert.datamodel;

/**
 * A picked app as saved under "apps_list_2". Two entries are equal when their package names are,
 * so contains and remove find an app whatever its label.
 */
public class ApplicationInfo {

	private String name;
	private String packageName;

	public ApplicationInfo(String name, String packageName) {
		this.name = name;
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ApplicationInfo
				&& packageName != null && packageName.equals(((ApplicationInfo) o).packageName);
	}

	@Override
	public int hashCode() {
		// Keeps equal entries, those with the same package name, in the same hash bucket; a null
		// package name hashes to 0.
		return packageName == null ? 0 : packageName.hashCode();
	}
}
