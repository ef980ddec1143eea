/*
 * Holds the parsed wallpaper, icon and bookmark state in memory and keeps it in step with the
 * cache file and the desktop API. The constructor only parses the cache, with store set to false.
 * loadFromDocument parses a server document, rewrites the cache through storeConfig and then calls
 * apply. A wallpaper url is fetched by a single WallpaperDownloadThread, which turns the url into
 * a file when done. That thread locks on this object, the same monitor the synchronized parseXml
 * uses, so a parse and a running download do not interleave.
 */
package com.renmeno.sync;

import android.text.format.DateUtils;

import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.Endpoint;
import com.renmeno.clientAPI.MessageQueue;
import com.renmeno.clientAPI.Preferences2;
import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.location.XmlWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Keeps the desktop configuration (wallpaper, icon ids and bookmarks) received in
 * {@code desktop_config} documents, caches it in {@code desktop.xml} and applies it through
 * the desktop management API.
 *
 * A wallpaper element holds either a url to download the image from or the name of an image
 * file. Each bookmark needs at least a name and a url; the icon is optional.
 *
 * Icons that were dropped from a new icons list and bookmarks that were dropped from a new
 * bookmarks list are deleted. The full icon set is pushed at most once an hour.
 */
public final class DesktopManager {

	private static final String ROOT_ELEMENT = "desktop_config";
	/**
	 * Preference key holding the epoch millis of the last successful icon push. parseXml writes
	 * null to it whenever a new icons list arrives.
	 */
	private static final String LAST_UPDATE_PREFERENCE = "DESKTOP_MANAGER_ICON_SET_STORAGE";
	private static final String CACHED_FILE = "desktop.xml";
	
    /**
     * icons holds String ids. bookmarks holds Endpoint entries whose host, port and path carry a
     * bookmark's name, url and icon.
     */
    private ContactList icons = new ContactList();
    private ContactList bookmarks = new ContactList();
    /**
     * parseXml and the download thread leave at most one of these set: a url means a download is
     * pending, and a file means an image is ready to apply.
     */
    String wallpaperUrl;
    String wallpaperFile;
    /**
     * Epoch millis of the last icon push, 0 when none is known, which lets the first apply push
     * icons at once.
     */
    private long lastIconStorageTime;

    /**
     * Monitor the download thread synchronizes on. It is this object, the same monitor as the
     * synchronized parseXml.
     */
    DesktopManager lock = this;
    /**
     * Non-null while a download runs, and the thread clears it when done. startWallpaperDownload
     * checks it so that only one download runs at a time.
     */
    Thread downloadThread;
    Credentials store;
    private XmlParser xmlReader;
    Preferences2 fileStore;
    Downloader downloader;
    MessageQueue desktopApi;

    /**
     * Construct a desktop manager from the client api classes.
     *
     * Loads the layout described in the locally cached {@code desktop.xml} without applying it,
     * and records the last time the icon set was pushed.
     */
    public DesktopManager(Credentials store, XmlParser xmlReader, Preferences2 fileStore,
                          Downloader downloader, MessageQueue desktopApi) {
        this.store = store;
        this.xmlReader = xmlReader;
        this.fileStore = fileStore;
        this.downloader = downloader;
        this.desktopApi = desktopApi;

        Stream input = null;
        try {
            // A missing or unreadable cache is only logged. The push-time preference is read after
            // the parse, so a failed parse also leaves lastIconStorageTime at 0.
            input = this.store.open(CACHED_FILE, "r");
			// store is false so the parse does not rewrite the file it is reading. It still calls
			// the API: a cached url starts a download, and the deletion diffs run against empty
			// lists, so they delete nothing.
			parseXml(this.xmlReader.parse(input), false);
            String str = this.store.get(LAST_UPDATE_PREFERENCE);
            if (str != null) {
                // A malformed value makes Long.valueOf throw, and the catch below only logs it.
                lastIconStorageTime = Long.valueOf(str).longValue();
            }
        } catch (Exception e) {
            Logger.warning("loadConfig", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (ApiException e) {
                }
            }
        }
    }

