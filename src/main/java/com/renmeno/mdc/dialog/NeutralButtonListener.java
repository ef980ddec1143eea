/*
 * Handles a dialog's neutral button: it runs the wrapped listener when one was given, then
 * dismisses the dialog, so with a null listener the button simply closes it.
 */
package com.renmeno.mdc.dialog;

import android.view.View;

final class NeutralButtonListener implements View.OnClickListener {
    final View.OnClickListener wrappedListener;
    final MessageDialog dialog;

    NeutralButtonListener(View.OnClickListener wrappedListener, MessageDialog dialog) {
        this.wrappedListener = wrappedListener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (wrappedListener != null) {
            wrappedListener.onClick(view);
        }
        dialog.dialog.dismiss();
    }
}
