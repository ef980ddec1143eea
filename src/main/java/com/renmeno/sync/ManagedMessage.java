/*
 * Wraps one server message's XML content with its id, its index and flags for processed, notified
 * and acknowledged. Stored messages live under the base path's messages folder as
 * <id>_<index>.msg, written through the key-taking uploader. The second constructor reads such a
 * file back and recovers the id and index from its name. filePath is set by whichever of pathFor
 * or storedPath runs first, and delete removes that path.
 */
package com.renmeno.sync;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.Preferences2;
import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.Uploader;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A simple class allowing easier management of a parsed server message.
 */
public final class ManagedMessage {

    private String filePath;
    /**
     * -1 marks a message without an id, and store skips such messages.
     */
    private long messageId = -1;
    private int index;
    private XmlWriter content;
    private boolean processed = false;
    private boolean notified = false;
    private boolean acknowledged = false;

    public ManagedMessage(int index, long id, XmlWriter content) {
        this.index = index;
        messageId = id;
        this.content = content;
    }

    /**
     * Load a stored message from the "messages/" folder. The file name has the form
     * {@code <id>_<index>.<extension>}.
     */
    public ManagedMessage(String fileName, Credentials user, ClientApi api, Crypto key) throws ApiException {
        Stream stream = null;

        try {
            // With a key the file is read through the uploader, which takes the key. Otherwise a
            // plain stream is used.
            if (key != null) {
                Uploader uploader = api.getUploader();
                uploader.open(pathFor(user, fileName), "r", key);
                stream = uploader;
            } else {
                stream = api.getStream();
                stream.open(pathFor(user, fileName), "r");
            }

            content = new XmlWriter();
            // The file is read in 512-byte chunks and turned into a String as a whole, as UTF-8
            // like XmlWriter writes it, so a character split between two chunks stays whole.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] bytes = new byte[512];
            int read;

            while ((read = stream.read(bytes, bytes.length)) != -1) {
                all.write(bytes, 0, read);
            }
            content.append(new String(all.toByteArray(), StandardCharsets.UTF_8));

            // Example: for "42_3.msg" the id parses "42", and the index parses "3", the text
            // between the underscore and the next dot. A name without an underscore throws and is
            // rethrown as ApiException.
            int index = fileName.indexOf("_");
            messageId = Long.parseLong(fileName.substring(0, index));
            this.index = Integer.parseInt(fileName.substring(index + 1, fileName.indexOf('.', index)));
        } catch (Exception e) {
            // messageId is still -1 here when the name could not be parsed.
            Logger.warning("MDMessage.loadFromFile " + messageId + " " + filePath, e);
            throw new ApiException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (ApiException e) {
                }
            }
        }
    }

    public final long getId() {
        return messageId;
    }

    public final int getIndex() {
        return index;
    }

    public final XmlWriter getContent() {
        return content;
    }

    public final void markProcessed() {
        processed = true;
    }

    public final boolean isProcessed() {
        return processed;
    }

    public final boolean isNotified() {
        return notified;
    }

    public final void markNotified() {
        notified = true;
    }

    public final void markAcknowledged() {
        acknowledged = true;
    }

    public final boolean isAcknowledged() {
        return acknowledged;
    }

    public final void store(Credentials store, ClientApi api, Crypto key) {
        // Messages lacking an id or a key are skipped without a log.
        if (messageId == -1 || key == null) {
            // only messages with an id are stored, and only with a key
            return;
        }

        Stream stream = null;
        try {
            if (key != null) {
                Uploader uploader = api.getUploader();
                // storedPath reuses filePath when set, so a message loaded from a file is written
                // back to that same file.
                uploader.open(storedPath(store), "w", key);
                stream = uploader;
            } else {
                stream = api.getStream();
                stream.open(storedPath(store), "w");
            }

            content.writeTo(stream);
        } catch (Exception e) {
            // Write failures are logged, not thrown, so callers such as ContactsGetThread queue
            // the message anyway.
            Logger.warning("MDMessage.storeMessage " + messageId + " " + filePath, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (ApiException e) {
                }
            }
        }
    }

    public final void delete(Preferences2 fileStore) {
        // Deletion is attempted whenever an id or path is known, and failures are logged, not
        // thrown.
        if (messageId != -1 || filePath != null) {
            try {
                fileStore.moveOrDelete(filePath, null, 1);
            } catch (Exception e) {
                Logger.warning("MDMessage.deleteStoredMessage " + messageId + " " + filePath, e);
            }
        }
    }

    /**
     * Builds the path once and caches it. Example: id 42 and index 3 give the base path followed
     * by messages/42_3.msg.
     */
    private String storedPath(Credentials user) {
        if (filePath != null) {
            return filePath;
        }

        StringBuffer path = new StringBuffer();
        path.append(user.getBasePath()).append("messages/").append(messageId).append("_").append(index).append(".msg");
        filePath = path.toString();

        return filePath;
    }

    /**
     * Unlike storedPath, this always overwrites filePath with the given file name.
     */
    private String pathFor(Credentials user, String fileName) {
        StringBuffer path = new StringBuffer();
        path.append(user.getBasePath()).append("messages/").append(fileName);
        filePath = path.toString();

        return filePath;
    }
}