    /**
     * Apply the current desktop layout: set the wallpaper (or start its download), set the
     * bookmarks and, at most once an hour, set the icons.
     */
    public final void apply() {
        // A ready file takes priority over a url. A locked wallpaper is left as it is without an
        // error.
        if (wallpaperFile != null) {
            try {
                if (!desktopApi.isWallpaperLocked()) {
                    desktopApi.setWallpaper(wallpaperFile);
                }
            } catch (ApiException e) {
                Logger.warning("m_desktopManagement.setWallpaper", e);
            }
        } else if (wallpaperUrl != null) {
            // With no file yet, apply starts the download again unless one is already running.
            startWallpaperDownload();
        }

        // An empty list is not sent. Removals reach the API through deleteBookmarks in parseXml
        // instead.
        if (bookmarks.size() > 0) {
            try {
                desktopApi.setBookmarks(bookmarks);
            } catch (Exception e) {
                Logger.warning("m_desktopManagement.setBookmarks", e);
            }
        }

        long now = System.currentTimeMillis();
		// The time is set before setIcons runs, so a failed push still
		// waits an hour in memory but is not persisted.
		if (icons.size() > 0 && now - lastIconStorageTime > DateUtils.HOUR_IN_MILLIS) {
            lastIconStorageTime = now;
            try {
                desktopApi.setIcons(icons);
                // The preference is written only after setIcons returns without throwing.
                store.put(LAST_UPDATE_PREFERENCE, String.valueOf(lastIconStorageTime));
            } catch (ApiException e) {
                Logger.warning("m_desktopManagement.setIcons", e);
            }
        }
    }

    /**
     * Parse the configuration from the provided document, store it in the local cache and
     * apply it.
     */
    public final void loadFromDocument(Document doc) throws ApiException {
        parseXml(doc, true);
        apply();
    }

