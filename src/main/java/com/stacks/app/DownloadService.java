package com.stacks.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.update.UpdateManager;

/**
 * Keeps the process going while an update downloads; UpdateManager stops it when done.
 */
public class DownloadService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		UpdateManager.service = this;
	}

	@Override
	public void onDestroy() {
		// Clears the field only while it still points here, so a newer instance that registered
		// before this one is destroyed stays registered.
		if (UpdateManager.service == this) {
			UpdateManager.service = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void finishUpdate() {
		stopSelf();
	}
}
