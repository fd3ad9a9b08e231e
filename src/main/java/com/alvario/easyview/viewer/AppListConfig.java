package com.alvario.easyview.viewer;

/** How an app list is laid out; the defaults serve the app picker. */
public class AppListConfig {
}
