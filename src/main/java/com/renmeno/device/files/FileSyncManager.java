/*
 * Keeps a local files table and the files under rootPath in step with records from a server, and
 * drives a background DownloadThread. reconcile inserts new records as pending and reinserts
 * records whose url or date changed. It also moves files whose name or path changed, updates
 * comments, deletes rows and files for removed IDs, then calls startDownloads. The thread takes
 * rows with downloaded = 0 from nextPendingFile, lowest tag first. The running flag, guarded by
 * synchronized startDownloads and markStopped, lets a new thread start only when none is marked
 * running.
 */
package com.renmeno.device.files;

import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.ObjectBuffer;
import com.renmeno.clientAPI.Preferences2;
import com.renmeno.clientAPI.ProfileManager;
import com.renmeno.error.ApiException;

import java.util.Date;

/**
 * Reconciles server state with the local DB and filesystem,
 * and downloads files in a background thread.
 */
public final class FileSyncManager
{
    /**
     * Set once in the constructor and read by DownloadThread through package access.
     */
    ClientApi session;
    Preferences2 fileSystem;
    ProfileManager database;
    Downloader transfer;
    String rootPath;
    boolean fileSystemDownloads = false;

    static final String FILES_DB = "FilesDB.sql";

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS files (id TEXT PRIMARY KEY, name TEXT, path TEXT, date INTEGER, comment TEXT, url TEXT, downloaded INTEGER, tag INTEGER)";
    private static final String CREATE_TAG_IDX = "CREATE INDEX tag_idx ON files(tag)";
    private static final String INSERT_UPDATE_FILE = "INSERT OR REPLACE INTO files (id, name, path, date, comment, url, downloaded, tag) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    static final String UPDATE_DOWNLOAD_TAG = "UPDATE files SET tag = ? WHERE id = ?";
    private static final String DELETE_FILE = "DELETE FROM files WHERE id = ?";
    private static final String UPDATE_COMMENT = "UPDATE files SET comment = ? WHERE id = ?";
    private static final String UPDATE_NAME_PATH = "UPDATE files SET name = ?, path = ? WHERE id = ?";
    /**
     * Oldest tag first: never-tried rows (tag 0) come before failed ones, and earlier failures
     * come before later ones.
     */
    private static final String SELECT_FOR_DOWNLOAD = "SELECT * FROM files WHERE downloaded = 0 ORDER BY tag ASC LIMIT 1";
    // followed by the quoted id
    static final String SET_FILE_DOWNLOADED = "UPDATE files SET downloaded = 1 WHERE id = ";
    private static final String FILE_EXISTS = "SELECT 1 FROM files WHERE id = ";
    private static final String SELECT_FILE_BY_ID = "SELECT * FROM files WHERE id = ";

    /**
     * True from thread start until the thread calls markStopped.
     */
    private boolean running = false;

    public FileSyncManager(ClientApi session, Preferences2 fileSystem, String rootPath)
    {
        this.session = session;
        this.fileSystem = fileSystem;
        this.rootPath = rootPath;

        // Bit 0x08 of getFlags selects how DownloadThread fetches: through fileSystem.put when
        // set, through a stream otherwise.
        fileSystemDownloads = (fileSystem.getFlags() & 0x08) != 0;

        // The table and index statements are passed to load. A failure is only logged, so the
        // object is still built.
        transfer = session.getDownloader();
        database = session.getProfileManager();
        try
        {
            ContactList sql = new ContactList();
            sql.add(CREATE_TABLE);
            sql.add(CREATE_TAG_IDX);
            database.load(FILES_DB, 1, sql, null);
        }
        catch (ApiException e)
        {
            e.printStackTrace();
            Logger.error("m_db.openOrCreate", e);
        }
    }

