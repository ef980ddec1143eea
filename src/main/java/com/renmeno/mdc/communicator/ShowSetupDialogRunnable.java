package com.renmeno.mdc.communicator;

import com.renmeno.mdc.communicator.common.ContactViewHolder;
import com.renmeno.sync.AppConfig;

/**
 * Builds an object from the configured hint title, text and OK label and the row's view. It is
 * stored in phonebook.tutorial, and then the row's hint starts.
 */
final class ShowSetupDialogRunnable implements Runnable {
	final PhonebookAdapter owner;
	final ContactViewHolder holder;

	ShowSetupDialogRunnable(PhonebookAdapter owner,
			ContactViewHolder holder) {
		this.owner = owner;
		this.holder = holder;
	}

	@Override
	public final void run() {
		owner.phonebook.tutorial =
				new com.b.a.a.y(owner.phonebook.getSherlockActivity())
						.a(
								new com.b.a.a.a.c(holder.view))
						.a(AppConfig.getInstance().hintTitle)
						.b(AppConfig.getInstance().hintText)
						.c(AppConfig.getInstance().okLabel)
						.a(new SetupDialogClickListener(this))
						.b()
						.a();
		holder.startHint();
	}
}
