package com.renmeno.mdc;

import android.os.Message;
import android.util.Base64;

import com.renmeno.android.lib.CipherFileAccess;
import com.renmeno.error.ApiException;
import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerException;
import com.renmeno.location.Logger;

import java.io.ByteArrayOutputStream;

/**
 * Thread object to download a file associated with a secure file view.
 */
final class FileDownloadThread extends Thread {

	/**
	 * The view this thread fills; its fields supply the open arguments and receive the loaded
	 * content.
	 */
	final SecureFileView fileView;

	/**
	 * Constructor for a download thread.
	 * 
	 * @param view
	 *            SecureFileView that will be populated with the file.
	 * @param name
	 *            String containing the thread name.
	 */
	FileDownloadThread(SecureFileView view, String name) {
		super(name);
		fileView = view;
	}

	/**
	 * Worker method to download and display a file in a secure file view. If
	 * an error occurs the error is logged and an error message is shown.
	 */
	@Override
	public final void run() {
		CipherFileAccess fileAccess = null;
		try {
			// The cast assumes the communicator returns a CipherFileAccess. It is assigned before
			// reading so the finally block can close it even when a read fails.
			fileAccess = (CipherFileAccess) MDService.getInstance().getManager()
					.getCommunicator().openFile(fileView.fileGuid,
							fileView.downloadLatest, fileView.fileName,
							fileView.siteName, fileView.isMedia);
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Reads in 32768-byte chunks, but the whole file is collected in memory before it is
			// used.
			final byte[] buffer = new byte[32768];
			for (;;) {
				final int bytesRead = fileAccess
						.read(buffer, buffer.length);
				// A return of -1 marks end of file. A read of 0 bytes writes nothing and loops
				// again.
				if (bytesRead == -1) {
					break;
				}
				data.write(buffer, 0, bytesRead);
			}

			// Media goes into the PDF document. Anything else is wrapped as an inline base64 JPEG
			// image for the HTML view.
			if (fileView.isMedia) {
				final int rc = fileView.pdfDocument.openMemory(data
						.toByteArray());
				// A nonzero result becomes ContainerException 11, so the catch below shows the
				// file load error text.
				if (rc != 0) {
					Logger.warning("doc.OpenMem " + fileView.fileName
							+ " failed "
							+ rc);
					throw new ContainerException(11);
				}
			} else {
				fileView.htmlData = "<img src=\"data:image/jpeg;base64,"
						+ Base64.encodeToString(data.toByteArray(),
								Base64.DEFAULT) + "\" />";
			}
			data.close();
			// Message 10001 tells the view's handler the content is ready. It is sent only after
			// htmlData or the document has been set.
			final Message fileLoadedMsg = Message.obtain(fileView.handler,
					10001);
			fileView.handler.sendMessage(fileLoadedMsg);
		} catch (final Exception e) {
			e.printStackTrace();
			Logger.fatal("downloadFile", e);
			fileView.hideProgress();
			// Stays null for container error codes not listed below, and postError then receives
			// null.
			String msg = null;
			if (e instanceof ContainerException) {
				final int errorCode = ((ContainerException) e).getErrorCode();
				/* Map the error code to a user message; other codes show none. */
				switch (errorCode) {
				case 2:
					msg = AppConfig.getInstance().networkErrorText;
					break;
				case 5:
					msg = AppConfig.getInstance().outOfSpaceText;
					break;
				case 9:
					msg = AppConfig.getInstance().devicesLockedText;
					break;
				case 10:
					msg = AppConfig.getInstance().accessDeniedText;
					break;
				case 11:
					msg = AppConfig.getInstance().fileLoadErrorText;
					break;
				default:
					break;
				}
			} else {
				msg = AppConfig.getInstance().downloadErrorText;
			}
			SecureFileView.postError(fileView, msg);
		} finally {
			// Close errors are dropped so they cannot replace the outcome already reported.
			if (fileAccess != null) {
				try {
					fileAccess.close();
				} catch (final ApiException ignored) {
				}
			}
		}
	}
}
