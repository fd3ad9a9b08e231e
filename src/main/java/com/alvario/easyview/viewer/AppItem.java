/*
 * Holds an app's display label and package name as fixed values that are set once and read through
 * the two getters.
 */
package com.alvario.easyview.viewer;

/** An installed app: its label and package. */
public class AppItem {
	private final String label;
	private final String packageName;

	public AppItem(String label, String packageName) {
		this.label = label;
		this.packageName = packageName;
	}

	public String getLabel() {
		return label;
	}

	public String getPackageName() {
		return packageName;
	}
}
