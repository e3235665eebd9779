/*
 * Starts the app: reads config.json from the assets into AppConfig, starts the local server,
 * extracts the first start page and shows it in a WebView, then starts DownloadService and runs
 * the content update on a separate thread. The update's result picks the dialog shown afterwards,
 * and a failing entry's status, kept by the listener, is preferred over the overall result.
 */
package com.stacks.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import app.support.AppConfig;
import app.support.ErrorDialogs;
import app.update.LocalServer;
import app.update.UpdateManager;

import com.xway.app.Bumper;
import com.xway.app.Catalog;
import com.xway.app.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Launcher: loads the config, shows the home page from the local server and updates the content
 * in the background.
 */
public class MainActivity extends ComponentActivity {
	/**
	 * Written by the listener on the update thread and read after prepareUpdate returns; zero
	 * means no entry reported a failure, otherwise it holds the last failing status.
	 */
	private volatile int lastFailedStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		// A missing or unreadable asset is ignored, and whatever was copied, possibly nothing,
		// still goes to AppConfig.load.
		try (InputStream in = getAssets().open("config.json")) {
			Bumper.copy(in, config);
		} catch (IOException ignored) {
		}
		AppConfig.load(config.toString());
		setTitle(AppConfig.getAppTitle());

		LocalServer.start(this);
		LocalServer.configure();
		// startURLs is '|'-separated and only the first page is shown; e.g. "index.html|b.html"
		// gives "index.html", and split always returns at least one field.
		String page = Bumper.split(AppConfig.getStartUrls(), '|')[0];
		LocalServer.extractAsset(this, page);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(LocalServer.getPath() + page);

		startService(new Intent(this, DownloadService.class));
		// prepareUpdate does network I/O, so it runs off the main thread.
		new Thread(this::update).start();
	}

	private void update() {
		Bumper.fetchVersion(this);
		int result = new UpdateManager().prepareUpdate(this, new Downloader.Listener() {
			@Override
			public boolean shouldDownload(Catalog.Entry entry, String oldDigest) {
				// Every offered entry is downloaded.
				return true;
			}

			@Override
			public void onEntryStatus(Catalog.Entry entry, int index, int status) {
				lastFailedStatus = status;
			}
		});
		// E.g. a result of -25 with an entry that failed at -13 shows the -13 message, since the
		// entry's status wins.
		if (result < 0) {
			ErrorDialogs.showErrorDialog(this, android.R.drawable.ic_dialog_alert,
					lastFailedStatus != 0 ? lastFailedStatus : result, null);
		} else if (result == 4) {
			ErrorDialogs.showInfoDialog(this, android.R.drawable.ic_dialog_info, null);
		}
	}
}