    /**
     * Processes server-sent file records: insert new, update changed, delete removed.
     * Also triggers background downloads.
     */
    public final void reconcile(ContactList fileRecords, ContactList fileIDs)
    {
        // Process file records from server
        RecordIterator it = fileRecords.iterator();
        while (it.hasNext())
        {
            FileDescriptor fd = (FileDescriptor) it.next();
            // Any record whose path or name contains a ".." segment is skipped entirely, so it
            // never reaches the table or the file system.
            if (hasParentSegment(fd.path) || hasParentSegment(fd.name))
            {
                continue;
            }
            try
            {
                FileDescriptor existing = loadDescriptor(fd.id);
                // Only the first differing case below is applied, checked in order: content (url
                // or date), then location (name or path), then comment.
                if (existing == null)
                {
                    // New file
                    insertDescriptor(fd);
                }
                else if (!fd.equals(existing))
                {
                    // if the url or lastUpdate have been changed, the file is changed
                    if (!(fd.url.equals(existing.url) && fd.lastUpdate.equals(existing.lastUpdate)))
                    {
                        try
                        {
                            // The old local file is removed first. The INSERT OR REPLACE then
                            // resets the row to downloaded = 0 and tag 0, so it is queued for
                            // download with no wait.
                            fileSystem.moveOrDelete(existing.fullPath(rootPath), null, 1); // DELETE_ITEM
                        }
                        catch (ApiException ex)
                        {
                            Logger.info("m_fsAction.FSAction delete", ex);
                        }
                        // insert the new one
                        insertDescriptor(fd);
                    }
                    // only name and path are changed
                    else if (!(fd.name.equals(existing.name) && fd.path.equals(existing.path)))
                    {
                        // A file not yet downloaded has nothing on disk to move; only its row is
                        // updated, and the download later writes to the new place.
                        if (existing.downloaded)
                        {
                            // create the new folder
                            try
                            {
                                fileSystem.createDir(fd.folderPath(rootPath));
                            }
                            catch (ApiException ex)
                            {
                                Logger.info("m_fsAction.createFolder: " + fd.folderPath(rootPath), ex);
                            }
                            // move the existing file to the new place
                            try
                            {
                                fileSystem.moveOrDelete(existing.fullPath(rootPath), fd.fullPath(rootPath),
                                                      3); // MOVE_ITEM
                            }
                            catch (ApiException ex)
                            {
                                Logger.info("m_fsAction.FSAction move", ex);
                            }
                        }
                        ObjectBuffer v = new ObjectBuffer();
                        v.add(fd.name);
                        v.add(fd.path);
                        v.add(fd.id);
                        database.loadValues(UPDATE_NAME_PATH, v);
                    }
                    // only comment changed
                    else if (!equalsNullable(fd.comment, existing.comment))
                    {
                        ObjectBuffer v = new ObjectBuffer();
                        v.add(fd.comment);
                        v.add(fd.id);
                        database.loadValues(UPDATE_COMMENT, v);
                    }
                }
            }
            catch (ApiException ex)
            {
                Logger.warning("checkFileStatus " + fd, ex);
            }
        }

        // Process deleted file IDs
        RecordIterator dit = fileIDs.iterator();
        while (dit.hasNext())
        {
            String fileId = (String) dit.next();
            try
            {
                // The row is deleted before the file. A download of this ID still in progress then
                // fails the fileExists check and removes what it wrote.
                FileDescriptor existing = loadDescriptor(fileId);
                if (existing != null)
                {
                    ObjectBuffer v = new ObjectBuffer();
                    v.add(fileId);
                    database.loadValues(DELETE_FILE, v);
                    try
                    {
                        fileSystem.moveOrDelete(existing.fullPath(rootPath), null, 1); // DELETE_ITEM
                    }
                    catch (ApiException ex)
                    {
                        Logger.info("m_fsAction.FSAction delete", ex);
                    }
                }
            }
            catch (ApiException ex)
            {
                Logger.warning("deleteFile " + fileId, ex);
            }
        }

        // Runs even if some records failed, so anything still pending gets fetched.
        startDownloads();
    }

    private void insertDescriptor(FileDescriptor fd) throws ApiException
    {
        // Values follow the column order of INSERT_UPDATE_FILE. The date is stored in
        // milliseconds, and downloaded and tag both start at 0.
        ObjectBuffer v = new ObjectBuffer();
        v.add(fd.id);
        v.add(fd.name);
        v.add(fd.path);
        v.add(new Long(fd.lastUpdate.getTime()));
        v.add(fd.comment);
        v.add(fd.url);
        v.add(new Integer(0));
        v.add(new Integer(0));
        database.loadValues(INSERT_UPDATE_FILE, v);
    }

    // --- Background download thread ---

    public final synchronized void startDownloads()
    {
        // Check and set happen under the same lock, so concurrent calls start one thread.
        if (!running)
        {
            running = true;
            new DownloadThread(this, "File download thread").start();
        }
    }

