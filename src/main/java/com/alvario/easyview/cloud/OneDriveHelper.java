package com.alvario.easyview.cloud;

import androidx.appcompat.app.AppCompatActivity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

/** Helpers around the OneDrive SDK shared by both OneDrive sources. */
public class OneDriveHelper {

	/** Keeps one SDK builder and the client it builds from the sign-in already made. */
	public static class ClientBuilder {
		private final OneDriveClient.Builder builder = new OneDriveClient.Builder();
		private IOneDriveClient client = null;

		public OneDriveClient.Builder getBuilder() {
			return builder;
		}

		public synchronized IOneDriveClient getClient() {
			if (client == null) client = builder.buildClient();
			return client;
		}
	}

	/** An SDK callback that keeps the activity it was made for. */
	public abstract static class ClientCallback<T> implements ICallback<T> {
		protected final AppCompatActivity activity;

		public ClientCallback(AppCompatActivity activity) {
			this.activity = activity;
		}
	}
}
