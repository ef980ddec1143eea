/*
 * Holds one row of the local files table, filled either from server records passed to reconcile or
 * from the database by readDescriptor, and builds local paths from a root plus its path and name.
 */
package com.renmeno.device.files;

import com.renmeno.location.StringUtils;

import java.util.Date;

/**
 * A file record as kept in the local files table.
 */
public final class FileDescriptor
{
    public String id;
    public String name;
    public String path;
    public String comment;
    public Date lastUpdate;
    /**
     * Taken from the tag column: 0 until a download fails, then the time of the last failure in
     * milliseconds.
     */
    public long lastAttempt;
    public String url;
    /**
     * Set only from the database. A record that came from the server keeps false.
     */
    boolean downloaded = false;

    /**
     * Joins root, path and name, then collapses doubled slashes. Example: root "/data/", path
     * "/docs", name "a.txt" gives "/data//docs/a.txt", which becomes "/data/docs/a.txt".
     */
    public final String fullPath(String rootPath)
    {
        StringBuffer buf = new StringBuffer(rootPath);
        buf.append(this.path).append("/").append(this.name);
        return StringUtils.replaceAll(buf.toString(), "//", "/");
    }

    /**
     * Same joining as fullPath but stops at the folder, which DownloadThread and reconcile create
     * before writing the file.
     */
    public final String folderPath(String rootPath)
    {
        StringBuffer buf = new StringBuffer(rootPath);
        buf.append(this.path).append("/");
        return StringUtils.replaceAll(buf.toString(), "//", "/");
    }

    /**
     * Compares only the fields sent by the server. downloaded and lastAttempt are local state and
     * are ignored, so an unchanged server record equals its stored row. id, name, path, lastUpdate
     * and url must be non-null on this object.
     */
    public final boolean equals(Object obj)
    {
        boolean result = false;
        if (obj != null && obj instanceof FileDescriptor)
        {
            FileDescriptor fd = (FileDescriptor) obj;
            result = id.equals(fd.id) && name.equals(fd.name) && path.equals(fd.path)
                && FileSyncManager.equalsNullable(comment, fd.comment)
                && lastUpdate.equals(fd.lastUpdate) && url.equals(fd.url);
        }
        return result;
    }

    public final String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileDescriptor: ");
        buffer.append("id: ").append(id).append(" ");
        buffer.append("name: ").append(name).append(" ");
        buffer.append("path: ").append(path).append(" ");
        buffer.append("comment: ").append(comment).append(" ");
        buffer.append("lastUpdate: ").append(lastUpdate).append(" ");
        buffer.append("url: ").append(url).append(" ");
        buffer.append("downloaded: ").append(downloaded);
        buffer.append("lastAttempt: ").append(lastAttempt);
        return buffer.toString();
    }
}
