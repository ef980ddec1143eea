/*
 * On click, stops the hint on the parent's row holder and then calls b() on the phonebook's
 * tutorial.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

final class SetupDialogClickListener implements View.OnClickListener {
	final ShowSetupDialogRunnable parent;

	SetupDialogClickListener(ShowSetupDialogRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(View v) {
		parent.holder.stopHint();
		parent.owner.phonebook.tutorial.b();
	}
}
