/*
 * Fetches the listing for the activity's guid, site and path off the UI thread, merges folders and
 * files into one sorted vector, builds a new adapter over it and posts a show-list event. Results
 * are written straight into the activity's items and adapter fields, which that event signals as
 * ready. Container errors are mapped by code to the dialog the user needs next. Loading is cleared
 * at the end in every case.
 */
package com.renmeno.mdc;

import android.content.Context;

import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerException;
import com.renmeno.contacts.FileEntry;
import com.renmeno.contacts.FileListParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

import java.util.Collections;
import java.util.Vector;

import de.greenrobot.event.EventBus;

final class SecureContainerLoadThread extends Thread {
	final SecureContainerActivity activity;
	final Context context;
	SecureContainerLoadThread(SecureContainerActivity activity, String name, Context context) {
		super(name);
		this.activity = activity;
		this.context = context;
	}

	@Override
	public final void run() {
		try {
			FileListParser response = activity.getContainer().fetchListing(this.activity.guid, activity.site, this.activity.path);
			// A fresh vector is built rather than refilled, so any previous adapter keeps its old
			// list.
			this.activity.items = new Vector<FileEntry>();
			for (int i = 0; i < response.getFolders().size(); i++) {
				this.activity.items.add((FileEntry) response.getFolders().get(i));
			}
			for (int i = 0; i < response.getFiles().size(); i++) {
				this.activity.items.add((FileEntry) response.getFiles().get(i));
			}
			// Sorting puts folders first and orders by title, ignoring case, within each group.
			Collections.sort(this.activity.items, new SecureContainerItemComparator(this.activity));
			this.activity.adapter = new SecureContainerListAdapter(this.activity, context, this.activity.items);
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.SHOW_LIST));
		} catch (ApiException e) {
			Logger.debug("secureContainer.getDirectory", e);
			// progressShown is cleared here only on the error path.
			this.activity.progressShown.set(false);
			if (e instanceof ContainerException) {
				ContainerException ce = (ContainerException) e;
				// Code 0 asks for the container password, 3 for the site login and 6 for a
				// password change; 1, 4, 2, 5 and 9 show a confirm dialog with a matching message,
				// and unknown codes are only logged.
				switch (ce.getErrorCode()) {
				case 0:
					EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.PASSWORD_DIALOG));
					break;
				case 1:
				case 4:
					// The locked container (1 or 4) and missing folder (9) cases pass true as the
					// flag, while wrong credentials and unavailable pass false.
					EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG,
							AppConfig.getInstance().lockedContainerMessage, true));
					break;
				case 2:
					EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG,
							AppConfig.getInstance().wrongCredentialsMessage, false));
					break;
				case 3:
					EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.SHAREPOINT_LOGIN));
					break;
				case 5:
					EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG,
							AppConfig.getInstance().unavailableMessage, false));
					break;
				case 6:
					EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.PASSWORD_CHANGE_DIALOG));
					break;
				case 9:
					EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG,
							AppConfig.getInstance().folderMissingMessage, true));
					break;
				default:
					Logger.warning("secureContainer.getDirectory invalid container exception " + ce.getErrorCode());
					break;
				}
			} else {
				e.printStackTrace();
				EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(SecureContainerHelper.SecureContainerEvent.CONFIRM_DIALOG,
						AppConfig.getInstance().genericErrorMessage, true));
			}
		}
		// Runs after both the success and error paths.
		this.activity.loading = false;
		this.activity.hideLoading();
	}
}
