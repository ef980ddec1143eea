/*
 * Orders container entries with folders first, then by title ignoring case within each group, so
 * folder "Zeta" comes before file "alpha".
 */
package com.renmeno.mdc;

import com.renmeno.contacts.FileEntry;

import java.util.Comparator;

final class SecureContainerItemComparator implements Comparator<FileEntry> {
	final SecureContainerActivity activity;
	SecureContainerItemComparator(SecureContainerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int compare(FileEntry item1, FileEntry item2) {
		if (item1.isDir && !item2.isDir) {
			return -1;
		} else if (!item1.isDir && item2.isDir) {
			return 1;
		} else {
			// Both titles must be non-null here.
			return item1.title.compareToIgnoreCase(item2.title);
		}
	}
}
