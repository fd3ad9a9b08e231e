/*
 * Mutable set of viewer display flags, all on by default except fullScreen.
 */
package com.alvario.easyview.settings;

public class ViewerOptions {
	public boolean autoRotate = true;
	public boolean showStatus = true;
	public boolean showToolbar = true;
	public boolean showPageNumber = true;
	public boolean showScrollBar = true;
	public boolean showNavigation = true;
	public boolean loopPages = true;
	public boolean fullScreen = false;

	public ViewerOptions() {
	}

	public ViewerOptions(boolean fullScreen) {
		// Only a true argument changes anything; the other flags keep their defaults.
		if (fullScreen) this.fullScreen = true;
	}

	/**
	 * Overwrites all eight flags from source, which must not be null. The two objects share no
	 * state afterwards.
	 */
	public void copyFrom(ViewerOptions source) {
		this.autoRotate = source.autoRotate;
		this.showStatus = source.showStatus;
		this.showToolbar = source.showToolbar;
		this.showPageNumber = source.showPageNumber;
		this.showScrollBar = source.showScrollBar;
		this.showNavigation = source.showNavigation;
		this.loopPages = source.loopPages;
		this.fullScreen = source.fullScreen;
	}

	/**
	 * The getters return the public fields directly; there is no getter for fullScreen.
	 */
	public boolean getAutoRotate() {
		return autoRotate;
	}

	public boolean getShowNavigation() {
		return showNavigation;
	}

	public boolean getLoopPages() {
		return loopPages;
	}

	public boolean getShowScrollBar() {
		return showScrollBar;
	}

	public boolean getShowPageNumber() {
		return showPageNumber;
	}

	public boolean getShowToolbar() {
		return showToolbar;
	}

	public boolean getShowStatus() {
		return showStatus;
	}
}
