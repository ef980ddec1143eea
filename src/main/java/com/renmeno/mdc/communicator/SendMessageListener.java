/*
 * Click handler that sends the input text to the current conversation when either messaging
 * channel is ready, and otherwise shows a dialog with the configured messaging-unavailable text.
 */
package com.renmeno.mdc.communicator;

import android.view.View;

import com.renmeno.sync.AppConfig;
import com.renmeno.contacts.ContainerException;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;

final class SendMessageListener implements View.OnClickListener {
    final CommunicatorActivity activity;

    SendMessageListener(CommunicatorActivity communicatorActivity) {
        this.activity = communicatorActivity;
    }

    public final void onClick(View v) {
        // Either channel is enough. The field is cleared only after sendMessage returns, so after
        // a failure the text stays for another try; container errors go to the activity and other
        // API errors are logged.
        if (this.activity.messaging.isPrimaryChannelReady() || this.activity.messaging.isSecondaryChannelReady()) {
            String message = this.activity.inputField.getText().toString();
            try {
                CommunicatorActivity.conversationStore().sendMessage(this.activity.conversationId, message);
                this.activity.inputField.setText("");
                return;
            } catch (ApiException e) {
                if (e instanceof ContainerException) {
                    CommunicatorActivity.handleContainerException((ContainerException) e);
                    return;
                }
                Logger.info("secureContainer.sendMessage", e);
                return;
            }
        }
        // Reached only when neither channel is ready, and the typed text stays in the input.
        MessageDialog.showMessage(this.activity, this.activity.getResources().getString(R.string.communicator_name), AppConfig.getInstance().messagingUnavailableText);
    }
}