    private synchronized void parseXml(Document doc, boolean store)
        throws ApiException {
        final String WALLPAPER_ELEMENT = "wallpaper";
        NodeList wallpaperElements = doc.getElementsByTagName(WALLPAPER_ELEMENT);

        if (wallpaperElements.getLength() > 0) {
            final String URL_ELEMENT = "url";
            final String FILE_ELEMENT = "image_file";

            // Only the first wallpaper element counts. Children with other names or with null text
            // are ignored.
            NodeList entries = wallpaperElements.item(0).getChildNodes();

            // Stays true when the element holds neither a url nor an image_file, which is taken as
            // a request to remove the wallpaper.
            boolean clearWallpaper = true;
            // A url still pending from an earlier document is replaced by this element.
            boolean pendingUrl = wallpaperUrl != null;
            // The url is cleared up front, so a document giving only an image_file does not leave
            // an earlier url pending.
            this.wallpaperUrl = null;
            for (int i = 0; i < entries.getLength(); i++) {
                String entryName = entries.item(i).getNodeName();
                String entryValue = xmlReader.getText(entries.item(i));
                if (entryName != null && entryValue != null) {
                    if (entryName.equals(URL_ELEMENT)) {
                        clearWallpaper = false;
                        this.wallpaperUrl = entryValue;
                    } else if (entryName.equals(FILE_ELEMENT)) {
                        clearWallpaper = false;
                        this.wallpaperFile = entryValue;
                    }
                }
            }

            // A new url wins: any previous file is deleted and a download is started.
            if (wallpaperUrl != null) {
                if (wallpaperFile != null) {
                    try {
                        fileStore.moveOrDelete(wallpaperFile, wallpaperFile, 1);
                    } catch (ApiException e) {
                        Logger.warning("DesktopManager.parseXml delete file", e);
                    }
                    wallpaperFile = null;
                }

                startWallpaperDownload();
            } else if (clearWallpaper && (wallpaperFile != null || pendingUrl)) {
                try {
                    if (wallpaperFile != null) {
                        fileStore.moveOrDelete(wallpaperFile, wallpaperFile, 1);
                    }
                } catch (ApiException e) {
                    Logger.warning("DesktopManager.parseXml delete file", e);
                }
                wallpaperFile = null;
                try {
                    desktopApi.clearWallpaper();
                } catch (Exception e) {
                    Logger.warning("m_desktopManagement.clearWallpaper", e);
                }
            }
        }

        final String ICONS_ELEMENT = "icons";
        final String ICON_ID_ELEMENT = "id";
        NodeList iconElements = doc.getElementsByTagName(ICONS_ELEMENT);

        // Any icons element, even an empty one, replaces the whole list and resets the push time,
        // so the next apply pushes the new set.
        if (iconElements.getLength() > 0) {
            ContactList old = icons;
            icons = new ContactList();
            lastIconStorageTime = 0;
            this.store.put(LAST_UPDATE_PREFERENCE, null);

            // Ids come from every id element in the whole document, not only those inside the
            // icons element.
            NodeList idElements = doc.getElementsByTagName(ICON_ID_ELEMENT);

            if (idElements.getLength() > 0) {
                for (int i = 0; i < idElements.getLength(); i++) {
                    icons.add(xmlReader.getText(idElements.item(i)));
                }
            }

            try {
                // Ids present before but missing now are deleted. Example: old [a, b, c] and new
                // [b, d] deletes [a].
                desktopApi.deleteIcons(difference(old, icons));
            } catch (Exception e) {
                Logger.warning("m_desktopManagement.deleteIcons", e);
            }
        }

        final String BOOKMARKS_ELEMENT = "bookmarks";
        final String BOOKMARK_NAME = "name";
        final String BOOKMARK_URL = "url";
        final String BOOKMARK_ICON = "icon";

        NodeList bookmarkElements = doc.getElementsByTagName(BOOKMARKS_ELEMENT);

        // Each child of every bookmarks element is read as one bookmark. Entries lacking a name or
        // url are dropped, and the icon is optional.
        if (bookmarkElements.getLength() > 0) {
            ContactList old = bookmarks;
            bookmarks = new ContactList();

            for (int i = 0; i < bookmarkElements.getLength(); i++) {
                // This local NodeList shadows the bookmarks field, which is why the field is
                // reached through this.bookmarks below.
                NodeList bookmarks = bookmarkElements.item(i).getChildNodes();
                for (int j = 0; j < bookmarks.getLength(); j++) {
                    NodeList children = bookmarks.item(j).getChildNodes();

                    Endpoint bookmark = new Endpoint();
                    for (int k = 0; k < children.getLength(); k++) {
                        String key = children.item(k).getNodeName();
                        String value = xmlReader.getText(children.item(k));

                        if (key != null && value != null) {
                            if (key.equals(BOOKMARK_NAME)) {
                                // name, url and icon are kept in the Endpoint's host, port and
                                // path fields.
                                bookmark.host = value;
                            } else if (key.equals(BOOKMARK_URL)) {
                                bookmark.port = value;
                            } else if (key.equals(BOOKMARK_ICON)) {
                                bookmark.path = value;
                            }
                        }
                    }
                    if (bookmark.host != null && bookmark.port != null) {
                        this.bookmarks.add(bookmark);
                    }
                }
            }

            try {
                // Old entries are matched against the new list with Endpoint.equals, and unmatched
                // ones are deleted.
                desktopApi.deleteBookmarks(difference(old, this.bookmarks));
            } catch (Exception e) {
                Logger.warning("m_desktopManagement.deleteBookmarks", e);
            }
        }

        // The cache is rewritten only for server documents, after all three sections have been
        // applied to memory.
        if (store) {
            storeConfig();
        }
    }

