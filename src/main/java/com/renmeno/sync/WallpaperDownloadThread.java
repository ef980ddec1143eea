package com.renmeno.sync;

import com.renmeno.clientAPI.Stream;
import com.renmeno.error.ApiException;

/**
 * Downloads the wallpaper url of the desktop manager to the file "wallpaper.png" and makes
 * that file the stored wallpaper.
 */
final class WallpaperDownloadThread extends Thread {
	final DesktopManager owner;

	WallpaperDownloadThread(DesktopManager manager, String name) {
		super(name);
		owner = manager;
	}

	@Override
	public final void run() {
		// Holding the manager's monitor stops parseXml from changing the url or file during the
		// download.
		synchronized (owner.lock) {
			String path = null;
			try {
				// This prefixed path is recorded as the wallpaper file and is what gets deleted on
				// failure.
				path = owner.store.getBasePath() + "wallpaper.png";
				Stream stream = owner.store.open("wallpaper.png", "wb");
				owner.downloader.fetchTo(owner.wallpaperUrl, stream);
				owner.wallpaperUrl = null;
				owner.wallpaperFile = path;
				owner.storeConfig();
				owner.desktopApi.setWallpaper(path);
			} catch (ApiException e) {
				if (path != null) {
					try {
						owner.fileStore.moveOrDelete(path, path, 1);
					} catch (ApiException ex) {
					}
				}
			}
		}
		// Cleared only after the monitor is released, which lets the next download start.
		owner.downloadThread = null;
	}
}
