/*
 * Keeps the name, date and icon views of one container row, stored in the row's tag for reuse.
 */
package com.renmeno.mdc;

import android.widget.ImageView;
import android.widget.TextView;

final class SecureContainerRowHolder {
	final SecureContainerListAdapter adapter;
	TextView nameView;
	TextView dateView;
	ImageView iconView;
	SecureContainerRowHolder(SecureContainerListAdapter adapter) {
		this.adapter = adapter;
	}
}
