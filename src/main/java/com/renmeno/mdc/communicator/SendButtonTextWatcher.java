/*
 * Text watcher that enables the send button only while the input holds at least one character.
 * Only afterTextChanged acts, and it sets both clickable and enabled so the two stay equal.
 */
package com.renmeno.mdc.communicator;

import android.text.Editable;
import android.text.TextWatcher;

final class SendButtonTextWatcher implements TextWatcher {
    final CommunicatorActivity activity;

    SendButtonTextWatcher(CommunicatorActivity communicatorActivity) {
        this.activity = communicatorActivity;
    }

    public final void afterTextChanged(Editable s) {
        boolean enabled = s.length() > 0;
        this.activity.sendButton.setClickable(enabled);
        this.activity.sendButton.setEnabled(enabled);
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
