package com.alvario.easyview.settings;

import com.alvario.easyview.cloud.support.BuildType;

/** How this build was made: a debug build, and the package type. */
public final class AppConfig {
	public static boolean isDebug = false;
	public static BuildType buildType = BuildType.APK;

	private AppConfig() {
	}
}