    final synchronized void markStopped()
    {
        running = false;
    }

    /**
     * Returns null both when nothing is pending and when the query fails, and either case makes
     * DownloadThread stop.
     */
    final FileDescriptor nextPendingFile()
    {
        FileDescriptor result = null;
        Cursor2 cursor = null;
        try
        {
            cursor = database.query(SELECT_FOR_DOWNLOAD);

            if (cursor.moveNext())
            {
                result = readDescriptor(cursor);
            }
        }
        catch (ApiException ex)
        {
            Logger.warning("getConversations", ex);
        }
        finally
        {
            if (cursor != null)
            {
                // The cursor is rewound in every case, whether a row was read or an error was
                // thrown.
                try { cursor.rewind(); }
                catch (ApiException ignore) {}
            }
        }

        return result;
    }

    // --- Low-level file helpers ---

    boolean fileExists(String id)
    {
        boolean result = false;
        Cursor2 cursor = null;
        try
        {
            // The id is quoted by the database and appended to the query text. The query yields 1
            // only when a row with that id exists.
            cursor = database.query(FILE_EXISTS + database.quote(id));
            if (cursor.moveNext() && cursor.getReader().getInt(0) != 0)
            {
                result = true;
            }
        }
        catch (ApiException ex)
        {
            Logger.warning("fileExists", ex);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.rewind(); }
                catch (ApiException ignore) {}
            }
        }
        return result;
    }

    private FileDescriptor loadDescriptor(String id)
    {
        FileDescriptor fd = null;
        try
        {
            Cursor2 cursor = database.query(SELECT_FILE_BY_ID + database.quote(id));
            if (cursor != null && cursor.moveNext())
            {
                fd = readDescriptor(cursor);
            }
        }
        catch (ApiException ex)
        {
            Logger.warning("getFileDescriptorFromDB", ex);
        }
        return fd;
    }

    /**
     * Columns are looked up by name, so the layout of SELECT * does not matter. The tag column
     * fills lastAttempt, and any nonzero downloaded value counts as true.
     */
    private static FileDescriptor readDescriptor(Cursor2 cursor)
    {
        int id_idx = cursor.getReader().getColumnIndex("id");
        int name_idx = cursor.getReader().getColumnIndex("name");
        int path_idx = cursor.getReader().getColumnIndex("path");
        int date_idx = cursor.getReader().getColumnIndex("date");
        int comment_idx = cursor.getReader().getColumnIndex("comment");
        int Url_idx = cursor.getReader().getColumnIndex("url");
        int downloaded_idx = cursor.getReader().getColumnIndex("downloaded");
        int tag_idx = cursor.getReader().getColumnIndex("tag");
        FileDescriptor fd = new FileDescriptor();
        fd.id = cursor.getReader().getString(id_idx);
        fd.name = cursor.getReader().getString(name_idx);
        fd.path = cursor.getReader().getString(path_idx);
        fd.lastUpdate = new Date(cursor.getReader().getLong(date_idx));
        fd.comment = cursor.getReader().getString(comment_idx);
        fd.url = cursor.getReader().getString(Url_idx);
        fd.downloaded = cursor.getReader().getInt(downloaded_idx) != 0;
        fd.lastAttempt = cursor.getReader().getLong(tag_idx);
        return fd;
    }

    /**
     * Treats two nulls as equal; comment is the only field compared this way.
     */
    static boolean equalsNullable(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Splits on both '/' and '\\' and reports whether any segment is exactly "..". Example:
     * "a/../b" has the segment from index 2 to 4, so 4 - 2 == 2 and both characters are '.',
     * giving true. "..a" is a three-character segment, giving false.
     */
    private static boolean hasParentSegment(String s)
    {
        if (s == null)
        {
            return false;
        }
        int start = 0;
        int len = s.length();
        for (int i = 0; i <= len; i++)
        {
            // i == len closes the last segment. It is tested first, so charAt never reads past the
            // end.
            if (i == len || s.charAt(i) == '/' || s.charAt(i) == '\\')
            {
                if (i - start == 2 && s.charAt(start) == '.' && s.charAt(start + 1) == '.')
                {
                    return true;
                }
                start = i + 1;
            }
        }
        return false;
    }
}
