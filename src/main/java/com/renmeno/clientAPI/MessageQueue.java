package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;

/**
 * The desktop: wallpaper, browser bookmarks and home-screen icons; only setWallpaper can throw.
 */
public interface MessageQueue {

	void setBookmarks(ContactList bookmarks);
	
	void setWallpaper(String filename) throws ApiException;
	
	public boolean isWallpaperLocked();
	
	void deleteBookmarks(ContactList bookmarks);
	
	void setIcons(ContactList icons);
	
	public void deleteIcons(ContactList icons);

	public void clearWallpaper();

}
