package com.alvario.easyview.viewer;

import java.util.ArrayList;
import java.util.List;

/** The devices shown in a device list: each entry is a ServerProfile's text. */
public class DeviceListModel {
	public final List<String> entries = new ArrayList<>();
}
