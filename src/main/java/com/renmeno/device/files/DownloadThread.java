/*
 * Works through the pending downloads of a FileSyncManager, one file per loop pass. Each file is
 * written under rootPath through fileSystem.put or through a session stream. On success the row is
 * marked downloaded. On failure the current time goes into its tag, and the row stays pending to
 * be retried later. When no pending file comes back, the thread calls markStopped so that
 * startDownloads can launch a fresh thread.
 */
package com.renmeno.device.files;

import android.text.format.DateUtils;

import com.renmeno.location.Logger;
import com.renmeno.clientAPI.ObjectBuffer;
import com.renmeno.clientAPI.Stream;
import com.renmeno.error.ApiException;

/**
 * Background thread that downloads pending files one at a time.
 */
final class DownloadThread extends Thread
{
    /**
     * Shared with reconcile on other threads; this thread reads its database, fileSystem, session,
     * transfer and rootPath fields.
     */
    final FileSyncManager manager;

    DownloadThread(FileSyncManager fm, String name)
    {
        super(name);
        this.manager = fm;
    }

    public final void run()
    {
        FileDescriptor fd;
        // A null result means either no row has downloaded = 0 or the query failed, and in both
        // cases the loop ends.
        while ((fd = manager.nextPendingFile()) != null)
        {
            // lastAttempt comes from the tag column, which is 0 for freshly inserted rows, so
            // those never wait. Example: a file failed at time t and is picked again at t+5000 ms;
            // 5000 < 60000, so the thread sleeps a full minute before retrying.
            if (System.currentTimeMillis() - fd.lastAttempt < DateUtils.MINUTE_IN_MILLIS)
            {
                try
                {
                    // An interrupt only cuts the pause short; the download is still attempted.
                    Thread.sleep(DateUtils.MINUTE_IN_MILLIS);
                }
                catch (InterruptedException ignore)
                {
                }
            }

            try
            {
                // A createDir failure is ignored and the download is attempted anyway.
                manager.fileSystem.createDir(fd.folderPath(manager.rootPath));
            }
            catch (ApiException ex)
            {
                // take no action
            }
            if (manager.fileSystemDownloads)
            {
                try
                {
                    manager.fileSystem.put(fd.url, fd.fullPath(manager.rootPath));
                    // reconcile may have deleted the row while the file was downloading. In that
                    // case the file just written is removed instead of being marked.
                    if (manager.fileExists(fd.id))
                    {
                        manager.database.select(FileSyncManager.SET_FILE_DOWNLOADED + manager.database.quote(fd.id));
                    }
                    else
                    {
                        try
                        {
                            manager.fileSystem.moveOrDelete(fd.fullPath(manager.rootPath), null,
                                                          1); // DELETE_ITEM
                        }
                        catch (Exception exx)
                        {
                            // take no action
                        }
                    }
                }
                catch (Exception e)
                {
                    // The row keeps downloaded = 0 and its tag becomes now. The ascending tag
                    // order of the pending query therefore places it after other pending files,
                    // and the time check above applies when it comes up again.
                    Logger.info("get file from server", e);
                    try
                    {
                        ObjectBuffer v = new ObjectBuffer();
                        v.add(new Long(System.currentTimeMillis()));
                        v.add(fd.id);
                        manager.database.loadValues(FileSyncManager.UPDATE_DOWNLOAD_TAG, v);
                    }
                    catch (Exception ex2)
                    {
                        Logger.info("handleDownloadFailed", ex2);
                    }
                }
            }
            else
            {
                // Stream path, used when the fileSystemDownloads flag is clear.
                Stream stream = manager.session.getStream();
                try
                {
                    stream.open(fd.fullPath(manager.rootPath), "wb");
                    manager.transfer.fetchTo(fd.url, stream);
                    if (manager.fileExists(fd.id))
                    {
                        manager.database.select(FileSyncManager.SET_FILE_DOWNLOADED + manager.database.quote(fd.id));
                    }
                    else
                    {
                        try
                        {
                            manager.fileSystem.moveOrDelete(fd.fullPath(manager.rootPath), null,
                                                          1); // DELETE_ITEM
                        }
                        catch (Exception ex2)
                        {
                            // take no action
                        }
                    }
                }
                catch (ApiException ex)
                {
                    // Only ApiException is handled here. The stream is closed before the partial
                    // file is deleted, and then the failure time is recorded the same way as in
                    // the put path.
                    Logger.info("get file from server", ex);
                    try
                    {
                        stream.close();
                    }
                    catch (Exception ex2)
                    {
                        // take no action
                    }
                    try
                    {
                        manager.fileSystem.moveOrDelete(fd.fullPath(manager.rootPath), null,
                                                      1); // DELETE_ITEM
                    }
                    catch (Exception ex2)
                    {
                        // take no action
                    }
                    try
                    {
                        ObjectBuffer v = new ObjectBuffer();
                        v.add(new Long(System.currentTimeMillis()));
                        v.add(fd.id);
                        manager.database.loadValues(FileSyncManager.UPDATE_DOWNLOAD_TAG, v);
                    }
                    catch (Exception ex2)
                    {
                        Logger.info("handleDownloadFailed", ex2);
                    }
                }
            }
        }
        // Must be the last step, so that a later startDownloads sees no running thread and starts
        // a new one.
        manager.markStopped();
    }
}
