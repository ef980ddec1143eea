/*
 * On click, calls deleteConversations() on the container and posts container event 20006 so that
 * the tab activity reloads its visible list. An ApiException is logged and passed to the tab
 * activity's handleException with no event.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.SecureContainerHelper;

import de.greenrobot.event.EventBus;

final class DeleteConversationClickListener implements View.OnClickListener {
	final CommunicatorTabs tabs;

	DeleteConversationClickListener(CommunicatorTabs tabs) {
		this.tabs = tabs;
	}

	@Override
	public final void onClick(View v) {
		try {
			MDService.getInstance().getCommunicator().getContainer().deleteConversations();
			EventBus.getDefault().post(
					new SecureContainerHelper.SecureContainerEvent(20006));
		} catch (ApiException e) {
			Logger.info("secureContainer.deleteConversation", e);
			tabs.handleException(e, null);
		}
	}
}
