/*
 * Handles a tap on a container row: folders open a new container screen for the subfolder, and
 * files post an event for the adapter position.
 */
package com.renmeno.mdc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renmeno.contacts.FileEntry;
import com.renmeno.mdc.support.R;

import de.greenrobot.event.EventBus;

final class SecureContainerItemClickListener implements View.OnClickListener {
	final SecureContainerListAdapter adapter;
	final FileEntry item;
	final int position;
	SecureContainerItemClickListener(SecureContainerListAdapter adapter,
			FileEntry item, int position) {
		this.adapter = adapter;
		this.item = item;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		if (item.isDir) {
			Intent intent = new Intent(adapter.context,
					SecureContainerActivity.class);
			// Each folder gets its own activity in a separate task kept out of the recents list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			Bundle b = new Bundle();
			b.putBoolean("BROADCAST_HAS_BACK", true);
			
			// The child path is the current path with the item path appended, or just the item
			// path at the root; for example, current "/a" and item "/b" give "/a/b".
			String path = adapter.activity.path;
			if (path != null) {
				path += item.path;
			} else {
				path = item.path;
			}
			
			b.putString("BROADCAST_PATH",
					path);
			b.putString("BROADCAST_GUID", item.guid);

			b.putString("BROADCAST_TITLE", item.title);
			// The site extra is only sent when the item has one.
			if (item.site != null) {
				b.putString("BROADCAST_SITE", item.site);
			}
			intent.putExtras(b);
			adapter.context.startActivity(intent);
			adapter.activity.overridePendingTransition(R.anim.right_slide_in,
					R.anim.left_slide_out);
		} else {
			boolean downloadRequired = false;
			int eventAction;
			// Status 2 opens the file menu with no download; any other status shows the file with
			// downloadRequired true.
			if (item.status == 2) {
				eventAction = SecureContainerHelper.SecureContainerEvent.SHOW_FILE_MENU;
			} else {
				eventAction = SecureContainerHelper.SecureContainerEvent.SHOW_FILE;
				downloadRequired = true;
			}
			EventBus.getDefault().post(new SecureContainerHelper.SecureContainerEvent(eventAction,
					position, downloadRequired));
		}
	}
}
