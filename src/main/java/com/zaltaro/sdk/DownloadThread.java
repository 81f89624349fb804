/*
 * Downloads one file URL to the same path (without its query) in the SDK's SD card folder; isFinish
 * turns true when the download has ended, whether it worked or not.
 */
package com.zaltaro.sdk;

import android.util.Log;

import java.net.URL;

public class DownloadThread extends Thread {
	private final FileUtils fileUtils;
	private final String url;
	private final int index;
	private volatile boolean finish = false;

	public DownloadThread(FileUtils fileUtils, String url, int index) {
		this.fileUtils = fileUtils;
		this.url = url;
		this.index = index;
	}

	@Override
	public void run() {
		try {
			fileUtils.write2SDFromInput(ZalrilinSDK.sdkType + new URL(url).getPath(), fileUtils.open(url));
		} catch (Exception e) {
			Log.e("DownloadThread", "download " + index + " failed: " + url, e);
		} finally {
			finish = true;
		}
	}

	public boolean isFinish() {
		return finish;
	}
}
