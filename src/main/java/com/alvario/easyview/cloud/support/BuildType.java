package com.alvario.easyview.cloud.support;

/** How the program was packaged; it picks the OneDrive sign-in configuration. */
public enum BuildType {
	APK,
	AAB
}