    /**
     * Write the current desktop configuration to persistent storage.
     */
    final void storeConfig() {
        // The element names match those parseXml reads, so a written cache loads back into the
        // same wallpaper, ids and bookmarks.
        final String WALLPAPER_ELEMENT = "wallpaper";
        final String URL_ELEMENT = "url";
        final String FILE_ELEMENT = "image_file";

        final String ICONS_ELEMENT = "icons";
        final String ICON_ID_ELEMENT = "id";

        final String BOOKMARKS_ELEMENT = "bookmarks";
        final String BOOKMARK_ELEMENT = "bookmark";
        final String BOOKMARK_NAME = "name";
        final String BOOKMARK_URL = "url";
        final String BOOKMARK_ICON = "icon";

        XmlWriter doc = new XmlWriter();
        doc.startTag(ROOT_ELEMENT);

        doc.startTag(WALLPAPER_ELEMENT);
        // A url is written in preference to a file. An empty wallpaper element is written when
        // neither is set, and reloading it changes nothing.
        if (wallpaperUrl != null || wallpaperFile != null) {
            if (wallpaperUrl != null) {
                doc.startTag(URL_ELEMENT).text(wallpaperUrl).endTag(URL_ELEMENT);
            } else if (wallpaperFile != null) {
                doc.startTag(FILE_ELEMENT).text(wallpaperFile).endTag(FILE_ELEMENT);
            }
        }
        doc.endTag(WALLPAPER_ELEMENT);

        doc.startTag(ICONS_ELEMENT);
        RecordIterator it = icons.iterator();
        while (it.hasNext()) {
            String icon = (String)it.next();
            doc.startTag(ICON_ID_ELEMENT).text(icon).endTag(ICON_ID_ELEMENT);
        }
        doc.endTag(ICONS_ELEMENT);

        doc.startTag(BOOKMARKS_ELEMENT);
        it = bookmarks.iterator();
        while (it.hasNext()) {
            Endpoint bookmark = (Endpoint)it.next();
            doc.startTag(BOOKMARK_ELEMENT);
            doc.startTag(BOOKMARK_NAME).text(bookmark.host).endTag(BOOKMARK_NAME);
            doc.startTag(BOOKMARK_URL).text(bookmark.port).endTag(BOOKMARK_URL);
            // The icon element is written only when present, matching the optional icon on parse.
            if (bookmark.path != null) {
                doc.startTag(BOOKMARK_ICON).text(bookmark.path).endTag(BOOKMARK_ICON);
            }
            doc.endTag(BOOKMARK_ELEMENT);
        }
        doc.endTag(BOOKMARKS_ELEMENT);

        doc.endTag(ROOT_ELEMENT);

        Stream output = null;
        try {
            // A write failure is only logged, and the stream is closed in finally whenever it was
            // opened.
            output = store.open(CACHED_FILE, "w");
            doc.writeTo(output);
            output.flush();
        } catch (Exception e) {
            Logger.warning("storeConfig write to file", e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (ApiException e) {
                }
            }
        }
    }

    private void startWallpaperDownload() {
        // A call while a download runs does nothing. The running thread reads wallpaperUrl only
        // once it holds the lock.
        if (downloadThread == null) {
            downloadThread = new WallpaperDownloadThread(this, "Wallpaper download thread");
            downloadThread.start();
        }
    }

    /**
     * Returns a list of the elements in {@code old} that are not in {@code nu}.
     */
    private static ContactList difference(ContactList old, ContactList nu) {
        // Compares every old element against every new one. An old element that appears twice and
        // is missing from nu is reported twice.
        ContactList removals = new ContactList();
        RecordIterator iterator = old.iterator();

        while (iterator.hasNext()) {
            Object oldObj = iterator.next();
            boolean found = false;

            RecordIterator newIterator = nu.iterator();
            while (newIterator.hasNext()) {
                if (newIterator.next().equals(oldObj)) {
                    found = true;
                    break;
                }    
            }
            if (!found) {
                removals.add(oldObj);
            }
        }

        return removals;
    }

}
