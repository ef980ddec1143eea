/*
 * Click handler that deletes the activity's current conversation from the store and then closes
 * the activity. Container errors go to the activity's handler and other API errors are only
 * logged. finish runs on success and after either kind of ApiException, so the screen closes even
 * when the delete failed.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import com.renmeno.contacts.ContainerException;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

final class DeleteCommunicationListener implements View.OnClickListener {
    final CommunicatorActivity activity;

    DeleteCommunicationListener(CommunicatorActivity communicatorActivity) {
        this.activity = communicatorActivity;
    }

    public final void onClick(View v) {
        try {
            CommunicatorActivity.conversationStore().deleteCommunication(this.activity.conversationId);
        } catch (ApiException e) {
            if (e instanceof ContainerException) {
                CommunicatorActivity.handleContainerException((ContainerException) e);
            } else {
                Logger.info("secureContainer.deleteCommunication", e);
            }
        }
        this.activity.finish();
    }
}
