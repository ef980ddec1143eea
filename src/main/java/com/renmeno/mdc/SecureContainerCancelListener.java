/*
 * When the dialog is cancelled, for example by a back press, the container activity finishes
 * through its finishActivity method.
 */
package com.renmeno.mdc;

import android.content.DialogInterface;

final class SecureContainerCancelListener implements DialogInterface.OnCancelListener {
	final SecureContainerActivity activity;

	SecureContainerCancelListener(SecureContainerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.finishActivity();
	}
}
